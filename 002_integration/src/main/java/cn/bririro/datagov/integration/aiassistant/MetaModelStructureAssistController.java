/*
 * Exposes a POST endpoint for meta-model structure assistance. It requires the workbench-generate
 * permission and a logged-in user with a department, then delegates to the service with an Actor
 * built from those ids. `AiProviderDomainException` thrown while handling this controller's
 * requests is turned into that exception's HTTP status with a failure body.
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
@RequestMapping("/api/integration/v1/ai/meta-model-structure")
public class MetaModelStructureAssistController {
    private final MetaModelStructureAssistService service;

    public MetaModelStructureAssistController(MetaModelStructureAssistService service) {
        this.service = service;
    }

    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:generate")
    public R<MetaModelStructureAssistService.Result> generate(@RequestBody MetaModelStructureAssistService.Request request) {
        Long userId = LoginHelper.getUserId();
        Long departmentId = LoginHelper.getDeptId();
        // Both ids must be present. A session without a department is refused, just like an
        // anonymous one.
        if (userId == null || departmentId == null) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(userId, departmentId), request));
    }

    /**
     * As a controller-local handler, it maps only this controller's domain exceptions. Other
     * exceptions fall through to whatever global handling exists.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
