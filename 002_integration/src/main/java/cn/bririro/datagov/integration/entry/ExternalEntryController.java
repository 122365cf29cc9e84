/*
 * Exposes the external-entry catalog over REST: one endpoint lists the entries and one launches a
 * single entry, and each is guarded by its own Sa-Token permission.
 */
package cn.bririro.datagov.integration.entry;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.dev33.satoken.annotation.SaCheckPermission;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/external-entries")
@RequiredArgsConstructor
public class ExternalEntryController {
    private final ExternalEntryCatalog catalog;

    @SaCheckPermission("aixun:integration:external-entry:view")
    @GetMapping
    public R<List<ExternalEntryView>> list() { return R.ok(catalog.list()); }

    /**
     * The audit log stores neither the request nor the response data.
     */
    @SaCheckPermission("aixun:integration:external-entry:launch")
    @Log(title = "外部组件受控入口", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    @PostMapping("/{componentKey}/launch")
    public R<ExternalEntryLaunchView> launch(@PathVariable String componentKey) {
        try {
            return R.ok(catalog.launch(componentKey));
        } catch (IllegalArgumentException | IllegalStateException exception) {
            // Both kinds of refusal, an unknown key or a missing or superseded OpenMetadata entry,
            // map to the same code 110001 with the catalog's message. Any other exception
            // propagates.
            return R.fail(110001, exception.getMessage());
        }
    }
}
