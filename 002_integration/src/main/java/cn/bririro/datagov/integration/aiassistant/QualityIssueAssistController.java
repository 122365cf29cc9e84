/*
 * HTTP entry point for quality-issue AI candidates. It requires a login and a positive user and
 * department id, builds the actor from them and delegates to QualityIssueAssistService. Domain
 * exceptions become an R failure body with the exception's status.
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
@RequestMapping("/api/integration/v1/ai/quality-issue")
class QualityIssueAssistController {
    private final QualityIssueAssistService service;
    QualityIssueAssistController(QualityIssueAssistService service) { this.service = service; }

    /**
     * Only a login is checked here, with no permission annotation. Any further authorization rests
     * with the service.
     */
    @PostMapping("/candidates")
    R<QualityIssueAssistService.Result> generate(@RequestBody QualityIssueAssistService.Request command) {
        Long user = LoginHelper.getUserId(); Long department = LoginHelper.getDeptId();
        // Both ids must be positive. For example, a department id of 0 is rejected as forbidden
        // before the service is called.
        if (user == null || department == null || user <= 0 || department <= 0) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user, department), command));
    }

    /**
     * Maps each domain exception to its own HTTP status and code. Other exceptions are not handled
     * here.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) { return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage())); }
}
