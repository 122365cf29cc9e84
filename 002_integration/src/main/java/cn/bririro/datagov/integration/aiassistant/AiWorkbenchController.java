/*
 * Exposes the AI workbench session API as REST endpoints under one base path; each endpoint is
 * guarded by a Sa-Token permission string and returns its result in the R envelope. Every handler
 * first builds the caller through actor(), which fails before any service call when the login user
 * or department is unusable. It then passes that actor, the path ids and the request body to
 * AiWorkbenchService. State-changing endpoints write an operation log entry that leaves out the
 * request and response data; the read endpoints and feedback write none.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckPermission;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/ai/workbench")
@RequiredArgsConstructor
public class AiWorkbenchController {
    /**
     * Holds all session logic; this controller only checks the caller and forwards the request.
     */
    private final AiWorkbenchService service;

    /**
     * Builds the caller from the Sa-Token login context. A missing id, or an id of zero or below
     * for either the user or the department, throws forbidden; for example, a user 42 with no
     * department is rejected before the service is reached.
     */
    private AiWorkbenchDomain.Actor actor() {
        Long user = LoginHelper.getUserId();
        Long dept = LoginHelper.getDeptId();
        if (user == null || user <= 0L || dept == null || dept <= 0L)
            throw AiProviderDomainException.forbidden();
        return new AiWorkbenchDomain.Actor(user, dept);
    }

    @GetMapping("/capability")
    @SaCheckPermission("aixun:ai:workbench:view")
    public R<AiWorkbenchDomain.Capability> capability() {
        // The returned actor is discarded: the call is made only so that a caller without a valid
        // user and department is refused even though capability() needs no identity.
        actor();
        return R.ok(service.capability());
    }

    @GetMapping("/sessions")
    @SaCheckPermission("aixun:ai:workbench:view")
    public R<List<AiWorkbenchDomain.Summary>> list(@RequestParam(defaultValue = "1") int pageNum,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String scenario, @RequestParam(defaultValue = "ACTIVE") String status) {
        // pageNum defaults to 1 and status to ACTIVE when the query omits them, so a bare GET
        // lists active sessions on the first page; keyword and scenario arrive as null when
        // absent.
        return R.ok(service.list(actor(), pageNum, keyword, scenario, status));
    }

    /**
     * isSaveRequestData and isSaveResponseData are false here and on every other logged endpoint,
     * so the log records only the title and business type, not the settings body or the returned
     * session.
     */
    @Log(title = "修改对话任务", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    @PutMapping("/sessions/{id}/settings")
    @SaCheckPermission("aixun:ai:workbench:edit")
    public R<AiWorkbenchDomain.Session> settings(@PathVariable String id,
            @RequestBody AiWorkbenchDomain.Settings command) {
        return R.ok(service.settings(actor(), id, command));
    }

    @Log(title = "分支对话任务", businessType = BusinessType.INSERT, isSaveRequestData = false, isSaveResponseData = false)
    @PostMapping("/sessions/{id}/fork")
    @SaCheckPermission("aixun:ai:workbench:edit")
    public R<AiWorkbenchDomain.Session> fork(@PathVariable String id, @RequestBody AiWorkbenchDomain.Fork command) {
        return R.ok(service.fork(actor(), id, command));
    }

    @PostMapping("/sessions/{id}/turns/{turnId}/feedback")
    @SaCheckPermission("aixun:ai:workbench:edit")
    public R<AiWorkbenchDomain.Session> feedback(@PathVariable String id, @PathVariable String turnId,
            @RequestBody AiWorkbenchDomain.FeedbackCommand command) {
        return R.ok(service.feedback(actor(), id, turnId, command));
    }

    @GetMapping("/sessions/{id}")
    @SaCheckPermission("aixun:ai:workbench:view")
    public R<AiWorkbenchDomain.Session> get(@PathVariable String id) {
        return R.ok(service.get(actor(), id));
    }

    @Log(title = "创建对话任务", businessType = BusinessType.INSERT, isSaveRequestData = false, isSaveResponseData = false)
    @PostMapping("/sessions")
    @SaCheckPermission("aixun:ai:workbench:edit")
    public R<AiWorkbenchDomain.Session> create(@RequestBody AiWorkbenchDomain.Create command) {
        return R.ok(service.create(actor(), command));
    }

    @Log(title = "保存工作台草稿", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    @PutMapping("/sessions/{id}/draft")
    @SaCheckPermission("aixun:ai:workbench:edit")
    public R<AiWorkbenchDomain.Session> draft(@PathVariable String id, @RequestBody AiWorkbenchDomain.Draft command) {
        return R.ok(service.draft(actor(), id, command));
    }

    @Log(title = "生成SQL候选", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    @PostMapping("/sessions/{id}/turns")
    @SaCheckPermission("aixun:ai:workbench:generate")
    public R<AiWorkbenchDomain.Session> generate(@PathVariable String id, @RequestBody AiWorkbenchDomain.Generate c) {
        return R.ok(service.generate(actor(), id, c));
    }

    /**
     * Needs its own stop permission rather than the edit permission. requestId is the id the
     * client sent when it called generate for that turn.
     */
    @Log(title = "停止接收模型候选", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    @PostMapping("/sessions/{id}/turns/{requestId}/stop")
    @SaCheckPermission("aixun:ai:workbench:stop")
    public R<AiWorkbenchDomain.Session> stop(@PathVariable String id, @PathVariable String requestId) {
        return R.ok(service.stop(actor(), id, requestId));
    }

    @Log(title = "准备代码保存", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    @PostMapping("/sessions/{id}/save-intent")
    @SaCheckPermission("aixun:ai:workbench:edit")
    public R<AiWorkbenchDomain.Session> prepare(@PathVariable String id, @RequestBody AiWorkbenchDomain.Version c) {
        // Only the version from the body reaches the service; it is the session version the caller
        // last saw.
        return R.ok(service.prepare(actor(), id, c.version()));
    }

    @Log(title = "提交代码保存确认", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    @PostMapping("/sessions/{id}/save-intent/claim")
    @SaCheckPermission("aixun:ai:workbench:edit")
    public R<AiWorkbenchDomain.Session> claim(@PathVariable String id, @RequestBody AiWorkbenchDomain.IntentCommand c) {
        // claim and release share the IntentCommand body (session version plus intent id), so the
        // client has to keep the intent id returned by prepare.
        return R.ok(service.claim(actor(), id, c));
    }

    @Log(title = "取消未提交的代码确认", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    @PostMapping("/sessions/{id}/save-intent/release")
    @SaCheckPermission("aixun:ai:workbench:edit")
    public R<AiWorkbenchDomain.Session> release(@PathVariable String id,
            @RequestBody AiWorkbenchDomain.IntentCommand c) {
        return R.ok(service.release(actor(), id, c));
    }

    @Log(title = "关联原代码对象", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    @PostMapping("/sessions/{id}/code-reference")
    @SaCheckPermission("aixun:ai:workbench:edit")
    public R<AiWorkbenchDomain.Session> link(@PathVariable String id, @RequestBody AiWorkbenchDomain.Link c) {
        // Link carries the intent id together with the target code id and code version.
        return R.ok(service.link(actor(), id, c));
    }
}
