/*
 * Exposes the REST endpoints for registering, editing, deleting and inspecting collection nodes,
 * their capabilities, platform status, observation refreshes and role authorizations. Each handler
 * is gated by a permission string and delegates to the node service. Write handlers also require
 * an Idempotency-Key header, and Spring rejects a missing one before the method body runs.
 * Handlers that take a write command check the transport policy first when credentials are
 * involved and always close the command afterwards.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.AuthorizationCommand;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.AuthorizationView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.CapabilityView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.NodeDetailView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.NodeView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.PageView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.PlatformStatus;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.PlatformStatusCommand;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.RefreshCommand;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.RoleCandidate;
import cn.bririro.datagov.integration.datasource.DataSourceTransportPolicy;
import cn.dev33.satoken.annotation.SaCheckPermission;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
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
@RequestMapping("/api/integration/v1/collection-nodes")
@RequiredArgsConstructor
public class CollectionNodeController {
    /**
     * Performs all lookups and changes; the controller only binds input, checks transport and
     * wraps results in R.
     */
    private final CollectionNodeService service;
    /**
     * Decides whether the current request may carry credential input; it is consulted before a
     * password reaches the service.
     */
    private final DataSourceTransportPolicy transportPolicy;

    /**
     * Paging defaults to page 1 of 20 rows; keyword and status filters are optional and reach the
     * service unchecked here.
     */
    @SaCheckPermission("aixun:integration:collection-node:view")
    @GetMapping
    public R<PageView<NodeView>> page(@RequestParam(required = false) String keyword,
            @RequestParam(required = false) PlatformStatus platformStatus,
            @RequestParam(defaultValue = "1") int pageNum,
            @RequestParam(defaultValue = "20") int pageSize) {
        return R.ok(service.page(keyword, platformStatus, pageNum, pageSize));
    }

    /**
     * Detail and list share the view permission, while capabilities need their own.
     */
    @SaCheckPermission("aixun:integration:collection-node:view")
    @GetMapping("/{nodeId}")
    public R<NodeDetailView> detail(@PathVariable long nodeId) {
        return R.ok(service.detail(nodeId));
    }

    @SaCheckPermission("aixun:integration:collection-node:capability")
    @GetMapping("/{nodeId}/capabilities")
    public R<List<CapabilityView>> capabilities(@PathVariable long nodeId) {
        return R.ok(service.capabilities(nodeId));
    }

    /**
     * Listing authorizations, listing role candidates and granting all share the authorize
     * permission rather than view.
     */
    @SaCheckPermission("aixun:integration:collection-node:authorize")
    @GetMapping("/{nodeId}/authorizations")
    public R<List<AuthorizationView>> authorizations(@PathVariable long nodeId) {
        return R.ok(service.authorizations(nodeId));
    }

    /**
     * Role candidates can be narrowed by an optional keyword; no paging is applied at this layer.
     */
    @SaCheckPermission("aixun:integration:collection-node:authorize")
    @GetMapping("/role-candidates")
    public R<List<RoleCandidate>> roleCandidates(@RequestParam(required = false) String keyword) {
        return R.ok(service.roleCandidates(keyword));
    }

    @Log(title = "采集节点登记", businessType = BusinessType.INSERT,
            isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:collection-node:create")
    @PostMapping
    public R<NodeView> register(@RequestHeader("Idempotency-Key") String idempotencyKey,
            @RequestBody CollectionNodeWriteCommand command,
            HttpServletRequest request) {
        try {
            // Registration always carries credentials, so the transport check is unconditional and
            // runs before the service call; if it throws, register is never reached.
            transportPolicy.requireSecureCredentialInput(request);
            return R.ok(service.register(idempotencyKey, command));
        } finally {
            // Closing in finally releases the command whether the transport check or the service
            // call succeeds or throws.
            command.close();
        }
    }

    @Log(title = "采集节点编辑", businessType = BusinessType.UPDATE,
            isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:collection-node:update")
    @PutMapping("/{nodeId}")
    public R<NodeView> update(@PathVariable long nodeId,
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            @RequestBody CollectionNodeWriteCommand command,
            HttpServletRequest request) {
        try {
            // Only edits that supply a password are held to the transport check; other field
            // changes skip it.
            if (command.passwordProvided()) {
                transportPolicy.requireSecureCredentialInput(request);
            }
            return R.ok(service.update(nodeId, idempotencyKey, command));
        } finally {
            command.close();
        }
    }

    @Log(title = "采集节点登记删除", businessType = BusinessType.DELETE,
            isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:collection-node:delete")
    @DeleteMapping("/{nodeId}")
    public R<Void> delete(@PathVariable long nodeId,
            @RequestParam long version,
            @RequestHeader("Idempotency-Key") String idempotencyKey) {
        service.delete(nodeId, version, idempotencyKey);
        return R.ok();
    }

    /**
     * Status changes share the update permission with edits, so a role that may edit can also
     * change platform status.
     */
    @Log(title = "采集节点平台状态", businessType = BusinessType.UPDATE,
            isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:collection-node:update")
    @PutMapping("/{nodeId}/platform-status")
    public R<NodeView> changePlatformStatus(@PathVariable long nodeId,
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            @RequestBody PlatformStatusCommand command) {
        return R.ok(service.changePlatformStatus(nodeId, idempotencyKey, command));
    }

    @Log(title = "采集节点观测刷新", businessType = BusinessType.OTHER,
            isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:collection-node:refresh")
    @PostMapping("/{nodeId}/observations")
    public R<NodeDetailView> refresh(@PathVariable long nodeId,
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            @RequestBody RefreshCommand command) {
        return R.ok(service.refresh(nodeId, idempotencyKey, command));
    }

    @Log(title = "采集节点平台授权", businessType = BusinessType.GRANT,
            isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:collection-node:authorize")
    @PutMapping("/{nodeId}/authorizations")
    public R<AuthorizationView> authorize(@PathVariable long nodeId,
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            @RequestBody AuthorizationCommand command) {
        return R.ok(service.authorize(nodeId, idempotencyKey, command));
    }
}
