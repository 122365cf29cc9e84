/*
 * Serves POST requests at /api/integration/v1/ai/semantic-classification/{tableId}/candidates for
 * logged-in users. It builds the actor from the session's user and department IDs and passes the
 * table ID and body to SemanticClassificationAssistService. Any AiProviderDomainException raised
 * in this controller is turned into an HTTP response carrying that exception's status, code and
 * message.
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
@RequestMapping("/api/integration/v1/ai/semantic-classification")
@RequiredArgsConstructor
class SemanticClassificationAssistController {
    private final SemanticClassificationAssistService service;

    /**
     * The operation is logged, but neither the request body nor the response is stored with the
     * log entry.
     */
    @PostMapping("/{tableId}/candidates")
    @Log(title = "语义分类候选辅助", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    R<SemanticClassificationAssistService.Result> generate(
            @PathVariable String tableId, @RequestBody SemanticClassificationAssistService.Request request) {
        Long user = LoginHelper.getUserId();
        Long dept = LoginHelper.getDeptId();
        // Both IDs must be present and positive. Otherwise the call is refused before the service
        // runs.
        if (user == null || dept == null || user <= 0L || dept <= 0L) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user, dept), tableId, request));
    }

    /**
     * Because this handler is declared in the controller, it applies only to exceptions from this
     * controller's endpoints.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Object>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
