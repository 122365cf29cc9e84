/*
 * Exposes the structured-form assistant over HTTP for logged-in users. Each handler first builds
 * an actor from the session's user and department ids and passes it, with the form id from the
 * path, to the service. AiProviderDomainException from either handler is turned into that
 * exception's HTTP status with an R.fail body.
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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
@SaCheckLogin
@RequestMapping("/api/integration/v1/ai/structured-form-assist")
class StructuredFormAssistController {

    private final StructuredFormAssistService service;

    /**
     * Missing or non-positive user or department ids are rejected as forbidden before the service
     * is called.
     */
    private AiWorkbenchDomain.Actor actor() {
        Long user = LoginHelper.getUserId();
        Long dept = LoginHelper.getDeptId();
        if (user == null || dept == null || user <= 0 || dept <= 0) {
            throw AiProviderDomainException.forbidden();
        }
        return new AiWorkbenchDomain.Actor(user, dept);
    }

    @GetMapping("/{form}/schema")
    public R<StructuredFormAssistService.Schema> schema(
            @PathVariable String form) {
        return R.ok(service.schema(actor(), form));
    }

    /**
     * Request and response data are excluded from the operation log, so prompts, form values and
     * candidates are not recorded there.
     */
    @PostMapping("/{form}/candidates")
    @Log(
            title = "结构化表单AI候选",
            businessType = BusinessType.OTHER,
            isSaveRequestData = false,
            isSaveResponseData = false)
    public R<StructuredFormAssistService.Result> generate(
            @PathVariable String form,
            @RequestBody StructuredFormAssistService.Request request) {
        return R.ok(service.generate(actor(), form, request));
    }

    /**
     * Scoped to this controller, this uses the exception's own status and code instead of a
     * default error response.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    public ResponseEntity<R<Object>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
