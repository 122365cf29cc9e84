/*
 * Pairs an HTTP status with a message for ReportingExceptionHandler to copy into the response.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

final class ReportingException extends RuntimeException {

    final int status;

    ReportingException(int status, String message) {
        super(message);
        this.status = status;
    }

    static ReportingException invalid(String message) {
        return new ReportingException(400, message);
    }

    static ReportingException conflict(String message) {
        return new ReportingException(409, message);
    }

    /**
     * One message covers both a missing object and missing permission, so callers cannot tell them
     * apart.
     */
    static ReportingException forbidden() {
        return new ReportingException(403, "报送对象不存在或当前无访问权限");
    }
}
