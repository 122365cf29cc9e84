/*
 * Serves two POST endpoints, both under the workbench view permission. read hands a Choice to
 * WorkbenchObjectContexts.select and returns the Resolved result. verify hands a list of
 * references to verify and returns its list of Verification results. Both wrap the result in R.ok
 * and add no checks of their own.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.dev33.satoken.annotation.SaCheckPermission;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 智能分析对象上下文的读取与校验接口。
 */
@RestController
@RequestMapping("/api/integration/v1/ai/workbench/object-contexts")
@RequiredArgsConstructor
class WorkbenchObjectContextController {
    private final WorkbenchObjectContexts service;

    @PostMapping("/read")
    @SaCheckPermission("aixun:ai:workbench:view")
    R<WorkbenchObjectContexts.Resolved> read(@RequestBody WorkbenchObjectContexts.Choice choice) {
        return R.ok(service.select(choice));
    }

    @PostMapping("/verify")
    @SaCheckPermission("aixun:ai:workbench:view")
    R<List<WorkbenchObjectContexts.Verification>> verify(
            @RequestBody List<WorkbenchObjectContexts.Reference> refs
    ) {
        return R.ok(service.verify(refs));
    }
}
