/*
 * Exposes two REST endpoints under the external component observation path. Both require the same
 * Sa-Token view permission and wrap service results in R.ok. One lists nodes by page, and the
 * other returns the context for a selected node.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.common.core.domain.R;
import cn.dev33.satoken.annotation.SaCheckPermission;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/external-component-observations")
public class ComponentNodeObservationController {
    private final ComponentNodeObservationService service;

    public ComponentNodeObservationController(ComponentNodeObservationService service) {
        this.service = service;
    }

    /**
     * Page and size default to 1 and 20 when absent and are passed to the service without checks
     * here.
     */
    @GetMapping("/nodes")
    @SaCheckPermission("aixun:integration:external-entry:view")
    public R<ComponentNodeObservationApi.Page> nodes(
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size) {
        return R.ok(service.page(page, size));
    }

    /**
     * The selection arrives as a JSON body carrying node id and version, rather than as query
     * parameters.
     */
    @PostMapping("/context")
    @SaCheckPermission("aixun:integration:external-entry:view")
    public R<ComponentNodeObservationApi.Context> context(
            @RequestBody ComponentNodeObservationApi.Selection selection) {
        return R.ok(service.current(selection));
    }
}
