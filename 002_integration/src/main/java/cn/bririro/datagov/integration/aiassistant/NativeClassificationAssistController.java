/*
 * Exposes the native classification AI explanation as a login-protected POST endpoint that builds
 * an actor from the session and delegates to NativeClassificationAssistService.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckLogin;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SaCheckLogin
@RequestMapping("/api/integration/v1/ai/native-classification")
@RequiredArgsConstructor
class NativeClassificationAssistController {

    private final NativeClassificationAssistService service;

    /**
     * Request and response bodies are excluded from the operation log, so prompts and model
     * answers are not stored there.
     */
    @PostMapping("/{tableId}/candidates")
    @Log(title = "原生分类候选AI解释", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    R<NativeClassificationAssistService.Result> generate(@PathVariable String tableId,
            @RequestBody NativeClassificationAssistService.Request request) {
        Long user = LoginHelper.getUserId();
        Long dept = LoginHelper.getDeptId();
        // Both ids must be present and positive; otherwise the call is refused before the service
        // runs.
        if (user == null || dept == null || user <= 0 || dept <= 0)
            throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user, dept), tableId, request));
    }

    /**
     * Handles AiProviderDomainException thrown within this controller, replying with the
     * exception's own HTTP status and its code and message in the R body.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Object>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
