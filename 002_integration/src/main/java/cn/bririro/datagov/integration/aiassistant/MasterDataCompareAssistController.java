/*
 * Exposes the master-data comparison explanation as a login-protected POST endpoint. It takes the
 * user and department ids from the login session, rejects missing or non-positive ids as
 * forbidden, and wraps the service result in R.ok. Domain exceptions become responses with the
 * exception's own HTTP status and code.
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

@RestController @SaCheckLogin @RequiredArgsConstructor
@RequestMapping("/api/integration/v1/ai/master-data-compare")
class MasterDataCompareAssistController {
    private final MasterDataCompareAssistService service;
    /**
     * Request and response data are kept out of the operation log, so prompts and AI answers are
     * not stored with it.
     */
    @PostMapping @Log(title="主数据比较AI解释",businessType=BusinessType.OTHER,isSaveRequestData=false,isSaveResponseData=false)
    R<MasterDataCompareAssistService.Result> generate(@RequestBody MasterDataCompareAssistService.Request request){Long user=LoginHelper.getUserId(),dept=LoginHelper.getDeptId();if(user==null||dept==null||user<=0||dept<=0)throw AiProviderDomainException.forbidden();return R.ok(service.generate(new AiWorkbenchDomain.Actor(user,dept),request));}
    /**
     * Only AiProviderDomainException is mapped here; other exceptions fall through to whatever
     * handling the application has.
     */
    @ExceptionHandler(AiProviderDomainException.class) ResponseEntity<R<Object>> error(AiProviderDomainException e){return ResponseEntity.status(e.status()).body(R.fail(e.code(),e.getMessage()));}
}
