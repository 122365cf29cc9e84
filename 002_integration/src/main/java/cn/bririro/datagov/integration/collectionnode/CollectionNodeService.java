/*
 * Coordinates collection node operations: each public method takes the current actor from the
 * actor provider, normalizes input through CollectionNodePolicy and delegates persistence to the
 * repository. Write methods pass an idempotency key and a request hash so that a repeated request
 * replays its stored result instead of acting twice. Registration, and updates that carry a
 * password, provision the password under a fresh secret reference before the repository write.
 * That secret is revoked when the write does not create or rotate, or throws, and failed
 * revocations are recorded for retry. Role checks and role searches go through a role directory
 * bean that is looked up on each call, and its answers are validated before use.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi;
import cn.bririro.datagov.integration.secret.ManagedCredentialReferenceFactory;
import cn.bririro.datagov.integration.secret.SecretProvisioner;
import cn.bririro.datagov.integration.secret.SecretRef;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CollectionNodeService {
    /**
     * Used both as the search limit sent to the role directory and as a cap on what it returns, so
     * a directory answering with 21 roles is rejected.
     */
    private static final int ROLE_CANDIDATE_LIMIT = 20;
    private final CollectionNodeActorProvider actorProvider;
    private final CollectionNodeRepository repository;
    private final SeaTunnelNodeObserver observer;
    /**
     * Held as an ObjectProvider so the service still starts when no directory bean exists; the
     * bean is resolved per call in requireRoleDirectory.
     */
    private final ObjectProvider<CollectionNodeRoleDirectory> roleDirectories;
    private final SecretProvisioner secretProvisioner;
    private final ManagedCredentialReferenceFactory referenceFactory;

    /**
     * Normalizes the keyword and bounds page and page size before querying, so callers cannot pass
     * raw paging values to the repository.
     */
    public CollectionNodeApi.PageView<CollectionNodeApi.NodeView> page(
            String keyword, CollectionNodeApi.PlatformStatus status, int page, int pageSize) {
        var actor = actorProvider.current();
        return repository.page(
                actor,
                CollectionNodePolicy.normalizeKeyword(keyword),
                status,
                CollectionNodePolicy.boundedPage(page),
                CollectionNodePolicy.boundedPageSize(pageSize));
    }

    public CollectionNodeApi.NodeDetailView detail(long nodeId) {
        return repository.detail(actorProvider.current(), nodeId);
    }

    public List<CollectionNodeApi.CapabilityView> capabilities(long nodeId) {
        return repository.capabilityViews(actorProvider.current(), nodeId);
    }

    public List<CollectionNodeApi.AuthorizationView> authorizations(long nodeId) {
        return repository.authorizationViews(actorProvider.current(), nodeId);
    }

    /**
     * Order matters: replay check, then password check, then secret provisioning, then the
     * repository write. The commit or revoke decision depends on the provisioned and committed
     * flags set along the way.
     */
    public CollectionNodeApi.NodeView register(String idempotencyKey, CollectionNodeWriteCommand command) {
        var actor = actorProvider.current();
        var key = CollectionNodePolicy.requireIdempotencyKey(idempotencyKey);
        // The hash covers both the command and the actor and travels with the key into replay and
        // registration.
        var requestHash = CollectionNodePolicy.createHash(command, actor);
        char[] password = null;
        SecretRef newRef = null;
        var provisioned = false;
        var committed = false;
        try {
            // The replay lookup runs before the password is required, so a replayed request
            // returns the stored view without provisioning a secret.
            var replay = repository.replayManaged(
                    actor, "POST", "/api/integration/v1/collection-nodes", key, requestHash);
            if (replay.isPresent()) {
                return replay.get();
            }
            password = CollectionNodePolicy.requireCreatePassword(command);
            // The new reference's value is baked into the normalized registration, so the stored
            // node points at the secret provisioned just below.
            newRef = referenceFactory.next();
            var normalized = CollectionNodePolicy.normalizeRegistration(command, actor, newRef.value());
            secretProvisioner.provision(newRef, password);
            provisioned = true;
            CollectionNodeRepository.RegistrationResult result =
                    repository.registerManaged(actor, key, requestHash, normalized);
            // When the repository reports no new record, the freshly provisioned secret is revoked
            // here. Clearing provisioned then keeps the catch block from revoking it a second
            // time.
            committed = result.created();
            if (!result.created()) {
                safeRevoke(newRef);
                provisioned = false;
            }
            return result.view();
        } catch (RuntimeException exception) {
            // Revokes only a secret that was provisioned but never committed; a failure before
            // provisioning leaves nothing to undo.
            if (provisioned && !committed && newRef != null) {
                safeRevoke(newRef);
            }
            throw exception;
        } finally {
            // The password buffer is zeroed and the command closed on every path, including
            // replays and failures.
            if (password != null) {
                Arrays.fill(password, '\0');
            }
            command.close();
        }
    }

    public CollectionNodeApi.NodeView update(
            long nodeId, String idempotencyKey, CollectionNodeWriteCommand command) {
        var actor = actorProvider.current();
        var key = CollectionNodePolicy.requireIdempotencyKey(idempotencyKey);
        var path = "/api/integration/v1/collection-nodes/" + nodeId;
        var requestHash = CollectionNodePolicy.updateHash(nodeId, command);
        char[] password = null;
        SecretRef newRef = null;
        var provisioned = false;
        var committed = false;
        try {
            var replay = repository.replayManaged(actor, "PUT", path, key, requestHash);
            if (replay.isPresent()) {
                return replay.get();
            }
            // The current node is loaded for its existing secret reference, which is kept when no
            // new password is given.
            var current = repository.findManaged(actor, nodeId);
            password = CollectionNodePolicy.optionalUpdatePassword(command);
            // An empty password keeps the current secret; any non-empty one rotates to a newly
            // generated reference.
            var rotate = password.length > 0;
            newRef = rotate ? referenceFactory.next() : new SecretRef(current.secretRef());
            var normalized = CollectionNodePolicy.normalizeUpdate(command, newRef.value());
            if (rotate) {
                secretProvisioner.provision(newRef, password);
                provisioned = true;
            }
            // The rotate flag tells the repository whether to store the new reference. Its
            // rotated() answer decides whether the new secret is kept.
            var result = repository.updateManaged(actor, nodeId, key, requestHash, normalized, rotate);
            committed = result.rotated();
            // A rotation that was requested but not performed leaves the new secret unused, so it
            // is revoked immediately.
            if (rotate && !result.rotated()) {
                safeRevoke(newRef);
                provisioned = false;
            }
            // The previous secret is revoked only after the repository confirms rotation, so the
            // old credential stays in place until the new reference is stored.
            if (result.rotated() && result.previousSecretRef() != null) {
                revokeAfterCommit(new SecretRef(result.previousSecretRef()));
            }
            return result.view();
        } catch (RuntimeException exception) {
            if (provisioned && !committed && newRef != null) {
                safeRevoke(newRef);
            }
            throw exception;
        } finally {
            if (password != null) {
                Arrays.fill(password, '\0');
            }
            command.close();
        }
    }

    /**
     * The delete hash is built from node id and version only, so retrying with the same key and
     * version matches the first request.
     */
    public void delete(long nodeId, long version, String idempotencyKey) {
        var actor = actorProvider.current();
        var key = CollectionNodePolicy.requireIdempotencyKey(idempotencyKey);
        repository.delete(actor, nodeId, version, key, CollectionNodePolicy.deleteHash(nodeId, version));
    }

    public CollectionNodeApi.NodeView changePlatformStatus(
            long nodeId, String idempotencyKey, CollectionNodeApi.PlatformStatusCommand command) {
        var actor = actorProvider.current();
        return repository.changePlatformStatus(
                actor,
                nodeId,
                CollectionNodePolicy.requireIdempotencyKey(idempotencyKey),
                CollectionNodePolicy.normalizeStatus(command));
    }

    public CollectionNodeApi.NodeDetailView refresh(
            long nodeId, String idempotencyKey, CollectionNodeApi.RefreshCommand command) {
        var actor = actorProvider.current();
        var key = CollectionNodePolicy.requireIdempotencyKey(idempotencyKey);
        var normalized = CollectionNodePolicy.normalizeRefresh(command);
        // beginRefresh records the refresh attempt under the key. When it reports no new attempt,
        // the current detail is returned and the endpoint is not probed.
        var start = repository.beginRefresh(
                actor, nodeId, key, normalized.version(), CollectionNodePolicy.refreshHash(nodeId, normalized));
        if (!start.created()) {
            return repository.detail(actor, nodeId);
        }
        // The observer probes the node's endpoint between the two repository calls, and
        // completeRefresh stores what it saw.
        return repository.completeRefresh(actor, start, observer.observe(start.node().endpoint()));
    }

    public CollectionNodeApi.AuthorizationView authorize(
            long nodeId, String idempotencyKey, CollectionNodeApi.AuthorizationCommand command) {
        var actor = actorProvider.current();
        var normalized = CollectionNodePolicy.normalizeAuthorization(command, actor);
        CollectionNodeApi.RoleCandidate role;
        // Operation exceptions from the directory pass through unchanged; any other runtime
        // failure becomes a generic unprocessable error.
        try {
            role = requireRoleDirectory().requireRole(normalized.roleId(), normalized.orgScopeId());
        } catch (CollectionNodeOperationException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw CollectionNodeOperationException.unprocessable("角色验证失败");
        }
        // The returned role must echo the requested role id and org scope and carry a non-blank
        // name. A directory answering with scope 7 for a request with scope 8 is rejected.
        if (role == null
                || role.roleId() != normalized.roleId()
                || role.orgScopeId() != normalized.orgScopeId()
                || role.roleName() == null
                || role.roleName().isBlank()) {
            throw CollectionNodeOperationException.unprocessable("角色验证失败");
        }
        return repository.saveAuthorization(
                actor, nodeId, CollectionNodePolicy.requireIdempotencyKey(idempotencyKey), normalized, role);
    }

    public List<CollectionNodeApi.RoleCandidate> roleCandidates(String keyword) {
        var actor = actorProvider.current();
        List<CollectionNodeApi.RoleCandidate> candidates;
        try {
            candidates = requireRoleDirectory().search(
                    actor.orgScopeId(),
                    CollectionNodePolicy.normalizeKeyword(keyword),
                    ROLE_CANDIDATE_LIMIT);
        } catch (CollectionNodeOperationException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw CollectionNodeOperationException.unprocessable("角色目录暂不可用");
        }
        // The whole result is rejected if any one entry is null, has a non-positive id, belongs to
        // another org scope or has a blank name, or if the list exceeds the limit.
        if (candidates == null
                || candidates.size() > ROLE_CANDIDATE_LIMIT
                || candidates.stream().anyMatch(item -> item == null
                || item.roleId() <= 0
                || item.orgScopeId() != actor.orgScopeId()
                || item.roleName() == null
                || item.roleName().isBlank())) {
            throw CollectionNodeOperationException.unprocessable("角色目录返回无效数据");
        }
        // Returns an unmodifiable copy, so later changes to the directory's list do not reach the
        // caller.
        return List.copyOf(candidates);
    }

    /**
     * Throws forbidden when the action is null or not granted for this actor, node and capability;
     * it returns nothing on success.
     */
    public void requireAction(
            long nodeId, CollectionNodeApi.PlatformAction action, String capabilityKey) {
        var actor = actorProvider.current();
        if (action == null || !repository.isActionGranted(actor, nodeId, action, capabilityKey)) {
            throw CollectionNodeOperationException.forbidden();
        }
    }

    private CollectionNodeRoleDirectory requireRoleDirectory() {
        // getIfUnique yields null when no single bean (or primary bean) is available, which is
        // reported as an unavailable directory.
        var directory = roleDirectories.getIfUnique();
        if (directory == null) {
            throw CollectionNodeOperationException.unprocessable("角色目录暂不可用");
        }
        return directory;
    }

    /**
     * Used to roll back a new secret that was never committed. A revoke failure is recorded for
     * retry instead of being thrown, so the caller's result or original exception stands.
     */
    private void safeRevoke(SecretRef secretRef) {
        try {
            secretProvisioner.revoke(secretRef);
        } catch (RuntimeException ignored) {
            recordRevocationRetry(secretRef);
        }
    }

    /**
     * Used for the previous secret after a committed rotation. A revoke failure here is recorded
     * for retry, and the update still returns its view.
     */
    private void revokeAfterCommit(SecretRef secretRef) {
        try {
            secretProvisioner.revoke(secretRef);
        } catch (RuntimeException ignored) {
            recordRevocationRetry(secretRef);
        }
    }

    /**
     * Reached only after a revoke has thrown, from either revoke helper.
     */
    private void recordRevocationRetry(SecretRef secretRef) {
        try {
            secretProvisioner.recordRevocationFailure(secretRef);
        } catch (RuntimeException ignored) {
            // Best effort only; a failed record must not mask the caller's outcome.
        }
    }
}
