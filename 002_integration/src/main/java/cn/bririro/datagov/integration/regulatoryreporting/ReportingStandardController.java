/*
 * Exposes HTTP endpoints for reporting standards and target templates under
 * /api/integration/v1/regulatory-reporting, each passing its arguments straight to
 * ReportingStandardService. Reads (list, get and audit history) require the view permission.
 * Saving, publishing, disabling and template import require the standard permission and carry a
 * @Log annotation with isSaveRequestData and isSaveResponseData set to false.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingStandardApi.Action;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingStandardApi.Save;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingStandardApi.Template;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingStandardApi.TemplateImport;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingStandardApi.View;
import cn.dev33.satoken.annotation.SaCheckPermission;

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
@RequiredArgsConstructor
@RequestMapping("/api/integration/v1/regulatory-reporting")
class ReportingStandardController {
    private final ReportingStandardService service;
    /**
     * Sa-Token rejects the call before the method runs when the user lacks the permission. keyword
     * defaults to an empty string and paging defaults to page 1 of 20, so the service never sees a
     * missing value.
     */
    @GetMapping("/standards") @SaCheckPermission("aixun:integration:regulatory-reporting:view")
    public R<ReportingApi.Page<View>> list(@RequestParam(defaultValue="") String keyword,@RequestParam(defaultValue="1") int pageNum,@RequestParam(defaultValue="20") int pageSize){ return R.ok(service.list(keyword,pageNum,pageSize)); }
    @GetMapping("/standards/{id}") @SaCheckPermission("aixun:integration:regulatory-reporting:view")
    public R<View> get(@PathVariable String id){ return R.ok(service.get(id)); }
    /**
     * Returns the same Page and Audit types as configuration history, taken from ReportingApi.
     */
    @GetMapping("/standards/{id}/audit") @SaCheckPermission("aixun:integration:regulatory-reporting:view")
    public R<ReportingApi.Page<ReportingApi.Audit>> history(@PathVariable String id,@RequestParam(defaultValue="1") int pageNum,@RequestParam(defaultValue="20") int pageSize){ return R.ok(service.history(id,pageNum,pageSize)); }
    /**
     * PUT carries the whole Save body, a version plus the full definition, rather than a partial
     * change.
     */
    @PutMapping("/standards/{id}") @SaCheckPermission("aixun:integration:regulatory-reporting:standard") @Log(title="报送标准版本",businessType=BusinessType.UPDATE,isSaveRequestData=false,isSaveResponseData=false)
    public R<View> save(@PathVariable String id,@RequestBody Save command){ return R.ok(service.save(id,command)); }
    /**
     * Publish and disable both take an Action with a version and a reason, while the id in the
     * path selects the standard.
     */
    @PostMapping("/standards/{id}/publish") @SaCheckPermission("aixun:integration:regulatory-reporting:standard") @Log(title="发布报送标准",businessType=BusinessType.UPDATE,isSaveRequestData=false,isSaveResponseData=false)
    public R<View> publish(@PathVariable String id,@RequestBody Action command){ return R.ok(service.publish(id,command)); }
    @PostMapping("/standards/{id}/disable") @SaCheckPermission("aixun:integration:regulatory-reporting:standard") @Log(title="停用报送标准",businessType=BusinessType.UPDATE,isSaveRequestData=false,isSaveResponseData=false)
    public R<View> disable(@PathVariable String id,@RequestBody Action command){ return R.ok(service.disable(id,command)); }
    /**
     * The template arrives as XML text inside the JSON body together with the record element name,
     * and the result is a Template with its id, SHA-256 and field list.
     */
    @PostMapping("/templates") @SaCheckPermission("aixun:integration:regulatory-reporting:standard") @Log(title="导入报送目标模板",businessType=BusinessType.INSERT,isSaveRequestData=false,isSaveResponseData=false)
    public R<Template> importTemplate(@RequestBody TemplateImport input){ return R.ok(service.importTemplate(input)); }
}
