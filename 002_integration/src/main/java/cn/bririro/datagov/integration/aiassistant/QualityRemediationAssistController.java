/*
 * Serves a login-required POST endpoint that builds an Actor from the signed-in user and
 * department ids and passes it, with the request body, to the remediation assist service,
 * returning its result wrapped in R.ok. Any AiProviderDomainException thrown here or by the
 * service becomes an HTTP response whose status, code and message come from the exception.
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
@RequestMapping("/api/integration/v1/ai/quality-remediation")
class QualityRemediationAssistController {

    private final QualityRemediationAssistService service;

    QualityRemediationAssistController(QualityRemediationAssistService service) {
        this.service = service;
    }

    @PostMapping("/candidates")
    R<QualityRemediationAssistService.Result> generate(
            @RequestBody QualityRemediationAssistService.Request request) {
        var user = LoginHelper.getUserId();
        var dept = LoginHelper.getDeptId();
        // A missing id, or an id of zero or below, is treated as forbidden before the service is
        // reached.
        if (user == null || dept == null || user < 1L || dept < 1L) {
            throw AiProviderDomainException.forbidden();
        }
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user, dept), request));
    }

    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
