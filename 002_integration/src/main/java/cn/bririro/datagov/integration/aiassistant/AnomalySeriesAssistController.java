/*
 * Accepts a POST from a logged-in user asking for anomaly-series candidates and returns the
 * service's result wrapped in R. Only login is required at class level, and the actor is built
 * from the session's user and department ids. Domain exceptions are mapped by the local handler to
 * their HTTP status and a failure body.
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
@RequestMapping("/api/integration/v1/ai/anomaly-detection")
class AnomalySeriesAssistController {
    private final AnomalySeriesAssistService service;

    AnomalySeriesAssistController(AnomalySeriesAssistService service) {
        this.service = service;
    }

    @PostMapping("/candidates")
    R<AnomalySeriesAssistService.Result> generate(@RequestBody AnomalySeriesAssistService.Request request) {
        Long actor = LoginHelper.getUserId();
        Long department = LoginHelper.getDeptId();
        // Missing ids and ids below 1 are both refused as forbidden before the service is called.
        if (actor == null || department == null || actor < 1 || department < 1) {
            throw AiProviderDomainException.forbidden();
        }
        return R.ok(service.generate(
                new AiWorkbenchDomain.Actor(actor, department), request));
    }

    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException exception) {
        return ResponseEntity.status(exception.status())
                .body(R.fail(exception.code(), exception.getMessage()));
    }
}
