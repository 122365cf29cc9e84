/*
 * Exposes the multi-metric quality review assistant as a POST endpoint for users holding the
 * generate permission. The login's user and department become the actor, and the service result is
 * wrapped in R. Domain exceptions raised here become an R failure with the exception's own HTTP
 * status and code.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckPermission;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/ai/quality-model-review")
public class QualityModelReviewAssistController {
    private final QualityModelReviewAssistService service;
    public QualityModelReviewAssistController(QualityModelReviewAssistService service) { this.service = service; }
    @PostMapping @SaCheckPermission("aixun:ai:workbench:generate")
    public R<QualityModelReviewAssistService.Result> generate(@RequestBody QualityModelReviewAssistService.Request request) {
        Long user = LoginHelper.getUserId(); Long dept = LoginHelper.getDeptId();
        // Both ids are required; a login without a department is refused before the service is
        // called.
        if (user == null || dept == null) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user, dept), request));
    }
    /**
     * Handles only AiProviderDomainException from this controller; other exceptions fall through
     * to the application's general handling.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) { return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage())); }
}
