/*
 * Exposes one POST endpoint, guarded by the workbench-generate permission, for source-authority
 * review suggestions. It builds an Actor from the session's user and department and delegates to
 * MasterSourceAuthorityAssistService, wrapping the result in R.ok. An AiProviderDomainException
 * raised during handling becomes an HTTP response with the exception's own status, code and
 * message.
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
@RequestMapping("/api/integration/v1/ai/master-source-authority")
public class MasterSourceAuthorityAssistController {
    private final MasterSourceAuthorityAssistService service;

    public MasterSourceAuthorityAssistController(MasterSourceAuthorityAssistService service) {
        this.service = service;
    }

    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:generate")
    public R<MasterSourceAuthorityAssistService.Result> generate(
            @RequestBody MasterSourceAuthorityAssistService.Request request
    ) {
        Long userId = LoginHelper.getUserId();
        Long departmentId = LoginHelper.getDeptId();
        // A session without a user or a department is refused as forbidden before the service is
        // called.
        if (userId == null || departmentId == null) {
            throw AiProviderDomainException.forbidden();
        }
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(userId, departmentId), request));
    }

    /**
     * The handler is local to this controller and maps the exception's status directly onto the
     * HTTP response.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException exception) {
        return ResponseEntity.status(exception.status())
                .body(R.fail(exception.code(), exception.getMessage()));
    }
}
