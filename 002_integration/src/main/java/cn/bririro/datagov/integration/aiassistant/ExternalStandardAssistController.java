/*
 * Serves a login-protected endpoint that asks the service for AI suggestions on external standard
 * clauses, using an actor built from the session's user and department. Domain exceptions thrown
 * in this controller are turned into responses whose HTTP status, code and message come from the
 * exception.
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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController @RequiredArgsConstructor @SaCheckLogin
@RequestMapping("/api/integration/v1/ai/external-standard-assist")
class ExternalStandardAssistController {
    private final ExternalStandardAssistService service;
    /**
     * Logged without request or response data, so prompt and suggestion text do not reach the
     * operation log.
     */
    @PostMapping("/candidates") @Log(title = "标准条款AI建议", businessType = BusinessType.OTHER,
            isSaveRequestData = false, isSaveResponseData = false)
    R<ExternalStandardAssistService.Result> generate(@RequestBody ExternalStandardAssistService.Request request) {
        Long user = LoginHelper.getUserId(), dept = LoginHelper.getDeptId();
        // Login alone is not enough; a missing or non-positive user or department id is refused as
        // forbidden.
        if (user == null || dept == null || user <= 0 || dept <= 0) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user, dept), request));
    }
    /**
     * Declared inside this controller, so the handler applies only to its own endpoint; the status
     * comes from the exception rather than a fixed 200.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Object>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
