/*
 * Exposes the quality-model assist as a login-protected POST endpoint. It builds the actor from
 * the session user and department ids, delegates to the service, and wraps the result in R.ok.
 * AiProviderDomainException is mapped to its own HTTP status and code.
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

@RestController @SaCheckLogin @RequestMapping("/api/integration/v1/ai/quality-model")
class QualityModelAssistController {
    private final QualityModelAssistService service;
    QualityModelAssistController(QualityModelAssistService service) { this.service = service; }
    @PostMapping("/candidates")
    R<QualityModelAssistService.Result> generate(@RequestBody QualityModelAssistService.Request command) {
        Long user = LoginHelper.getUserId(); Long dept = LoginHelper.getDeptId();
        // Missing or non-positive session ids are refused before the service is reached.
        if (user == null || dept == null || user <= 0 || dept <= 0) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user, dept), command));
    }
    /**
     * Only this exception type is handled here; e.status() sets the HTTP status and e.code() the R
     * failure code.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) { return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage())); }
}
