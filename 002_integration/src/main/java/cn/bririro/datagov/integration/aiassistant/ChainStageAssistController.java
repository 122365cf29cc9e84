/*
 * Offers two permission-guarded POST endpoints for chain stage assistance. One returns evidence
 * for a bound selection and the other asks for an explanation; both pass the session's user and
 * department to the same service as an actor. Domain exceptions are rendered with their own HTTP
 * status and an R failure body.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.dataops.api.chainmetric.ChainStageEvidenceDirectory;
import cn.dev33.satoken.annotation.SaCheckPermission;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/ai/chain-stages")
@RequiredArgsConstructor
public class ChainStageAssistController {
    private final ChainStageAssistService service;

    @PostMapping("/context")
    @SaCheckPermission("aixun:dataops:chain-metric:view")
    public R<ChainStageAssistService.Evidence> current(@RequestBody ChainStageEvidenceDirectory.Binding binding) {
        return R.ok(service.inspect(actor(), binding));
    }

    @PostMapping("/explain")
    @SaCheckPermission("aixun:ai:workbench:generate")
    public R<ChainStageAssistService.Result> generate(@RequestBody ChainStageAssistService.Request request) {
        return R.ok(service.generate(actor(), request));
    }

    private AiWorkbenchDomain.Actor actor() {
        Long userId = LoginHelper.getUserId();
        Long departmentId = LoginHelper.getDeptId();
        // Only null ids are refused here; zero or negative values are passed through to the
        // service.
        if (userId == null || departmentId == null) throw AiProviderDomainException.forbidden();
        return new AiWorkbenchDomain.Actor(userId, departmentId);
    }

    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException cause) {
        return ResponseEntity.status(cause.status()).body(R.fail(cause.code(), cause.getMessage()));
    }
}
