/*
 * Persists a structured aggregate plan and request evidence before an external scheduling
 * submission, then binds that submission to the stored run. When the scheduler calls back, it
 * claims the run, runs a bounded read against the single physical source and checks that the
 * source is unchanged before and after the read. It then stores the result summary with an
 * evidence digest. Later status queries recompute every digest and recheck the source before
 * reporting SUCCEEDED; any gap yields UNKNOWN. The expected call order is prepare, bindSubmission,
 * execute, then result, and all four share state only through the evidence store.
 */
package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService;
import cn.bririro.datagov.integration.api.scheduling.SchedulingIntegrationService;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component @Primary
final class JdbcMetricCalculationResultEvidenceProvider implements MetricCalculationResultEvidenceProvider {
    /**
     * The store holds request evidence, claim state and result evidence; owner resolves the
     * current physical source version; executor performs the actual aggregate read.
     */
    private final MetricCalculationEvidenceStore store;
    private final MetricCalculationPhysicalSourceOwner owner;
    private final MetricCalculationReadExecutor executor;

    JdbcMetricCalculationResultEvidenceProvider(MetricCalculationEvidenceStore store,
                                                MetricCalculationPhysicalSourceOwner owner,
                                                MetricCalculationReadExecutor executor) {
        this.store = store;
        this.owner = owner;
        this.executor = executor;
    }

    /**
     * Always reports itself as configured, so callers never skip evidence handling on this
     * implementation.
     */
    @Override public boolean configured() { return true; }

    @Override
    public PrepareOutcome prepare(MetricCalculationIntegrationService.SubmitCommand command,
                                  List<MetricCalculationIntegrationService.PhysicalSourceVersion> sources) {
        // Exactly one physical source is accepted; an empty list, two sources or a null element is
        // rejected before any plan is built.
        if (command == null || sources == null || sources.size() != 1 || sources.getFirst() == null) {
            return PrepareOutcome.rejected("METRIC_RESULT_EVIDENCE_PREPARE_INVALID", "指标结构化计划或物理来源不完整");
        }
        try {
            // Building the plan can throw PlanRejected, which is reported with the exception's own
            // code rather than the store-unavailable code.
            MetricCalculationAggregatePlan.Prepared plan = MetricCalculationAggregatePlan.prepare(command);
            MetricCalculationIntegrationService.PhysicalSourceVersion source = sources.getFirst();
            // Everything execute and result later verify is frozen here: identity fields, the
            // command digests, the single source version, the plan JSON with its digest, and the
            // size limits.
            MetricCalculationEvidenceStore.RequestEvidence request =
                    new MetricCalculationEvidenceStore.RequestEvidence(command.runId(), command.actorId(),
                            command.organizationId(), command.departmentId(), command.idempotencyKey(),
                            command.requestSha256(), command.calculationId(), command.calculationVersion(),
                            command.snapshotId(), command.definitionSha256(), command.formulaSha256(),
                            command.semanticModelId(), command.semanticModelVersion(), command.semanticModelSha256(),
                            command.scheduleId(), command.scheduleVersion(), command.scheduleSha256(),
                            source.sourceId(), source.sourceVersion(), source.reference(), source.structureSha256(),
                            plan.json(), plan.sha256(), command.limits().maximumDimensionSlices(),
                            command.limits().maximumResultBytes(), command.limits().maximumDurationSeconds());
            MetricCalculationEvidenceStore.StoreOutcome persisted = store.prepare(request);
            // A null store outcome becomes an UNKNOWN code; any outcome that is not accepted
            // rejects the external submission.
            return persisted != null && persisted.accepted()
                    ? PrepareOutcome.success()
                    : PrepareOutcome.rejected(persisted == null ? "METRIC_RESULT_EVIDENCE_PREPARE_UNKNOWN" : persisted.errorCode(),
                    "指标结构化计划未可靠保存，外部提交已拒绝");
        } catch (MetricCalculationAggregatePlan.PlanRejected exception) {
            return PrepareOutcome.rejected(exception.code(), "指标公式不在首版白名单或结构化计划超限");
        } catch (RuntimeException exception) {
            // Any other runtime failure, including one thrown by the store, is reported as the
            // store being unavailable.
            return PrepareOutcome.rejected("METRIC_RESULT_EVIDENCE_STORE_UNAVAILABLE", "指标结构化计划未可靠保存，外部提交已拒绝");
        }
    }

    @Override
    public BindingOutcome bindSubmission(long runId, String requestSha256,
                                         SchedulingIntegrationService.Outcome schedulingOutcome) {
        // Unlike prepare, no exceptions are caught here, so a store failure propagates to the
        // caller.
        MetricCalculationEvidenceStore.StoreOutcome binding = store.bindSubmission(runId, requestSha256, schedulingOutcome);
        return binding != null && binding.accepted()
                ? BindingOutcome.success()
                : BindingOutcome.rejected(binding == null ? "METRIC_EXTERNAL_BINDING_UNKNOWN" : binding.errorCode());
    }

    @Override
    public CallbackOutcome execute(CallbackCommand command) {
        if (command == null || command.businessDate() == null) {
            return new CallbackOutcome(false, "METRIC_CALLBACK_INVALID");
        }
        // The callback digest serves both as part of the claim identity and as an input to the
        // evidence digest.
        String callbackSha = callbackSha(command);
        MetricCalculationEvidenceStore.CallbackIdentity callback =
                new MetricCalculationEvidenceStore.CallbackIdentity(command.runId(), command.scheduleId(),
                        command.snapshotId(), command.snapshotSha256(), command.calculationId(),
                        command.sourceBinding(), command.formulaSha256(), command.businessDate(), callbackSha);
        // The claim decides the path. REJECTED or IN_PROGRESS returns failure without writing
        // anything, REPLAY returns success, and every other state goes on to execute.
        MetricCalculationEvidenceStore.ClaimOutcome claim = store.claim(callback);
        if (claim == null || claim.state() == MetricCalculationEvidenceStore.ClaimState.REJECTED
                || claim.state() == MetricCalculationEvidenceStore.ClaimState.IN_PROGRESS) {
            return new CallbackOutcome(false, claim == null ? "METRIC_RESULT_CLAIM_UNKNOWN" : claim.errorCode());
        }
        // A replayed callback is reported as successful without re-reading the source or touching
        // stored evidence.
        if (claim.state() == MetricCalculationEvidenceStore.ClaimState.REPLAY) {
            return new CallbackOutcome(true, null);
        }
        try {
            MetricCalculationEvidenceStore.RequestEvidence request = claim.request();
            // The plan is compiled before its digest is checked, so a malformed plan surfaces as
            // PlanRejected and is recorded as a certain failure.
            MetricCalculationAggregatePlan.Compiled plan =
                    MetricCalculationAggregatePlan.compile(request.structuredPlanJson());
            if (!Objects.equals(request.structuredPlanSha256(),
                    MetricCalculationAggregatePlan.sha256(request.structuredPlanJson()))) {
                // A digest mismatch is recorded as certain (uncertain = false), because retrying
                // the same stored plan cannot change the result.
                throw new EvidenceRejected("METRIC_PLAN_DIGEST_MISMATCH", false);
            }
            // current() throws METRIC_SOURCE_CHANGED when the owner's view of the source no longer
            // matches what prepare stored.
            MetricCalculationIntegrationService.PhysicalSourceVersion source = current(request, plan);
            MetricCalculationReadExecutor.Execution execution =
                    executor.execute(request.actorId(), request.organizationId(), source, plan);
            requireBoundedExecution(request, execution);
            // The source is resolved a second time after the read, to detect a change made while
            // the query was running. Such a change is marked uncertain.
            MetricCalculationIntegrationService.PhysicalSourceVersion after = current(request, plan);
            if (!sameSource(source, after)) throw new EvidenceRejected("METRIC_SOURCE_CHANGED", true);
            // observedAt is captured once and used in both the digest and the stored record.
            // result() recomputes the digest from the stored value, so it is taken at the store's
            // precision (microseconds).
            LocalDateTime observedAt = LocalDateTime.now().truncatedTo(ChronoUnit.MICROS);
            String evidenceRef = "metric-result://run/" + request.runId();
            // The digest is taken over the post-read source version, the same values that are
            // persisted below and rechecked by result().
            String evidenceSha = evidenceSha(request, callbackSha, execution.summarySha256(), after,
                    command.businessDate(), observedAt);
            MetricCalculationIntegrationService.ResultSummary summary = execution.summary();
            MetricCalculationEvidenceStore.ResultEvidence result =
                    new MetricCalculationEvidenceStore.ResultEvidence(request.runId(), request.requestSha256(), callbackSha,
                            after.sourceId(), after.sourceVersion(), after.reference(), after.structureSha256(),
                            request.formulaSha256(), command.businessDate(), summary.metricValue(), summary.observedRows(),
                            summary.resultBytes(), summary.dimensionSlices().size(), execution.canonicalJson(),
                            execution.summarySha256(), evidenceRef, evidenceSha, observedAt);
            // A failed or null completion is raised as uncertain, because the write may or may not
            // have taken effect.
            MetricCalculationEvidenceStore.StoreOutcome completed = store.complete(result);
            if (completed == null || !completed.accepted()) {
                throw new EvidenceRejected(completed == null ? "METRIC_RESULT_COMPLETION_UNKNOWN" : completed.errorCode(), true);
            }
            return new CallbackOutcome(true, null);
        } catch (JdbcMetricCalculationReadExecutor.MetricExecutionRejected exception) {
            // Executor codes listed in SetLike are recorded as uncertain; any other executor code
            // is recorded as a certain failure.
            boolean uncertain = SetLike.uncertain(exception.code());
            store.fail(command.runId(), callbackSha, exception.code(), uncertain);
            return new CallbackOutcome(false, exception.code());
        } catch (MetricCalculationAggregatePlan.PlanRejected exception) {
            // Plan errors are deterministic, so they are recorded as certain failures.
            store.fail(command.runId(), callbackSha, exception.code(), false);
            return new CallbackOutcome(false, exception.code());
        } catch (MetricCalculationPhysicalSourceOwner.ContractViolation exception) {
            // Owner contract violations are treated as uncertain, since the source state could not
            // be confirmed.
            store.fail(command.runId(), callbackSha, exception.code(), true);
            return new CallbackOutcome(false, exception.code());
        } catch (EvidenceRejected exception) {
            store.fail(command.runId(), callbackSha, exception.code, exception.uncertain);
            return new CallbackOutcome(false, exception.code);
        } catch (RuntimeException exception) {
            // Any unclassified runtime failure is stored and returned as METRIC_RESULT_UNKNOWN and
            // flagged uncertain.
            store.fail(command.runId(), callbackSha, "METRIC_RESULT_UNKNOWN", true);
            return new CallbackOutcome(false, "METRIC_RESULT_UNKNOWN");
        }
    }

    @Override
    public MetricCalculationIntegrationService.Outcome result(MetricCalculationIntegrationService.StatusCommand command,
                                                              SchedulingIntegrationService.Outcome scheduling) {
        MetricCalculationEvidenceStore.StoredEvidence stored = store.result(command, scheduling);
        // With no stored evidence, the run cannot be shown to have succeeded, so the outcome is
        // UNKNOWN instead of a failure.
        if (stored == null) return unknown(scheduling, "METRIC_RESULT_EVIDENCE_INCOMPLETE");
        try {
            MetricCalculationEvidenceStore.RequestEvidence request = stored.request();
            MetricCalculationEvidenceStore.ResultEvidence result = stored.result();
            MetricCalculationAggregatePlan.Compiled plan =
                    MetricCalculationAggregatePlan.compile(request.structuredPlanJson());
            // Both stored digests are recomputed from the stored JSON, so tampering with the plan
            // or the summary text is caught before parsing.
            if (!Objects.equals(request.structuredPlanSha256(),
                    MetricCalculationAggregatePlan.sha256(request.structuredPlanJson()))
                    || !Objects.equals(result.resultSummarySha256(),
                    MetricCalculationAggregatePlan.sha256(result.resultSummaryJson()))) {
                return unknown(scheduling, "METRIC_RESULT_DIGEST_MISMATCH");
            }
            MetricCalculationIntegrationService.ResultSummary summary = MetricCalculationAggregatePlan.fromJson(
                    result.resultSummaryJson(), MetricCalculationIntegrationService.ResultSummary.class);
            // current() also throws when the source has moved on since prepare; the catch below
            // turns that into METRIC_RESULT_EVIDENCE_INCOMPLETE.
            MetricCalculationIntegrationService.PhysicalSourceVersion current = current(request, plan);
            // The parsed summary must agree with the stored row counts, and the live source must
            // still equal the version recorded with the result.
            if (summary == null || summary.dimensionSlices() == null
                    || summary.resultBytes() != result.resultBytes()
                    || summary.observedRows() != result.observedRows()
                    || !sameSource(current, result)) {
                return unknown(scheduling, "METRIC_RESULT_EVIDENCE_INCOMPLETE");
            }
            // The evidence digest is recomputed with the same field order and inputs that execute
            // used, taking the live source, which was just shown to equal the stored one.
            String expectedEvidence = evidenceSha(request, result.callbackSha256(), result.resultSummarySha256(),
                    current, result.businessDate(), result.observedAt());
            if (!Objects.equals(expectedEvidence, result.evidenceSha256())) {
                return unknown(scheduling, "METRIC_EVIDENCE_DIGEST_MISMATCH");
            }
            // Success is reported only after every digest and source check above has passed. The
            // external identifiers come from the stored binding, not from the scheduling outcome.
            return new MetricCalculationIntegrationService.Outcome(
                    MetricCalculationIntegrationService.State.SUCCEEDED, stored.externalProjectCode(),
                    stored.externalDefinitionCode(), stored.externalInstanceId(), scheduling.sourceStatus(),
                    result.evidenceRef(), result.evidenceSha256(), result.observedAt(), summary, result.resultSummarySha256(),
                    List.of(current), null, null);
        } catch (RuntimeException exception) {
            // Any parse, compile or source failure is reported as incomplete evidence rather than
            // propagated.
            return unknown(scheduling, "METRIC_RESULT_EVIDENCE_INCOMPLETE");
        }
    }

    /**
     * Resolves the current version of the single source named in the request evidence and requires
     * it to be unchanged since prepare.
     */
    private MetricCalculationIntegrationService.PhysicalSourceVersion current(
            MetricCalculationEvidenceStore.RequestEvidence request,
            MetricCalculationAggregatePlan.Compiled plan) {
        List<MetricCalculationIntegrationService.PhysicalSourceVersion> current =
                owner.requireCurrent(request.actorId(), request.organizationId(), request.departmentId(),
                        List.of(new MetricCalculationIntegrationService.SourceReference(request.sourceReference())),
                        plan.plan().formulaNodes());
        // The owner must return exactly one version that matches the stored id, version, reference
        // and structure digest; otherwise the run is treated as having a changed source.
        if (current.size() != 1 || !sameSource(current.getFirst(), request)) {
            throw new EvidenceRejected("METRIC_SOURCE_CHANGED", true);
        }
        return current.getFirst();
    }

    /**
     * The callback fields are joined with "|" in a fixed order and then hashed. For example, runId
     * 7, scheduleId 3 and snapshotId 5 give a string starting "7|3|5|". A null string field is
     * joined as the text "null", while businessDate must not be null.
     */
    private static String callbackSha(CallbackCommand command) {
        return MetricCalculationAggregatePlan.sha256(String.join("|", Long.toString(command.runId()),
                Long.toString(command.scheduleId()), Long.toString(command.snapshotId()), command.snapshotSha256(),
                Long.toString(command.calculationId()), command.sourceBinding(), command.formulaSha256(),
                command.businessDate().toString()));
    }

    /**
     * Rejects an execution unless it is complete, untruncated and within the slice limit. Its
     * canonical JSON must also equal a fresh serialization of its summary, and its digest must
     * match that JSON.
     */
    private static void requireBoundedExecution(MetricCalculationEvidenceStore.RequestEvidence request,
                                                MetricCalculationReadExecutor.Execution execution) {
        if (execution == null || execution.summary() == null || execution.canonicalJson() == null
                || execution.summarySha256() == null || execution.summary().metricValue() == null
                || execution.summary().observedRows() < 0L || execution.summary().truncated()
                || execution.summary().dimensionSlices() == null
                || execution.summary().dimensionSlices().size() > request.maximumDimensionSlices()
                || !execution.canonicalJson().equals(MetricCalculationAggregatePlan.json(execution.summary()))
                || !execution.summarySha256().equals(MetricCalculationAggregatePlan.sha256(execution.canonicalJson()))) {
            throw new EvidenceRejected("METRIC_RESULT_INVALID", false);
        }
        // Size is counted in UTF-8 bytes and must match the summary's own resultBytes. For
        // example, a 120-byte JSON against maximumResultBytes 100 is rejected, and so is an empty
        // one.
        long bytes = execution.canonicalJson().getBytes(StandardCharsets.UTF_8).length;
        if (bytes != execution.summary().resultBytes() || bytes < 1L || bytes > request.maximumResultBytes()) {
            throw new EvidenceRejected("METRIC_RESULT_BYTES_EXCEEDED", false);
        }
    }

    private static String evidenceSha(MetricCalculationEvidenceStore.RequestEvidence request, String callbackSha,
                                      String resultSha, MetricCalculationIntegrationService.PhysicalSourceVersion source,
                                      LocalDate businessDate, LocalDateTime observedAt) {
        // Field order is part of the digest, so execute and result must pass equivalent values or
        // the digests diverge.
        return MetricCalculationAggregatePlan.sha256(String.join("|", Long.toString(request.runId()),
                request.requestSha256(), callbackSha, resultSha, Long.toString(source.sourceId()),
                Long.toString(source.sourceVersion()), source.reference(), source.structureSha256(),
                request.formulaSha256(), businessDate.toString(), observedAt.toString()));
    }

    /**
     * Ids and versions are compared with ==, while reference and structure digest use
     * Objects.equals, so two null references compare as equal. The three overloads apply the same
     * four-field rule to different carrier types.
     */
    private static boolean sameSource(MetricCalculationIntegrationService.PhysicalSourceVersion left,
                                      MetricCalculationIntegrationService.PhysicalSourceVersion right) {
        return left.sourceId() == right.sourceId() && left.sourceVersion() == right.sourceVersion()
                && Objects.equals(left.reference(), right.reference())
                && Objects.equals(left.structureSha256(), right.structureSha256());
    }

    private static boolean sameSource(MetricCalculationIntegrationService.PhysicalSourceVersion current,
                                      MetricCalculationEvidenceStore.RequestEvidence request) {
        return current.sourceId() == request.sourceId() && current.sourceVersion() == request.sourceVersion()
                && Objects.equals(current.reference(), request.sourceReference())
                && Objects.equals(current.structureSha256(), request.sourceStructureSha256());
    }

    private static boolean sameSource(MetricCalculationIntegrationService.PhysicalSourceVersion current,
                                      MetricCalculationEvidenceStore.ResultEvidence result) {
        return current.sourceId() == result.sourceId() && current.sourceVersion() == result.sourceVersion()
                && Objects.equals(current.reference(), result.sourceReference())
                && Objects.equals(current.structureSha256(), result.sourceStructureSha256());
    }

    /**
     * Builds an UNKNOWN outcome that copies the external identifiers from scheduling when present,
     * falls back to the status "UNKNOWN" when scheduling is null, and stamps the current time.
     */
    private static MetricCalculationIntegrationService.Outcome unknown(
            SchedulingIntegrationService.Outcome scheduling, String code) {
        return new MetricCalculationIntegrationService.Outcome(MetricCalculationIntegrationService.State.UNKNOWN,
                scheduling == null ? null : scheduling.externalProjectCode(),
                scheduling == null ? null : scheduling.externalDefinitionCode(),
                scheduling == null ? null : scheduling.externalInstanceId(),
                scheduling == null ? "UNKNOWN" : scheduling.sourceStatus(), null, null, LocalDateTime.now(), null,
                null, List.of(), code, "指标结果证据不完整，不能标记成功");
    }

    /**
     * Carries the failure code together with the uncertain flag that execute passes to store.fail.
     */
    private static final class EvidenceRejected extends RuntimeException {
        private final String code;
        private final boolean uncertain;
        private EvidenceRejected(String code, boolean uncertain) { super(code); this.code = code; this.uncertain = uncertain; }
    }

    private static final class SetLike {
        private static boolean uncertain(String code) {
            // Only these five codes count as uncertain; membership is an exact string match.
            return List.of("METRIC_RESULT_TIMEOUT", "METRIC_RESULT_UNAVAILABLE", "METRIC_SOURCE_CHANGED",
                    "METRIC_RESULT_COMPLETION_UNKNOWN", "METRIC_RESULT_EVIDENCE_STORE_UNAVAILABLE").contains(code);
        }
    }
}
