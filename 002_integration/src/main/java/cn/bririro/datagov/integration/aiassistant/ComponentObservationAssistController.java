/*
 * Exposes a POST endpoint that asks the AI assistant to explain a selected external component
 * observation. The logged-in user and department form an actor, which is passed with the request
 * body to ComponentObservationAssistService.explain. Domain exceptions become failure responses
 * carrying their own HTTP status.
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
@RequestMapping("/api/integration/v1/ai/external-component-observations")
class ComponentObservationAssistController {
    private final ComponentObservationAssistService service;
    ComponentObservationAssistController(ComponentObservationAssistService service) { this.service = service; }
    @PostMapping("/explain") @SaCheckPermission("aixun:ai:workbench:generate")
    R<ComponentObservationAssistService.Result> explain(@RequestBody ComponentObservationAssistService.Request request) {
        Long user = LoginHelper.getUserId(); Long dept = LoginHelper.getDeptId();
        // Missing, zero or negative ids are refused before the service is reached, so the service
        // only ever sees a positive actor.
        if (user == null || dept == null || user <= 0 || dept <= 0) throw AiProviderDomainException.forbidden();
        return R.ok(service.explain(new AiWorkbenchDomain.Actor(user, dept), request));
    }
    /**
     * This handler applies only to this controller: each AiProviderDomainException becomes a
     * response with its status, code and message.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) {return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));}
}
