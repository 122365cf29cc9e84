/*
 * Exposes form-assistance endpoints under one base path: GET returns a page schema and POST asks
 * for AI field candidates. Both require the workbench generate permission, build an Actor from the
 * logged-in user and department, and delegate to FormAssistService.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckPermission;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/ai/form-assistance")
@RequiredArgsConstructor
class FormAssistController {
    private final FormAssistService service;
    /**
     * Missing or non-positive user or department ids raise a forbidden exception before the
     * service is reached.
     */
    private AiWorkbenchDomain.Actor actor() { Long id = LoginHelper.getUserId(), dept = LoginHelper.getDeptId(); if (id == null || dept == null || id <= 0 || dept <= 0) throw AiProviderDomainException.forbidden(); return new AiWorkbenchDomain.Actor(id, dept); }
    @GetMapping("/{page}") @SaCheckPermission("aixun:ai:workbench:generate") public R<FormAssistService.Schema> schema(@PathVariable String page) { return R.ok(service.schema(actor(), page)); }
    /**
     * The operation is logged with request and response data saving switched off, so prompts and
     * generated text stay out of the operation log.
     */
    @PostMapping("/{page}") @SaCheckPermission("aixun:ai:workbench:generate") @Log(title = "生成表单字段候选", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    public R<FormAssistService.Result> generate(@PathVariable String page, @RequestBody FormAssistService.Request command) { return R.ok(service.generate(actor(), page, command)); }
}
