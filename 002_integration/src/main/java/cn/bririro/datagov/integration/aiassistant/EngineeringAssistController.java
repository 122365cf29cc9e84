/*
 * Exposes one POST endpoint per engineering assist type, guarded by the workbench generate
 * permission and logged without request or response bodies. It turns the logged-in user and
 * department into an actor and passes type and body to the service.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckPermission;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/ai/engineering-assistance")
@RequiredArgsConstructor
class EngineeringAssistController {
    private final EngineeringAssistService service;
    @PostMapping("/{type}")
    @SaCheckPermission("aixun:ai:workbench:generate")
    @Log(title = "工程配置候选", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    public R<EngineeringAssistService.Result> generate(@PathVariable String type, @RequestBody EngineeringAssistService.Request command) {
        // Both ids must be present and positive; otherwise the request is refused as forbidden
        // before the service runs.
        Long user = LoginHelper.getUserId(), department = LoginHelper.getDeptId();
        if (user == null || department == null || user <= 0 || department <= 0)
            throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user, department), type, command));
    }
}
