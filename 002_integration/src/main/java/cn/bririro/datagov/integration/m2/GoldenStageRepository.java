/*
 * Tracks each run's progress through a five-stage pipeline in dg_golden_stage, and the external
 * objects each run produced in dg_external_mapping. ensureStages must run first: it seeds one row
 * per stage, and for a retry it marks stages the parent already finished as succeeded and copies
 * over their mappings. begin, succeed and fail then move one stage's row, while stage, stages,
 * context and view read the rows back. upsertMapping stores one external ID per run, component and
 * object type, which mappingId and view look up later. Status text and summaries written here pass
 * through a redactor that masks credentials and caps length.
 */
package cn.bririro.datagov.integration.m2;

import cn.bririro.common.mybatis.utils.IdGeneratorUtil;
import cn.bririro.datagov.integration.api.GoldenChainCommand;
import cn.bririro.datagov.integration.api.GoldenChainExecutionView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionTemplate;

@Repository
@RequiredArgsConstructor
public class GoldenStageRepository {

    /**
     * Pipeline order; ensureStages seeds one row per entry, and the ORDER BY FIELD clauses repeat
     * the same list in SQL.
     */
    private static final List<String> STAGES = List.of(
            "SEATUNNEL", "HIVE", "DORIS", "OPENMETADATA", "FINALIZE");

    private final JdbcTemplate jdbcTemplate;

    private final TransactionTemplate transactionTemplate;

    /**
     * One transaction covers all five inserts and the mapping copy, so a failure leaves none of
     * them. For example, a retry whose parent has SEATUNNEL and HIVE SUCCEEDED and DORIS FAILED
     * gets SEATUNNEL and HIVE as SUCCEEDED with completed_at set to now, and the other three
     * stages as PENDING. fail_once is '1' only on the HIVE row and only when failHiveOnce is set,
     * and every row starts at attempt 0 and version 0.
     */
    public void ensureStages(GoldenChainCommand command) {
        transactionTemplate.executeWithoutResult(status -> {
            STAGES.forEach(stage -> {
                boolean reused = "RETRY".equals(command.runType()) && command.parentRunId() != null
                        && parentStageSucceeded(command.parentRunId(), stage);
                jdbcTemplate.update("""
                        INSERT /*+ IGNORE_ROW_ON_DUPKEY_INDEX(dg_golden_stage) */ INTO dg_golden_stage(
                            stage_id, run_id, batch_no, stage_name, stage_status, attempt_no, fail_once,
                            request_id, payload_sha256, completed_at, create_time, update_time, del_flag, version
                        ) VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, NOW(), NOW(), '0', 0)
                        """, IdGeneratorUtil.nextLongId(), command.runId(), command.batchNo(), stage,
                        reused ? "SUCCEEDED" : "PENDING", command.failHiveOnce() && "HIVE".equals(stage) ? "1" : "0",
                        command.requestId(), command.payloadSha256(),
                        reused ? new Timestamp(System.currentTimeMillis()) : null);
            });
            // Only a retry that names a parent copies mappings, inside the same transaction as the
            // stage rows.
            if ("RETRY".equals(command.runType()) && command.parentRunId() != null) {
                copyMappings(command.parentRunId(), command.runId(), command.requestId());
            }
        });
    }

    private boolean parentStageSucceeded(long parentRunId, String stage) {
        Integer count = jdbcTemplate.queryForObject("""
                SELECT COUNT(*) FROM dg_golden_stage
                WHERE run_id=? AND stage_name=? AND stage_status='SUCCEEDED' AND del_flag='0'
                """, Integer.class, parentRunId, stage);
        return count != null && count > 0;
    }

    /**
     * Selects the parent's SUCCEEDED mappings other than DOLPHINSCHEDULER whose matching parent
     * stage also succeeded; DATAGOV_METADATA is matched against the OPENMETADATA stage, and every
     * other component against the stage of the same name. Each match is written through
     * upsertMapping under the new run and request ID; String.valueOf turns a null column into the
     * text "null", except evidence_ref, which stays null.
     */
    private void copyMappings(long parentRunId, long runId, String requestId) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("""
                SELECT external_component, external_object_type, external_object_id, external_object_name,
                       source_status, normalized_status, evidence_ref
                FROM dg_external_mapping m
                WHERE m.owner_object_type='JOB_RUN' AND m.owner_object_id=? AND m.del_flag='0'
                  AND m.external_component <> 'DOLPHINSCHEDULER'
                  AND m.normalized_status='SUCCEEDED'
                  AND EXISTS (
                      SELECT 1 FROM dg_golden_stage s
                      WHERE s.run_id=m.owner_object_id
                        AND s.stage_name=CASE WHEN m.external_component='DATAGOV_METADATA'
                                              THEN 'OPENMETADATA' ELSE m.external_component END
                        AND s.stage_status='SUCCEEDED' AND s.del_flag='0'
                  )
                """, parentRunId);
        rows.forEach(row -> upsertMapping(runId,
                String.valueOf(row.get("external_component")),
                String.valueOf(row.get("external_object_type")),
                String.valueOf(row.get("external_object_id")),
                String.valueOf(row.get("external_object_name")),
                String.valueOf(row.get("source_status")),
                NormalizedExternalStatus.valueOf(String.valueOf(row.get("normalized_status"))),
                requestId,
                row.get("evidence_ref") == null ? null : String.valueOf(row.get("evidence_ref"))));
    }

    /**
     * A stage already SUCCEEDED, such as one reused from a parent run, is returned unchanged with
     * its attempt count kept. Otherwise, within one transaction, it becomes RUNNING, attempt and
     * version go up by one, the first started_at is kept and the last error is cleared, and the
     * state is re-read after the update. A run without this stage row throws from stage().
     */
    public StageState begin(long runId, String stageName) {
        return transactionTemplate.execute(status -> {
            StageState current = stage(runId, stageName);
            if (current.status() == NormalizedExternalStatus.SUCCEEDED) return current;
            jdbcTemplate.update("""
                    UPDATE dg_golden_stage
                    SET stage_status='RUNNING', attempt_no=attempt_no+1, started_at=COALESCE(started_at, NOW(6)),
                        last_error_code=NULL, last_error_summary=NULL, update_time=NOW(), version=version+1
                    WHERE run_id=? AND stage_name=? AND del_flag='0'
                    """, runId, stageName);
            return stage(runId, stageName);
        });
    }

    /**
     * Runs outside any transaction of its own and sets SUCCEEDED whatever the current status is,
     * stamping completed_at to microseconds.
     */
    public void succeed(long runId, String stageName) {
        jdbcTemplate.update("""
                UPDATE dg_golden_stage
                SET stage_status='SUCCEEDED', completed_at=NOW(6), update_time=NOW(), version=version+1
                WHERE run_id=? AND stage_name=? AND del_flag='0'
                """, runId, stageName);
    }

    /**
     * With unknown set, the stage becomes UNKNOWN and completed_at is cleared because the outcome
     * is undecided; otherwise it becomes FAILED with the current time. The summary is redacted and
     * cut to 512 characters, and errorCode is stored as given.
     */
    public void fail(long runId, String stageName, String errorCode, String summary, boolean unknown) {
        jdbcTemplate.update("""
                UPDATE dg_golden_stage
                SET stage_status=?, last_error_code=?, last_error_summary=?,
                    completed_at=?, update_time=NOW(), version=version+1
                WHERE run_id=? AND stage_name=? AND del_flag='0'
                """, unknown ? "UNKNOWN" : "FAILED", errorCode, safe(summary),
                unknown ? null : new Timestamp(System.currentTimeMillis()), runId, stageName);
    }

    /**
     * queryForObject throws when there is no matching row, or more than one, and valueOf throws on
     * a status text that NormalizedExternalStatus does not define.
     */
    public StageState stage(long runId, String stageName) {
        return jdbcTemplate.queryForObject("""
                SELECT stage_name, stage_status, attempt_no, fail_once, last_error_code, last_error_summary
                FROM dg_golden_stage WHERE run_id=? AND stage_name=? AND del_flag='0'
                """, (rs, rowNum) -> new StageState(
                rs.getString("stage_name"), NormalizedExternalStatus.valueOf(rs.getString("stage_status")),
                rs.getInt("attempt_no"), "1".equals(rs.getString("fail_once")),
                rs.getString("last_error_code"), rs.getString("last_error_summary")), runId, stageName);
    }

    public List<StageState> stages(long runId) {
        return jdbcTemplate.query("""
                SELECT stage_name, stage_status, attempt_no, fail_once, last_error_code, last_error_summary
                FROM dg_golden_stage WHERE run_id=? AND del_flag='0'
                ORDER BY FIELD(stage_name, 'SEATUNNEL', 'HIVE', 'DORIS', 'OPENMETADATA', 'FINALIZE')
                """, (rs, rowNum) -> new StageState(rs.getString("stage_name"),
                NormalizedExternalStatus.valueOf(rs.getString("stage_status")), rs.getInt("attempt_no"),
                "1".equals(rs.getString("fail_once")), rs.getString("last_error_code"),
                rs.getString("last_error_summary")), runId);
    }

    /**
     * Every row of a run gets the same batch and request ID from ensureStages, so the lowest
     * stage_id row stands for the run; this throws when the run has no rows, whereas contextOrNull
     * returns null.
     */
    public RunContext context(long runId) {
        return jdbcTemplate.queryForObject("""
                SELECT run_id, batch_no, request_id FROM dg_golden_stage
                WHERE run_id=? AND del_flag='0' ORDER BY stage_id LIMIT 1
                """, (rs, rowNum) -> new RunContext(rs.getLong("run_id"), rs.getString("batch_no"),
                rs.getString("request_id")), runId);
    }

    public RunContext contextOrNull(long runId) {
        List<RunContext> contexts = jdbcTemplate.query("""
                SELECT run_id, batch_no, request_id FROM dg_golden_stage
                WHERE run_id=? AND del_flag='0' ORDER BY stage_id LIMIT 1
                """, (rs, rowNum) -> new RunContext(rs.getLong("run_id"), rs.getString("batch_no"),
                rs.getString("request_id")), runId);
        return contexts.isEmpty() ? null : contexts.getFirst();
    }

    /**
     * Looks up by run, component and object type, then inserts a new row or updates the first
     * match in place, keeping its mapping_id and adding one to version. A null sourceStatus is
     * stored as "UNKNOWN", and any other value is redacted and cut to 64 characters.
     */
    public void upsertMapping(long runId, String component, String objectType, String externalId,
                              String externalName, String sourceStatus, NormalizedExternalStatus status,
                              String requestId, String evidenceRef) {
        List<Long> existing = jdbcTemplate.query("""
                SELECT mapping_id FROM dg_external_mapping
                WHERE owner_object_type='JOB_RUN' AND owner_object_id=? AND external_component=?
                  AND external_object_type=? AND del_flag='0'
                """, (rs, rowNum) -> rs.getLong(1), runId, component, objectType);
        if (existing.isEmpty()) {
            jdbcTemplate.update("""
                    INSERT INTO dg_external_mapping(
                        mapping_id, owner_object_type, owner_object_id, external_component,
                        external_object_type, external_object_id, external_object_name, source_status,
                        normalized_status, request_id, evidence_ref, create_time, update_time, del_flag, version
                    ) VALUES (?, 'JOB_RUN', ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW(), NOW(), '0', 0)
                    """, IdGeneratorUtil.nextLongId(), runId, component, objectType, externalId, externalName,
                    safeStatus(sourceStatus), status.name(), requestId, evidenceRef);
        } else {
            jdbcTemplate.update("""
                    UPDATE dg_external_mapping
                    SET external_object_id=?, external_object_name=?, source_status=?, normalized_status=?,
                        request_id=?, evidence_ref=?, update_time=NOW(), version=version+1
                    WHERE mapping_id=? AND del_flag='0'
                    """, externalId, externalName, safeStatus(sourceStatus), status.name(), requestId,
                    evidenceRef, existing.getFirst());
        }
    }

    /**
     * Returns the external_object_id of the first matching row, or null when the run has none for
     * that component and type.
     */
    public String mappingId(long runId, String component, String objectType) {
        List<String> ids = jdbcTemplate.query("""
                SELECT external_object_id FROM dg_external_mapping
                WHERE owner_object_type='JOB_RUN' AND owner_object_id=? AND external_component=?
                  AND external_object_type=? AND del_flag='0'
                """, (rs, rowNum) -> rs.getString(1), runId, component, objectType);
        return ids.isEmpty() ? null : ids.getFirst();
    }

    /**
     * Each stage gets an object ID by name: the SEATUNNEL job, the HIVE table partition, the DORIS
     * table batch or the metadata table, with FINALIZE and any other name getting null. Each
     * StageView's source status is the stage's normalized status name, and the overall error
     * summary is redacted before the snapshot is stamped with the current time.
     */
    public GoldenChainExecutionView view(long runId, String batchNo, String requestId,
                                         NormalizedExternalStatus status, String sourceStatus,
                                         String errorCode, String errorSummary) {
        String definitionCode = mappingId(runId, "DOLPHINSCHEDULER", "WORKFLOW_DEFINITION");
        String instanceId = mappingId(runId, "DOLPHINSCHEDULER", "WORKFLOW_INSTANCE");
        String seatunnelJobId = mappingId(runId, "SEATUNNEL", "JOB");
        List<GoldenChainExecutionView.StageView> views = stages(runId).stream().map(stage -> {
            String stageObjectId = switch (stage.name()) {
                case "SEATUNNEL" -> seatunnelJobId;
                case "HIVE" -> mappingId(runId, "HIVE", "TABLE_PARTITION");
                case "DORIS" -> mappingId(runId, "DORIS", "TABLE_BATCH");
                case "OPENMETADATA" -> metadataMappingId(runId);
                default -> null;
            };
            return new GoldenChainExecutionView.StageView(stage.name(), stage.status(), stage.attemptNo(),
                    stageObjectId, stage.status().name(), stage.errorCode(), stage.errorSummary());
        }).toList();
        return new GoldenChainExecutionView(runId, batchNo, requestId, status, safeStatus(sourceStatus),
                definitionCode, instanceId, seatunnelJobId, errorCode, safe(errorSummary), views,
                LocalDateTime.now());
    }

    /**
     * The DATAGOV_METADATA table ID is preferred, and the OPENMETADATA table ID is used only when
     * the first is absent.
     */
    private String metadataMappingId(long runId) {
        String nativeId = mappingId(runId, "DATAGOV_METADATA", "TABLE");
        return nativeId == null ? mappingId(runId, "OPENMETADATA", "TABLE") : nativeId;
    }

    /**
     * Uses the same masking pattern as the Doris adapter, but null stays null and the cap is 512
     * characters.
     */
    private static String safe(String value) {
        if (value == null) return null;
        String redacted = value.replaceAll("(?i)(password|token|secret|authorization)\\s*[:=]\\s*[^,;\\s]+",
                "$1=[REDACTED]");
        return redacted.length() <= 512 ? redacted : redacted.substring(0, 512);
    }

    private static String safeStatus(String value) {
        String safe = safe(value);
        return safe == null ? "UNKNOWN" : safe.substring(0, Math.min(64, safe.length()));
    }

    public record StageState(String name, NormalizedExternalStatus status, int attemptNo, boolean failOnce,
                             String errorCode, String errorSummary) {
    }

    public record RunContext(long runId, String batchNo, String requestId) {
    }
}
