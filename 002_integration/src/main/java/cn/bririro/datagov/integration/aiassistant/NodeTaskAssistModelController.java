/*
 * Exposes a POST endpoint that needs a login and drafts AI candidates for a collection node task.
 * It builds an actor from the signed-in user and department, hands the request to the node-task
 * assist service and wraps the result in R. Domain exceptions become an HTTP response whose
 * status, code and message come from the exception.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckLogin;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SaCheckLogin
@RequestMapping("/api/integration/v1/ai/collection-node-tasks")
class NodeTaskAssistModelController {
    private final NodeTaskAssistModelService service;
    NodeTaskAssistModelController(NodeTaskAssistModelService service) { this.service = service; }
    @PostMapping("/candidates")
    R<NodeTaskAssistModelService.Result> generate(
            @RequestBody NodeTaskAssistModelService.Request request) {
        Long userId = LoginHelper.getUserId();
        Long departmentId = LoginHelper.getDeptId();
        // Missing, zero or negative ids are rejected as forbidden here, so the service never
        // receives an actor with an id of 0 or less.
        if (userId == null || departmentId == null || userId <= 0 || departmentId <= 0)
            throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(
                new AiWorkbenchDomain.Actor(userId, departmentId), request));
    }
    /**
     * Because it is declared on this controller, this handler covers only exceptions raised by
     * this controller's own request handlers.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException error) {
        return ResponseEntity.status(error.status())
                .body(R.fail(error.code(), error.getMessage()));
    }
}
