/*
 * Serves a node's observation history over a recent time window, gated by the view permission and
 * delegated to the history service.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.common.core.domain.R;
import cn.dev33.satoken.annotation.SaCheckPermission;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/collection-nodes")
@RequiredArgsConstructor
public class CollectionNodeHistoryController {
    private final CollectionNodeHistoryService service;

    @SaCheckPermission("aixun:integration:collection-node:view")
    @GetMapping("/{nodeId}/observations")
    public R<CollectionNodeHistory.View> history(@PathVariable long nodeId,
            @RequestParam long nodeVersion,
            @RequestParam(defaultValue = "24") int hours) {
        return R.ok(service.history(nodeId, nodeVersion, hours));
    }
}
