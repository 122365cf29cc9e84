/*
 * Exposes the assistant schedule REST API: input lookup, plan listing and detail, create, update,
 * lifecycle actions, cadence preview, manual runs, run cancellation and run reads. Every handler
 * checks a Sa-Token permission (view, edit or run), passes its arguments straight to
 * ScheduleService and wraps the result in R.ok. A ScheduleException or DuplicateKeyException
 * thrown along the way is turned into an error response by ScheduleExceptionHandler, which applies
 * to this controller only.
 */
package cn.bririro.datagov.integration.aischedule;

import cn.bririro.common.core.domain.PageResult;
import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleInputDirectory;
import cn.dev33.satoken.annotation.SaCheckPermission;

import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/ai/schedules")
@RequiredArgsConstructor
public class ScheduleController {
    private final ScheduleService service;

    /**
     * The kind and the optional keyword go to the service unchanged.
     */
    @GetMapping("/inputs")
    @SaCheckPermission("aixun:ai:schedule:view")
    public R<List<AssistantScheduleInputDirectory.Candidate>> inputs(@RequestParam String kind,
                                                                     @RequestParam(required = false) String keyword) {
        return R.ok(service.inputs(kind, keyword));
    }

    /**
     * Paging values are nullable Integers, so defaults and bounds are left to the service.
     */
    @GetMapping
    @SaCheckPermission("aixun:ai:schedule:view")
    public R<PageResult<ScheduleApi.Plan>> page(@RequestParam(required = false) String keyword,
                                                @RequestParam(required = false) Integer pageNum,
                                                @RequestParam(required = false) Integer pageSize) {
        return R.ok(service.page(keyword, pageNum, pageSize));
    }

    @GetMapping("/{id}")
    @SaCheckPermission("aixun:ai:schedule:view")
    public R<ScheduleApi.Plan> detail(@PathVariable String id) {
        return R.ok(service.detail(id));
    }

    /**
     * Create, update and the lifecycle actions require an Idempotency-Key header; Spring rejects a
     * request without it before the service is called.
     */
    @PostMapping
    @SaCheckPermission("aixun:ai:schedule:edit")
    @Log(title = "助手计划创建", businessType = BusinessType.INSERT, isSaveRequestData = false, isSaveResponseData = false)
    public R<ScheduleApi.Plan> create(@RequestHeader("Idempotency-Key") String key,
                                      @RequestBody ScheduleApi.Create value) {
        return R.ok(service.create(key, value));
    }

    @PutMapping("/{id}")
    @SaCheckPermission("aixun:ai:schedule:edit")
    @Log(title = "助手计划更新", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    public R<ScheduleApi.Plan> update(@PathVariable String id, @RequestHeader("Idempotency-Key") String key,
                                      @RequestBody ScheduleApi.Update value) {
        return R.ok(service.update(id, key, value));
    }

    /**
     * The path pattern admits only activate, pause or delete as action, so other values never
     * reach this method.
     */
    @PostMapping("/{id}/{action:activate|pause|delete}")
    @SaCheckPermission("aixun:ai:schedule:edit")
    @Log(title = "助手计划生命周期", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    public R<ScheduleApi.Plan> status(@PathVariable String id, @PathVariable String action,
                                      @RequestHeader("Idempotency-Key") String key,
                                      @RequestBody ScheduleApi.Version value) {
        return R.ok(service.status(id, key, value, action));
    }

    /**
     * Preview needs only view permission and takes no idempotency key.
     */
    @PostMapping("/preview")
    @SaCheckPermission("aixun:ai:schedule:view")
    public R<List<Instant>> preview(@RequestBody ScheduleApi.Preview value) {
        return R.ok(service.preview(value));
    }

    /**
     * Manual runs and cancellation need the separate run permission rather than edit, and take no
     * idempotency key.
     */
    @PostMapping("/{id}/runs")
    @SaCheckPermission("aixun:ai:schedule:run")
    @Log(title = "助手任务手工触发", businessType = BusinessType.INSERT, isSaveRequestData = false, isSaveResponseData = false)
    public R<ScheduleApi.Run> run(@PathVariable String id, @RequestBody ScheduleApi.RunCommand value) {
        return R.ok(service.run(id, value));
    }

    @PostMapping("/{id}/runs/{runId}/cancel")
    @SaCheckPermission("aixun:ai:schedule:run")
    @Log(title = "助手任务取消采用", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    public R<ScheduleApi.Run> cancel(@PathVariable String id, @PathVariable String runId,
                                     @RequestBody ScheduleApi.Version value) {
        return R.ok(service.cancel(id, runId, value));
    }

    /**
     * GET /runs maps here rather than to detail with id "runs", because Spring prefers the literal
     * segment over the /{id} variable.
     */
    @GetMapping("/runs")
    @SaCheckPermission("aixun:ai:schedule:view")
    public R<ScheduleApi.RunList> runs(@RequestParam(required = false) String scheduleId,
                                       @RequestParam(required = false) Integer pageNum,
                                       @RequestParam(required = false) Integer pageSize) {
        return R.ok(service.runs(scheduleId, pageNum, pageSize));
    }

    /**
     * Shares the name run with the POST handler above; Spring dispatches by mapping, not by method
     * name.
     */
    @GetMapping("/runs/{runId}")
    @SaCheckPermission("aixun:ai:schedule:view")
    public R<ScheduleApi.Run> run(@PathVariable String runId) {
        return R.ok(service.readRun(runId));
    }
}
