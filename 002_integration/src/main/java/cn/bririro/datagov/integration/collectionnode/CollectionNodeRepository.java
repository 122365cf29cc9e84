/*
 * Stores collection-node registrations, their observations, capability rows and role
 * authorizations through JdbcTemplate, and filters each node lookup by the actor's organization
 * scope and del_flag='0'. Each write first records a request row keyed by actor, HTTP method, path
 * and idempotency key inside one transaction. A repeated key replays the stored result when its
 * payload hash matches and the earlier request is COMPLETED. Node writes check the caller's
 * version early with requireVersion, then check it again in a conditional UPDATE, so a concurrent
 * edit changes zero rows and becomes a conflict. A refresh has two steps: beginRefresh opens a
 * pending observation and sets refresh_in_progress, and completeRefresh, given that RefreshStart
 * and an observer result, records the outcome and clears the flag.
 */
package cn.bririro.datagov.integration.collectionnode;

import static cn.bririro.datagov.integration.collectionnode.CollectionNodePolicy.safeSummary;

import cn.bririro.common.json.utils.JsonUtils;
import cn.bririro.common.mybatis.utils.IdGeneratorUtil;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.AuthorizationCommand;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.AuthorizationStatus;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.AuthorizationView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.CapabilityStatus;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.CapabilityView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.DeclaredRole;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.Direction;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.NodeDetailView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.NodeView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.ObservationStatus;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.ObservationView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.PageView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.PlatformAction;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.PlatformStatus;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.PlatformStatusCommand;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.RegistrationCommand;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.UpdateCommand;
import cn.bririro.datagov.integration.collectionnode.CollectionNodeActorProvider.Actor;
import cn.bririro.datagov.integration.collectionnode.SeaTunnelNodeObserver.NodeEndpoint;
import cn.bririro.datagov.integration.collectionnode.SeaTunnelNodeObserver.ObservationResult;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.core.type.TypeReference;

/**
 * Lombok builds the constructor from the two final fields. Each multi-statement write runs inside
 * TransactionTemplate, so when a lambda throws, the request row, node row and capability rows
 * written in that call are all rolled back together.
 */
@Repository
@RequiredArgsConstructor
public class CollectionNodeRepository {

    /**
     * The only project_scope value this class writes for nodes and authorizations, and the one
     * that findAuthorization and isActionGranted filter on, so rows with any other scope are never
     * matched here.
     */
    private static final String ORGANIZATION_SCOPE = "ORGANIZATION";
    /**
     * The column list must stay in step with mapNode, which reads each of these columns by name.
     * The text block ends in a newline, so a WHERE clause appended by a caller is kept apart from
     * the FROM table name.
     */
    private static final String SELECT_NODE = """
            SELECT node_id, node_name, cluster_code, entry_url, declared_role, service_principal, secret_ref,
                   org_scope_id, project_scope, labels_json, description, platform_status, observation_status,
                   observation_stale, refresh_in_progress, version, last_observed_at, last_successful_at,
                   last_request_id
            FROM dg_collection_node
            """;
    /**
     * Columns read by mapObservation; callers append their own WHERE, ORDER BY and LIMIT clauses
     * after the trailing newline.
     */
    private static final String SELECT_OBSERVATION = """
            SELECT observation_id, request_id, observation_status, verified_response, source_endpoint,
                   project_version, git_commit_abbrev, total_slot, unassigned_slot, running_jobs,
                   finished_jobs, failed_jobs, pending_jobs, cancelled_jobs, workers, error_code,
                   error_summary, observed_at, completed_at
            FROM dg_collection_node_observation
            """;

    private final JdbcTemplate jdbcTemplate;
    /**
     * Wraps the idempotent writes; an exception thrown inside a callback rolls back every
     * statement that callback issued, including the PENDING request row.
     */
    private final TransactionTemplate transactionTemplate;

    /**
     * The count query and the page query share one WHERE builder and one argument list. The count
     * runs before the limit and offset arguments are added, so it only binds the filter values.
     * page is not clamped, so callers must pass 1 or more.
     */
    public PageView<NodeView> page(Actor actor, String keyword, PlatformStatus platformStatus, int page, int pageSize) {
        // The first placeholder is always the actor's organization, so a page never lists nodes
        // from another scope.
        StringBuilder where = new StringBuilder(" WHERE del_flag='0' AND org_scope_id=?");
        List<Object> args = new ArrayList<>();
        args.add(actor.orgScopeId());
        // A null keyword skips the filter. The keyword goes into the LIKE pattern unescaped, so %
        // and _ typed by the user act as wildcards, and an empty keyword matches every row.
        if (keyword != null) {
            where.append(" AND (node_name LIKE ? OR cluster_code LIKE ?)");
            args.add("%" + keyword + "%");
            args.add("%" + keyword + "%");
        }
        if (platformStatus != null) {
            where.append(" AND platform_status=?");
            args.add(platformStatus.name());
        }
        Long total = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM dg_collection_node" + where,
                Long.class,
                args.toArray());
        // Limit, then offset, matching the order of "LIMIT ? OFFSET ?" appended below.
        args.add(pageSize);
        // The offset skips whole earlier pages: for page 3 with pageSize 20 it is (3 - 1) * 20 =
        // 40, so rows 41 to 60 are returned.
        args.add((page - 1) * pageSize);
        List<NodeView> items = jdbcTemplate.query(
                SELECT_NODE + where + " ORDER BY update_time DESC, node_id DESC LIMIT ? OFFSET ?",
                (rs, rowNum) -> mapNode(rs).view(),
                args.toArray());
        // A null count is reported as 0 rather than passed on as null.
        return new PageView<>(total == null ? 0L : total, items);
    }

    /**
     * findStored throws forbidden for a node that is missing or in another organization, so the
     * observation, capability and authorization queries only run for a visible node.
     * latestObservation may add null when the node was never refreshed.
     */
    public NodeDetailView detail(Actor actor, long nodeId) {
        StoredNode node = findStored(actor, nodeId);
        return new NodeDetailView(
                node.view(),
                latestObservation(nodeId),
                capabilities(nodeId),
                authorizations(nodeId));
    }

    /**
     * The findStored call is only a visibility check; its result is discarded, and capabilities
     * itself does not filter by organization.
     */
    public List<CapabilityView> capabilityViews(Actor actor, long nodeId) {
        findStored(actor, nodeId);
        return capabilities(nodeId);
    }

    /**
     * Same visibility check as capabilityViews, done before reading authorization rows that carry
     * no organization filter of their own.
     */
    public List<AuthorizationView> authorizationViews(Actor actor, long nodeId) {
        findStored(actor, nodeId);
        return authorizations(nodeId);
    }

    /**
     * Returns empty when this actor never used the key on this method and path. Otherwise
     * replayNode either returns the recorded node or throws because the hash differs or the
     * earlier request is still pending.
     */
    Optional<NodeView> replayManaged(
            Actor actor, String method, String path, String idempotencyKey, String requestHash) {
        StoredRequest stored = findRequest(actor.actorId(), method, path, idempotencyKey);
        return stored == null ? Optional.empty() : Optional.of(replayNode(actor, stored, requestHash));
    }

    /**
     * Returns created=true for a new node and created=false when the key replays an earlier
     * registration. If a unique constraint rejects an insert, the transaction rolls back and the
     * catch below decides between a replay and a name or entry conflict.
     */
    public RegistrationResult registerManaged(
            Actor actor, String idempotencyKey, String requestHash, RegistrationCommand command) {
        // The fixed path is part of the idempotency key, so findRequest in the catch block must
        // use the same string as the insert.
        String path = "/api/integration/v1/collection-nodes";
        try {
            return transactionTemplate.execute(status -> {
                // Another transaction can insert the same key between this check and
                // insertRequest; that race ends in DuplicateKeyException and is handled by the
                // catch below.
                StoredRequest stored = findRequest(actor.actorId(), "POST", path, idempotencyKey);
                if (stored != null) {
                    return new RegistrationResult(replayNode(actor, stored, requestHash), false);
                }
                long requestRecordId = IdGeneratorUtil.nextLongId();
                String requestId = IdGeneratorUtil.nextUUID();
                // The request row starts as PENDING and is marked COMPLETED only after the node
                // row exists, both in the same transaction.
                insertRequest(requestRecordId, requestId, actor.actorId(), "POST", path, idempotencyKey,
                        requestHash, "REGISTER");
                long nodeId = IdGeneratorUtil.nextLongId();
                // New nodes start ENABLED, with observation UNKNOWN, observation_stale '1', no
                // refresh running and version 0. The actor's organization fills both org_scope_id
                // and create_dept, and the labels map is stored as JSON text.
                jdbcTemplate.update("""
                        INSERT INTO dg_collection_node(
                            node_id, node_name, cluster_code, entry_url, declared_role, service_principal,
                            secret_ref, org_scope_id, project_scope, labels_json, description, platform_status,
                            observation_status, observation_stale, refresh_in_progress, last_request_id,
                            create_dept, create_by, create_time, update_time, del_flag, version
                        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'ENABLED', 'UNKNOWN', '1', '0', ?, ?, ?,
                                  NOW(), NOW(), '0', 0)
                        """,
                        nodeId,
                        command.name(),
                        command.clusterCode(),
                        command.entryUrl(),
                        command.declaredRole().name(),
                        command.servicePrincipal(),
                        command.secretRef(),
                        actor.orgScopeId(),
                        ORGANIZATION_SCOPE,
                        JsonUtils.toJsonString(command.labels()),
                        command.description(),
                        requestId,
                        actor.orgScopeId(),
                        actor.actorId());
                // Links the request to the new node id, which is what replayNode later reads to
                // answer a repeated key.
                completeRequest(requestRecordId, nodeId, null, null);
                // Reads the row back rather than building the view from the command, so the
                // defaults set by the database are included; the new request id is added to the
                // view.
                return new RegistrationResult(withRequest(findStored(actor, nodeId).view(), requestId), true);
            });
        } catch (DuplicateKeyException exception) {
            StoredRequest stored = findRequest(actor.actorId(), "POST", path, idempotencyKey);
            if (stored != null) {
                return new RegistrationResult(replayNode(actor, stored, requestHash), false);
            }
            throw CollectionNodeOperationException.conflict("节点名称或入口已存在");
        }
    }

    /**
     * Replaces the editable fields of a node and resets its observation to UNKNOWN and stale. When
     * rotateCredential is true, the result carries the secret_ref the node had before this update,
     * and the previous value is not returned otherwise.
     */
    public UpdateResult updateManaged(
            Actor actor,
            long nodeId,
            String idempotencyKey,
            String requestHash,
            UpdateCommand command,
            boolean rotateCredential) {
        String path = "/api/integration/v1/collection-nodes/" + nodeId;
        try {
            return transactionTemplate.execute(status -> {
                StoredRequest stored = findRequest(actor.actorId(), "PUT", path, idempotencyKey);
                if (stored != null) {
                    return new UpdateResult(replayNode(actor, stored, requestHash), null, false);
                }
                // The early version check gives the caller the node's current version in the
                // error, instead of a bare zero-row failure from the UPDATE.
                StoredNode current = findStored(actor, nodeId);
                requireVersion(current, command.version());
                long requestRecordId = IdGeneratorUtil.nextLongId();
                String requestId = IdGeneratorUtil.nextUUID();
                insertRequest(requestRecordId, requestId, actor.actorId(), "PUT", path, idempotencyKey,
                        requestHash, "UPDATE");
                // The WHERE clause checks the version again and also requires no refresh in
                // progress, because beginRefresh bumps the version and sets that flag between this
                // read and this write.
                int changed = jdbcTemplate.update("""
                        UPDATE dg_collection_node
                        SET node_name=?, cluster_code=?, entry_url=?, declared_role=?, service_principal=?,
                            secret_ref=?, project_scope=?, labels_json=?, description=?, observation_status='UNKNOWN',
                            observation_stale='1', last_request_id=?, update_by=?, update_time=NOW(), version=version+1
                        WHERE node_id=? AND org_scope_id=? AND del_flag='0' AND version=? AND refresh_in_progress='0'
                        """,
                        command.name(),
                        command.clusterCode(),
                        command.entryUrl(),
                        command.declaredRole().name(),
                        command.servicePrincipal(),
                        command.secretRef(),
                        ORGANIZATION_SCOPE,
                        JsonUtils.toJsonString(command.labels()),
                        command.description(),
                        requestId,
                        actor.actorId(),
                        nodeId,
                        actor.orgScopeId(),
                        command.version());
                // Zero rows means the version moved or a refresh started; conflictForCurrent reads
                // the node again to report which one.
                if (changed != 1) {
                    throw conflictForCurrent(actor, nodeId);
                }
                // Cached capability rows belong to the old endpoint settings, so each fresh one is
                // flagged stale.
                markCapabilitiesStale(nodeId, actor.actorId());
                completeRequest(requestRecordId, nodeId, null, null);
                // current was read before the UPDATE, so current.secretRef() is the value being
                // replaced.
                return new UpdateResult(
                        withRequest(findStored(actor, nodeId).view(), requestId),
                        rotateCredential ? current.secretRef() : null,
                        rotateCredential);
            });
        } catch (DuplicateKeyException exception) {
            StoredRequest stored = findRequest(actor.actorId(), "PUT", path, idempotencyKey);
            if (stored != null) {
                return new UpdateResult(replayNode(actor, stored, requestHash), null, false);
            }
            throw CollectionNodeOperationException.conflict("节点名称或入口已存在");
        }
    }

    /**
     * Soft-deletes a node by setting del_flag to '1'. Only a DISABLED node with observation
     * UNKNOWN, marked stale, with no refresh running and with no history rows qualifies. A
     * replayed key returns nothing on success and throws while the first call is still pending.
     */
    public void delete(Actor actor, long nodeId, long version, String idempotencyKey, String requestHash) {
        String path = "/api/integration/v1/collection-nodes/" + nodeId;
        try {
            // No value is returned, so a completed replay simply returns from the callback.
            transactionTemplate.executeWithoutResult(status -> {
                StoredRequest stored = findRequest(actor.actorId(), "DELETE", path, idempotencyKey);
                if (stored != null) {
                    ensureHash(stored, requestHash);
                    if (!"COMPLETED".equals(stored.status()) || stored.resultNodeId() == null) {
                        throw CollectionNodeOperationException.conflict("相同幂等删除仍在处理中");
                    }
                    return;
                }
                // Unlike the other writes, this read uses FOR UPDATE, which locks the node row
                // until commit while the reference checks run.
                StoredNode current = findLocked(actor, nodeId);
                requireVersion(current, version);
                // Disabling sets observation_stale, but observation_status is set back to UNKNOWN
                // only by registration or update. A node whose last refresh left another status
                // cannot be deleted.
                if (current.platformStatus() != PlatformStatus.DISABLED
                        || current.view().observationStatus() != ObservationStatus.UNKNOWN
                        || !current.view().observationStale()
                        || current.refreshInProgress()) {
                    throw CollectionNodeOperationException.conflict("节点状态未达到可安全删除条件");
                }
                // Runs before the request row is inserted, so this delete's own request is not
                // counted as history.
                assertNoDeleteReferences(nodeId);
                long requestRecordId = IdGeneratorUtil.nextLongId();
                String requestId = IdGeneratorUtil.nextUUID();
                insertRequest(requestRecordId, requestId, actor.actorId(), "DELETE", path, idempotencyKey,
                        requestHash, "DELETE");
                // Each state condition is checked again in SQL, so a change committed by another
                // transaction after the checks above makes this update touch zero rows.
                int changed = jdbcTemplate.update("""
                        UPDATE dg_collection_node
                        SET del_flag='1', last_request_id=?, update_by=?, update_time=NOW(), version=version+1
                        WHERE node_id=? AND org_scope_id=? AND del_flag='0' AND version=?
                          AND platform_status='DISABLED' AND observation_status='UNKNOWN'
                          AND observation_stale='1' AND refresh_in_progress='0'
                        """,
                        requestId,
                        actor.actorId(),
                        nodeId,
                        actor.orgScopeId(),
                        version);
                if (changed != 1) {
                    throw conflictForCurrent(actor, nodeId);
                }
                completeRequest(requestRecordId, nodeId, null, null);
            });
        } catch (DuplicateKeyException exception) {
            StoredRequest stored = findRequest(actor.actorId(), "DELETE", path, idempotencyKey);
            if (stored != null) {
                ensureHash(stored, requestHash);
                if ("COMPLETED".equals(stored.status()) && stored.resultNodeId() != null) {
                    return;
                }
            }
            throw CollectionNodeOperationException.conflict("采集节点登记删除发生并发冲突");
        }
    }

    /**
     * Package-private access to the full stored row, including secretRef and the refresh flag that
     * NodeView leaves out.
     */
    StoredNode findManaged(Actor actor, long nodeId) {
        return findStored(actor, nodeId);
    }

    /**
     * The payload hash is computed here from nodeId and the command rather than taken from the
     * caller. This method has no DuplicateKeyException recovery like register, update and delete.
     */
    public NodeView changePlatformStatus(
            Actor actor, long nodeId, String idempotencyKey, PlatformStatusCommand command) {
        String path = "/api/integration/v1/collection-nodes/" + nodeId + "/platform-status";
        String hash = CollectionNodePolicy.statusHash(nodeId, command);
        return transactionTemplate.execute(status -> {
            StoredRequest stored = findRequest(actor.actorId(), "PUT", path, idempotencyKey);
            if (stored != null) {
                return replayNode(actor, stored, hash);
            }
            StoredNode current = findStored(actor, nodeId);
            requireVersion(current, command.version());
            long requestRecordId = IdGeneratorUtil.nextLongId();
            String requestId = IdGeneratorUtil.nextUUID();
            insertRequest(requestRecordId, requestId, actor.actorId(), "PUT", path, idempotencyKey, hash,
                    "PLATFORM_STATUS");
            // The status name is bound twice, once for the new value and once for the CASE.
            // Disabling forces observation_stale to '1'; enabling leaves the stale flag as it was.
            int changed = jdbcTemplate.update("""
                    UPDATE dg_collection_node
                    SET platform_status=?, observation_stale=CASE WHEN ?='DISABLED' THEN '1' ELSE observation_stale END,
                        last_request_id=?, update_by=?, update_time=NOW(), version=version+1
                    WHERE node_id=? AND org_scope_id=? AND del_flag='0' AND version=? AND refresh_in_progress='0'
                    """,
                    command.status().name(),
                    command.status().name(),
                    requestId,
                    actor.actorId(),
                    nodeId,
                    actor.orgScopeId(),
                    command.version());
            if (changed != 1) {
                throw conflictForCurrent(actor, nodeId);
            }
            // Capabilities are made stale only on disable, which matches the CASE above.
            if (command.status() == PlatformStatus.DISABLED) {
                markCapabilitiesStale(nodeId, actor.actorId());
            }
            completeRequest(requestRecordId, nodeId, null, null);
            return withRequest(findStored(actor, nodeId).view(), requestId);
        });
    }

    /**
     * Opens an observation and locks the node against other refreshes and edits until
     * completeRefresh runs. A replayed key returns created=false with the finished observation, or
     * throws while that refresh is still pending.
     */
    public RefreshStart beginRefresh(
            Actor actor, long nodeId, String idempotencyKey, long expectedVersion, String requestHash) {
        String path = "/api/integration/v1/collection-nodes/" + nodeId + "/observations";
        return transactionTemplate.execute(status -> {
            StoredRequest stored = findRequest(actor.actorId(), "POST", path, idempotencyKey);
            if (stored != null) {
                ensureHash(stored, requestHash);
                if (stored.resultObservationId() != null && "COMPLETED".equals(stored.status())) {
                    return new RefreshStart(
                            findStored(actor, nodeId),
                            observation(stored.resultObservationId()),
                            false);
                }
                throw CollectionNodeOperationException.conflict("相同幂等刷新仍在处理中");
            }
            StoredNode current = findStored(actor, nodeId);
            requireVersion(current, expectedVersion);
            // A refresh needs the node ENABLED; the same condition is repeated in the locking
            // UPDATE below.
            if (current.platformStatus() != PlatformStatus.ENABLED) {
                throw CollectionNodeOperationException.unprocessable("节点已停用，不能刷新");
            }
            if (current.refreshInProgress()) {
                throw CollectionNodeOperationException.conflict("节点刷新正在进行");
            }
            long requestRecordId = IdGeneratorUtil.nextLongId();
            long observationId = IdGeneratorUtil.nextLongId();
            String requestId = IdGeneratorUtil.nextUUID();
            insertRequest(requestRecordId, requestId, actor.actorId(), "POST", path, idempotencyKey, requestHash,
                    "REFRESH");
            // The placeholder observation is UNKNOWN, with verified_response '0', observed_at at
            // microsecond precision and a source endpoint made by appending "/overview" to the
            // node's entry URL. completeRefresh later overwrites these values.
            jdbcTemplate.update("""
                    INSERT INTO dg_collection_node_observation(
                        observation_id, node_id, request_id, actor_id, observation_status, verified_response,
                        source_endpoint, observed_at, create_by, create_time, update_time, del_flag, version
                    ) VALUES (?, ?, ?, ?, 'UNKNOWN', '0', ?, NOW(6), ?, NOW(), NOW(), '0', 0)
                    """,
                    observationId,
                    nodeId,
                    requestId,
                    actor.actorId(),
                    current.entryUrl() + "/overview",
                    actor.actorId());
            // Setting refresh_in_progress and bumping the version blocks update, platform-status
            // change, delete and a second refresh until completion, since each of them requires
            // the flag to be '0'. last_observation_id is what completeRefresh matches on.
            int locked = jdbcTemplate.update("""
                    UPDATE dg_collection_node
                    SET refresh_in_progress='1', observation_stale='1', last_observation_id=?,
                        last_request_id=?, update_by=?, update_time=NOW(), version=version+1
                    WHERE node_id=? AND org_scope_id=? AND del_flag='0' AND version=?
                      AND refresh_in_progress='0' AND platform_status='ENABLED'
                    """,
                    observationId,
                    requestId,
                    actor.actorId(),
                    nodeId,
                    actor.orgScopeId(),
                    expectedVersion);
            if (locked != 1) {
                throw conflictForCurrent(actor, nodeId);
            }
            // Fills in the result ids but leaves the request PENDING; completeRefresh sets
            // COMPLETED by finding it through result_observation_id.
            jdbcTemplate.update("""
                    UPDATE dg_collection_node_request SET result_node_id=?, result_observation_id=?,
                        update_time=NOW(), version=version+1 WHERE request_record_id=?
                    """, nodeId, observationId, requestRecordId);
            // current was read before the locking UPDATE, so the returned StoredNode still shows
            // the old version and refreshInProgress false; completeRefresh uses only its id.
            return new RefreshStart(current, observation(observationId), true);
        });
    }

    /**
     * Records an observer result for a refresh opened by beginRefresh, in one transaction. The
     * node update succeeds only while that refresh still holds the flag and last_observation_id
     * points to this observation, so completing the same refresh a second time throws a conflict.
     */
    public NodeDetailView completeRefresh(Actor actor, RefreshStart start, ObservationResult result) {
        return transactionTemplate.execute(status -> {
            // overview may be null, for example after a failed observation; each metric column is
            // then written as NULL.
            SeaTunnelNodeObserver.Overview overview = result.overview();
            // completed_at IS NULL keeps a finished observation from being overwritten; the row
            // count of this statement is not checked, unlike the node update below.
            jdbcTemplate.update("""
                    UPDATE dg_collection_node_observation
                    SET observation_status=?, verified_response=?, source_endpoint=?, project_version=?,
                        git_commit_abbrev=?, total_slot=?, unassigned_slot=?, running_jobs=?, finished_jobs=?,
                        failed_jobs=?, pending_jobs=?, cancelled_jobs=?, workers=?, error_code=?, error_summary=?,
                        observed_at=?, completed_at=NOW(6), update_by=?, update_time=NOW(), version=version+1
                    WHERE observation_id=? AND node_id=? AND completed_at IS NULL
                    """,
                    result.status().name(),
                    result.verifiedResponse() ? "1" : "0",
                    result.sourceEndpoint(),
                    overview == null ? null : overview.projectVersion(),
                    overview == null ? null : overview.gitCommitAbbrev(),
                    overview == null ? null : overview.totalSlot(),
                    overview == null ? null : overview.unassignedSlot(),
                    overview == null ? null : overview.runningJobs(),
                    overview == null ? null : overview.finishedJobs(),
                    overview == null ? null : overview.failedJobs(),
                    overview == null ? null : overview.pendingJobs(),
                    overview == null ? null : overview.cancelledJobs(),
                    overview == null ? null : overview.workers(),
                    result.errorCode(),
                    safeSummary(result.errorSummary()),
                    Timestamp.valueOf(result.observedAt()),
                    actor.actorId(),
                    start.observation().id(),
                    start.node().id());
            // First flags each fresh capability stale, then resets the BATCH_SOURCE and BATCH_SINK
            // rows to UNKNOWN and stale under this observation.
            markCapabilitiesStale(start.node().id(), actor.actorId());
            upsertUnknownCapability(start.node().id(), start.observation().id(), "BATCH_SOURCE",
                    "UNKNOWN", Direction.SOURCE, result.observedAt(), actor.actorId());
            upsertUnknownCapability(start.node().id(), start.observation().id(), "BATCH_SINK",
                    "UNKNOWN", Direction.SINK, result.observedAt(), actor.actorId());
            // observation_stale is the inverse of verifiedResponse. When verifiedResponse is true,
            // stale becomes '0' and the last-success id and time become this observation; when it
            // is false, stale becomes '1' and both keep their old values. last_observed_at is
            // updated either way.
            int updated = jdbcTemplate.update("""
                    UPDATE dg_collection_node
                    SET observation_status=?, observation_stale=?, refresh_in_progress='0',
                        last_success_observation_id=CASE WHEN ?='1' THEN ? ELSE last_success_observation_id END,
                        last_observed_at=?, last_successful_at=CASE WHEN ?='1' THEN ? ELSE last_successful_at END,
                        update_by=?, update_time=NOW(), version=version+1
                    WHERE node_id=? AND org_scope_id=? AND del_flag='0' AND refresh_in_progress='1'
                      AND last_observation_id=?
                    """,
                    result.status().name(),
                    result.verifiedResponse() ? "0" : "1",
                    result.verifiedResponse() ? "1" : "0",
                    start.observation().id(),
                    Timestamp.valueOf(result.observedAt()),
                    result.verifiedResponse() ? "1" : "0",
                    Timestamp.valueOf(result.observedAt()),
                    actor.actorId(),
                    start.node().id(),
                    actor.orgScopeId(),
                    start.observation().id());
            // Zero rows means the node no longer holds this refresh (deleted, moved to another
            // organization, or already completed), so the whole transaction, observation update
            // included, is rolled back.
            if (updated != 1) {
                throw CollectionNodeOperationException.conflict("节点刷新完成状态发生并发冲突");
            }
            // The actor_id filter means the request is completed only when the same actor that
            // started the refresh finishes it.
            jdbcTemplate.update("""
                    UPDATE dg_collection_node_request SET operation_status='COMPLETED', update_by=?,
                        update_time=NOW(), version=version+1
                    WHERE result_observation_id=? AND actor_id=? AND operation_status='PENDING'
                    """, actor.actorId(), start.observation().id(), actor.actorId());
            // Returns the full detail view as it stands after the commit-bound changes above.
            return detail(actor, start.node().id());
        });
    }

    /**
     * Creates or updates a single authorization row per node, role, organization and capability
     * key, bumping the node version so it serializes with other node edits. Enabling needs an
     * ENABLED node, and granting USE_FOR_JOB needs a fresh SUPPORTED capability.
     */
    public AuthorizationView saveAuthorization(
            Actor actor,
            long nodeId,
            String idempotencyKey,
            AuthorizationCommand command,
            CollectionNodeApi.RoleCandidate role) {
        String path = "/api/integration/v1/collection-nodes/" + nodeId + "/authorizations";
        // The hash comes from nodeId and the command, so a repeated key with different actions,
        // status or role fails in ensureHash.
        String hash = CollectionNodePolicy.authorizationHash(nodeId, command);
        return transactionTemplate.execute(status -> {
            StoredRequest stored = findRequest(actor.actorId(), "PUT", path, idempotencyKey);
            if (stored != null) {
                ensureHash(stored, hash);
                if ("COMPLETED".equals(stored.status()) && stored.resultAuthorizationId() != null) {
                    return authorization(stored.resultAuthorizationId(), nodeId);
                }
                throw CollectionNodeOperationException.conflict("相同幂等授权仍在处理中");
            }
            StoredNode node = findStored(actor, nodeId);
            requireVersion(node, command.version());
            // A DISABLED authorization can still be saved on a disabled node; only enabling one
            // there is refused.
            if (node.platformStatus() != PlatformStatus.ENABLED
                    && command.status() == AuthorizationStatus.ENABLED) {
                throw CollectionNodeOperationException.unprocessable("节点已停用，不能启用授权");
            }
            // A null or blank capability key makes freshSupportedCapability return false, so
            // USE_FOR_JOB always needs a specific capability.
            if (command.actions().contains(PlatformAction.USE_FOR_JOB)
                    && !freshSupportedCapability(nodeId, command.capabilityKey())) {
                throw CollectionNodeOperationException.unprocessable("当前能力不可用于作业");
            }
            long requestRecordId = IdGeneratorUtil.nextLongId();
            String requestId = IdGeneratorUtil.nextUUID();
            insertRequest(requestRecordId, requestId, actor.actorId(), "PUT", path, idempotencyKey, hash,
                    "AUTHORIZE");
            // A node-wide grant is stored with an empty key rather than NULL, so the equality
            // match in findAuthorization and isActionGranted can find it; mapAuthorization turns
            // blank back into null.
            String capabilityKey = command.capabilityKey() == null ? "" : command.capabilityKey();
            // Sorting the names makes the stored text independent of set order; a set holding only
            // USE_FOR_JOB becomes "USE_FOR_JOB", and an empty set becomes an empty string.
            String actionsCsv = command.actions().stream()
                    .map(Enum::name)
                    .sorted()
                    .collect(Collectors.joining(","));
            List<AuthorizationView> existing = findAuthorization(
                    nodeId, command.roleId(), command.orgScopeId(), capabilityKey);
            // An existing row keeps its id, so a repeat save for the same match key updates that
            // row in place.
            long authorizationId = existing.isEmpty()
                    ? IdGeneratorUtil.nextLongId()
                    : existing.getFirst().id();
            if (existing.isEmpty()) {
                jdbcTemplate.update("""
                        INSERT INTO dg_collection_node_authorization(
                            authorization_id, node_id, role_id, role_name_snapshot, org_scope_id, project_scope,
                            capability_key, actions_csv, authorization_status, create_by, create_time,
                            update_time, del_flag, version
                        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW(), NOW(), '0', 0)
                        """,
                        authorizationId,
                        nodeId,
                        command.roleId(),
                        role.roleName(),
                        command.orgScopeId(),
                        ORGANIZATION_SCOPE,
                        capabilityKey,
                        actionsCsv,
                        command.status().name(),
                        actor.actorId());
            } else {
                // Role, organization and capability are the match key and stay unchanged; only the
                // role name snapshot, actions and status are replaced.
                jdbcTemplate.update("""
                        UPDATE dg_collection_node_authorization
                        SET role_name_snapshot=?, actions_csv=?, authorization_status=?, update_by=?,
                            update_time=NOW(), version=version+1
                        WHERE authorization_id=? AND node_id=? AND del_flag='0'
                        """,
                        role.roleName(),
                        actionsCsv,
                        command.status().name(),
                        actor.actorId(),
                        authorizationId,
                        nodeId);
            }
            // This node update has no refresh_in_progress condition, so authorizations can be
            // saved during a refresh as long as the version matches.
            int changed = jdbcTemplate.update("""
                    UPDATE dg_collection_node SET last_request_id=?, update_by=?, update_time=NOW(), version=version+1
                    WHERE node_id=? AND org_scope_id=? AND del_flag='0' AND version=?
                    """,
                    requestId,
                    actor.actorId(),
                    nodeId,
                    actor.orgScopeId(),
                    command.version());
            if (changed != 1) {
                throw conflictForCurrent(actor, nodeId);
            }
            // The authorization id recorded here lets a replay return the same row through
            // authorization().
            completeRequest(requestRecordId, nodeId, null, authorizationId);
            return authorization(authorizationId, nodeId);
        });
    }

    /**
     * Checks whether any of the actor's roles holds an ENABLED grant of the action on this node
     * for exactly the given capability key, null meaning a node-wide grant. USE_FOR_JOB also needs
     * the capability to be fresh and SUPPORTED, so it is never granted for a null key.
     */
    public boolean isActionGranted(
            Actor actor, long nodeId, PlatformAction action, String capabilityKey) {
        StoredNode node = findStored(actor, nodeId);
        // Returning early for an actor with no roles also avoids building an empty IN () list
        // below.
        if (node.platformStatus() != PlatformStatus.ENABLED || actor.roleIds().isEmpty()) {
            return false;
        }
        // One placeholder per role id, in the same order that addAll appends the ids to args.
        String placeholders = actor.roleIds().stream().map(ignored -> "?").collect(Collectors.joining(","));
        List<Object> args = new ArrayList<>();
        args.add(nodeId);
        args.add(actor.orgScopeId());
        args.add(ORGANIZATION_SCOPE);
        args.addAll(actor.roleIds());
        // Matched against the actions wrapped in commas, so only whole names match: stored
        // "A,USE_FOR_JOB" becomes ",A,USE_FOR_JOB," and contains ",USE_FOR_JOB,".
        args.add("%," + action.name() + ",%");
        // A null request key becomes "" and matches only node-wide grants; a grant stored for a
        // named capability does not satisfy a null request, and a node-wide grant does not satisfy
        // a named one.
        String capability = capabilityKey == null ? "" : capabilityKey;
        args.add(capability);
        Integer count = jdbcTemplate.queryForObject("""
                SELECT COUNT(*) FROM dg_collection_node_authorization
                WHERE node_id=? AND org_scope_id=? AND project_scope=? AND role_id IN (%s)
                  AND authorization_status='ENABLED' AND del_flag='0'
                  AND CONCAT(',', actions_csv, ',') LIKE ? AND capability_key=?
                """.formatted(placeholders), Integer.class, args.toArray());
        // Any matching row is enough; the capability freshness check runs only for USE_FOR_JOB.
        return count != null && count != 0
                && (action != PlatformAction.USE_FOR_JOB || freshSupportedCapability(nodeId, capability));
    }

    /**
     * Fetches the node only when it is undeleted and in the actor's organization. A missing node
     * and another organization's node both raise forbidden, so callers cannot tell which case
     * applied.
     */
    private StoredNode findStored(Actor actor, long nodeId) {
        List<StoredNode> nodes = jdbcTemplate.query(SELECT_NODE + """
                 WHERE node_id=? AND org_scope_id=? AND del_flag='0'""",
                (rs, rowNum) -> mapNode(rs),
                nodeId,
                actor.orgScopeId());
        if (nodes.isEmpty()) {
            throw CollectionNodeOperationException.forbidden();
        }
        return nodes.getFirst();
    }

    /**
     * Same lookup as findStored, but with FOR UPDATE, so the node row stays locked until the
     * surrounding transaction ends.
     */
    private StoredNode findLocked(Actor actor, long nodeId) {
        List<StoredNode> nodes = jdbcTemplate.query(SELECT_NODE + """
                 WHERE node_id=? AND org_scope_id=? AND del_flag='0' FOR UPDATE""",
                (rs, rowNum) -> mapNode(rs),
                nodeId,
                actor.orgScopeId());
        if (nodes.isEmpty()) {
            throw CollectionNodeOperationException.forbidden();
        }
        return nodes.getFirst();
    }

    /**
     * Each check throws a conflict on the first kind of history found. Only a request typed
     * REGISTER or PLATFORM_STATUS is allowed, so a node that was ever updated, refreshed or
     * authorized keeps rows here and cannot be deleted.
     */
    private void assertNoDeleteReferences(long nodeId) {
        try {
            // Disabling, which deletion requires, is no history of use.
            assertReference("节点非登记请求历史", """
                    SELECT COUNT(*) FROM dg_collection_node_request
                    WHERE result_node_id=? AND operation_type NOT IN ('REGISTER', 'PLATFORM_STATUS')
                    """, nodeId);
            assertReference("授权历史", """
                    SELECT COUNT(*) FROM dg_collection_node_authorization WHERE node_id=?""", nodeId);
            assertReference("观测历史", """
                    SELECT COUNT(*) FROM dg_collection_node_observation WHERE node_id=?""", nodeId);
            assertReference("能力探测历史", """
                    SELECT COUNT(*) FROM dg_collection_node_capability WHERE node_id=?""", nodeId);
            // Labels that are invalid JSON or not a JSON object also block deletion; JSON_VALID
            // and JSON_TYPE are MySQL functions.
            assertReference("坏标签JSON", """
                    SELECT COUNT(*) FROM dg_collection_node
                    WHERE node_id=? AND (JSON_VALID(labels_json)=0 OR JSON_TYPE(labels_json)<>'OBJECT')
                    """, nodeId);
            // This counts columns in the current schema, not rows. If any table outside the
            // dg_collection_node prefix has one of these column names, every node delete is
            // refused.
            assertReference("跨模块节点引用结构", """
                    SELECT COUNT(*) FROM information_schema.columns
                    WHERE table_schema=DATABASE()
                      AND table_name NOT LIKE 'dg_collection_node%'
                      AND column_name IN ('collection_node_id', 'source_collection_node_id',
                                          'target_collection_node_id', 'seatunnel_node_id',
                                          'collection_node_refs_json', 'seatunnel_node_refs_json')
                    """);
        } catch (CollectionNodeOperationException exception) {
            // Conflicts raised by assertReference pass through unchanged.
            throw exception;
        } catch (RuntimeException exception) {
            // Any other runtime error in the checks, such as an SQL failure, is turned into a
            // refusal, so the delete does not go ahead when the checks were not completed.
            throw CollectionNodeOperationException.conflict("节点引用检查未完成，已拒绝删除");
        }
    }

    /**
     * A null count counts as unknown and refuses the delete; a positive count refuses it and names
     * the label.
     */
    private void assertReference(String label, String sql, Object... arguments) {
        Long count = jdbcTemplate.queryForObject(sql, Long.class, arguments);
        if (count == null) {
            throw CollectionNodeOperationException.conflict("节点" + label + "检查结果未知，已拒绝删除");
        }
        if (count > 0) {
            throw CollectionNodeOperationException.conflict("节点存在" + label + "，不能删除登记");
        }
    }

    /**
     * Newest observed_at first, with observation_id breaking ties; returns null when the node has
     * no observation.
     */
    private ObservationView latestObservation(long nodeId) {
        List<ObservationView> values = jdbcTemplate.query(SELECT_OBSERVATION + """
                 WHERE node_id=? AND del_flag='0' ORDER BY observed_at DESC, observation_id DESC LIMIT 1""",
                (rs, rowNum) -> mapObservation(rs),
                nodeId);
        return values.isEmpty() ? null : values.getFirst();
    }

    /**
     * Looks up by id alone, with no node or organization filter; a missing row is reported as a
     * conflict, not as not-found.
     */
    private ObservationView observation(long observationId) {
        List<ObservationView> values = jdbcTemplate.query(SELECT_OBSERVATION + """
                 WHERE observation_id=? AND del_flag='0'""",
                (rs, rowNum) -> mapObservation(rs),
                observationId);
        if (values.isEmpty()) {
            throw CollectionNodeOperationException.conflict("观测记录不存在");
        }
        return values.getFirst();
    }

    /**
     * Ordered by capability key. Direction.valueOf and CapabilityStatus.valueOf throw
     * IllegalArgumentException on a stored value that is not a constant name.
     */
    private List<CapabilityView> capabilities(long nodeId) {
        return jdbcTemplate.query("""
                SELECT capability_id, capability_key, connector_type, direction, run_mode, capability_status,
                       stale, observation_id, observed_at
                FROM dg_collection_node_capability
                WHERE node_id=? AND del_flag='0' ORDER BY capability_key
                """, (rs, rowNum) -> new CapabilityView(
                rs.getLong("capability_id"),
                rs.getString("capability_key"),
                rs.getString("connector_type"),
                Direction.valueOf(rs.getString("direction")),
                rs.getString("run_mode"),
                CapabilityStatus.valueOf(rs.getString("capability_status")),
                yes(rs.getString("stale")),
                rs.getLong("observation_id"),
                localDateTime(rs, "observed_at")), nodeId);
    }

    /**
     * Most recently updated first, with authorization_id breaking ties; no organization filter, so
     * callers check the node first.
     */
    private List<AuthorizationView> authorizations(long nodeId) {
        return jdbcTemplate.query("""
                SELECT authorization_id, role_id, role_name_snapshot, org_scope_id, project_scope,
                       capability_key, actions_csv, authorization_status, version, update_time
                FROM dg_collection_node_authorization
                WHERE node_id=? AND del_flag='0' ORDER BY update_time DESC, authorization_id DESC
                """, (rs, rowNum) -> mapAuthorization(rs), nodeId);
    }

    /**
     * Requiring the node id keeps a replayed authorization id from returning a row that belongs to
     * another node.
     */
    private AuthorizationView authorization(long authorizationId, long nodeId) {
        List<AuthorizationView> values = jdbcTemplate.query("""
                SELECT authorization_id, role_id, role_name_snapshot, org_scope_id, project_scope,
                       capability_key, actions_csv, authorization_status, version, update_time
                FROM dg_collection_node_authorization
                WHERE authorization_id=? AND node_id=? AND del_flag='0'
                """, (rs, rowNum) -> mapAuthorization(rs), authorizationId, nodeId);
        if (values.isEmpty()) {
            throw CollectionNodeOperationException.conflict("授权记录不存在");
        }
        return values.getFirst();
    }

    /**
     * Matches the same key that saveAuthorization upserts on; pass "" for a node-wide grant, since
     * NULL would never equal.
     */
    private List<AuthorizationView> findAuthorization(
            long nodeId, long roleId, long orgScopeId, String capabilityKey) {
        return jdbcTemplate.query("""
                SELECT authorization_id, role_id, role_name_snapshot, org_scope_id, project_scope,
                       capability_key, actions_csv, authorization_status, version, update_time
                FROM dg_collection_node_authorization
                WHERE node_id=? AND role_id=? AND org_scope_id=? AND project_scope=? AND capability_key=?
                  AND del_flag='0'
                """, (rs, rowNum) -> mapAuthorization(rs),
                nodeId, roleId, orgScopeId, ORGANIZATION_SCOPE, capabilityKey);
    }

    /**
     * True only when a row for this node and key is SUPPORTED, not stale and not deleted; a null
     * or blank key returns false without querying.
     */
    private boolean freshSupportedCapability(long nodeId, String capabilityKey) {
        if (capabilityKey == null || capabilityKey.isBlank()) {
            return false;
        }
        Integer count = jdbcTemplate.queryForObject("""
                SELECT COUNT(*) FROM dg_collection_node_capability
                WHERE node_id=? AND capability_key=? AND capability_status='SUPPORTED' AND stale='0' AND del_flag='0'
                """, Integer.class, nodeId, capabilityKey);
        return count != null && count > 0;
    }

    /**
     * Finds the row by node and key. It inserts one when there is none, otherwise overwrites the
     * first match, and either way sets run mode BATCH, status UNKNOWN, stale '1' and this
     * observation's id and time.
     */
    private void upsertUnknownCapability(
            long nodeId,
            long observationId,
            String key,
            String connector,
            Direction direction,
            LocalDateTime observedAt,
            long actorId) {
        List<CapabilityView> current = jdbcTemplate.query("""
                SELECT capability_id, capability_key, connector_type, direction, run_mode, capability_status,
                       stale, observation_id, observed_at FROM dg_collection_node_capability
                WHERE node_id=? AND capability_key=? AND del_flag='0'
                """, (rs, rowNum) -> new CapabilityView(
                rs.getLong("capability_id"),
                rs.getString("capability_key"),
                rs.getString("connector_type"),
                Direction.valueOf(rs.getString("direction")),
                rs.getString("run_mode"),
                CapabilityStatus.valueOf(rs.getString("capability_status")),
                yes(rs.getString("stale")),
                rs.getLong("observation_id"),
                localDateTime(rs, "observed_at")), nodeId, key);
        if (current.isEmpty()) {
            jdbcTemplate.update("""
                    INSERT INTO dg_collection_node_capability(
                        capability_id, node_id, observation_id, capability_key, connector_type, direction,
                        run_mode, capability_status, stale, observed_at, create_by, create_time,
                        update_time, del_flag, version
                    ) VALUES (?, ?, ?, ?, ?, ?, 'BATCH', 'UNKNOWN', '1', ?, ?, NOW(), NOW(), '0', 0)
                    """, IdGeneratorUtil.nextLongId(), nodeId, observationId, key, connector,
                    direction.name(), Timestamp.valueOf(observedAt), actorId);
        } else {
            jdbcTemplate.update("""
                    UPDATE dg_collection_node_capability
                    SET observation_id=?, connector_type=?, direction=?, run_mode='BATCH',
                        capability_status='UNKNOWN', stale='1', observed_at=?, update_by=?,
                        update_time=NOW(), version=version+1
                    WHERE capability_id=? AND node_id=? AND del_flag='0'
                    """, observationId, connector, direction.name(), Timestamp.valueOf(observedAt),
                    actorId, current.getFirst().id(), nodeId);
        }
    }

    /**
     * Only rows with stale '0' are touched, so rows already stale keep their version and update
     * time.
     */
    private void markCapabilitiesStale(long nodeId, long actorId) {
        jdbcTemplate.update("""
                UPDATE dg_collection_node_capability SET stale='1', update_by=?, update_time=NOW(), version=version+1
                WHERE node_id=? AND del_flag='0' AND stale='0'
                """, actorId, nodeId);
    }

    /**
     * An idempotency key is scoped to actor, method and path, so the same key used by another
     * actor or on another endpoint is a separate request. Returns null when there is none.
     */
    private StoredRequest findRequest(long actorId, String method, String path, String key) {
        List<StoredRequest> values = jdbcTemplate.query("""
                SELECT request_record_id, request_id, payload_sha256, operation_status, result_node_id,
                       result_observation_id, result_authorization_id
                FROM dg_collection_node_request
                WHERE actor_id=? AND request_method=? AND request_path=? AND idempotency_key=? AND del_flag='0'
                """, (rs, rowNum) -> new StoredRequest(
                rs.getLong("request_record_id"),
                rs.getString("request_id"),
                rs.getString("payload_sha256"),
                rs.getString("operation_status"),
                nullableLong(rs, "result_node_id"),
                nullableLong(rs, "result_observation_id"),
                nullableLong(rs, "result_authorization_id")), actorId, method, path, key);
        return values.isEmpty() ? null : values.getFirst();
    }

    /**
     * Every new request starts PENDING, with its creator set to the acting user.
     */
    private void insertRequest(
            long id,
            String requestId,
            long actorId,
            String method,
            String path,
            String key,
            String hash,
            String operation) {
        jdbcTemplate.update("""
                INSERT INTO dg_collection_node_request(
                    request_record_id, request_id, actor_id, request_method, request_path, idempotency_key,
                    payload_sha256, operation_type, operation_status, create_by, create_time,
                    update_time, del_flag, version
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'PENDING', ?, NOW(), NOW(), '0', 0)
                """, id, requestId, actorId, method, path, key, hash, operation, actorId);
    }

    /**
     * All three result columns are overwritten, so any passed as null are cleared even if an
     * earlier statement had set them.
     */
    private void completeRequest(long id, Long nodeId, Long observationId, Long authorizationId) {
        jdbcTemplate.update("""
                UPDATE dg_collection_node_request
                SET operation_status='COMPLETED', result_node_id=?, result_observation_id=?,
                    result_authorization_id=?, update_time=NOW(), version=version+1
                WHERE request_record_id=?
                """, nodeId, observationId, authorizationId, id);
    }

    /**
     * The hash is checked before the status, so a changed payload is reported even while the first
     * call is pending. The node is read as it is now, not as it was when the request ran, and only
     * the original request id is restored.
     */
    private NodeView replayNode(Actor actor, StoredRequest request, String hash) {
        ensureHash(request, hash);
        if (!"COMPLETED".equals(request.status()) || request.resultNodeId() == null) {
            throw CollectionNodeOperationException.conflict("相同幂等请求仍在处理中");
        }
        return withRequest(findStored(actor, request.resultNodeId()).view(), request.requestId());
    }

    private static void ensureHash(StoredRequest request, String hash) {
        if (!request.payloadHash().equals(hash)) {
            throw CollectionNodeOperationException.conflict("相同幂等键对应的请求内容不同");
        }
    }

    /**
     * The node's current version is included in the error so the client can reload and retry.
     */
    private static void requireVersion(StoredNode node, long expected) {
        if (node.version() != expected) {
            throw CollectionNodeOperationException.versionConflict(node.version());
        }
    }

    /**
     * Reads the node again after a zero-row update. A running refresh is reported as such and
     * anything else as a version conflict; findStored throws forbidden if the node was deleted
     * meanwhile.
     */
    private CollectionNodeOperationException conflictForCurrent(Actor actor, long nodeId) {
        StoredNode current = findStored(actor, nodeId);
        return current.refreshInProgress()
                ? CollectionNodeOperationException.conflict("节点刷新正在进行")
                : CollectionNodeOperationException.versionConflict(current.version());
    }

    /**
     * Maps one node row. project_scope, secret_ref and the refresh flag go into StoredNode only,
     * so NodeView never carries the secret reference. An unknown enum string makes valueOf throw.
     */
    private static StoredNode mapNode(ResultSet rs) throws SQLException {
        NodeView view = new NodeView(
                rs.getLong("node_id"),
                rs.getString("node_name"),
                rs.getString("cluster_code"),
                rs.getString("entry_url"),
                DeclaredRole.valueOf(rs.getString("declared_role")),
                rs.getString("service_principal"),
                rs.getLong("org_scope_id"),
                parseLabels(rs.getString("labels_json")),
                rs.getString("description"),
                PlatformStatus.valueOf(rs.getString("platform_status")),
                ObservationStatus.valueOf(rs.getString("observation_status")),
                yes(rs.getString("observation_stale")),
                rs.getLong("version"),
                localDateTime(rs, "last_observed_at"),
                localDateTime(rs, "last_successful_at"),
                rs.getString("last_request_id"));
        return new StoredNode(
                view,
                rs.getString("project_scope"),
                rs.getString("secret_ref"),
                yes(rs.getString("refresh_in_progress")));
    }

    /**
     * nullableInt keeps SQL NULL distinct from zero for each metric, and the stored error summary
     * passes through safeSummary again on read.
     */
    private static ObservationView mapObservation(ResultSet rs) throws SQLException {
        return new ObservationView(
                rs.getLong("observation_id"),
                rs.getString("request_id"),
                ObservationStatus.valueOf(rs.getString("observation_status")),
                !yes(rs.getString("verified_response")),
                rs.getString("source_endpoint"),
                rs.getString("project_version"),
                rs.getString("git_commit_abbrev"),
                nullableInt(rs, "total_slot"),
                nullableInt(rs, "unassigned_slot"),
                nullableInt(rs, "running_jobs"),
                nullableInt(rs, "finished_jobs"),
                nullableInt(rs, "failed_jobs"),
                nullableInt(rs, "pending_jobs"),
                nullableInt(rs, "cancelled_jobs"),
                nullableInt(rs, "workers"),
                rs.getString("error_code"),
                safeSummary(rs.getString("error_summary")),
                localDateTime(rs, "observed_at"),
                localDateTime(rs, "completed_at"));
    }

    /**
     * A blank stored capability key, the form used for node-wide grants, is exposed as null.
     */
    private static AuthorizationView mapAuthorization(ResultSet rs) throws SQLException {
        String capability = rs.getString("capability_key");
        return new AuthorizationView(
                rs.getLong("authorization_id"),
                rs.getLong("role_id"),
                rs.getString("role_name_snapshot"),
                rs.getLong("org_scope_id"),
                capability == null || capability.isBlank() ? null : capability,
                parseActions(rs.getString("actions_csv")),
                AuthorizationStatus.valueOf(rs.getString("authorization_status")),
                rs.getLong("version"),
                localDateTime(rs, "update_time"));
    }

    /**
     * Splits on commas, trims and drops empty parts, so "USE_FOR_JOB, ," gives {USE_FOR_JOB}. An
     * unknown name makes valueOf throw, and the returned set is immutable.
     */
    private static Set<PlatformAction> parseActions(String csv) {
        if (csv == null || csv.isBlank()) {
            return Set.of();
        }
        EnumSet<PlatformAction> actions = EnumSet.noneOf(PlatformAction.class);
        Arrays.stream(csv.split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .map(PlatformAction::valueOf)
                .forEach(actions::add);
        return Set.copyOf(actions);
    }

    /**
     * A null parse result becomes an empty map. Map.copyOf throws on a null key or value, so a
     * label stored as JSON null fails the read.
     */
    private static Map<String, String> parseLabels(String json) {
        Map<String, String> labels = JsonUtils.parseObject(json, new TypeReference<Map<String, String>>() {});
        return labels == null ? Map.of() : Map.copyOf(labels);
    }

    /**
     * Copies each NodeView field unchanged except the last one, which is replaced with the given
     * request id.
     */
    private static NodeView withRequest(NodeView node, String requestId) {
        return new NodeView(
                node.id(),
                node.name(),
                node.clusterCode(),
                node.entryUrl(),
                node.declaredRole(),
                node.servicePrincipal(),
                node.orgScopeId(),
                node.labels(),
                node.description(),
                node.platformStatus(),
                node.observationStatus(),
                node.observationStale(),
                node.version(),
                node.lastObservedAt(),
                node.lastSuccessfulAt(),
                requestId);
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull, checked right after, is what tells the two
     * apart.
     */
    private static Long nullableLong(ResultSet rs, String name) throws SQLException {
        long value = rs.getLong(name);
        return rs.wasNull() ? null : value;
    }

    /**
     * Same NULL handling as nullableLong, for int columns.
     */
    private static Integer nullableInt(ResultSet rs, String name) throws SQLException {
        int value = rs.getInt(name);
        return rs.wasNull() ? null : value;
    }

    /**
     * A NULL timestamp is returned as null rather than converted.
     */
    private static LocalDateTime localDateTime(ResultSet rs, String name) throws SQLException {
        Timestamp value = rs.getTimestamp(name);
        return value == null ? null : value.toLocalDateTime();
    }

    /**
     * Only "1" is true; "0", null and any other text count as false.
     */
    private static boolean yes(String value) {
        return "1".equals(value);
    }

    /**
     * authorizationScope holds the row's project_scope. The accessors below read through to the
     * view, so only secretRef and refreshInProgress are kept outside it.
     */
    public record StoredNode(
            NodeView view, String authorizationScope, String secretRef, boolean refreshInProgress) {

        public long id() {
            return view.id();
        }

        public String entryUrl() {
            return view.entryUrl();
        }

        public PlatformStatus platformStatus() {
            return view.platformStatus();
        }

        public long version() {
            return view.version();
        }

        /**
         * Packs the connection data, secret reference included, into the endpoint used by the node
         * observer.
         */
        public NodeEndpoint endpoint() {
            return new NodeEndpoint(
                    view.id(),
                    view.entryUrl(),
                    view.declaredRole(),
                    view.servicePrincipal(),
                    secretRef);
        }
    }

    /**
     * created is false when the call replayed an earlier registration.
     */
    public record RegistrationResult(NodeView view, boolean created) {}

    /**
     * previousSecretRef is set only when rotated is true, and replays always return null and
     * false.
     */
    public record UpdateResult(NodeView view, String previousSecretRef, boolean rotated) {}

    /**
     * created is false when a repeated key returned an observation that had already completed.
     */
    public record RefreshStart(StoredNode node, ObservationView observation, boolean created) {}

    /**
     * The result ids are nullable because a request row stays PENDING with no results until
     * completeRequest or completeRefresh fills it in.
     */
    private record StoredRequest(
            long id,
            String requestId,
            String payloadHash,
            String status,
            Long resultNodeId,
            Long resultObservationId,
            Long resultAuthorizationId) {}
}
