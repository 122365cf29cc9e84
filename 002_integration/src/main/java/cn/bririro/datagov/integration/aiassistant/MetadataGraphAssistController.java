/*
 * Exposes one POST endpoint for logged-in users that forwards a graph explanation request to
 * MetadataGraphAssistService and wraps the result in R. Domain exceptions from the endpoint or the
 * service are turned into a response with the exception's HTTP status, code and message.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckLogin;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController @SaCheckLogin @AllArgsConstructor
@RequestMapping("/api/integration/v1/ai/metadata-graph")
class MetadataGraphAssistController {
    private final MetadataGraphAssistService service;
    @PostMapping("/explain") @Log(title = "元数据图AI解释", businessType = BusinessType.OTHER,
            isSaveRequestData = false, isSaveResponseData = false)
    R<MetadataGraphAssistService.Result> generate(@RequestBody MetadataGraphAssistService.Request request) {
        // The actor is taken from the login session, never from the request body; a null or
        // non-positive user or department id is forbidden before the service runs.
        Long user = LoginHelper.getUserId(), dept = LoginHelper.getDeptId();
        if (user == null || dept == null || user <= 0 || dept <= 0) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user, dept), request));
    }
    /**
     * Only AiProviderDomainException is mapped here; other exceptions fall through to handling
     * outside this class.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Object>> error(AiProviderDomainException exception) {
        return ResponseEntity.status(exception.status()).body(R.fail(exception.code(), exception.getMessage()));
    }
}
