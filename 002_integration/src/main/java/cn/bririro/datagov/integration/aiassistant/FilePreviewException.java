/*
 * Carries a preview error code as its message together with an HTTP status, defaulting to 400 when
 * none is given.
 */
package cn.bririro.datagov.integration.aiassistant;

import org.springframework.http.HttpStatus;

final class FilePreviewException extends RuntimeException {
    private final int status;

    FilePreviewException(String code) {
        this(code, HttpStatus.BAD_REQUEST.value());
    }

    FilePreviewException(String code, int status) {
        super(code);
        this.status = status;
    }

    int status() {
        return status;
    }
}
