/*
 * HTTP entry point for asking the model about saved profile statistics. It requires the
 * aixun:ai:workbench:generate permission and builds the actor from the logged-in user and
 * department. It delegates to ProfileEvidenceAssistService and maps that service's domain
 * exceptions to the exception's HTTP status and an R failure body.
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

/** 画像证据只读 AI 候选接口。 */
@RestController
@RequestMapping("/api/integration/v1/ai/profile-evidence")
public class ProfileEvidenceAssistController {
    private final ProfileEvidenceAssistService service;

    public ProfileEvidenceAssistController(ProfileEvidenceAssistService service) {
        this.service = service;
    }

    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:generate")
    public R<ProfileEvidenceAssistService.Result> generate(
            @RequestBody ProfileEvidenceAssistService.Request request) {
        var user = LoginHelper.getUserId();
        var department = LoginHelper.getDeptId();
        // A session without both a user id and a department cannot form an actor, so it is
        // rejected as forbidden.
        if (user == null || department == null) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user, department), request));
    }

    /**
     * Uses the status and code carried by the exception, so invalid and forbidden errors reach the
     * client with distinct statuses.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
