/*
 * Exposes one POST endpoint, guarded by the workbench-generate permission, that drafts master-data
 * model structure candidates. It reads the logged-in user and department from the session and
 * wraps them in an Actor. It then delegates to MasterModelStructureAssistService and wraps the
 * result in R.ok. Any AiProviderDomainException raised while this controller handles a request
 * becomes an HTTP response with that exception's status and an R failure body.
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
@RequestMapping("/api/integration/v1/ai/master-model-structure")
public class MasterModelStructureAssistController {
    private final MasterModelStructureAssistService service;

    public MasterModelStructureAssistController(MasterModelStructureAssistService service) {
        this.service = service;
    }

    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:generate")
    public R<MasterModelStructureAssistService.Result> generate(
            @RequestBody MasterModelStructureAssistService.Request request
    ) {
        Long userId = LoginHelper.getUserId();
        Long departmentId = LoginHelper.getDeptId();
        // Both IDs are required. If either is missing, the request is refused as forbidden before
        // the service or any remote call runs.
        if (userId == null || departmentId == null) {
            throw AiProviderDomainException.forbidden();
        }
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(userId, departmentId), request));
    }

    /**
     * This handler is declared inside the controller, so it covers only exceptions raised from
     * this controller's endpoint.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException exception) {
        return ResponseEntity.status(exception.status())
                .body(R.fail(exception.code(), exception.getMessage()));
    }
}
