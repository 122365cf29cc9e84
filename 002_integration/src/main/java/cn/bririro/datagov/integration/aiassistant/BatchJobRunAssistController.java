/*
 * Exposes one logged-in POST endpoint that builds an actor from the session's user and department
 * and hands it, with the request body, to the batch-run assist service, wrapping the result in R.
 * Domain exceptions from here or the service become a response with the exception's own HTTP
 * status and an R failure body holding its code and message.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckLogin;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SaCheckLogin
@RequestMapping("/api/integration/v1/ai/batch-job-runs")
class BatchJobRunAssistController {
    private final BatchJobRunAssistService service;

    BatchJobRunAssistController(BatchJobRunAssistService service) { this.service = service; }

    @PostMapping("/candidates")
    R<BatchJobRunAssistService.Result> generate(@RequestBody BatchJobRunAssistService.Request request) {
        Long userId = LoginHelper.getUserId();
        Long departmentId = LoginHelper.getDeptId();
        // Zero or negative ids count as missing, so the service only ever sees an actor with
        // positive ids.
        if (userId == null || departmentId == null
                || userId <= 0 || departmentId <= 0) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(userId, departmentId), request));
    }

    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException error) {
        return ResponseEntity.status(error.status())
                .body(R.fail(error.code(), error.getMessage()));
    }
}
