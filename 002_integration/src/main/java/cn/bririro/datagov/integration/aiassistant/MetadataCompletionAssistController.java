/*
 * Serves metadata completion as a POST endpoint guarded by the aixun:ai:workbench:generate
 * permission. It builds an Actor from the logged-in user and department, passes it with the
 * request body to the service, and wraps the result in R.ok.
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
@RequestMapping("/api/integration/v1/ai/metadata-completion")
public class MetadataCompletionAssistController {

    private final MetadataCompletionAssistService service;

    public MetadataCompletionAssistController(MetadataCompletionAssistService service) {
        this.service = service;
    }

    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:generate")
    public R<MetadataCompletionAssistService.Result> generate(
            @RequestBody MetadataCompletionAssistService.Request request) {
        Long userId = LoginHelper.getUserId();
        Long departmentId = LoginHelper.getDeptId();
        // Both ids are required; a session missing either is refused as forbidden instead of
        // reaching the service.
        if (userId == null || departmentId == null) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(
                new AiWorkbenchDomain.Actor(userId.longValue(), departmentId.longValue()), request));
    }

    /**
     * Turns an AiProviderDomainException from this controller into the exception's own HTTP
     * status, with an R.fail body carrying its code and message.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException exception) {
        return ResponseEntity.status(exception.status())
                .body(R.fail(exception.code(), exception.getMessage()));
    }
}
