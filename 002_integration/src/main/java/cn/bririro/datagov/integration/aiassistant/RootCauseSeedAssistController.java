/*
 * Exposes one login-required POST endpoint that passes a root-cause request to its service
 * together with the session's user and department. It returns the candidate hypotheses wrapped in
 * R.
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
@SaCheckLogin
@RequestMapping("/api/integration/v1/ai/root-cause")
class RootCauseSeedAssistController {
    private final RootCauseSeedAssistService service;
    RootCauseSeedAssistController(RootCauseSeedAssistService service){this.service=service;}
    @PostMapping("candidates") R<RootCauseSeedAssistService.Result> generate(@RequestBody RootCauseSeedAssistService.Request request){
        var user=LoginHelper.getUserId(); var dept=LoginHelper.getDeptId();
        // Both ids come from the login session rather than the body, and each must be at least 1.
        // Otherwise the call is forbidden and the service is never reached.
        if(user==null||dept==null||user<1||dept<1)throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user,dept),request));
    }
    /**
     * AiProviderDomainException is turned into a response using that exception's own status, error
     * code and message.
     */
    @ExceptionHandler(AiProviderDomainException.class) ResponseEntity<R<Void>> error(AiProviderDomainException e){return ResponseEntity.status(e.status()).body(R.fail(e.code(),e.getMessage()));}
}
