/*
 * Records the lifecycle of a metric calculation run in two tables through JDBC: one
 * request-evidence row per run id, and a result-evidence row that is added when the run succeeds.
 * The calls are expected in this order: prepare inserts the row as PREPARED; bindSubmission
 * attaches the scheduler's identifiers and moves the row to SUBMITTED; claim moves it to EXECUTING
 * for one callback payload hash; then complete (SUCCEEDED plus a result row) or fail (FAILED or
 * UNKNOWN) ends the execution. result and history read the pair back for status and history
 * lookups. The state-changing steps run inside a TransactionTemplate and first re-read the request
 * row with SELECT ... FOR UPDATE, so concurrent callers for the same run take turns, and an
 * identical repeat of a step returns success. Store errors become rejection codes or null; fail
 * swallows them, and history lets them propagate.
 */
package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.common.mybatis.utils.IdGeneratorUtil;
import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService;
import cn.bririro.datagov.integration.api.metriccalculation.MetricHistoryResultDirectory;
import cn.bririro.datagov.integration.api.scheduling.SchedulingIntegrationService;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A package-private Spring component, reached through the MetricCalculationEvidenceStore
 * interface, that receives its JdbcTemplate and TransactionTemplate through the constructor.
 */
@Component
final class JdbcMetricCalculationEvidenceStore implements MetricCalculationEvidenceStore {

    /**
     * Shared by the locking and non-locking reads of the request table, and must stay aligned with
     * the names read in request(ResultSet), including the callback, business date and external
     * columns that prepare leaves out of its insert.
     */
    private static final String REQUEST_COLUMNS = """
            run_id, actor_id, organization_id, department_id, idempotency_key, request_sha256,
            calculation_id, calculation_version, snapshot_id, definition_sha256, formula_sha256,
            semantic_model_id, semantic_model_version, semantic_model_sha256, schedule_id,
            schedule_version, schedule_sha256, source_id, source_version, source_reference,
            source_structure_sha256, structured_plan_json, structured_plan_sha256,
            maximum_dimension_slices, maximum_result_bytes, maximum_duration_seconds,
            request_status, callback_payload_sha256, business_date, external_project_code,
            external_definition_code, external_instance_id
            """;

    /**
     * Must stay aligned with result(ResultSet), which reads business_date and observed_at without
     * null checks, so every stored result row needs both values.
     */
    private static final String RESULT_COLUMNS = """
            run_id, request_sha256, callback_payload_sha256, source_id, source_version,
            source_reference, source_structure_sha256, formula_sha256, business_date, metric_value,
            observed_rows, result_bytes, dimension_slice_count, result_summary_json,
            result_summary_sha256, evidence_ref, evidence_sha256, observed_at,
            external_project_code, external_definition_code, external_instance_id
            """;

    private final JdbcTemplate jdbc;
    /**
     * Multi-step operations run through this template so that the FOR UPDATE locks taken by
     * findRequest and findResult last until the writes that depend on them commit.
     */
    private final TransactionTemplate transactions;

    JdbcMetricCalculationEvidenceStore(JdbcTemplate jdbc, TransactionTemplate transactions) {
        this.jdbc = jdbc;
        this.transactions = transactions;
    }

    /**
     * Records a new run idempotently. An existing row whose RequestEvidence equals the incoming
     * one counts as success. A different payload under the same run id is rejected with
     * METRIC_RUN_PAYLOAD_CONFLICT. Otherwise the row is inserted as PREPARED with version 0.
     */
    @Override
    public StoreOutcome prepare(RequestEvidence request) {
        try {
            return transactions.execute(status -> {
                // When the row already exists, the locking read makes a concurrent prepare for the
                // same run wait here, so it does not reach the insert at the same time.
                RequestRow existing = findRequest(request.runId(), true);
                if (existing != null) {
                    return same(existing.request(), request)
                            ? StoreOutcome.success()
                            : StoreOutcome.rejected("METRIC_RUN_PAYLOAD_CONFLICT");
                }
                // The placeholders bind the request fields in the order of the column list.
                // Status, timestamps, del_flag and version are literals. The callback, business
                // date and external columns are not written, so later steps fill them in.
                jdbc.update("""
                        INSERT INTO dg_metric_calculation_request_evidence(
                            run_id, actor_id, organization_id, department_id, idempotency_key, request_sha256,
                            calculation_id, calculation_version, snapshot_id, definition_sha256, formula_sha256,
                            semantic_model_id, semantic_model_version, semantic_model_sha256, schedule_id,
                            schedule_version, schedule_sha256, source_id, source_version, source_reference,
                            source_structure_sha256, structured_plan_json, structured_plan_sha256,
                            maximum_dimension_slices, maximum_result_bytes, maximum_duration_seconds,
                            request_status, prepared_at, create_time, update_time, del_flag, version)
                        VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'PREPARED',NOW(6),NOW(),NOW(),'0',0)
                        """,
                        request.runId(), request.actorId(), request.organizationId(), request.departmentId(),
                        request.idempotencyKey(), request.requestSha256(), request.calculationId(),
                        request.calculationVersion(), request.snapshotId(), request.definitionSha256(),
                        request.formulaSha256(), request.semanticModelId(), request.semanticModelVersion(),
                        request.semanticModelSha256(), request.scheduleId(), request.scheduleVersion(),
                        request.scheduleSha256(), request.sourceId(), request.sourceVersion(),
                        request.sourceReference(), request.sourceStructureSha256(), request.structuredPlanJson(),
                        request.structuredPlanSha256(), request.maximumDimensionSlices(),
                        request.maximumResultBytes(), request.maximumDurationSeconds());
                return StoreOutcome.success();
            });
        } catch (DuplicateKeyException exception) {
            RequestRow existing = findRequest(request.runId(), false);
            return existing != null && same(existing.request(), request)
                    ? StoreOutcome.success()
                    : StoreOutcome.rejected("METRIC_IDEMPOTENCY_CONFLICT");
        } catch (RuntimeException exception) {
            // Any other runtime error from the database or the transaction is reported as the
            // store being unavailable and is not thrown to the caller.
            return StoreOutcome.rejected("METRIC_RESULT_EVIDENCE_STORE_UNAVAILABLE");
        }
    }

    /**
     * Attaches the scheduler's project, definition and instance identifiers to a prepared run. All
     * three must be non-blank before the database is touched, otherwise the call returns
     * METRIC_EXTERNAL_BINDING_INVALID.
     */
    @Override
    public StoreOutcome bindSubmission(
            long runId, String requestSha256, SchedulingIntegrationService.Outcome outcome) {
        if (outcome == null || blank(outcome.externalProjectCode()) || blank(outcome.externalDefinitionCode())
                || blank(outcome.externalInstanceId())) {
            return StoreOutcome.rejected("METRIC_EXTERNAL_BINDING_INVALID");
        }
        try {
            return transactions.execute(status -> {
                RequestRow row = findRequest(runId, true);
                // The run must exist and carry the request hash that was prepared. A missing row
                // and a different hash are both reported as missing evidence.
                if (row == null || !Objects.equals(row.request().requestSha256(), requestSha256)) {
                    return StoreOutcome.rejected("METRIC_REQUEST_EVIDENCE_MISSING");
                }
                // The binding can be set only once. When an instance id is already stored, a
                // repeat with the same triple is success and any different triple is a conflict.
                if (row.externalInstanceId() != null) {
                    return sameExternal(row, outcome)
                            ? StoreOutcome.success()
                            : StoreOutcome.rejected("METRIC_EXTERNAL_INSTANCE_CONFLICT");
                }
                // The WHERE clause repeats the hash and null-instance checks, so the update only
                // hits the row validated above. The status advances from PREPARED to SUBMITTED; a
                // row that has already moved on, for example to EXECUTING, keeps its status and
                // only gains the identifiers.
                int updated = jdbc.update("""
                        UPDATE dg_metric_calculation_request_evidence
                        SET external_project_code=?, external_definition_code=?, external_instance_id=?,
                            request_status=CASE WHEN request_status='PREPARED' THEN 'SUBMITTED' ELSE request_status END,
                            update_time=NOW(), version=version+1
                        WHERE run_id=? AND request_sha256=? AND external_instance_id IS NULL AND del_flag='0'
                        """, outcome.externalProjectCode(), outcome.externalDefinitionCode(),
                        outcome.externalInstanceId(), runId, requestSha256);
                // Zero rows updated means the row no longer matched the guard, which is reported
                // as a binding conflict.
                return updated == 1 ? StoreOutcome.success()
                        : StoreOutcome.rejected("METRIC_EXTERNAL_BINDING_CONFLICT");
            });
        } catch (RuntimeException exception) {
            return StoreOutcome.rejected("METRIC_RESULT_EVIDENCE_STORE_UNAVAILABLE");
        }
    }

    /**
     * Marks a run as EXECUTING for one callback payload, so that only one callback computes the
     * result. The possible outcomes are: CLAIMED, meaning this caller should execute; REPLAY,
     * meaning a result for the same payload hash already exists; IN_PROGRESS, meaning that payload
     * is already executing; or REJECTED with a reason code. Only REPLAY, IN_PROGRESS and CLAIMED
     * carry the stored request.
     */
    @Override
    public ClaimOutcome claim(CallbackIdentity callback) {
        try {
            return transactions.execute(status -> {
                RequestRow row = findRequest(callback.runId(), true);
                // The callback must agree with the stored request on run, schedule, snapshot,
                // calculation, hashes and source binding; see matches.
                if (row == null || !matches(row.request(), callback)) {
                    return new ClaimOutcome(ClaimState.REJECTED, null, "METRIC_CALLBACK_IDENTITY_MISMATCH");
                }
                // A stored result decides the outcome before the status is checked: the same
                // callback hash is a replay, and any other hash is a payload conflict.
                ResultRow result = findResult(callback.runId(), true);
                if (result != null) {
                    return Objects.equals(result.result().callbackSha256(), callback.callbackSha256())
                            ? new ClaimOutcome(ClaimState.REPLAY, row.request(), null)
                            : new ClaimOutcome(ClaimState.REJECTED, null, "METRIC_CALLBACK_PAYLOAD_CONFLICT");
                }
                // Once a callback hash has been recorded, even on a FAILED or UNKNOWN row, only
                // that same payload may claim the run again.
                if (row.callbackSha256() != null && !row.callbackSha256().equals(callback.callbackSha256())) {
                    return new ClaimOutcome(ClaimState.REJECTED, null, "METRIC_CALLBACK_PAYLOAD_CONFLICT");
                }
                if ("EXECUTING".equals(row.status())) {
                    return new ClaimOutcome(ClaimState.IN_PROGRESS, row.request(), "METRIC_RESULT_IN_PROGRESS");
                }
                // FAILED and SUCCEEDED cannot be reclaimed. PREPARED, SUBMITTED and UNKNOWN fall
                // through to the update, so a run that fail marked UNKNOWN can be retried with the
                // same payload.
                if (List.of("FAILED", "SUCCEEDED").contains(row.status())) {
                    return new ClaimOutcome(ClaimState.REJECTED, null, "METRIC_RESULT_TERMINAL");
                }
                // The status list and hash condition repeat the checks above in SQL as a guard.
                // COALESCE keeps the first start time when an UNKNOWN run is reclaimed, and the
                // earlier error code is cleared. matches has already ensured the business date is
                // non-null, which Date.valueOf needs. The stored date is compared again in
                // history.
                int updated = jdbc.update("""
                        UPDATE dg_metric_calculation_request_evidence
                        SET callback_payload_sha256=?, business_date=?, request_status='EXECUTING',
                            execution_started_at=COALESCE(execution_started_at,NOW(6)), error_code=NULL,
                            update_time=NOW(), version=version+1
                        WHERE run_id=? AND request_status IN ('PREPARED','SUBMITTED','UNKNOWN')
                            AND (callback_payload_sha256 IS NULL OR callback_payload_sha256=?) AND del_flag='0'
                        """, callback.callbackSha256(), Date.valueOf(callback.businessDate()), callback.runId(),
                        callback.callbackSha256());
                // An update count other than one is reported as a claim conflict; it is not
                // retried.
                return updated == 1
                        ? new ClaimOutcome(ClaimState.CLAIMED, row.request(), null)
                        : new ClaimOutcome(ClaimState.REJECTED, null, "METRIC_RESULT_CLAIM_CONFLICT");
            });
        } catch (RuntimeException exception) {
            // Store errors come back as REJECTED with no request attached.
            return new ClaimOutcome(ClaimState.REJECTED, null, "METRIC_RESULT_EVIDENCE_STORE_UNAVAILABLE");
        }
    }

    /**
     * Writes the result row and moves the run from EXECUTING to SUCCEEDED in one transaction. If
     * the run is no longer executing for this request and payload hash, for example because the
     * same completion already ran, the stored result is compared instead, and an equivalent one
     * counts as success.
     */
    @Override
    public StoreOutcome complete(ResultEvidence result) {
        try {
            return transactions.execute(status -> {
                RequestRow request = findRequest(result.runId(), true);
                if (request == null || !Objects.equals(request.request().requestSha256(), result.requestSha256())
                        || !Objects.equals(request.callbackSha256(), result.callbackSha256())
                        || !"EXECUTING".equals(request.status())) {
                    // This read is unlocked because the precondition failed. Only an equivalent
                    // stored result turns this path into success.
                    ResultRow existing = findResult(result.runId(), false);
                    return existing != null && same(existing.result(), result)
                            ? StoreOutcome.success()
                            : StoreOutcome.rejected("METRIC_RESULT_COMPLETION_CONFLICT");
                }
                // The evidence id comes from IdGeneratorUtil, not from the run id. The external
                // codes are copied from the request row, so they are null in the result if the
                // request was never bound; bindOrMatch fills them in later. The metric value is
                // sent through toPlainString so no exponent form reaches the column: 1E+3 is sent
                // as 1000.
                jdbc.update("""
                        INSERT INTO dg_metric_calculation_result_evidence(
                            evidence_id, run_id, request_sha256, callback_payload_sha256, source_id,
                            source_version, source_reference, source_structure_sha256, formula_sha256,
                            business_date, metric_value, observed_rows, result_bytes, dimension_slice_count,
                            result_summary_json, result_summary_sha256, evidence_ref, evidence_sha256,
                            external_project_code, external_definition_code, external_instance_id,
                            observed_at, create_time, update_time, del_flag, version)
                        VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NOW(),NOW(),'0',0)
                        """, IdGeneratorUtil.nextLongId(), result.runId(), result.requestSha256(),
                        result.callbackSha256(), result.sourceId(), result.sourceVersion(),
                        result.sourceReference(), result.sourceStructureSha256(), result.formulaSha256(),
                        Date.valueOf(result.businessDate()), result.metricValue().toPlainString(),
                        result.observedRows(), result.resultBytes(), result.dimensionSliceCount(),
                        result.resultSummaryJson(), result.resultSummarySha256(), result.evidenceRef(),
                        result.evidenceSha256(), request.externalProjectCode(), request.externalDefinitionCode(),
                        request.externalInstanceId(), Timestamp.valueOf(result.observedAt()));
                // The same guard as the precondition, so the status changes only while the row is
                // still EXECUTING for this payload. completed_at takes observedAt from the result,
                // not the database clock.
                int updated = jdbc.update("""
                        UPDATE dg_metric_calculation_request_evidence
                        SET request_status='SUCCEEDED', error_code=NULL, completed_at=?, update_time=NOW(), version=version+1
                        WHERE run_id=? AND request_status='EXECUTING' AND callback_payload_sha256=? AND del_flag='0'
                        """, Timestamp.valueOf(result.observedAt()), result.runId(), result.callbackSha256());
                // A count other than one is reported as a completion conflict.
                return updated == 1 ? StoreOutcome.success()
                        : StoreOutcome.rejected("METRIC_RESULT_COMPLETION_CONFLICT");
            });
        } catch (DuplicateKeyException exception) {
            // Reached when the insert breaks a unique key on the result table, for example because
            // a concurrent completion inserted first. After the rollback, the stored row is
            // compared without a lock.
            ResultRow existing = findResult(result.runId(), false);
            return existing != null && same(existing.result(), result)
                    ? StoreOutcome.success()
                    : StoreOutcome.rejected("METRIC_RESULT_COMPLETION_CONFLICT");
        } catch (RuntimeException exception) {
            return StoreOutcome.rejected("METRIC_RESULT_EVIDENCE_STORE_UNAVAILABLE");
        }
    }

    /**
     * Ends an executing run for the given callback hash without using the transaction template.
     * When uncertain is true the run is marked UNKNOWN, which claim can reclaim; otherwise it is
     * marked FAILED, which is terminal. Only a row still EXECUTING for that payload hash changes,
     * so a call after completion or for another payload updates nothing.
     */
    @Override
    public void fail(long runId, String callbackSha256, String errorCode, boolean uncertain) {
        try {
            // The status string is bound twice, once for request_status and once for the CASE, so
            // completed_at is stamped for FAILED and left unchanged for UNKNOWN. The error code is
            // normalized by safeCode before it is stored.
            jdbc.update("""
                    UPDATE dg_metric_calculation_request_evidence
                    SET request_status=?, error_code=?, completed_at=CASE WHEN ?='FAILED' THEN NOW(6) ELSE completed_at END,
                        update_time=NOW(), version=version+1
                    WHERE run_id=? AND callback_payload_sha256=? AND request_status='EXECUTING' AND del_flag='0'
                    """, uncertain ? "UNKNOWN" : "FAILED", safeCode(errorCode),
                    uncertain ? "UNKNOWN" : "FAILED", runId, callbackSha256);
        } catch (RuntimeException ignored) {
            // 记录失败状态出错时静默忽略。
        }
    }

    /**
     * Returns the stored request and result for a status query and binds the scheduler identifiers
     * into both rows if they are missing. It returns null in these cases: either row is absent;
     * the command disagrees with the stored run, actor, organization, department, calculation,
     * snapshot or request hash; the run is not SUCCEEDED; bindOrMatch refuses; or the store fails.
     */
    @Override
    public StoredEvidence result(
            MetricCalculationIntegrationService.StatusCommand command,
            SchedulingIntegrationService.Outcome schedulingOutcome) {
        try {
            return transactions.execute(status -> {
                RequestRow request = findRequest(command.runId(), true);
                ResultRow result = findResult(command.runId(), true);
                // Both rows are locked before any check, so bindOrMatch can update them without a
                // concurrent writer in between.
                if (request == null || result == null || !statusMatches(request.request(), command)
                        || !"SUCCEEDED".equals(request.status())) {
                    return null;
                }
                if (!bindOrMatch(request, result, schedulingOutcome)) return null;
                // The rows are read again after bindOrMatch so the returned evidence carries the
                // identifiers just written; these reads run in the same transaction and see those
                // updates.
                RequestRow rebound = findRequest(command.runId(), false);
                ResultRow reboundResult = findResult(command.runId(), false);
                return rebound != null && reboundResult != null ? new StoredEvidence(
                        rebound.request(), reboundResult.result(), rebound.externalProjectCode(),
                        rebound.externalDefinitionCode(), rebound.externalInstanceId()) : null;
            });
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Looks up a SUCCEEDED run for the history directory. Store errors are not caught here and
     * reach the caller.
     */
    @Override
    public StoredEvidence history(MetricHistoryResultDirectory.Request query) {
        return transactions.execute(status -> {
            RequestRow row = findRequest(query.runId(), true);
            ResultRow result = findResult(query.runId(), true);
            if (row == null || result == null || !"SUCCEEDED".equals(row.status())) {
                return null;
            }
            RequestEvidence request = row.request();
            ResultEvidence value = result.result();
            // All three external identifiers must be present and identical in the request and
            // result rows. The callback hash and business date recorded by claim must equal those
            // in the result, so a run whose result row was never bound by result is not returned
            // here.
            if (request.organizationId() != query.departmentId() || request.departmentId() != query.departmentId()
                    || request.calculationId() != query.calculationId()
                    || request.snapshotId() != query.snapshotId()
                    || !Objects.equals(value.evidenceSha256(), query.evidenceSha256())
                    || !Objects.equals(value.resultSummarySha256(), query.summarySha256())
                    || blank(row.externalProjectCode()) || blank(row.externalDefinitionCode())
                    || blank(row.externalInstanceId())
                    || !Objects.equals(row.externalProjectCode(), result.externalProjectCode())
                    || !Objects.equals(row.externalDefinitionCode(), result.externalDefinitionCode())
                    || !Objects.equals(row.externalInstanceId(), result.externalInstanceId())
                    || !Objects.equals(row.callbackSha256(), value.callbackSha256())
                    || !Objects.equals(row.businessDate(), value.businessDate())) {
                return null;
            }
            return new StoredEvidence(
                    request, value, row.externalProjectCode(),
                    row.externalDefinitionCode(), row.externalInstanceId());
        });
    }

    /**
     * Brings the external binding of both rows into agreement with the scheduling outcome. A
     * missing or blank identifier in the outcome fails at once. An identifier already stored in
     * either row must equal the outcome's triple exactly. Then each row whose instance id is still
     * null is updated, and each such update must hit exactly one row. Example: with the request
     * bound to (P, D, I) and the result unbound, only the result row is written, with (P, D, I).
     */
    private boolean bindOrMatch(RequestRow request, ResultRow result,
            SchedulingIntegrationService.Outcome scheduling) {
        if (scheduling == null || blank(scheduling.externalProjectCode())
                || blank(scheduling.externalDefinitionCode()) || blank(scheduling.externalInstanceId())) {
            return false;
        }
        if (request.externalInstanceId() != null && !sameExternal(request, scheduling)) return false;
        if (result.externalInstanceId() != null && !sameExternal(result, scheduling)) return false;
        if (request.externalInstanceId() == null) {
            int updated = jdbc.update("""
                    UPDATE dg_metric_calculation_request_evidence
                    SET external_project_code=?, external_definition_code=?, external_instance_id=?,
                        update_time=NOW(), version=version+1
                    WHERE run_id=? AND external_instance_id IS NULL AND del_flag='0'
                    """, scheduling.externalProjectCode(), scheduling.externalDefinitionCode(),
                    scheduling.externalInstanceId(), request.request().runId());
            if (updated != 1) return false;
        }
        if (result.externalInstanceId() == null) {
            int updated = jdbc.update("""
                    UPDATE dg_metric_calculation_result_evidence
                    SET external_project_code=?, external_definition_code=?, external_instance_id=?,
                        update_time=NOW(), version=version+1
                    WHERE run_id=? AND external_instance_id IS NULL AND del_flag='0'
                    """, scheduling.externalProjectCode(), scheduling.externalDefinitionCode(),
                    scheduling.externalInstanceId(), request.request().runId());
            if (updated != 1) return false;
        }
        return true;
    }

    /**
     * Reads the live request row (del_flag '0') for a run. When lock is true it appends FOR
     * UPDATE, which only holds if the call runs inside a transaction. Zero matching rows or more
     * than one both yield null.
     */
    private RequestRow findRequest(long runId, boolean lock) {
        List<RequestRow> rows = jdbc.query("SELECT " + REQUEST_COLUMNS
                        + " FROM dg_metric_calculation_request_evidence WHERE run_id=? AND del_flag='0'"
                        + (lock ? " FOR UPDATE" : ""),
                (rs, rowNum) -> request(rs), runId);
        return rows.size() == 1 ? rows.getFirst() : null;
    }

    /**
     * Same contract as findRequest, applied to the result table.
     */
    private ResultRow findResult(long runId, boolean lock) {
        List<ResultRow> rows = jdbc.query("SELECT " + RESULT_COLUMNS
                        + " FROM dg_metric_calculation_result_evidence WHERE run_id=? AND del_flag='0'"
                        + (lock ? " FOR UPDATE" : ""),
                (rs, rowNum) -> result(rs), runId);
        return rows.size() == 1 ? rows.getFirst() : null;
    }

    /**
     * Maps one request row. getLong and getInt return 0 for SQL NULL, while business_date is
     * converted only when present because it stays null until claim.
     */
    private static RequestRow request(ResultSet rs) throws SQLException {
        RequestEvidence value = new RequestEvidence(
                rs.getLong("run_id"), rs.getLong("actor_id"), rs.getLong("organization_id"),
                rs.getLong("department_id"), rs.getString("idempotency_key"), rs.getString("request_sha256"),
                rs.getLong("calculation_id"), rs.getLong("calculation_version"), rs.getLong("snapshot_id"),
                rs.getString("definition_sha256"), rs.getString("formula_sha256"),
                rs.getLong("semantic_model_id"), rs.getLong("semantic_model_version"),
                rs.getString("semantic_model_sha256"), rs.getLong("schedule_id"), rs.getLong("schedule_version"),
                rs.getString("schedule_sha256"), rs.getLong("source_id"), rs.getLong("source_version"),
                rs.getString("source_reference"), rs.getString("source_structure_sha256"),
                rs.getString("structured_plan_json"), rs.getString("structured_plan_sha256"),
                rs.getInt("maximum_dimension_slices"), rs.getLong("maximum_result_bytes"),
                rs.getInt("maximum_duration_seconds"));
        Date businessDate = rs.getDate("business_date");
        return new RequestRow(value, rs.getString("request_status"), rs.getString("callback_payload_sha256"),
                businessDate == null ? null : businessDate.toLocalDate(),
                rs.getString("external_project_code"), rs.getString("external_definition_code"),
                rs.getString("external_instance_id"));
    }

    /**
     * business_date and observed_at are dereferenced without null checks. This holds for rows
     * written by complete, which always binds both.
     */
    private static ResultRow result(ResultSet rs) throws SQLException {
        ResultEvidence value = new ResultEvidence(
                rs.getLong("run_id"), rs.getString("request_sha256"), rs.getString("callback_payload_sha256"),
                rs.getLong("source_id"), rs.getLong("source_version"), rs.getString("source_reference"),
                rs.getString("source_structure_sha256"), rs.getString("formula_sha256"),
                rs.getDate("business_date").toLocalDate(), rs.getBigDecimal("metric_value"),
                rs.getLong("observed_rows"), rs.getLong("result_bytes"), rs.getInt("dimension_slice_count"),
                rs.getString("result_summary_json"), rs.getString("result_summary_sha256"),
                rs.getString("evidence_ref"), rs.getString("evidence_sha256"),
                rs.getTimestamp("observed_at").toLocalDateTime());
        return new ResultRow(value, rs.getString("external_project_code"),
                rs.getString("external_definition_code"), rs.getString("external_instance_id"));
    }

    /**
     * Delegates to RequestEvidence.equals, so how strict an idempotent prepare is depends on that
     * equality.
     */
    private static boolean same(RequestEvidence left, RequestEvidence right) {
        return left.equals(right);
    }

    /**
     * A result is judged by its run id and four hashes. Metric value, counts and timestamps are
     * not compared, so a retry with the same hashes is accepted as the same result.
     */
    private static boolean same(ResultEvidence left, ResultEvidence right) {
        return left.runId() == right.runId()
                && Objects.equals(left.requestSha256(), right.requestSha256())
                && Objects.equals(left.callbackSha256(), right.callbackSha256())
                && Objects.equals(left.resultSummarySha256(), right.resultSummarySha256())
                && Objects.equals(left.evidenceSha256(), right.evidenceSha256());
    }

    private static boolean matches(RequestEvidence request, CallbackIdentity callback) {
        // The source binding is compared as a string of
        // sourceId:sourceVersion:sourceStructureSha256; for example, source 12, version 3 and hash
        // abc give 12:3:abc.
        String binding = request.sourceId() + ":" + request.sourceVersion() + ":"
                + request.sourceStructureSha256();
        // The callback's snapshot hash is compared with the stored request hash, and a callback
        // without a business date never matches.
        return request.runId() == callback.runId()
                && request.scheduleId() == callback.scheduleId()
                && request.snapshotId() == callback.snapshotId()
                && request.calculationId() == callback.calculationId()
                && Objects.equals(request.requestSha256(), callback.snapshotSha256())
                && Objects.equals(request.formulaSha256(), callback.formulaSha256())
                && Objects.equals(binding, callback.sourceBinding())
                && callback.businessDate() != null;
    }

    private static boolean statusMatches(
            RequestEvidence request, MetricCalculationIntegrationService.StatusCommand command) {
        // Every id in the status command must equal the stored request, so a command with a
        // different actor, organization or department id is refused.
        return request.runId() == command.runId()
                && request.actorId() == command.actorId()
                && request.organizationId() == command.organizationId()
                && request.departmentId() == command.departmentId()
                && request.calculationId() == command.calculationId()
                && request.snapshotId() == command.snapshotId()
                && Objects.equals(request.requestSha256(), command.requestSha256());
    }

    /**
     * An exact triple comparison in which a null stored value equals only a null in the outcome.
     */
    private static boolean sameExternal(RequestRow row, SchedulingIntegrationService.Outcome outcome) {
        return Objects.equals(row.externalProjectCode(), outcome.externalProjectCode())
                && Objects.equals(row.externalDefinitionCode(), outcome.externalDefinitionCode())
                && Objects.equals(row.externalInstanceId(), outcome.externalInstanceId());
    }

    /**
     * The result-row counterpart of the request-row comparison above, used by bindOrMatch.
     */
    private static boolean sameExternal(ResultRow row, SchedulingIntegrationService.Outcome outcome) {
        return Objects.equals(row.externalProjectCode(), outcome.externalProjectCode())
                && Objects.equals(row.externalDefinitionCode(), outcome.externalDefinitionCode())
                && Objects.equals(row.externalInstanceId(), outcome.externalInstanceId());
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Accepts 3 to 64 characters of uppercase letters, digits or underscores; anything else,
     * including null, is stored as METRIC_RESULT_UNKNOWN. For example, METRIC_TIMEOUT is kept and
     * metric-timeout is replaced.
     */
    private static String safeCode(String value) {
        return value != null && value.matches("[A-Z0-9_]{3,64}") ? value : "METRIC_RESULT_UNKNOWN";
    }

    /**
     * Request evidence plus the columns that change during the lifecycle: status, callback hash,
     * business date and the external binding.
     */
    private record RequestRow(RequestEvidence request, String status, String callbackSha256,
            LocalDate businessDate, String externalProjectCode, String externalDefinitionCode,
            String externalInstanceId) {}

    /**
     * Result evidence plus its own copy of the external binding, which may stay null until
     * bindOrMatch fills it.
     */
    private record ResultRow(ResultEvidence result, String externalProjectCode,
            String externalDefinitionCode, String externalInstanceId) {}
}
