/*
 * Exposes the API request/response model assistant as a login-protected POST endpoint. It takes
 * the user and department from the login session, rejects missing or non-positive ids, and passes
 * them with the body to `ApiModelAssistService`. Domain errors are turned into an HTTP response
 * using the exception's own status and code.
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

@RestController @SaCheckLogin @RequestMapping("/api/integration/v1/ai/api-model")
class ApiModelAssistController {
    private final ApiModelAssistService service;
    ApiModelAssistController(ApiModelAssistService service){this.service=service;}
    @PostMapping("/candidates")
    R<ApiModelAssistService.Result> generate(@RequestBody ApiModelAssistService.Request command){var user=LoginHelper.getUserId();var dept=LoginHelper.getDeptId();
        // Missing or non-positive ids are refused before the service runs.
        if(user==null||dept==null||user<=0||dept<=0)throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user,dept),command));}
    /**
     * Uses the exception's status as the HTTP status, so callers see the real error code rather
     * than a success wrapper.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e){return ResponseEntity.status(e.status()).body(R.fail(e.code(),e.getMessage()));}
}
