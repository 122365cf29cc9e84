/*
 * Exposes inventory candidate generation as a POST endpoint that requires login. It builds the
 * actor from the session's user and department and delegates to the service.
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
@RequestMapping("/api/integration/v1/ai/asset-inventory")
@SaCheckLogin
// P31资产盘点候选生成入口
class AssetInventoryAssistController {
    private final AssetInventoryAssistService service;

    AssetInventoryAssistController(AssetInventoryAssistService service) {
        this.service = service;
    }

    @PostMapping("/candidates")
    R<AssetInventoryAssistService.Result> generate(@RequestBody AssetInventoryAssistService.Request request) {
        Long id = LoginHelper.getUserId();
        Long dept = LoginHelper.getDeptId();
        // Both ids must be present and positive before the service is called; otherwise the
        // request is forbidden.
        if (id == null || dept == null || id <= 0 || dept <= 0) {
            throw AiProviderDomainException.forbidden();
        }
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(id, dept), request));
    }

    /**
     * Turns domain errors into a response with the exception's HTTP status and a failure body
     * carrying its code and message.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException exception) {
        return ResponseEntity.status(exception.status())
                .body(R.fail(exception.code(), exception.getMessage()));
    }
}
