/*
 * Serves POST requests at /api/integration/v1/ai/standard-system-structure for callers who hold
 * the aixun:ai:workbench:generate permission. It builds an actor from the session's user and
 * department IDs and delegates the request body to StandardSystemStructureAssistService.
 * AiProviderDomainException from this controller is mapped to an HTTP response with its status,
 * code and message.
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
@RequestMapping("/api/integration/v1/ai/standard-system-structure")
public class StandardSystemStructureAssistController {
    private final StandardSystemStructureAssistService service;

    /**
     * The service is supplied through the constructor, which Spring uses for this
     * single-constructor bean.
     */
    public StandardSystemStructureAssistController(StandardSystemStructureAssistService service) {
        this.service = service;
    }

    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:generate")
    public R<StandardSystemStructureAssistService.Result> generate(
            @RequestBody StandardSystemStructureAssistService.Request body) {
        Long userId = LoginHelper.getUserId();
        Long departmentId = LoginHelper.getDeptId();
        // Only missing IDs are rejected here. Zero or negative values are not checked in this
        // controller.
        if (userId == null || departmentId == null) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(userId.longValue(), departmentId.longValue()), body));
    }

    /**
     * This handler applies only to this controller's endpoints and uses the exception's own HTTP
     * status instead of a fixed one.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
