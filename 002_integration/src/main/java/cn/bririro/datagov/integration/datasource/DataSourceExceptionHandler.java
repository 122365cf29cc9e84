/*
 * Converts DataSourceOperationException from controllers in the cn.bririro.datagov.integration
 * packages into an HTTP status plus an R failure body with a numeric code. Validation and conflict
 * responses use the exception's message; not-found and forbidden use fixed messages.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.common.core.domain.R;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(basePackages = "cn.bririro.datagov.integration")
public class DataSourceExceptionHandler {
    @ExceptionHandler(DataSourceOperationException.class)
    public ResponseEntity<R<Object>> handle(DataSourceOperationException exception) {
        return switch (exception.kind()) {
            case VALIDATION -> response(HttpStatus.BAD_REQUEST, 110101, exception.getMessage(), null);
            case NOT_FOUND -> response(HttpStatus.NOT_FOUND, 110104, "数据源不存在或不可访问", null);
            case FORBIDDEN -> response(HttpStatus.FORBIDDEN, 110103, "无权访问数据源资源", null);
            // Only CONFLICT returns the exception's currentVersion in the body.
            case CONFLICT -> response(HttpStatus.CONFLICT, 110109, exception.getMessage(),
                    exception.currentVersion());
        };
    }

    private static ResponseEntity<R<Object>> response(HttpStatus status, int code, String message,
                                                      Long currentVersion) {
        R<Object> body = R.fail(code, message);
        // data is set only for a non-null version, as a currentVersion entry; Map.of would throw
        // on a null value.
        if (currentVersion != null) body.setData(Map.of("currentVersion", currentVersion));
        return ResponseEntity.status(status).body(body);
    }
}
