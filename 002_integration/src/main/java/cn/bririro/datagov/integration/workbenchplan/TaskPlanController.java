/*
 * Exposes the workbench task-plan REST endpoints under /api/integration/v1/ai/workbench. Each
 * endpoint is guarded by a Sa-Token permission and delegates straight to TaskPlanService, whose
 * result is wrapped in R.ok. Reads take a session or plan id. Writes other than claim and generate
 * also require an Idempotency-Key header, which is passed through to the service. Any
 * TaskPlanException or DuplicateKeyException thrown here is turned into an error response by
 * TaskPlanExceptionHandler.
 */
package cn.bririro.datagov.integration.workbenchplan;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.dev33.satoken.annotation.SaCheckPermission;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/ai/workbench")
@RequiredArgsConstructor
public class TaskPlanController {
    private final TaskPlanService service;

    /**
     * Requires only the view permission, as do the artifact and single-plan reads.
     */
    @GetMapping("/sessions/{sessionId}/plans")
    @SaCheckPermission("aixun:ai:workbench:view")
    public R<List<TaskPlanApi.View>> list(@PathVariable String sessionId) { return R.ok(service.list(sessionId)); }

    @GetMapping("/sessions/{sessionId}/plan-artifacts")
    @SaCheckPermission("aixun:ai:workbench:view")
    public R<List<TaskPlanApi.Artifact>> artifacts(@PathVariable String sessionId) { return R.ok(service.artifacts(sessionId)); }

    @PostMapping("/sessions/{sessionId}/plans")
    @SaCheckPermission("aixun:ai:workbench:edit")
    @Log(title = "创建任务计划", businessType = BusinessType.INSERT, isSaveRequestData = false, isSaveResponseData = false)
    public R<TaskPlanApi.View> create(@PathVariable String sessionId, @RequestHeader("Idempotency-Key") String key, @RequestBody TaskPlanApi.Create value) {
        return R.ok(service.create(sessionId, key, value));
    }

    @GetMapping("/plans/{id}")
    @SaCheckPermission("aixun:ai:workbench:view")
    public R<TaskPlanApi.View> get(@PathVariable String id) { return R.ok(service.get(id)); }

    /**
     * Edit carries a version number next to the replacement definition, and both are passed to the
     * service unchanged.
     */
    @PutMapping("/plans/{id}")
    @SaCheckPermission("aixun:ai:workbench:edit")
    @Log(title = "修订任务计划", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    public R<TaskPlanApi.View> edit(@PathVariable String id, @RequestHeader("Idempotency-Key") String key, @RequestBody TaskPlanApi.Edit value) {
        return R.ok(service.edit(id, key, value));
    }

    @PostMapping("/plans/{id}/stop")
    @SaCheckPermission("aixun:ai:workbench:stop")
    @Log(title = "停止计划后续步骤", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    public R<TaskPlanApi.View> stop(@PathVariable String id, @RequestHeader("Idempotency-Key") String key, @RequestBody TaskPlanApi.Version value) {
        return R.ok(service.status(id, key, value, true));
    }

    @PostMapping("/plans/{id}/resume")
    @SaCheckPermission("aixun:ai:workbench:edit")
    public R<TaskPlanApi.View> resume(@PathVariable String id, @RequestHeader("Idempotency-Key") String key, @RequestBody TaskPlanApi.Version value) {
        return R.ok(service.status(id, key, value, false));
    }

    /**
     * Confirm and claim both answer with a Confirmation; confirm takes an Idempotency-Key and a
     * plan version, while claim takes neither and names the confirmation and draft version in its
     * body.
     */
    @PostMapping("/plans/{id}/steps/{stepId}/confirm")
    @SaCheckPermission("aixun:ai:workbench:edit")
    @Log(title = "确认单步计划", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    public R<TaskPlanApi.Confirmation> confirm(@PathVariable String id, @PathVariable String stepId, @RequestHeader("Idempotency-Key") String key, @RequestBody TaskPlanApi.Version value) {
        return R.ok(service.confirm(id, stepId, key, value));
    }

    @PostMapping("/plans/{id}/steps/{stepId}/claim")
    @SaCheckPermission("aixun:ai:workbench:edit")
    @Log(title = "提交单步计划确认", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    public R<TaskPlanApi.Confirmation> claim(@PathVariable String id, @PathVariable String stepId, @RequestBody TaskPlanApi.Claim value) {
        return R.ok(service.claim(id, stepId, value));
    }

    /**
     * Needs its own generate permission and no Idempotency-Key; the Generate body carries a
     * requestId, which TaskPlanGenerator forwards to the model provider.
     */
    @PostMapping("/plans/{id}/suggestions")
    @SaCheckPermission("aixun:ai:workbench:generate")
    @Log(title = "生成计划建议", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    public R<TaskPlanApi.View> generate(@PathVariable String id, @RequestBody TaskPlanApi.Generate value) { return R.ok(service.generate(id, value)); }

    /**
     * ApplyCandidate names a version and a requestId; like the other plan writes, this endpoint
     * returns a View.
     */
    @PostMapping("/plans/{id}/suggestions/apply")
    @SaCheckPermission("aixun:ai:workbench:edit")
    @Log(title = "采用计划候选", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    public R<TaskPlanApi.View> apply(@PathVariable String id, @RequestHeader("Idempotency-Key") String key, @RequestBody TaskPlanApi.ApplyCandidate value) {
        return R.ok(service.apply(id, key, value));
    }
}
