/*
 * Exposes a run's stage projection and a POST that asks for AI explanation candidates. The
 * class-level annotation requires login for both. generate also requires positive user and
 * department ids. Domain exceptions thrown from these handlers are turned into responses carrying
 * the exception's HTTP status and code.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckLogin;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SaCheckLogin
@RequestMapping("/api/integration/v1/ai/golden-stages")
class GoldenStageAssistController {
    private final GoldenStageProjectionService projections;
    private final GoldenStageAssistService service;

    GoldenStageAssistController(GoldenStageProjectionService projections, GoldenStageAssistService service) {
        this.projections = projections;
        this.service = service;
    }

    @GetMapping("/{runId}")
    R<GoldenStageProjectionService.Projection> current(@PathVariable String runId) {
        // Returns the projection computed by GoldenStageProjectionService for the path's run id.
        return R.ok(projections.current(runId));
    }

    @PostMapping("/candidates")
    R<GoldenStageAssistService.Result> generate(@RequestBody GoldenStageAssistService.Request request) {
        Long id = LoginHelper.getUserId();
        Long dept = LoginHelper.getDeptId();
        // Same actor rule as the form assistant: a null or non-positive id or department is
        // refused before the service runs.
        if (id == null || dept == null || id <= 0 || dept <= 0) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(id, dept), request));
    }

    /**
     * Applies only to this controller's handlers; the status, code and message all come from the
     * exception.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
