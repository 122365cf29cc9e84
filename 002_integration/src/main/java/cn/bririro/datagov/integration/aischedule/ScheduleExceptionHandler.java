/*
 * Turns errors from ScheduleController into status-coded R.fail bodies, with a ScheduleException
 * keeping its own status, code and message.
 */
package cn.bririro.datagov.integration.aischedule;

import cn.bririro.common.core.domain.R;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(assignableTypes = ScheduleController.class)
class ScheduleExceptionHandler {
    @ExceptionHandler(ScheduleException.class)
    ResponseEntity<R<Void>> handle(ScheduleException error) {
        return ResponseEntity.status(error.status).body(R.fail(error.code, error.getMessage()));
    }

    /**
     * A duplicate-key failure from storage becomes 409 with the same code
     * ScheduleException.conflict uses, so clients see one conflict code either way.
     */
    @ExceptionHandler(DuplicateKeyException.class)
    ResponseEntity<R<Void>> duplicate() {
        return ResponseEntity.status(409).body(R.fail(117109, "计划或运行已存在，请回读核对"));
    }
}
