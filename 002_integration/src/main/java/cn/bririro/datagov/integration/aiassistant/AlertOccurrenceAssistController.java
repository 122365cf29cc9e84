/*
 * Exposes a POST endpoint, guarded by a permission check, that produces AI-drafted explanations
 * for a caller's chosen alert occurrences. It reads the logged-in user and department and passes
 * them, with the request body, to the service as the actor. Domain exceptions thrown here or in
 * the service are turned by the local handler into that exception's HTTP status and a failure
 * body.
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
@RequestMapping("/api/integration/v1/ai/alert-occurrence-evidence")
public class AlertOccurrenceAssistController {
    private final AlertOccurrenceAssistService service;

    public AlertOccurrenceAssistController(AlertOccurrenceAssistService service) {this.service = service;}

    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:generate")
    public R<AlertOccurrenceAssistService.Result> generate(@RequestBody AlertOccurrenceAssistService.Request request) {
        Long user = LoginHelper.getUserId();
        Long dept = LoginHelper.getDeptId();
        // Without both ids there is no actor to authorise, so the request is refused as forbidden
        // before any evidence or provider is read.
        if (user == null || dept == null) {throw AiProviderDomainException.forbidden();}
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user, dept), request));
    }

    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException exception) {
        return ResponseEntity.status(exception.status()).body(R.fail(exception.code(), exception.getMessage()));
    }
}
