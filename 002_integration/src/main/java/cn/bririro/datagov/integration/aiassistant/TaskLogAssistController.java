/*
 * Exposes task-log assistance as a POST endpoint. It takes the logged-in user and department as
 * the actor, passes the request to TaskLogAssistService and wraps the result in R.
 * AiProviderDomainException is turned into an R failure carrying the exception's status and code.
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

/** Task-log assistance endpoint; the service additionally checks the P20 page authority. */
@RestController
@RequestMapping("/api/integration/v1/ai/task-log-assistance")
public class TaskLogAssistController {
    private final TaskLogAssistService service;

    public TaskLogAssistController(TaskLogAssistService service) {
        this.service = service;
    }

    /** Generates draft findings for the logged-in user and department. */
    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:generate")
    public R<TaskLogAssistService.Result> generate(
            @RequestBody TaskLogAssistService.Request request) {
        // Both ids must be present. A request without login context is refused as forbidden before
        // the service runs.
        var user = LoginHelper.getUserId();
        var department = LoginHelper.getDeptId();
        if (user == null || department == null) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(
                new AiWorkbenchDomain.Actor(user, department), request));
    }

    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) {
        // The HTTP status comes from the exception, so denials and invalid input keep distinct
        // statuses.
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
