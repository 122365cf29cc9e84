/*
 * Exposes one POST endpoint that asks the service for relation-declaration candidates, using a
 * workbench actor built from the caller's login identity. Any AiProviderDomainException thrown
 * here or by the service goes to the local handler, which turns it into an HTTP response with the
 * exception's status, code and message.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckPermission;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/ai/metadata-relation-declarations")
@RequiredArgsConstructor
class MetadataRelationDeclarationAssistController {
    private final MetadataRelationDeclarationAssistService service;

    @PostMapping("/generate")
    @SaCheckPermission("aixun:ai:workbench:generate")
    @Log(title = "人工关系候选辅助", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    R<MetadataRelationDeclarationAssistService.Result> generate(
            @RequestBody MetadataRelationDeclarationAssistService.Request request) {
        // Both ids come from the current login session. A missing or non-positive user or
        // department id is refused as forbidden before the service is reached.
        Long actor = LoginHelper.getUserId();
        Long dept = LoginHelper.getDeptId();
        if (actor == null || dept == null || actor <= 0 || dept <= 0) throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(actor, dept), request));
    }

    /**
     * The HTTP status comes from the exception itself rather than from a fixed error code.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Object>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status()).body(R.fail(e.code(), e.getMessage()));
    }
}
