/*
 * Turns an AiProviderDomainException thrown by one of the listed controllers into a response whose
 * status comes from the exception and whose body is an R failure with the exception's code and
 * message; exceptions from other controllers are not handled here.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(assignableTypes = {AiProviderController.class, AiWorkbenchController.class, AiBusinessDraftController.class, FormAssistController.class, WorkbenchObjectContextController.class, EngineeringAssistController.class, EngineeringContextController.class})
final class AiProviderExceptionHandler {

  @ExceptionHandler(AiProviderDomainException.class)
  ResponseEntity<R<Object>> handle(final AiProviderDomainException exception) {
    return ResponseEntity.status(exception.status()).body(R.fail(exception.code(), exception.getMessage()));
  }
}
