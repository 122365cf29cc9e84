/*
 * Unchecked exception for the schedule module carrying the HTTP status and numeric code that
 * ScheduleExceptionHandler returns; instances come only from the three factories, for bad request,
 * forbidden and conflict.
 */
package cn.bririro.datagov.integration.aischedule;

import org.springframework.http.HttpStatus;

final class ScheduleException extends RuntimeException {
    final HttpStatus status;
    final int code;

    private ScheduleException(HttpStatus status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    static ScheduleException invalid(String message) {
        return new ScheduleException(HttpStatus.BAD_REQUEST, 117101, message);
    }

    static ScheduleException forbidden() {
        return new ScheduleException(HttpStatus.FORBIDDEN, 117103, "无权访问助手计划或执行身份已失效");
    }

    static ScheduleException conflict(String message) {
        return new ScheduleException(HttpStatus.CONFLICT, 117109, message);
    }
}
