/*
 * Turns a WorkbenchBatchException raised in WorkbenchBatchController into a response with that
 * exception's status and an R.fail body; assignableTypes keeps other controllers out of its scope.
 */
package cn.bririro.datagov.integration.workbenchbatch;

import cn.bririro.common.core.domain.R;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(assignableTypes = WorkbenchBatchController.class) class WorkbenchBatchExceptionHandler {
 @ExceptionHandler(WorkbenchBatchException.class) ResponseEntity<R<Void>> handle(WorkbenchBatchException e){return ResponseEntity.status(e.status).body(R.fail(e.getMessage()));}
}
