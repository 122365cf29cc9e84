/*
 * Serves stored metric calculation results over Dubbo only after the request format, the actor's
 * authority, the integrity of the stored evidence, and the current physical source and history
 * policy have all been checked. Both read and alertObservation go through readEvidence. It
 * authorizes the actor, loads history from the store, cross-checks it with verified, and then
 * authorizes the source and policy through authorizeSource. It then repeats the read and the
 * authorization and demands identical results. Every rejection throws the same
 * IllegalStateException, so a caller cannot tell which check failed.
 */
package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.datagov.governance.api.nativemetadata.MetricHistoryPolicyDirectory;
import cn.bririro.datagov.integration.api.metriccalculation.MetricAlertObservationDirectory;
import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService;
import cn.bririro.datagov.integration.api.metriccalculation.MetricHistoryResultDirectory;
import cn.bririro.datagov.integration.api.profilephysical.ProfilePhysicalDirectory;
import cn.bririro.system.api.RemoteUserService;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;

/**
 * With retries set to 0, Dubbo does not resend a call that failed or timed out.
 */
@DubboService(
        version = "1.0.0", group = "aixun-datagov-metric-history-result",
        timeout = 30000, retries = 0
)
public class MetricHistoryResultService implements MetricHistoryResultDirectory {
    private final MetricCalculationEvidenceStore store;
    private final MetricCalculationPhysicalSourceOwner sources;
    private final ProfilePhysicalDirectory physical;

    /**
     * Supplies the actor decisions checked in authority. With check disabled, the service can
     * start before this provider is reachable.
     */
    @DubboReference(check = false, timeout = 3000, retries = 0)
    private RemoteUserService users;
    /**
     * Supplies the history-policy decisions whose fingerprint authorizeSource returns.
     */
    @DubboReference(
            version = "1.0.0", group = "aixun-datagov-metric-history-policy",
            check = false, timeout = 10000, retries = 0
    )
    private MetricHistoryPolicyDirectory policies;

    public MetricHistoryResultService(
            MetricCalculationEvidenceStore store, MetricCalculationPhysicalSourceOwner sources,
            ProfilePhysicalDirectory physical
    ) {
        this.store = store;
        this.sources = sources;
        this.physical = physical;
    }

    /**
     * Runs validate first, so readEvidence only ever sees ids of at least 1, lowercase hashes and
     * a READ or EXPORT action.
     */
    @Override
    public Result read(Request query) {
        validate(query);
        AuthorizedEvidence verified = readEvidence(query);
        MetricCalculationEvidenceStore.StoredEvidence stored = verified.stored();
        MetricCalculationIntegrationService.ResultSummary summary = verified.summary();
        // The plan is compiled again from the same stored JSON that verified already compiled,
        // here only to list its dimensions.
        MetricCalculationAggregatePlan.Compiled plan =
                MetricCalculationAggregatePlan.compile(stored.request().structuredPlanJson());
        // Builds three fixed columns and then one column per plan dimension, in plan order. For
        // example, dimensions [region, channel] give five fields, ending with dimension.region and
        // dimension.channel.
        ArrayList<Field> fields = new ArrayList<>();
        fields.add(new Field("row_kind", "结果层级", "STRING"));
        fields.add(new Field("business_date", "业务日期", "DATE"));
        fields.add(new Field("metric_value", "指标值", "DECIMAL"));
        plan.dimensions().forEach(name ->
                fields.add(new Field("dimension." + name, name, "STRING")));
        return new Result(
                query, stored.result().businessDate(), stored.result().observedAt(),
                stored.result().evidenceRef(), stored.result().evidenceSha256(),
                stored.result().resultSummarySha256(), verified.policy(),
                List.copyOf(fields), summary
        );
    }

    /**
     * Before anything is read, requires the alert-specific definition and formula hashes to be
     * well formed and the three external codes to be present.
     */
    MetricAlertObservationDirectory.Observation alertObservation(
            MetricAlertObservationDirectory.Request q
    ) {
        if (q == null || !sha(q.definitionSha256()) || !sha(q.formulaSha256())
                || q.externalProjectCode() == null
                || q.externalDefinitionCode() == null || q.externalInstanceId() == null) {
            throw unavailable();
        }
        // validate accepts only READ or EXPORT, so the ids and hashes are checked on a READ-shaped
        // copy of the request.
        Request legacy = new Request(
                q.actorId(), q.departmentId(), q.calculationId(), q.runId(),
                q.snapshotId(), q.evidenceSha256(), q.summarySha256(), "READ"
        );
        validate(legacy);
        // The evidence is then read as ALERT_READ. The actor purpose therefore becomes
        // METRIC_HISTORY_ALERT_READ, and the policy request carries ALERT_READ.
        Request query = new Request(
                q.actorId(), q.departmentId(), q.calculationId(), q.runId(),
                q.snapshotId(), q.evidenceSha256(), q.summarySha256(), "ALERT_READ"
        );
        AuthorizedEvidence proof = readEvidence(query);
        MetricCalculationEvidenceStore.StoredEvidence stored = proof.stored();
        MetricCalculationEvidenceStore.RequestEvidence r = stored.request();
        MetricCalculationEvidenceStore.ResultEvidence v = stored.result();
        // The stored definition hash, formula hash and external codes must equal the alert
        // request's values. The metric value must exist, with precision and absolute scale of at
        // most 100, which keeps toPlainString bounded.
        if (!q.definitionSha256().equals(r.definitionSha256())
                || !q.formulaSha256().equals(r.formulaSha256())
                || !q.externalProjectCode().equals(stored.externalProjectCode())
                || !q.externalDefinitionCode().equals(stored.externalDefinitionCode())
                || !q.externalInstanceId().equals(stored.externalInstanceId())
                || v.metricValue() == null || v.metricValue().precision() > 100
                || Math.abs((long) v.metricValue().scale()) > 100L) {
            throw unavailable();
        }
        // The value is sent as a plain decimal string, and the window state is always
        // WINDOW_UNCONFIRMED.
        return new MetricAlertObservationDirectory.Observation(
                q.calculationId(), q.runId(), q.snapshotId(),
                v.metricValue().toPlainString(), v.businessDate(), v.observedAt(),
                r.sourceId(), r.sourceVersion(), r.sourceStructureSha256(),
                r.structuredPlanSha256(),
                r.definitionSha256(), r.formulaSha256(), v.evidenceSha256(),
                v.resultSummarySha256(), proof.policy(), "WINDOW_UNCONFIRMED"
        );
    }

    /**
     * The order matters: the actor is authorized first, then the evidence is loaded and verified,
     * then the source and policy are authorized.
     */
    private AuthorizedEvidence readEvidence(Request query) {
        authority(query);
        MetricCalculationEvidenceStore.StoredEvidence stored = store.history(query);
        MetricCalculationIntegrationService.ResultSummary summary = verified(query, stored);
        MetricCalculationAggregatePlan.Compiled plan =
                MetricCalculationAggregatePlan.compile(stored.request().structuredPlanJson());
        // The policy fingerprint from the first pass is kept, so it can be compared with the
        // second pass.
        String before = authorizeSource(query, stored, plan);
        // Re-read and re-authorize to make sure evidence and policy did not change in between
        MetricCalculationEvidenceStore.StoredEvidence again = store.history(query);
        verified(query, again);
        // If a concurrent write changed the stored evidence between the two reads, this check
        // rejects the request.
        if (!stored.equals(again)) throw unavailable();
        String after = authorizeSource(query, again, plan);
        // Authorizing the actor again at the end means the decision is still valid after the
        // slower source and policy calls.
        authority(query);
        if (!before.equals(after)) throw unavailable();
        // Returns the first read's evidence and summary; the checks above have shown they equal
        // the second read's.
        return new AuthorizedEvidence(stored, summary, before);
    }

    /**
     * Carries the verified evidence, its parsed summary and the policy fingerprint that authorized
     * it.
     */
    private record AuthorizedEvidence(
            MetricCalculationEvidenceStore.StoredEvidence stored,
            MetricCalculationIntegrationService.ResultSummary summary, String policy
    ) {
    }

    private static boolean sha(String value) {
        // Accepts exactly 64 lowercase hex characters, so uppercase digests are rejected.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    private String authorizeSource(
            Request query, MetricCalculationEvidenceStore.StoredEvidence stored,
            MetricCalculationAggregatePlan.Compiled plan
    ) {
        MetricCalculationEvidenceStore.RequestEvidence r = stored.request();
        // Asks the source owner for the current version of the single source reference recorded in
        // the request, and passes the plan's formula nodes with it.
        List<MetricCalculationIntegrationService.PhysicalSourceVersion> current =
                sources.requireCurrent(
                        query.actorId(), query.departmentId(), query.departmentId(),
                        List.of(new MetricCalculationIntegrationService
                                .SourceReference(r.sourceReference())),
                        plan.plan().formulaNodes()
                );
        // Exactly one current source must come back; none or several both reject.
        if (current.size() != 1) {
            throw unavailable();
        }
        MetricCalculationIntegrationService.PhysicalSourceVersion source = current.getFirst();
        // The current source must still have the recorded id, version, reference and structure
        // hash. A newer version therefore makes old history unreadable.
        if (source.sourceId() != r.sourceId()
                || source.sourceVersion() != r.sourceVersion()
                || !source.reference().equals(r.sourceReference())
                || !source.structureSha256().equals(r.sourceStructureSha256())) {
            throw unavailable();
        }
        ProfilePhysicalDirectory.StructureResult shape = physical.structure(
                query.actorId(), query.departmentId(), query.departmentId(), r.sourceId(),
                r.sourceReference(), r.sourceVersion(), r.sourceStructureSha256()
        );
        // The physical structure must be CONFIRMED and its target must repeat the recorded id,
        // version, reference and structure hash.
        if (shape == null || shape.state() != ProfilePhysicalDirectory.State.CONFIRMED
                || shape.target() == null || shape.target().sourceId() != r.sourceId()
                || shape.target().sourceVersion() != r.sourceVersion()
                || !r.sourceReference().equals(shape.target().reference())
                || !r.sourceStructureSha256().equals(shape.target().structureSha256())) {
            throw unavailable();
        }
        // The policy request lists every column of the confirmed structure, and the formula's
        // field references with nulls dropped and duplicates removed, together with the action and
        // evidence hash.
        MetricHistoryPolicyDirectory.Request request =
                new MetricHistoryPolicyDirectory.Request(
                        query.actorId(), query.departmentId(), r.sourceId(),
                        r.sourceVersion(), r.sourceReference(), r.sourceStructureSha256(),
                        shape.target().fields().stream()
                                .map(f -> new MetricHistoryPolicyDirectory.Column(
                                        f.name(), f.nativeType(), f.precision(), f.scale(),
                                        f.nullable()
                                )).toList(),
                        plan.plan().formulaNodes().stream()
                                .map(MetricCalculationIntegrationService.FormulaNode::fieldReference)
                                .filter(Objects::nonNull)
                                .distinct().toList(),
                        query.action(), query.evidenceSha256()
                );
        MetricHistoryPolicyDirectory.Decision decision =
                policies.require(request);
        // The decision must be allowed, carry a 64-character lowercase hex fingerprint, and have
        // been checked no more than 15 seconds before now and no more than 5 seconds after. A
        // decision checked 16 seconds ago is rejected.
        Instant now = Instant.now();
        if (decision == null || !decision.allowed() || decision.fingerprint() == null
                || !decision.fingerprint().matches("[0-9a-f]{64}")
                || decision.checkedAt() == null
                || decision.checkedAt().isBefore(now.minusSeconds(15))
                || decision.checkedAt().isAfter(now.plusSeconds(5))) {
            throw unavailable();
        }
        return decision.fingerprint();
    }

    /**
     * The purpose is METRIC_HISTORY_ followed by the action, for example METRIC_HISTORY_EXPORT.
     * The decision must echo this actor, department and purpose, and must have been checked within
     * 10 seconds before now and 5 seconds after.
     */
    private void authority(Request query) {
        String purpose = "METRIC_HISTORY_" + query.action();
        RemoteUserService.AssetActorDecision decision =
                users.resolveAssetActor(query.actorId(), query.departmentId(), purpose);
        Instant now = Instant.now();
        if (decision == null || !decision.allowed()
                || decision.userId() != query.actorId()
                || decision.deptId() != query.departmentId()
                || !purpose.equals(decision.purpose()) || decision.checkedAt() == null
                || decision.checkedAt().isBefore(now.minusSeconds(10))
                || decision.checkedAt().isAfter(now.plusSeconds(5))) {
            throw unavailable();
        }
    }

    /**
     * Checks the stored evidence against the query and against itself, and returns the parsed
     * result summary.
     */
    static MetricCalculationIntegrationService.ResultSummary verified(
            Request q, MetricCalculationEvidenceStore.StoredEvidence stored
    ) {
        if (stored == null || stored.request() == null || stored.result() == null) {
            throw unavailable();
        }
        MetricCalculationEvidenceStore.RequestEvidence r = stored.request();
        MetricCalculationEvidenceStore.ResultEvidence v = stored.result();
        // Both the organization id and the department id are compared with the query's department
        // id. The request and result halves must agree on source, formula and request hash. The
        // plan hash is recomputed from the stored JSON. The summary JSON may be at most 65,536
        // UTF-8 bytes, and its hash must match.
        if (r.runId() != q.runId() || r.calculationId() != q.calculationId()
                || r.snapshotId() != q.snapshotId()
                || r.organizationId() != q.departmentId()
                || r.departmentId() != q.departmentId()
                || !q.evidenceSha256().equals(v.evidenceSha256())
                || !q.summarySha256().equals(v.resultSummarySha256())
                || !r.requestSha256().equals(v.requestSha256())
                || r.sourceId() != v.sourceId()
                || r.sourceVersion() != v.sourceVersion()
                || !r.sourceReference().equals(v.sourceReference())
                || !r.sourceStructureSha256().equals(v.sourceStructureSha256())
                || !r.formulaSha256().equals(v.formulaSha256())
                || !r.structuredPlanSha256().equals(
                MetricCalculationAggregatePlan.sha256(r.structuredPlanJson()))
                || v.resultSummaryJson() == null
                || v.resultSummaryJson().getBytes(StandardCharsets.UTF_8).length > 65_536
                || !v.resultSummarySha256().equals(
                MetricCalculationAggregatePlan.sha256(v.resultSummaryJson()))) {
            throw unavailable();
        }
        MetricCalculationAggregatePlan.Compiled plan =
                MetricCalculationAggregatePlan.compile(r.structuredPlanJson());
        // The compiled plan must point at the same source reference as the recorded request.
        if (!plan.plan().sourceReference().equals(r.sourceReference())) {
            throw unavailable();
        }
        MetricCalculationIntegrationService.ResultSummary summary = MetricCalculationAggregatePlan.fromJson(
                v.resultSummaryJson(), MetricCalculationIntegrationService.ResultSummary.class
        );
        // The summary must not be truncated. Its row count must be non-negative and equal the
        // stored count. Its byte count must equal the stored count and the JSON's actual UTF-8
        // length, within the request's limit. Its slice count must equal the stored count, within
        // both the request's limit and 100.
        if (summary == null || summary.metricValue() == null
                || summary.metricValue().compareTo(v.metricValue()) != 0
                || summary.truncated()
                || summary.observedRows() != v.observedRows()
                || summary.observedRows() < 0
                || summary.resultBytes() != v.resultBytes()
                || summary.resultBytes() != v.resultSummaryJson()
                .getBytes(StandardCharsets.UTF_8).length
                || summary.resultBytes() > r.maximumResultBytes()
                || summary.dimensionSlices() == null
                || summary.dimensionSlices().size() != v.dimensionSliceCount()
                || summary.dimensionSlices().size() > r.maximumDimensionSlices()
                || summary.dimensionSlices().size() > 100) {
            throw unavailable();
        }
        // Each slice must name the plan's dimensions in plan order. The set rejects a second slice
        // with the same value list.
        HashSet<List<MetricCalculationIntegrationService.DimensionValue>> seen =
                new HashSet<>();
        for (MetricCalculationIntegrationService.DimensionSlice slice :
                summary.dimensionSlices()) {
            if (slice == null || slice.metricValue() == null
                    || slice.dimensions() == null
                    || !slice.dimensions().stream()
                    .map(MetricCalculationIntegrationService.DimensionValue::dimension)
                    .toList().equals(plan.dimensions())
                    || !seen.add(slice.dimensions())) {
                throw unavailable();
            }
        }
        // A plan without dimensions must have no slices.
        if (plan.dimensions().isEmpty() && !summary.dimensionSlices().isEmpty()) {
            throw unavailable();
        }
        // The evidence hash is recomputed from these eleven values joined by "|" in this fixed
        // order. Changing the order or the separator would make every stored evidence hash fail.
        String expected = MetricCalculationAggregatePlan.sha256(String.join("|",
                Long.toString(r.runId()), r.requestSha256(), v.callbackSha256(),
                v.resultSummarySha256(), Long.toString(r.sourceId()),
                Long.toString(r.sourceVersion()), r.sourceReference(),
                r.sourceStructureSha256(), r.formulaSha256(),
                v.businessDate().toString(), v.observedAt().toString()
        ));
        if (!expected.equals(v.evidenceSha256())
                || !v.evidenceRef().equals("metric-result://run/" + r.runId())) {
            throw unavailable();
        }
        return summary;
    }

    /**
     * All five ids must be at least 1, both hashes must be 64-character lowercase hex, and the
     * action must be READ or EXPORT.
     */
    static void validate(Request q) {
        if (q == null || q.actorId() < 1 || q.departmentId() < 1
                || q.calculationId() < 1 || q.runId() < 1 || q.snapshotId() < 1
                || q.evidenceSha256() == null
                || !q.evidenceSha256().matches("[0-9a-f]{64}")
                || q.summarySha256() == null
                || !q.summarySha256().matches("[0-9a-f]{64}")
                || q.action() == null || !Set.of("READ", "EXPORT").contains(q.action())) {
            throw unavailable();
        }
    }

    /**
     * One shared message for every rejection, so failures do not reveal which check stopped the
     * request.
     */
    private static IllegalStateException unavailable() {
        return new IllegalStateException("METRIC_HISTORY_RESULT_UNAVAILABLE");
    }
}
