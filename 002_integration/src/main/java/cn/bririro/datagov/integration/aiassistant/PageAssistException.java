/*
 * Unchecked exception that carries an HTTP status. Through invalid it is 400 with the caller's
 * message; through forbidden it is 403 with a fixed message. The constructor is private, so only
 * these two factories create it.
 */
package cn.bririro.datagov.integration.aiassistant;

final class PageAssistException extends RuntimeException {

    private final int status;

    private PageAssistException(int status, String message) {
        super(message);
        this.status = status;
    }

    int status() {
        return status;
    }

    static PageAssistException invalid(String message) {
        return new PageAssistException(400, message);
    }

    static PageAssistException forbidden() {
        return new PageAssistException(403, "当前页面或AI生成权限已不可用，请刷新权限后再试");
    }
}
