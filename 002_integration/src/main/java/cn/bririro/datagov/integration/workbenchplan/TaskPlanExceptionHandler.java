/*
 * Maps errors from TaskPlanController only, using the exception's own HTTP status; body codes are
 * 118103 for 403, 118109 for 409 and 118101 otherwise, for example a 400.
 */
package cn.bririro.datagov.integration.workbenchplan;

import cn.bririro.common.core.domain.R;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(assignableTypes = TaskPlanController.class)
class TaskPlanExceptionHandler {
    @ExceptionHandler(TaskPlanException.class)
    ResponseEntity<R<Void>> handle(TaskPlanException value) {
        return ResponseEntity.status(value.status).body(R.fail(value.status == 403 ? 118103 : value.status == 409 ? 118109 : 118101, value.getMessage()));
    }

    /**
     * A DuplicateKeyException becomes 409 with a fixed message and the same 118109 code as a
     * TaskPlanException conflict.
     */
    @ExceptionHandler(DuplicateKeyException.class)
    ResponseEntity<R<Void>> duplicate() {
        return ResponseEntity.status(409).body(R.fail(118109, "计划标识或请求已存在，请使用原请求核对"));
    }
}
