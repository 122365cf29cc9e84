/*
 * Builds a read-only assist context for one selected collection task and node. It validates the
 * string references and resolves the caller. It then reads the task requirement over Dubbo and the
 * node detail from the repository, derives the fixed facts F1..F12 and hashes the captured proof
 * with SHA-256. The capture runs twice inside one new read-committed, read-only transaction, and
 * the context is returned only if the actor and both captures are equal. A change between the
 * reads therefore surfaces as a conflict instead of a mixed context.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.datagov.dataops.api.batchingestion.CollectionNodeTaskDirectory;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.CapabilityStatus;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.CapabilityView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.Direction;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.NodeDetailView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.NodeView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.ObservationView;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.PlatformAction;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.PlatformStatus;
import cn.bririro.datagov.integration.collectionnode.CollectionNodeActorProvider.Actor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.ObjectMapper;

/**
 * <strong>NOT_CONFIRMED 建议边界：</strong>该服务只固定当前合成权限口径和平台事实 <code>F1..F12</code>，
 * 只读，不写状态。
 */
@Service
@RequiredArgsConstructor
public class NodeTaskAssistService {

    private final CollectionNodeActorProvider actors;
    private final CollectionNodeRepository nodes;
    /**
     * Checked before every capture; it also resolves the node-specific role ids that drive the
     * grant checks.
     */
    private final NodeTaskAssistAuthority authority;
    private final ObjectMapper json;

    /**
     * Remote task directory with a 10 s timeout and no retries; capture turns any RuntimeException
     * from it into a conflict.
     */
    @DubboReference(version = "1.0.0", check = false, timeout = 10_000, retries = 0)
    private CollectionNodeTaskDirectory tasks;

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW,
            isolation = Isolation.READ_COMMITTED)
    public NodeTaskAssistApi.Context current(NodeTaskAssistApi.Selection selection) {
        // Negative versions are rejected here and zero passes; the exact version match happens
        // later against the task and the node.
        if (selection == null || selection.nodeVersion() < 0 || selection.taskVersion() < 0)
            throw invalid();
        // 引用必须先按纯字符串校验。
        id(selection.nodeId());
        id(selection.taskId());
        // 前后两次采集必须绑定同一可信主体且结果一致。
        Actor actor = currentActor();
        // The first proof feeds both the facts and the hash, so the returned context reflects
        // exactly the state that the second capture must reproduce.
        Proof before = capture(actor, selection);
        List<NodeTaskAssistApi.Fact> facts = facts(before);
        // The hash covers the whole Proof as serialized by Jackson, including the resolved roles
        // and both grant flags, not just the facts.
        String hash = hash(before);
        // Proof is a record, so equals compares its five components through their own equals; the
        // actor is fetched again to catch a caller change between the captures.
        if (!actor.equals(currentActor()) || !before.equals(capture(actor, selection)))
            throw CollectionNodeOperationException.conflict("任务、节点或授权已变化，请重新核对");
        return new NodeTaskAssistApi.Context(selection, hash, facts, "NOT_CONFIRMED");
    }

    /**
     * Rebuilds the provider's actor with an empty role set, so roles never come from the session;
     * capture resolves them per node.
     */
    private CollectionNodeActorProvider.Actor currentActor() {
        Actor value = actors.current();
        return new Actor(value.actorId(), value.orgScopeId(), Set.of());
    }

    private Proof capture(Actor probe, NodeTaskAssistApi.Selection selected) {
        // Runs on each capture before any remote read, so authority is checked again on the second
        // pass.
        authority.require(probe);
        CollectionNodeTaskDirectory.Requirement task;
        try {
            task = tasks.current(selected.taskId(), selected.taskVersion());
        } catch (RuntimeException unavailable) {
            throw CollectionNodeOperationException.conflict("当前任务需求不可读取");
        }
        // The requirement must belong to this actor and org scope and echo the requested id and
        // version. Its fingerprint must be exactly 64 lowercase hex characters.
        if (task == null || task.actorId() != probe.actorId()
                || task.deptId() != probe.orgScopeId()
                || !selected.taskId().equals(task.taskId())
                || selected.taskVersion() != task.version()
                || task.fingerprint() == null
                || !task.fingerprint().matches("[0-9a-f]{64}"))
            throw invalid();
        // id() re-parses a reference that was already validated in current, so it yields the same
        // value here.
        NodeDetailView detail = nodes.detail(probe, id(selected.nodeId()));
        // The node must match the id, the org scope and the selected version exactly. A detail
        // with more than 50 capability rows is also rejected as changed.
        if (detail == null || detail.node() == null
                || detail.node().id() != id(selected.nodeId())
                || detail.node().orgScopeId() != probe.orgScopeId()
                || detail.node().version() != selected.nodeVersion()
                || detail.capabilities() == null
                || detail.capabilities().size() > 50)
            throw CollectionNodeOperationException.conflict("节点版本或范围已变化");
        // Roles come from the node's authorizations for this actor, and the rebuilt effective
        // actor is used for both grant checks.
        Set<Long> roles = authority.currentRoles(probe, detail.authorizations());
        Actor effective = new Actor(probe.actorId(), probe.orgScopeId(), roles);
        // USE_FOR_JOB is checked separately for the source and sink keys; the results become F10
        // and F11.
        boolean source = nodes.isActionGranted(effective, id(selected.nodeId()),
                PlatformAction.USE_FOR_JOB, "BATCH_SOURCE");
        boolean sink = nodes.isActionGranted(effective, id(selected.nodeId()),
                PlatformAction.USE_FOR_JOB, "BATCH_SINK");
        return new Proof(task, detail, roles, source, sink);
    }

    /**
     * Depends only on the proof, so equal proofs give equal fact lists. The order is F1..F12, and
     * the returned list is an unmodifiable copy.
     */
    static List<NodeTaskAssistApi.Fact> facts(Proof proof) {
        var task = proof.task();
        NodeView node = proof.detail().node();
        ObservationView observation = proof.detail().latestObservation();
        // Null when there is no observation or no timestamp; it is used as the time of F7, F8, F9
        // and F12.
        String observed = observation == null || observation.observedAt() == null
                ? null : observation.observedAt().toString();
        // True only for a non-stale observation with a non-negative unassignedSlot; only then does
        // F12 report that count, otherwise its state is UNKNOWN.
        boolean missingSlots = observation != null && !observation.stale()
                && observation.unassignedSlot() != null
                && observation.unassignedSlot() >= 0;
        var facts = new ArrayList<NodeTaskAssistApi.Fact>();
        // F1..F4 copy the task requirement as the required value with state RECORDED.
        facts.add(new NodeTaskAssistApi.Fact("F1", "TASK_SOURCE",
                task.sourceConnector(), null, "RECORDED", null));
        facts.add(new NodeTaskAssistApi.Fact("F2", "TASK_TARGET",
                task.targetConnector(), null, "RECORDED", null));
        facts.add(new NodeTaskAssistApi.Fact("F3", "TASK_MODE",
                task.mode(), null, "RECORDED", null));
        facts.add(new NodeTaskAssistApi.Fact("F4", "TASK_PARALLELISM",
                Integer.toString(task.parallelism()), null, "RECORDED", null));
        // F5 records the node's platform status and marks MATCH only for ENABLED.
        facts.add(new NodeTaskAssistApi.Fact("F5", "NODE_ENABLED", "ENABLED",
                node.platformStatus().name(), node.platformStatus() == PlatformStatus.ENABLED
                ? "MATCH" : "NOT_MATCHED", null));
        facts.add(new NodeTaskAssistApi.Fact("F6", "NODE_ROLE", null,
                node.declaredRole().name(), "RECORDED", null));
        // STALE applies if either the observation or the node flags staleness. For example,
        // observation.stale() false but node.observationStale() true gives STALE.
        String nodeState = observation == null ? "NOT_RECORDED"
                : observation.stale() || node.observationStale() ? "STALE" : "RECORDED";
        facts.add(new NodeTaskAssistApi.Fact("F7", "NODE_OBSERVATION", null,
                observation == null ? "NOT_RECORDED" : observation.status().name(), nodeState, observed));
        facts.add(capability("F8", "SOURCE_CAPABILITY", "BATCH_SOURCE",
                Direction.SOURCE, task.sourceConnector(), proof.detail(), observed));
        facts.add(capability("F9", "TARGET_CAPABILITY", "BATCH_SINK",
                Direction.SINK, task.targetConnector(), proof.detail(), observed));
        facts.add(new NodeTaskAssistApi.Fact("F10", "SOURCE_USE", null, null,
                proof.sourceUse() ? "CURRENT_CONDITIONS_MET" : "NOT_GRANTED", null));
        facts.add(new NodeTaskAssistApi.Fact("F11", "SINK_USE", null, null,
                proof.sinkUse() ? "CURRENT_CONDITIONS_MET" : "NOT_GRANTED", null));
        // F12 only places the values side by side. For example, parallelism 4 and unassignedSlot 2
        // give required "4" and recorded "2" under CLUSTER_OBSERVATION_ONLY.
        facts.add(new NodeTaskAssistApi.Fact("F12", "CLUSTER_FREE_SLOTS",
                Integer.toString(task.parallelism()),
                missingSlots ? observation.unassignedSlot().toString() : null,
                missingSlots ? "CLUSTER_OBSERVATION_ONLY" : "UNKNOWN", observed));
        return List.copyOf(facts);
    }

    /**
     * Builds F8 or F9 from the single BATCH-mode capability row for the given key and direction.
     */
    private static NodeTaskAssistApi.Fact capability(
            String key, String kind, String capability, Direction direction,
            String required, NodeDetailView detail, String time) {
        List<CapabilityView> rows = detail.capabilities().stream()
                .filter(value -> capability.equals(value.capabilityKey())
                        && value.direction() == direction && "BATCH".equals(value.runMode()))
                .toList();
        // Zero matching rows or several ambiguous ones give recorded NOT_RECORDED with state
        // UNKNOWN.
        if (rows.size() != 1)
            return new NodeTaskAssistApi.Fact(key, kind, required, "NOT_RECORDED", "UNKNOWN", time);
        CapabilityView row = rows.get(0);
        // Only connector types in the fixed set are echoed; null or any other value is reported as
        // UNKNOWN.
        String recorded = Set.of("JDBC", "MYSQL", "HIVE", "DORIS").contains(
                row.connectorType() == null ? "" : row.connectorType())
                ? row.connectorType() : "UNKNOWN";
        ObservationView observation = detail.latestObservation();
        // The row counts as current only if neither the row nor the latest observation nor the
        // node flag is stale, and the row's observationId equals the latest observation's id.
        boolean current = !row.stale() && observation != null
                && row.observationId() == observation.id() && !observation.stale()
                && !detail.node().observationStale();
        // A non-current row is STALE. A current row is NOT_MATCHED only when its connector equals
        // the required one and its status is UNSUPPORTED; every other current row is UNKNOWN, so
        // no positive match is ever stated.
        String state = !current ? "STALE"
                : required.equals(row.connectorType())
                && row.status() == CapabilityStatus.UNSUPPORTED ? "NOT_MATCHED" : "UNKNOWN";
        return new NodeTaskAssistApi.Fact(key, kind, required, recorded, state, time);
    }

    /**
     * Lowercase hex SHA-256 of the Jackson JSON in UTF-8, so the value depends on how the
     * serializer renders the proof.
     */
    private String hash(Object value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(json.writeValueAsString(value).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Accepts only canonical positive decimal longs. "42" passes, while "042", "+42", "0", "-1",
     * null and overflowing text all end in the same validation error.
     */
    static long id(String value) {
        try {
            long id = Long.parseLong(value);
            if (id > 0 && Long.toString(id).equals(value)) return id;
        } catch (RuntimeException ignored) {
            // 统一返回同一校验错误，不暴露解析异常。
        }
        throw invalid();
    }

    private static CollectionNodeOperationException invalid() {
        return CollectionNodeOperationException.validation("任务或节点引用无效");
    }

    /**
     * Everything one capture read; it is compared between the two captures and serialized for the
     * hash.
     */
    record Proof(CollectionNodeTaskDirectory.Requirement task, NodeDetailView detail,
                 Set<Long> roles, boolean sourceUse, boolean sinkUse) { }
}
