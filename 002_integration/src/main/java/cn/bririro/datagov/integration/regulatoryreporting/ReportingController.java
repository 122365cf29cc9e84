/*
 * Exposes the regulatory-reporting configurations over REST, delegating each request to
 * ReportingService and wrapping its result in R.ok. The four GET endpoints require the view
 * permission and the PUT requires edit, checked by Sa-Token annotations before the method body
 * runs. ReportingException and DuplicateKeyException thrown underneath are turned into error
 * responses by ReportingExceptionHandler, which is scoped to this controller.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.dev33.satoken.annotation.SaCheckPermission;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/regulatory-reporting")
@RequiredArgsConstructor
class ReportingController {

    private final ReportingService service;

    @GetMapping("/overview")
    @SaCheckPermission("aixun:integration:regulatory-reporting:view")
    public R<ReportingApi.Overview> overview() {
        return R.ok(service.overview());
    }

    /**
     * kind is mandatory; keyword defaults to an empty string, parentId and enabled are optional
     * filters passed as null when absent, and paging starts at page 1 with 20 rows unless given.
     */
    @GetMapping("/configs")
    @SaCheckPermission("aixun:integration:regulatory-reporting:view")
    public R<ReportingApi.Page<ReportingApi.View>> list(
            @RequestParam ReportingApi.Kind kind,
            @RequestParam(defaultValue = "") String keyword,
            @RequestParam(required = false) String parentId,
            @RequestParam(required = false) Boolean enabled,
            @RequestParam(defaultValue = "1") int pageNum,
            @RequestParam(defaultValue = "20") int pageSize) {
        return R.ok(service.list(kind, keyword, parentId, enabled, pageNum, pageSize));
    }

    @GetMapping("/configs/{id}")
    @SaCheckPermission("aixun:integration:regulatory-reporting:view")
    public R<ReportingApi.View> get(@PathVariable String id) {
        return R.ok(service.get(id));
    }

    /**
     * Paged with the same defaults as the list.
     */
    @GetMapping("/configs/{id}/audit")
    @SaCheckPermission("aixun:integration:regulatory-reporting:view")
    public R<ReportingApi.Page<ReportingApi.Audit>> history(@PathVariable String id,
                                                            @RequestParam(defaultValue = "1") int pageNum,
                                                            @RequestParam(defaultValue = "20") int pageSize) {
        return R.ok(service.history(id, pageNum, pageSize));
    }

    /**
     * The operation log records the update but saves neither the request body, which can hold a
     * credential reference, nor the response.
     */
    @PutMapping("/configs/{id}")
    @SaCheckPermission("aixun:integration:regulatory-reporting:edit")
    @Log(title = "监管报送配置", businessType = BusinessType.UPDATE,
            isSaveRequestData = false, isSaveResponseData = false)
    public R<ReportingApi.View> save(@PathVariable String id, @RequestBody ReportingApi.Command command) {
        return R.ok(service.save(id, command));
    }
}
