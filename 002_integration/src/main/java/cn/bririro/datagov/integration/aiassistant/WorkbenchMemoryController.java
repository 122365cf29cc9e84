/*
 * Serves HTTP endpoints for the caller's own workbench preferences: the read needs the view
 * permission and each change needs the edit permission. Each handler builds the actor from the
 * login session through actor() and passes it, with the request body, to WorkbenchMemoryService,
 * then returns the refreshed State wrapped in R.ok. The handlers check only the request shape, so
 * ownership, versions and limits are enforced by the service and repository.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckPermission;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI 工作台个人偏好接口。
 *
 * 该接口只管理请求人自身的启用状态和偏好明细。
 */
@RestController
@RequestMapping("/api/integration/v1/ai/workbench/memories")
@RequiredArgsConstructor
class WorkbenchMemoryController {
    private final WorkbenchMemoryService service;

    @GetMapping
    @SaCheckPermission("aixun:ai:workbench:view")
    public R<WorkbenchMemoryService.State> get() {
        return R.ok(service.state(actor()));
    }

    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:edit")
    @Log(title = "新增个人偏好", businessType = BusinessType.INSERT, isSaveRequestData = false, isSaveResponseData = false)
    public R<WorkbenchMemoryService.State> create(@RequestBody WorkbenchMemoryService.Write command) {
        // Passing true makes the service require version 0 and refuse an id that already exists.
        return R.ok(service.write(actor(), command, true));
    }

    @PutMapping("/{id}")
    @SaCheckPermission("aixun:ai:workbench:edit")
    @Log(title = "编辑个人偏好", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    public R<WorkbenchMemoryService.State> update(
            @PathVariable String id, @RequestBody WorkbenchMemoryService.Write command
    ) {
        // The body id must equal the path id, so an edit cannot reach a different preference than
        // the URL names. A null body also fails here, before any service call.
        if (command == null || !id.equals(command.id())) throw AiProviderDomainException.invalid("偏好对象与路径不一致");
        return R.ok(service.write(actor(), command, false));
    }

    @DeleteMapping("/{id}")
    @SaCheckPermission("aixun:ai:workbench:edit")
    @Log(title = "删除个人偏好", businessType = BusinessType.DELETE, isSaveRequestData = false, isSaveResponseData = false)
    public R<WorkbenchMemoryService.State> delete(
            @PathVariable String id, @RequestBody WorkbenchMemoryService.Change command
    ) {
        // Delete takes a body because the service needs its requestId to spot a replayed request
        // and its version for the optimistic match.
        return R.ok(service.delete(actor(), id, command));
    }

    @PutMapping("/settings")
    @SaCheckPermission("aixun:ai:workbench:edit")
    @Log(title = "更新个人偏好开关", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    public R<WorkbenchMemoryService.State> settings(@RequestBody WorkbenchMemoryService.Setting command) {
        return R.ok(service.settings(actor(), command));
    }

    private AiWorkbenchDomain.Actor actor() {
        Long user = LoginHelper.getUserId(), dept = LoginHelper.getDeptId();
        // Both session values must be present and positive. A missing department or an id of 0 is
        // refused as forbidden and never reaches the service as a partial actor.
        if (user == null || dept == null || user <= 0 || dept <= 0) {
            throw AiProviderDomainException.forbidden();
        }
        return new AiWorkbenchDomain.Actor(user, dept);
    }
}
