/*
 * Exposes the model engineering AI candidate endpoint to logged-in users. It takes the user and
 * department from the login session, passes them to ModelEngineeringAssistService with the path
 * ids and body, and wraps the result in R.ok.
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

@RestController @SaCheckLogin @RequiredArgsConstructor
@RequestMapping("/api/integration/v1/ai/model-engineering-assist")
class ModelEngineeringAssistController {
    private final ModelEngineeringAssistService service;
    /**
     * Request and response bodies are excluded from the operation log.
     */
    @PostMapping("/{engineeringId}/{snapshotId}/candidates") @Log(title="模型工程映射AI候选",businessType=BusinessType.OTHER,isSaveRequestData=false,isSaveResponseData=false)
    R<ModelEngineeringAssistService.Result> generate(@PathVariable long engineeringId,@PathVariable long snapshotId,@RequestBody ModelEngineeringAssistService.Request request){Long u=LoginHelper.getUserId(),d=LoginHelper.getDeptId();if(u==null||d==null||u<=0||d<=0)throw AiProviderDomainException.forbidden();return R.ok(service.generate(new AiWorkbenchDomain.Actor(u,d),engineeringId,snapshotId,request));}
    /**
     * AiProviderDomainException becomes the HTTP status and code it carries, with its message in
     * an R.fail body.
     */
    @ExceptionHandler(AiProviderDomainException.class)ResponseEntity<R<Object>> error(AiProviderDomainException e){return ResponseEntity.status(e.status()).body(R.fail(e.code(),e.getMessage()));}
}
