/*
 * Keeps idempotent execution receipts for Hive masking writeback requests in a receipt table keyed
 * by request ID, actor and org. reserve inserts a placeholder row before execution, storing a
 * SHA-256 of the command serialized with sorted map keys. If that insert hits a duplicate key, the
 * stored result is returned only when the hash matches. stage then records in-progress facts and
 * complete writes the final result; both update only unsettled rows, so once complete succeeds,
 * later writes fail. observe reads a receipt back by the full business key and returns an
 * unconfirmed result when no row matches.
 */
package cn.bririro.datagov.integration.transformationcleaning;

import cn.bririro.common.json.utils.JsonUtils;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.ExecutionFacts;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.ExecutionObservation;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.ExecutionResult;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.State;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.WritebackCommand;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import tools.jackson.databind.SerializationFeature;

@Component
@RequiredArgsConstructor
class HiveMaskingReceipts {
    private final JdbcTemplate jdbc;

    /** 按请求ID预占回执；重复请求内容一致时返回已有结果，否则拒绝。新预占返回 null。 */
    ExecutionResult reserve(WritebackCommand command) {
        // Map entries are ordered by key so that logically equal commands always produce the same
        // hash.
        String hash = HiveMaskingTables.hash(JsonUtils.getObjectMapper().rebuild()
                .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS).build().writeValueAsString(command));
        try {
            // The placeholder result is an unknown result at stage RESERVED with possibleWrite
            // false; a duplicate request ID is caught below as DuplicateKeyException.
            jdbc.update("""
                    INSERT INTO dg_hive_masking_execution_receipt(request_id,request_sha256,actor_id,org_id,output_table_file_id,
                        snapshot_id,snapshot_sha256,result_json,create_dept,create_by,update_by) VALUES(?,?,?,?,?,?,?,?,?,?,?)
                    """, command.requestId(), hash, command.actorId(), command.orgId(), command.outputTableFileId(),
                    command.snapshotId(), command.snapshotSha256(), JsonUtils.toJsonString(unknown("RESERVED", false, null)),
                    command.orgId(), command.actorId(), command.actorId());
            // null tells the caller this is a fresh reservation that it should now execute.
            return null;
        } catch (DuplicateKeyException exists) {
            // The lookup also filters on actor, org and undeleted rows, so a request ID held by
            // another actor or org finds no row and is treated as a conflict.
            var rows = jdbc.query("SELECT request_sha256,result_json FROM dg_hive_masking_execution_receipt "
                            + "WHERE request_id=? AND actor_id=? AND org_id=? AND del_flag='0'",
                    (rs, ignored) -> java.util.List.of(rs.getString(1), rs.getString(2)),
                    command.requestId(), command.actorId(), command.orgId());
            // Exactly one matching row with an identical hash is required; a different command
            // reusing the request ID throws.
            if (rows.size() != 1 || !hash.equals(rows.getFirst().getFirst())) {
                throw new IllegalArgumentException("HIVE_MASKING_REQUEST_CONFLICT");
            }
            // The returned result can still be the RESERVED placeholder or a staged unknown result
            // if the first execution never completed.
            return JsonUtils.parseObject(rows.getFirst().get(1), ExecutionResult.class);
        }
    }

    void stage(WritebackCommand command, ExecutionFacts facts) {
        // Staged facts are saved as UNKNOWN with settled 0, so a later stage or complete call can
        // still overwrite them.
        save(command, new ExecutionResult(State.UNKNOWN, false, "hive-writeback:" + command.requestId(), null,
                "HIVE_MASKING_INCOMPLETE", "执行尚未完成；保留原请求回读，不会重新覆盖", LocalDateTime.now(), facts), false);
    }

    void complete(WritebackCommand command, ExecutionResult result) {
        save(command, result, true);
    }

    private void save(WritebackCommand command, ExecutionResult result, boolean settled) {
        // The settled=0 guard makes a settled receipt immutable; each successful write also
        // increments version.
        int count = jdbc.update("UPDATE dg_hive_masking_execution_receipt SET result_json=?,settled=?,update_by=?,update_time=NOW(6),version=version+1"
                        + " WHERE request_id=? AND actor_id=? AND org_id=? AND settled=0",
                JsonUtils.toJsonString(result), settled ? 1 : 0, command.actorId(),
                command.requestId(), command.actorId(), command.orgId());
        // Zero rows means the receipt is missing, belongs to another actor or org, or is already
        // settled; all of these fail the same way.
        if (count != 1) {
            throw new IllegalStateException("HIVE_MASKING_RECEIPT_UNCONFIRMED");
        }
    }

    /**
     * 按调用者、租户和完整业务键回读回执；未找到时返回未确认结果。
     */
    ExecutionResult observe(ExecutionObservation query) {
        // The request ID must be 32 lowercase hex characters and the snapshot hash 64 lowercase
        // hex characters, and every ID must be at least 1; uppercase hex is rejected.
        if (query == null || query.requestId() == null || !query.requestId().matches("[a-f0-9]{32}")
                || query.actorId() < 1 || query.orgId() < 1 || query.outputTableFileId() < 1
                || query.snapshotId() < 1 || query.snapshotSha256() == null
                || !query.snapshotSha256().matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("HIVE_MASKING_OBSERVATION_INVALID");
        }
        var rows = jdbc.query("SELECT result_json FROM dg_hive_masking_execution_receipt"
                + " WHERE request_id=? AND actor_id=? AND org_id=? AND output_table_file_id=?"
                + " AND snapshot_id=? AND snapshot_sha256=? AND del_flag='0'",
                (rs, ignored) -> JsonUtils.parseObject(rs.getString(1), ExecutionResult.class),
                query.requestId(), query.actorId(), query.orgId(), query.outputTableFileId(),
                query.snapshotId(), query.snapshotSha256());
        // No matching receipt is reported with possibleWrite true and no backup.
        return rows.isEmpty() ? unknown("RECEIPT_NOT_FOUND", true, null) : rows.getFirst();
    }

    /**
     * Builds an unsuccessful UNKNOWN result with a fixed code; only stage, possibleWrite and
     * backup are set in the facts, and the other fact fields are null.
     */
    static ExecutionResult unknown(String stage, boolean possibleWrite, String backup) {
        return new ExecutionResult(State.UNKNOWN, false, null, null, "HIVE_MASKING_RECEIPT_UNCONFIRMED",
                "未确认原执行终态，不会重新提交", LocalDateTime.now(),
                new ExecutionFacts(stage, possibleWrite, backup, null, null, null, null));
    }
}
