/*
 * Exposes one login-required POST endpoint that asks the record-comparison service for AI
 * candidate findings on behalf of the current user and department. The findings come back wrapped
 * in R.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckLogin;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController @SaCheckLogin @RequiredArgsConstructor @RequestMapping("/api/integration/v1/ai/record-comparison")
class RecordComparisonAssistController {
    private final RecordComparisonAssistService service;
    @PostMapping("/candidates")
    R<RecordComparisonAssistService.Result> generate(@RequestBody RecordComparisonAssistService.Request command){
        var user=LoginHelper.getUserId(); var dept=LoginHelper.getDeptId();
        // The user and department ids come from the login session, not the request body. A null,
        // zero or negative id is refused as forbidden before the service runs.
        if(user==null||dept==null||user<=0||dept<=0) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user,dept),command));
    }
    /**
     * Any AiProviderDomainException from here or from the service becomes a response carrying that
     * exception's HTTP status, code and message.
     */
    @ExceptionHandler(AiProviderDomainException.class) ResponseEntity<R<Void>> error(AiProviderDomainException e){return ResponseEntity.status(e.status()).body(R.fail(e.code(),e.getMessage()));}
}
