/*
 * Serves the compliance draft endpoint by taking user and department from the login session,
 * rejecting the call when either is absent, and delegating to ComplianceAssistService;
 * AiProviderDomainException becomes an HTTP reply with its own status, code and message.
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
@RequestMapping("/api/integration/v1/ai/asset-compliance")
public class ComplianceAssistController {

    private final ComplianceAssistService service;

    public ComplianceAssistController(ComplianceAssistService service) {
        this.service = service;
    }

    /**
     * The Sa-Token annotation requires the workbench generate permission before the body runs.
     */
    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:generate")
    public R<ComplianceAssistService.Result> generate(@RequestBody ComplianceAssistService.Request request) {
        Long userId = LoginHelper.getUserId();
        Long departmentId = LoginHelper.getDeptId();
        if (userId == null || departmentId == null) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(userId, departmentId), request));
    }

    /**
     * Declared inside this controller, so it applies only to exceptions thrown by this
     * controller's handlers.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
