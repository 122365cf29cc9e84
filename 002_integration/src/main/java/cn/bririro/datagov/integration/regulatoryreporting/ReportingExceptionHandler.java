/*
 * Maps failures from the listed reporting controllers to HTTP responses whose status equals the R
 * failure code.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import cn.bririro.common.core.domain.R;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(assignableTypes = {
        ReportingController.class, ReportingStandardController.class
})
class ReportingExceptionHandler {

    @ExceptionHandler(ReportingException.class)
    ResponseEntity<R<Void>> handle(ReportingException error) {
        return ResponseEntity.status(error.status).body(R.fail(error.status, error.getMessage()));
    }

    // Any unique-key violation becomes 409 with a fixed message about a duplicate code or
    // identifier within the organization and type, hiding the database detail.
    @ExceptionHandler(DuplicateKeyException.class)
    ResponseEntity<R<Void>> duplicate() {
        return ResponseEntity.status(409).body(R.fail(409, "当前组织中该类型的编码或对象标识已存在，请刷新核对"));
    }
}
