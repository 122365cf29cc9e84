/*
 * Exposes a POST endpoint that builds a workbench actor from the login session and passes the
 * metric formula request to its service. AiProviderDomainException is mapped to an HTTP response
 * with the exception's status, code and message.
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
@RequestMapping("/api/integration/v1/ai/metric-formula")
public class MetricFormulaAssistController {
    private final MetricFormulaAssistService service;

    MetricFormulaAssistController(MetricFormulaAssistService service) {
        this.service = service;
    }

    /**
     * Mapped to the bare base path and guarded by the same generate permission as the relation
     * endpoint.
     */
    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:generate")
    R<MetricFormulaAssistService.Result> generate(@RequestBody MetricFormulaAssistService.Request request) {
        Long actor = LoginHelper.getUserId();
        Long dept = LoginHelper.getDeptId();
        // Only missing ids are refused here, as forbidden; unlike the relation endpoint, their
        // values are not checked for being positive.
        if (actor == null || dept == null) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(actor, dept), request));
    }

    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
