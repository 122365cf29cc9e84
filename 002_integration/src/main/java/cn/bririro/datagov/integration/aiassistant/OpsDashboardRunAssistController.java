/*
 * Exposes a POST endpoint, guarded by a permission, for AI assistance on operations run evidence.
 * It reads the logged-in user and department, builds an actor, delegates to
 * OpsDashboardRunAssistService and returns the result wrapped in R.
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
@RequestMapping("/api/integration/v1/ai/operations-run-evidence")
public class OpsDashboardRunAssistController {
    private final OpsDashboardRunAssistService service;

    public OpsDashboardRunAssistController(OpsDashboardRunAssistService service) {
        this.service = service;
    }

    /**
     * Needs the workbench generate permission, not just a login.
     */
    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:generate")
    public R<OpsDashboardRunAssistService.Result> generate(
            @RequestBody OpsDashboardRunAssistService.Request request) {
        var userId = LoginHelper.getUserId();
        var departmentId = LoginHelper.getDeptId();
        // Only null ids are rejected here; unlike the node-task controller, zero or negative ids
        // reach the service.
        if (userId == null || departmentId == null)
            throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(userId, departmentId), request));
    }

    /**
     * Turns domain exceptions from this controller into a response carrying the exception's
     * status, code and message.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException exception) {
        return ResponseEntity.status(exception.status())
                .body(R.fail(exception.code(), exception.getMessage()));
    }
}
