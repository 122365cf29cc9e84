/*
 * Exposes a GET endpoint listing the sessions and drafts linked to one object for the logged-in
 * user. Besides the view permission check, it rejects missing or non-positive user and department
 * ids. It then hands an actor built from those ids to the service.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckPermission;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController @RequestMapping("/api/integration/v1/ai/workbench/origins") @RequiredArgsConstructor
class WorkbenchOriginController {
    private final WorkbenchOriginService service;
    /**
     * Both query parameters are required by Spring; their format and type are validated in the
     * service, not here.
     */
    @GetMapping @SaCheckPermission("aixun:ai:workbench:view")
    public R<List<WorkbenchOriginRepository.Origin>> find(@RequestParam String type,@RequestParam String objectId){var user=LoginHelper.getUserId();var dept=LoginHelper.getDeptId();if(user==null||dept==null||user<=0||dept<=0)throw AiProviderDomainException.forbidden();return R.ok(service.find(new AiWorkbenchDomain.Actor(user,dept),type,objectId));}
}
