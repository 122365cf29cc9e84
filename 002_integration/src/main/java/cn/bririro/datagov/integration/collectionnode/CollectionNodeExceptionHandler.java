/*
 * Turns a collection-node operation exception into an HTTP status plus an R failure body carrying
 * a numeric code and message. It applies to controllers in this package, including the history
 * controller. The switch covers every Kind with no default, so adding a Kind breaks compilation
 * until it is mapped.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.common.core.domain.R;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(basePackageClasses = CollectionNodeController.class)
public class CollectionNodeExceptionHandler {
    @ExceptionHandler(CollectionNodeOperationException.class)
    public ResponseEntity<R<Object>> handle(CollectionNodeOperationException exception) {
        return switch (exception.kind()) {
            case VALIDATION -> response(HttpStatus.BAD_REQUEST, 112201, exception.getMessage(), null);
            case UNPROCESSABLE -> response(HttpStatus.UNPROCESSABLE_ENTITY, 112222, exception.getMessage(), null);
            case CONFLICT -> response(HttpStatus.CONFLICT, 112209, exception.getMessage(),
                    exception.currentVersion());
            // Forbidden replies use a fixed message rather than the exception's own.
            case FORBIDDEN -> response(HttpStatus.FORBIDDEN, 112203, "无权访问采集节点资源", null);
        };
    }

    private static ResponseEntity<R<Object>> response(HttpStatus status, int code, String message,
            Long currentVersion) {
        R<Object> body = R.fail(code, message);
        // Only version conflicts carry a version, so only they put {currentVersion: n} in the
        // body's data; other failures leave data unset.
        if (currentVersion != null) {
            body.setData(Map.of("currentVersion", currentVersion));
        }
        return ResponseEntity.status(status).body(body);
    }
}
