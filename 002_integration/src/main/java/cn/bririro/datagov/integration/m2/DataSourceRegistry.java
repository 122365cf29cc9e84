/*
 * Keeps data-source registrations in one database table, using JDBC statements run through
 * Spring's JdbcTemplate and grouped into transactions by TransactionTemplate. Each mutating call
 * first looks up a request record keyed by actor, HTTP method, path and idempotency key in
 * dg_data_source_request. A matching record is replayed after a payload-hash check; otherwise a
 * PENDING record is written and marked COMPLETED when the work ends. Version columns give
 * optimistic locking, and every read filters on the caller's org scope. Connection tests take two
 * calls: beginConnectionTest stores a PENDING test and returns, and completeConnectionTest later
 * writes the outcome in its own short transaction.
 */
package cn.bririro.datagov.integration.m2;

import cn.bririro.common.json.utils.JsonUtils;
import cn.bririro.common.mybatis.utils.IdGeneratorUtil;
import cn.bririro.datagov.integration.api.DataSourceRegistration;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.api.datasource.DataSourceConnectionTestView;
import cn.bririro.datagov.integration.api.datasource.DataSourceHealthView;
import cn.bririro.datagov.integration.datasource.DataSourceAccessScope;
import cn.bririro.datagov.integration.datasource.DataSourceManagedUpdate;
import cn.bririro.datagov.integration.datasource.DataSourceOperationException;
import cn.bririro.datagov.integration.datasource.DataSourcePolicy;
import cn.bririro.datagov.integration.secret.SecretRef;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.core.type.TypeReference;

/** 数据源登记事务内核。*/
@Service
@RequiredArgsConstructor
public class DataSourceRegistry {
    /**
     * Shared column list that mapSource reads by column name; callers append their own WHERE
     * clause, so a column added here must also be read in mapSource and withRequestId.
     */
    private static final String SELECT_SOURCE = """
            SELECT data_source_id, data_source_name, source_type, host_name, port_no,
                   database_name, user_name, secret_ref, source_status, batch_owner,
                   org_scope_id, project_code, data_domain_code, connector_type, auth_type,
                   connection_params_json, version, last_request_id, last_test_id,
                   last_external_id, last_source_status, last_error_code, last_error_summary,
                   last_tested_at
            FROM dg_data_source
            """;
    /**
     * The one visibility predicate, with one placeholder that is always bound to
     * scope.orgScopeId(); callers wrap it in parentheses, so their own conditions stay separate
     * from it.
     */
    private static final String VISIBLE_SCOPE = "org_scope_id=?\n";
    /**
     * Same predicate qualified with the alias d, for the join in findTest, where a bare
     * org_scope_id would not name a single table.
     */
    private static final String VISIBLE_SCOPE_ALIAS = "d.org_scope_id=?\n";
    /**
     * Column list that mapTest reads; health uses it to build the test history.
     */
    private static final String SELECT_TEST = """
            SELECT test_id, data_source_id, request_id, test_reason, external_id, source_status,
                   connectivity_status, account_permission_status, version_status, compatibility_status,
                   retry_count, normalized_status, error_code, error_summary, started_at, completed_at
            FROM dg_data_source_connection_test
            """;

    private final JdbcTemplate jdbcTemplate;
    /**
     * Wraps the mutating flows; the FOR UPDATE locks taken by findForMutation last only as long as
     * the transaction opened here.
     */
    private final TransactionTemplate transactionTemplate;

    /** 用普通请求摘要注册数据源。*/
    public RegistrationResult register(DataSourceAccessScope scope, String idempotencyKey, DataSourceRegistration command) {
        // Plain registration: the hash comes from the command itself, a null ID means a fresh ID
        // is generated, and no credential binding is written.
        return register(scope, idempotencyKey, DataSourcePolicy.registrationHash(command), null, command, false, false);
    }

    /** 使用调用方预留的 ID 注册数据源，新建时同时绑定凭据。*/
    public RegistrationResult registerManaged(DataSourceAccessScope scope, String idempotencyKey, String requestHash,
            long dataSourceId, DataSourceRegistration command) {
        // The caller supplies the hash and the ID; the credential binding is written only when a
        // new row is inserted, not when an identical existing registration is reused.
        return register(scope, idempotencyKey, requestHash, dataSourceId, command, true, false);
    }

    /** 版本、幂等和同一事务原子完成编辑。*/
    public UpdateResult updateManaged(DataSourceAccessScope scope, long dataSourceId, String idempotencyKey,
            String requestHash, DataSourceManagedUpdate command, boolean rotateCredential) {
        // The first attempt always passes afterDuplicate=false, so a duplicate-key failure gets
        // exactly one retry inside update.
        return update(scope, dataSourceId, idempotencyKey, requestHash, command, rotateCredential, false);
    }

    /** 删除前锁定源行并复核完整引用集合。*/
    public void delete(DataSourceAccessScope scope, long dataSourceId, long version, String idempotencyKey, String requestHash) {
        // DELETE and PUT on one source share this path; the idempotency lookup tells them apart by
        // method.
        var path = "/api/integration/v1/data-sources/" + dataSourceId;
        try {
            transactionTemplate.executeWithoutResult(status -> {
                var replay = findRequest(scope.actorId(), "DELETE", path, idempotencyKey);
                if (replay != null) {
                    ensureRequestHash(replay, requestHash);
                    // A finished delete replays as a silent success; a record with the same key
                    // that is not yet complete is reported as a conflict, not run again.
                    if ("COMPLETED".equals(replay.status()) && replay.resultDataSourceId() != null) return;
                    throw DataSourceOperationException.conflict("相同幂等请求仍在处理中");
                }
                // Locks the live row for the rest of the transaction, so the status, version and
                // reference checks below cannot race an update to the same row; an already deleted
                // or out-of-scope row gives forbidden.
                var current = findForMutation(scope, dataSourceId);
                if (current.version() != version) throw DataSourceOperationException.versionConflict(current.version());
                // Only these four settled statuses allow deletion; any other status of the enum is
                // refused before any reference is counted.
                if (!Set.of(NormalizedExternalStatus.UNKNOWN, NormalizedExternalStatus.SUCCEEDED,
                        NormalizedExternalStatus.FAILED, NormalizedExternalStatus.CANCELED).contains(current.status())) {
                    throw DataSourceOperationException.conflict("数据源状态未达到可安全删除条件");
                }
                // Runs after the lock and before any write, so a conflict here leaves no request
                // record behind.
                assertNoDeleteReferences(dataSourceId);
                var recordId = IdGeneratorUtil.nextLongId();
                var requestId = IdGeneratorUtil.nextUUID();
                // The request record is written inside the same transaction as the soft delete, so
                // both persist together or neither does.
                insertRequest(recordId, requestId, scope.actorId(), "DELETE", path, idempotencyKey, requestHash, "DELETE");
                // A soft delete that repeats the status, scope and version guards in its WHERE
                // clause and bumps the version, so it changes at most one live row.
                var affected = jdbcTemplate.update("""
                        UPDATE dg_data_source
                        SET del_flag='1', update_by=?, update_time=NOW(), version=version+1
                        WHERE data_source_id=? AND org_scope_id=? AND del_flag='0'
                          AND source_status IN ('UNKNOWN','SUCCEEDED','FAILED','CANCELED') AND version=?
                        """, scope.actorId(), dataSourceId, scope.orgScopeId(), version);
                // Zero affected rows is reported as a version conflict, with the version reread
                // through the locked lookup.
                if (affected != 1) throw DataSourceOperationException.versionConflict(findForMutation(scope, dataSourceId).version());
                // Storing the source ID is what lets a later replay pass the non-null check above.
                completeRequest(recordId, dataSourceId, null);
            });
        } catch (DuplicateKeyException ex) { throw DataSourceOperationException.conflict("数据源登记删除发生并发冲突"); }
    }

    /** 按幂等键重放已完成请求对应的数据源结果。*/
    public Optional<DataSourceView> replay(DataSourceAccessScope scope, String method, String path,
            String idempotencyKey, String requestHash) {
        // No record means empty; a record whose hash differs or that is still in progress makes
        // replaySource throw instead of returning empty.
        var request = findRequest(scope.actorId(), method, path, idempotencyKey);
        return request == null ? Optional.empty() : Optional.of(replaySource(scope, request, requestHash));
    }

    /** 查询前置门禁：已删除、越权和无权可见都按同一禁止访问处理。*/
    public DataSourceView find(DataSourceAccessScope scope, long dataSourceId) {
        // A deleted row, a row in another org scope and a missing ID all give an empty result
        // here, so callers cannot tell which case applied.
        var rows = jdbcTemplate.query(SELECT_SOURCE + " WHERE data_source_id=? AND del_flag='0' AND (" + VISIBLE_SCOPE + ")",
                (rs, row) -> mapSource(rs), dataSourceId, scope.orgScopeId());
        if (rows.isEmpty()) throw DataSourceOperationException.forbidden();
        return rows.getFirst();
    }

    /** 列表按更新时间倒序，最多返回 200 条。*/
    public List<DataSourceView> list(DataSourceAccessScope scope, String projectCode, String dataDomainCode) {
        // Builds the SQL and the argument list together, so placeholders and values stay in order:
        // with projectCode "p1" and a null domain, args end up as [orgScopeId, "p1"].
        var sql = new StringBuilder(SELECT_SOURCE + " WHERE del_flag='0' AND (" + VISIBLE_SCOPE + ')');
        var args = new ArrayList<Object>();
        args.add(scope.orgScopeId());
        // A null filter is left out entirely rather than matched against NULL.
        if (projectCode != null) { sql.append(" AND project_code=?"); args.add(projectCode); }
        if (dataDomainCode != null) { sql.append(" AND data_domain_code=?"); args.add(dataDomainCode); }
        // data_source_id breaks ties between equal update times, so the order stays stable inside
        // the 200-row cap.
        sql.append(" ORDER BY update_time DESC, data_source_id DESC LIMIT 200");
        return jdbcTemplate.query(sql.toString(), (rs, row) -> mapSource(rs), args.toArray());
    }

    /** 在数据库侧按组织范围和名称关键字分页查询已连通的 DORIS/HIVE 数据源，多取一条。*/
    public List<DataSourceView> profileSourcePage(DataSourceAccessScope scope, long afterId, String keyword, int size) {
        // Bad arguments are reported as forbidden, the same answer as invisible data, and size is
        // capped at 100 rows.
        if (scope == null || scope.actorId() <= 0L || scope.orgScopeId() <= 0L
                || afterId < 0L || size < 1 || size > 100 || keyword == null || keyword.length() > 128) {
            throw DataSourceOperationException.forbidden();
        }
        // Keyset paging on ascending data_source_id, with a case-insensitive substring match on
        // the name; the caller passes the last ID it saw as afterId.
        return jdbcTemplate.query(SELECT_SOURCE + " WHERE del_flag='0' AND (" + VISIBLE_SCOPE + ") AND data_source_id>? AND LOCATE(LOWER(?),LOWER(data_source_name))>0"
                        + " AND source_type IN ('DORIS','HIVE') AND source_status='SUCCEEDED'"
                        + " ORDER BY data_source_id LIMIT ?", (rs, row) -> mapSource(rs),
                scope.orgScopeId(), afterId, keyword, size + 1);
    }

    /** 先持久化连接测试请求与记录。*/
    public ConnectionTestStart beginConnectionTest(DataSourceAccessScope scope, long dataSourceId,
            String idempotencyKey, String reason, String requestHash) {
        // Public entry with afterDuplicate=false; the private overload retries once on a duplicate
        // key.
        return beginConnectionTest(scope, dataSourceId, idempotencyKey, reason, requestHash, false);
    }

    /** 外部调用结束后单独写回最终状态，不把连接尝试放进长事务。*/
    public DataSourceConnectionTestView completeConnectionTest(DataSourceAccessScope scope, long testId,
            long startedSourceVersion, SeaTunnelAdapter.ConnectionTestResult result) {
        // One timestamp serves as the test's completed_at, the source's last_tested_at and the
        // ordering guard, so all three agree.
        var completedAt = LocalDateTime.now();
        var summary = DataSourcePolicy.safeSummary(result.errorSummary());
        transactionTemplate.executeWithoutResult(status -> {
            // Checks that the test is visible through its source's scope and gives the owning
            // source ID; an invisible or deleted test makes the callback fail with forbidden.
            var current = findTest(scope, testId);
            // Writes only while the test is still open, so once a PENDING, RUNNING or UNKNOWN test
            // has received a final result, later calls leave it unchanged.
            var updated = jdbcTemplate.update("""
                    UPDATE dg_data_source_connection_test
                    SET external_id=?, source_status=?, connectivity_status=?, account_permission_status=?,
                        version_status=?, compatibility_status=?, normalized_status=?, error_code=?,
                        error_summary=?, completed_at=?, update_time=NOW(), version=version+1
                    WHERE test_id=? AND data_source_id=? AND completed_at IS NULL
                        AND normalized_status IN ('PENDING','RUNNING','UNKNOWN')
                    """, result.externalId(), safeSourceStatus(result.sourceStatus()), result.connectivityStatus(),
                    result.accountPermissionStatus(), result.versionStatus(), result.compatibilityStatus(),
                    result.status().name(), result.errorCode(), summary, Timestamp.valueOf(completedAt),
                    testId, current.dataSourceId());
            if (updated != 1) return; // 重复回调或早到回调都不能覆盖已落定结论
            // The result is copied onto the source only if its version still equals the one seen
            // when the test started and no newer test time is stored; an edit in between bumps the
            // version and this update then touches nothing, while the test row keeps its result.
            jdbcTemplate.update("""
                    UPDATE dg_data_source
                    SET source_status=?, last_test_id=?, last_external_id=?, last_source_status=?,
                        last_error_code=?, last_error_summary=?, last_tested_at=?, update_time=NOW()
                    WHERE data_source_id=? AND del_flag='0' AND version=? AND org_scope_id=?
                        AND (last_tested_at IS NULL OR last_tested_at<=?)
                    """, result.status().name(), testId, result.externalId(), safeSourceStatus(result.sourceStatus()),
                    result.errorCode(), summary, Timestamp.valueOf(completedAt), current.dataSourceId(),
                    startedSourceVersion, scope.orgScopeId(), Timestamp.valueOf(completedAt));
            // Closes the request that beginConnectionTest left PENDING, but only a record owned by
            // the completing actor; a record that is already completed is left alone.
            jdbcTemplate.update("UPDATE dg_data_source_request SET operation_status='COMPLETED', update_time=NOW(), version=version+1\n"
                    + "WHERE result_test_id=? AND actor_id=? AND operation_status='PENDING'\n", testId, scope.actorId());
        });
        // Rereads after the transaction, so the view shows what is stored, whether or not this
        // call's update applied.
        return findTest(scope, testId);
    }

    /** 健康视图只读取平台已记录的最近测试事件。*/
    public DataSourceHealthView health(DataSourceAccessScope scope, long dataSourceId) {
        // 查询入口重新验证同一资源可见性，避免只凭直接 ID 读取事件。
        var source = find(scope, dataSourceId);
        // Newest twenty tests, ordered by started_at (written with microsecond precision) and then
        // by test ID, so the first row is the latest test.
        var history = jdbcTemplate.query(SELECT_TEST + " WHERE data_source_id=? AND del_flag='0' "
                + "ORDER BY started_at DESC, test_id DESC LIMIT 20", (rs, row) -> mapTest(rs), dataSourceId);
        var latest = history.isEmpty() ? null : history.getFirst();
        // Most fields come from the summary stored on the source row; the two dimension fields
        // come from the latest test row, and dimension turns a missing or blank value into
        // UNKNOWN.
        return new DataSourceHealthView(source.id(), source.status(), source.lastTestId(),
                source.lastSourceStatus(), source.lastExternalId(), source.lastErrorCode(), source.lastErrorSummary(),
                source.lastTestedAt(), dimension(latest == null ? null : latest.connectivityStatus()), "UNKNOWN",
                dimension(latest == null ? null : latest.accountPermissionStatus()), "UNKNOWN", history);
    }

    /**
     * Shared registration flow; afterDuplicate marks the single retry after a duplicate-key
     * failure.
     */
    private RegistrationResult register(DataSourceAccessScope scope, String idempotencyKey, String requestHash,
            Long assignedDataSourceId, DataSourceRegistration command, boolean bindCredential, boolean afterDuplicate) {
        var path = "/api/integration/v1/data-sources";
        try {
            return transactionTemplate.execute(status -> {
                // A replay returns the stored result with created=false; replaySource throws on a
                // hash mismatch or an unfinished request.
                var replay = findRequest(scope.actorId(), "POST", path, idempotencyKey);
                if (replay != null) return new RegistrationResult(replaySource(scope, replay, requestHash), false);

                // The name lookup ignores org scope, so a name already used in any scope blocks
                // registration unless a visible row with identical settings exists.
                var sameName = findByName(command.name());
                // Reuses a row only if it is visible to the caller and same() reports identical
                // connection and ownership settings.
                var existing = sameName.stream().filter(source -> visibleTo(scope, source)).filter(source -> same(source, command)).findFirst().orElse(null);
                if (!sameName.isEmpty() && existing == null) throw DataSourceOperationException.conflict("数据源名称不可用");

                var recordId = IdGeneratorUtil.nextLongId();
                var requestId = IdGeneratorUtil.nextUUID();
                // The request record is written for reuse as well as for creation, so a retry with
                // the same key replays instead of running again.
                insertRequest(recordId, requestId, scope.actorId(), "POST", path, idempotencyKey, requestHash, "REGISTER");
                DataSourceView result;
                var created = false;
                if (existing != null) {
                    result = existing;
                } else {
                    // Managed callers reserve the ID in advance; otherwise a new one is generated.
                    var dataSourceId = assignedDataSourceId == null ? IdGeneratorUtil.nextLongId() : assignedDataSourceId;
                    // A new row starts as UNKNOWN with version 0; its org_scope_id comes from the
                    // command while create_dept comes from the caller's scope.
                    jdbcTemplate.update("""
                            INSERT INTO dg_data_source(
                                data_source_id, data_source_name, source_type, host_name, port_no,
                                database_name, user_name, secret_ref, source_status, batch_owner,
                                org_scope_id, project_code, data_domain_code, connector_type, auth_type,
                                connection_params_json, last_request_id, create_dept, create_by,
                                create_time, update_time, del_flag, version
                            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'UNKNOWN', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
                                      NOW(), NOW(), '0', 0)
                            """, dataSourceId, command.name(), command.type(), command.host(), command.port(),
                            command.databaseName(), command.userName(), command.secretRef(), command.batchOwner(),
                            command.orgScopeId(), command.projectCode(), command.dataDomainCode(),
                            command.connectorType(), command.authType(), JsonUtils.toJsonString(command.connectionParameters()), requestId,
                            scope.orgScopeId(), scope.actorId());
                    if (bindCredential) upsertBinding(dataSourceId, command.secretRef(), scope);
                    // Rereads through the caller's scope, so a command whose orgScopeId differs
                    // from the scope makes find throw forbidden.
                    result = find(scope, dataSourceId);
                    created = true;
                }
                completeRequest(recordId, result.id(), null);
                // The returned view carries this request's ID; for a reused row the stored
                // last_request_id is not changed.
                return new RegistrationResult(withRequestId(result, requestId), created);
            });
        } catch (DuplicateKeyException ex) {
            // A second duplicate-key failure is reported as a conflict.
            if (afterDuplicate) throw DataSourceOperationException.conflict("数据源登记发生并发冲突");
            // The retry runs in a new transaction, where findRequest or findByName can see the
            // record or row that the competing call committed.
            return register(scope, idempotencyKey, requestHash, assignedDataSourceId, command, bindCredential, true);
        }
    }

    /**
     * Shared edit flow; afterDuplicate again limits the duplicate-key retry to one.
     */
    private UpdateResult update(DataSourceAccessScope scope, long dataSourceId, String idempotencyKey,
            String requestHash, DataSourceManagedUpdate command, boolean rotateCredential, boolean afterDuplicate) {
        var path = "/api/integration/v1/data-sources/" + dataSourceId;
        try {
            return transactionTemplate.execute(status -> {
                var replay = findRequest(scope.actorId(), "PUT", path, idempotencyKey);
                // A replay has no previous credential and rotated=false, so callers do not rotate
                // a credential a second time.
                if (replay != null) return new UpdateResult(replaySource(scope, replay, requestHash), null, false);
                // A plain read without a lock; the version guard in the UPDATE below is what stops
                // concurrent edits.
                var current = find(scope, dataSourceId);
                if (current.version() != command.version()) {
                    throw DataSourceOperationException.versionConflict(current.version());
                }
                // Computed from the row read before the UPDATE; name, batch owner, project, domain
                // and scope are not counted as connection changes.
                var connectionChanged = connectionChanged(current, command);
                var recordId = IdGeneratorUtil.nextLongId();
                var requestId = IdGeneratorUtil.nextUUID();
                insertRequest(recordId, requestId, scope.actorId(), "PUT", path, idempotencyKey, requestHash, "UPDATE");
                // project_code and data_domain_code keep any existing non-null value and are
                // filled only when null; a connection change resets the status to UNKNOWN, clears
                // the last test fields and marks last_source_status CONFIG_CHANGED.
                var affected = jdbcTemplate.update("""
                        UPDATE dg_data_source
                        SET data_source_name=?, source_type=?, host_name=?, port_no=?, database_name=?,
                            user_name=?, secret_ref=?, batch_owner=?, org_scope_id=?, project_code=COALESCE(project_code, ?),
                            data_domain_code=COALESCE(data_domain_code, ?), connector_type=?, auth_type=?, connection_params_json=?,
                            source_status=CASE WHEN ? THEN 'UNKNOWN' ELSE source_status END, last_request_id=?,
                            last_test_id=CASE WHEN ? THEN NULL ELSE last_test_id END,
                            last_external_id=CASE WHEN ? THEN NULL ELSE last_external_id END,
                            last_source_status=CASE WHEN ? THEN 'CONFIG_CHANGED' ELSE last_source_status END,
                            last_error_code=CASE WHEN ? THEN NULL ELSE last_error_code END,
                            last_error_summary=CASE WHEN ? THEN NULL ELSE last_error_summary END,
                            last_tested_at=CASE WHEN ? THEN NULL ELSE last_tested_at END,
                            update_by=?, update_time=NOW(), version=version+1
                        WHERE data_source_id=? AND del_flag='0' AND version=? AND (%s)
                        """.formatted(VISIBLE_SCOPE), command.name(), command.type(), command.host(),
                        command.port(), command.databaseName(), command.userName(), command.secretRef(),
                        command.batchOwner(), scope.orgScopeId(), command.projectCode(), command.dataDomainCode(),
                        command.connectorType(), command.authType(), JsonUtils.toJsonString(command.connectionParameters()),
                        connectionChanged, requestId, connectionChanged, connectionChanged, connectionChanged,
                        connectionChanged, connectionChanged, connectionChanged, scope.actorId(), dataSourceId,
                        command.version(), scope.orgScopeId());
                // Zero affected rows means another writer changed the version or the row became
                // invisible; the reread reports its current version, or throws forbidden.
                if (affected != 1) throw DataSourceOperationException.versionConflict(
                        find(scope, dataSourceId).version());
                // The binding is replaced only on request, even when secret_ref itself changed.
                if (rotateCredential) upsertBinding(dataSourceId, command.secretRef(), scope);
                var result = find(scope, dataSourceId);
                completeRequest(recordId, result.id(), null);
                // The pre-update secretRef is returned so the caller can deal with the credential
                // that was replaced.
                return new UpdateResult(withRequestId(result, requestId), current.secretRef(), rotateCredential);
            });
        } catch (DuplicateKeyException ex) {
            if (afterDuplicate) throw DataSourceOperationException.conflict("数据源编辑发生并发冲突");
            return update(scope, dataSourceId, idempotencyKey, requestHash, command, rotateCredential, true);
        }
    }

    /**
     * Upsert of the single binding for one data source: it matches a live row of type data-source
     * with the same owner ID (or the same binding ID) and overwrites its secret fields as ACTIVE,
     * or inserts a new row; the fingerprint and version come from SecretRef.
     */
    private void upsertBinding(long dataSourceId, String reference, DataSourceAccessScope scope) {
        var secret = new SecretRef(reference);
        jdbcTemplate.update("""
                MERGE INTO dg_secret_binding t
                USING (SELECT ? AS binding_id, 'data-source' AS owner_object_type, ? AS owner_object_id, ? AS secret_ref, ? AS secret_ref_fingerprint, ? AS secret_version, 'ACTIVE' AS binding_status, ? AS create_dept, ? AS create_by, NOW() AS create_time, ? AS update_by, NOW() AS update_time, '0' AS del_flag, 0 AS version FROM DUAL) s
                ON ((t.binding_id=s.binding_id) OR (t.owner_object_type=s.owner_object_type AND t.owner_object_id=s.owner_object_id AND t.del_flag=s.del_flag))
                WHEN MATCHED THEN UPDATE SET t.secret_ref=s.secret_ref,
                                    t.secret_ref_fingerprint=s.secret_ref_fingerprint, t.secret_version=s.secret_version,
                                    t.binding_status='ACTIVE', t.update_by=s.update_by, t.update_time=NOW(), t.version=t.version+1
                WHEN NOT MATCHED THEN INSERT (binding_id,owner_object_type,owner_object_id,secret_ref,secret_ref_fingerprint,secret_version,binding_status,create_dept,create_by,create_time,update_by,update_time,del_flag,version)
                VALUES (s.binding_id,s.owner_object_type,s.owner_object_id,s.secret_ref,s.secret_ref_fingerprint,s.secret_version,s.binding_status,s.create_dept,s.create_by,s.create_time,s.update_by,s.update_time,s.del_flag,s.version)
                """, IdGeneratorUtil.nextLongId(), dataSourceId, secret.value(), secret.fingerprint(), secret.version(),
                scope.orgScopeId(), scope.actorId(), scope.actorId());
    }

    private ConnectionTestStart beginConnectionTest(DataSourceAccessScope scope, long dataSourceId,
            String idempotencyKey, String reason, String requestHash, boolean afterDuplicate) {
        var path = "/api/integration/v1/data-sources/" + dataSourceId + "/connection-tests";
        try {
            return transactionTemplate.execute(status -> {
                // Locks the source before the replay check, so concurrent starts for the same
                // source run one after another and a replay still requires the source to be
                // visible.
                var source = findForMutation(scope, dataSourceId);
                var replay = findRequest(scope.actorId(), "POST", path, idempotencyKey);
                if (replay != null) {
                    ensureRequestHash(replay, requestHash);
                    // A replayed start has to point at a test; if the record has none, it is
                    // reported as still in progress.
                    if (replay.resultTestId() == null) throw DataSourceOperationException.conflict("相同幂等请求仍在处理中");
                    // created=false tells the caller not to run the external test again; the
                    // returned source is the row just locked.
                    return new ConnectionTestStart(findTest(scope, replay.resultTestId()), source, false);
                }
                var recordId = IdGeneratorUtil.nextLongId();
                var testId = IdGeneratorUtil.nextLongId();
                var requestId = IdGeneratorUtil.nextUUID();
                insertRequest(recordId, requestId, scope.actorId(), "POST", path, idempotencyKey, requestHash, "CONNECTION_TEST");
                // The test row starts as PENDING, with every dimension UNKNOWN and the external
                // component fixed; the external call and its result come later in
                // completeConnectionTest.
                jdbcTemplate.update("""
                        INSERT INTO dg_data_source_connection_test(
                            test_id, data_source_id, request_id, actor_id, test_reason, external_component,
                            source_status, normalized_status, connectivity_status, account_permission_status,
                            version_status, compatibility_status, started_at, create_by, create_time,
                            update_time, del_flag, version
                        ) VALUES (?, ?, ?, ?, ?, 'SEATUNNEL', 'PLATFORM_RECORDED', 'PENDING',
                                  'UNKNOWN', 'UNKNOWN', 'UNKNOWN', 'UNKNOWN', NOW(6), ?, NOW(), NOW(), '0', 0)
                        """, testId, dataSourceId, requestId, scope.actorId(), reason, scope.actorId());
                // Links the request to the source and the test but leaves it PENDING, which blocks
                // deletion through the request check in assertNoDeleteReferences until the test
                // completes.
                jdbcTemplate.update("UPDATE dg_data_source_request SET result_data_source_id=?, result_test_id=?,\n"
                        + "    update_time=NOW(), version=version+1 WHERE request_record_id=?\n",
                        dataSourceId, testId, recordId);
                // created=true means this call inserted the test, so the caller should now run the
                // external test and then call completeConnectionTest.
                return new ConnectionTestStart(findTest(scope, testId), source, true);
            });
        } catch (DuplicateKeyException ex) {
            if (afterDuplicate) throw DataSourceOperationException.conflict("连接测试发生并发冲突");
            // The retry runs in a new transaction, where the competing request is visible and is
            // replayed.
            return beginConnectionTest(scope, dataSourceId, idempotencyKey, reason, requestHash, true);
        }
    }

    /**
     * A test is readable only through a live source inside the caller's scope; the join hides
     * tests of deleted or foreign sources, and either case gives forbidden.
     */
    private DataSourceConnectionTestView findTest(DataSourceAccessScope scope, long testId) {
        var rows = jdbcTemplate.query("""
                SELECT t.test_id, t.data_source_id, t.request_id, t.test_reason, t.external_id, t.source_status,
                       t.connectivity_status, t.account_permission_status, t.version_status, t.compatibility_status,
                       t.retry_count, t.normalized_status, t.error_code, t.error_summary, t.started_at, t.completed_at
                FROM dg_data_source_connection_test t
                JOIN dg_data_source d ON d.data_source_id=t.data_source_id
                WHERE t.test_id=? AND t.del_flag='0' AND d.del_flag='0' AND (%s)
                """.formatted(VISIBLE_SCOPE_ALIAS), (rs, row) -> mapTest(rs), testId, scope.orgScopeId());
        if (rows.isEmpty()) throw DataSourceOperationException.forbidden();
        return rows.getFirst();
    }

    /**
     * No scope or ID filter: returns every live row with that exact name, across all org scopes.
     */
    private List<DataSourceView> findByName(String name) {
        return jdbcTemplate.query(SELECT_SOURCE + " WHERE data_source_name=? AND del_flag='0'", (rs, row) -> mapSource(rs), name);
    }

    /**
     * FOR UPDATE holds a row lock only until the surrounding transaction ends, so this lookup is
     * used inside transactionTemplate.
     */
    private DataSourceView findForMutation(DataSourceAccessScope scope, long dataSourceId) {
        var rows = jdbcTemplate.query(SELECT_SOURCE + " WHERE data_source_id=? AND del_flag='0' AND (" + VISIBLE_SCOPE + ") FOR UPDATE",
                (rs, row) -> mapSource(rs), dataSourceId, scope.orgScopeId());
        if (rows.isEmpty()) throw DataSourceOperationException.forbidden();
        return rows.getFirst();
    }

    /**
     * Runs each reference count in turn and stops at the first non-zero one; any other runtime
     * failure of a count query becomes a conflict, so deletion is refused whenever a check cannot
     * finish.
     */
    private void assertNoDeleteReferences(long dataSourceId) {
        try {
            // Counts request records that still point at this source and are not completed,
            // including connection tests that were started but never completed.
            assertReference("登记变更或测试历史", """
                    SELECT COUNT(*) FROM dg_data_source_request
                    WHERE result_data_source_id=? AND (operation_status IS NULL OR operation_status<>'COMPLETED')
                    """, dataSourceId);
            // A test counts as open if it has no completion time or its status is not SUCCEEDED,
            // FAILED or CANCELED.
            assertReference("未完成的连接测试", """
                    SELECT COUNT(*) FROM dg_data_source_connection_test WHERE data_source_id=?
                    AND (completed_at IS NULL OR normalized_status IS NULL
                        OR normalized_status NOT IN ('SUCCEEDED','FAILED','CANCELED'))
                    """, dataSourceId);
            assertReference("项目数据源绑定", "SELECT COUNT(*) FROM dev_project_data_source WHERE data_source_id=?", dataSourceId);
            // For ID 123, JSON_CONTAINS finds the number 123 in the document root and JSON_SEARCH
            // finds the string "123" at any depth; a row with invalid JSON counts as a reference
            // whatever its contents, so it blocks deleting any source.
            assertReference("项目环境数据源引用", """
                    SELECT COUNT(*) FROM dev_project_environment
                    WHERE JSON_VALID(data_source_refs_json)=0
                       OR JSON_CONTAINS(data_source_refs_json, CAST(? AS JSON), '$')
                       OR JSON_SEARCH(data_source_refs_json, 'one', ?, NULL, '$**') IS NOT NULL
                    """, Long.toString(dataSourceId), Long.toString(dataSourceId));
            assertReference("可视化映射", "SELECT COUNT(*) FROM dev_visual_mapping WHERE source_data_source_id=?", dataSourceId);
            assertReference("批量采集任务", "SELECT COUNT(*) FROM ing_batch_task WHERE source_ref_id=?", dataSourceId);
            assertReference("统一采集记录", "SELECT COUNT(*) FROM ing_ingestion_collection_item WHERE source_id=?", dataSourceId);
            assertReference("文件CDC任务", "SELECT COUNT(*) FROM ing_file_intake WHERE cdc_datasource_id=?", dataSourceId);
            assertReference("元数据采集连接器", "SELECT COUNT(*) FROM md_ingestion_connector WHERE source_data_source_id=?", dataSourceId);
            assertReference("数据画像请求", "SELECT COUNT(*) FROM dq_data_profile_request WHERE data_source_id=?", dataSourceId);
            assertReference("质量规则", "SELECT COUNT(*) FROM dq_quality_rule WHERE target_data_source_id=?", dataSourceId);
            assertReference("指标请求证据", "SELECT COUNT(*) FROM dg_metric_calculation_request_evidence WHERE source_id=?", dataSourceId);
            assertReference("指标结果证据", "SELECT COUNT(*) FROM dg_metric_calculation_result_evidence WHERE source_id=?", dataSourceId);
        } catch (DataSourceOperationException exception) {
            // Rethrown unchanged, so a specific conflict message from assertReference is not
            // replaced by the generic one below.
            throw exception;
        } catch (RuntimeException exception) {
            throw DataSourceOperationException.conflict("数据源引用检查未完成，已拒绝删除");
        }
    }

    private void assertReference(String label, String sql, Object... args) {
        // A null count cannot be told apart from zero references, so it is refused as unknown.
        var count = jdbcTemplate.queryForObject(sql, Long.class, args);
        if (count == null) throw DataSourceOperationException.conflict("数据源" + label + "检查结果未知，已拒绝删除");
        if (count > 0) throw DataSourceOperationException.conflict("数据源存在" + label + "，不能删除登记");
    }

    /**
     * The lookup key is actor, method, path and idempotency key; the same key used on another path
     * or by another actor is a separate request.
     */
    private StoredRequest findRequest(long actorId, String method, String path, String idempotencyKey) {
        var rows = jdbcTemplate.query("""
                SELECT request_record_id, request_id, payload_sha256, operation_status,
                       result_data_source_id, result_test_id
                FROM dg_data_source_request
                WHERE actor_id=? AND request_method=? AND request_path=? AND idempotency_key=? AND del_flag='0'
                """, (rs, row) -> new StoredRequest(rs.getLong("request_record_id"), rs.getString("request_id"),
                rs.getString("payload_sha256"), rs.getString("operation_status"), nullableLong(rs, "result_data_source_id"),
                nullableLong(rs, "result_test_id")), actorId, method, path, idempotencyKey);
        return rows.isEmpty() ? null : rows.getFirst();
    }

    /**
     * Every new record starts PENDING; completeRequest, or completeConnectionTest for tests, later
     * moves it to COMPLETED.
     */
    private void insertRequest(long recordId, String requestId, long actorId, String method, String path, String key,
            String payloadHash, String operation) {
        jdbcTemplate.update("""
                INSERT INTO dg_data_source_request(
                    request_record_id, request_id, actor_id, request_method, request_path,
                    idempotency_key, payload_sha256, operation_type, operation_status,
                    create_by, create_time, update_time, del_flag, version
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'PENDING', ?, NOW(), NOW(), '0', 0)
                """, recordId, requestId, actorId, method, path, key, payloadHash, operation, actorId);
    }

    /**
     * Marks the record COMPLETED and stores the result IDs; testId is null for register, update
     * and delete.
     */
    private void completeRequest(long recordId, Long dataSourceId, Long testId) {
        jdbcTemplate.update("""
                UPDATE dg_data_source_request SET operation_status='COMPLETED', result_data_source_id=?,
                    result_test_id=?, update_time=NOW(), version=version+1 WHERE request_record_id=?
                """, dataSourceId, testId, recordId);
    }

    /**
     * The hash is checked before the status, so a differing payload is reported even while the
     * first request is still running.
     */
    private DataSourceView replaySource(DataSourceAccessScope scope, StoredRequest request, String requestHash) {
        ensureRequestHash(request, requestHash);
        // Completed requests without a source ID are treated as still pending, since nothing could
        // be replayed.
        if (!"COMPLETED".equals(request.status()) || request.resultDataSourceId() == null) {
            throw DataSourceOperationException.conflict("相同幂等请求仍在处理中");
        }
        // 重复成功返回首个请求的 requestId，而不是再次走处理分支。
        return withRequestId(find(scope, request.resultDataSourceId()), request.requestId());
    }

    private static void ensureRequestHash(StoredRequest request, String requestHash) {
        // Same key with a different payload hash is a conflict, never a replay.
        if (!request.payloadHash().equals(requestHash)) {
            throw DataSourceOperationException.conflict("相同幂等键对应的请求内容不同");
        }
    }

    /**
     * The in-memory form of VISIBLE_SCOPE, applied to rows that findByName returns without any
     * scope filter.
     */
    private static boolean visibleTo(DataSourceAccessScope scope, DataSourceView source) {
        return source.orgScopeId() == scope.orgScopeId();
    }

    /**
     * Compares every registration field except the name, which findByName already matched; only
     * project code and domain code may be null on either side.
     */
    private static boolean same(DataSourceView current, DataSourceRegistration command) {
        return current.type().equals(command.type()) && current.host().equals(command.host())
                && current.port() == command.port() && current.databaseName().equals(command.databaseName())
                && current.userName().equals(command.userName()) && current.secretRef().equals(command.secretRef())
                && current.batchOwner().equals(command.batchOwner()) && Objects.equals(current.projectCode(), command.projectCode())
                && Objects.equals(current.dataDomainCode(), command.dataDomainCode()) && current.connectorType().equals(command.connectorType())
                && current.authType().equals(command.authType()) && current.connectionParameters().equals(command.connectionParameters());
    }

    /**
     * Only fields that affect connecting count: changing just the name or batch owner returns
     * false, so the last test result is kept.
     */
    private static boolean connectionChanged(DataSourceView current, DataSourceManagedUpdate command) {
        return !current.type().equals(command.type()) || !current.host().equals(command.host())
                || current.port() != command.port() || !current.databaseName().equals(command.databaseName())
                || !current.userName().equals(command.userName()) || !current.secretRef().equals(command.secretRef())
                || !current.connectorType().equals(command.connectorType()) || !current.authType().equals(command.authType())
                || !current.connectionParameters().equals(command.connectionParameters());
    }

    /**
     * valueOf throws for a source_status string that the enum does not define, and the error
     * summary is sanitized again on every read.
     */
    private static DataSourceView mapSource(ResultSet rs) throws SQLException {
        return new DataSourceView(rs.getLong("data_source_id"), rs.getString("data_source_name"), rs.getString("source_type"),
                rs.getString("host_name"), rs.getInt("port_no"), rs.getString("database_name"), rs.getString("user_name"),
                rs.getString("secret_ref"), NormalizedExternalStatus.valueOf(rs.getString("source_status")), rs.getString("batch_owner"),
                rs.getLong("org_scope_id"), rs.getString("project_code"), rs.getString("data_domain_code"),
                rs.getString("connector_type"), rs.getString("auth_type"),
                parseParameters(rs.getString("connection_params_json")),
                rs.getLong("version"), rs.getString("last_request_id"), nullableLong(rs, "last_test_id"),
                rs.getString("last_external_id"),
                rs.getString("last_source_status"), rs.getString("last_error_code"),
                DataSourcePolicy.safeSummary(rs.getString("last_error_summary")), localDateTime(rs, "last_tested_at"));
    }

    /**
     * normalized_status must be a defined enum name as well; retry_count reads as 0 when NULL.
     */
    private static DataSourceConnectionTestView mapTest(ResultSet rs) throws SQLException {
        return new DataSourceConnectionTestView(rs.getLong("test_id"), rs.getLong("data_source_id"), rs.getString("request_id"),
                rs.getString("test_reason"), rs.getString("external_id"), rs.getString("source_status"),
                rs.getString("connectivity_status"), rs.getString("account_permission_status"), rs.getString("version_status"),
                rs.getString("compatibility_status"), rs.getInt("retry_count"), NormalizedExternalStatus.valueOf(rs.getString("normalized_status")),
                rs.getString("error_code"), DataSourcePolicy.safeSummary(rs.getString("error_summary")),
                localDateTime(rs, "started_at"), localDateTime(rs, "completed_at"));
    }

    private static Map<String, String> parseParameters(String json) {
        Map<String, String> values = JsonUtils.parseObject(json,
                new TypeReference<Map<String, String>>() {
                });
        // A null parse result becomes an empty map; Map.copyOf returns an immutable copy and
        // throws on null keys or values.
        return values == null ? Map.of() : Map.copyOf(values);
    }

    /**
     * Copies the view field by field, changing only lastRequestId, so a caller sees the request
     * that produced the result.
     */
    private static DataSourceView withRequestId(DataSourceView source, String requestId) {
        return new DataSourceView(source.id(), source.name(), source.type(), source.host(), source.port(),
                source.databaseName(), source.userName(), source.secretRef(), source.status(), source.batchOwner(),
                source.orgScopeId(), source.projectCode(), source.dataDomainCode(), source.connectorType(),
                source.authType(), source.connectionParameters(), source.version(), requestId,
                source.lastTestId(), source.lastExternalId(),
                source.lastSourceStatus(), source.lastErrorCode(), source.lastErrorSummary(), source.lastTestedAt());
    }

    private static Long nullableLong(ResultSet rs, String column) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is what separates a missing ID from a real 0.
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    private static LocalDateTime localDateTime(ResultSet rs, String column) throws SQLException {
        // getTimestamp returns null for SQL NULL, and that null passes through as a null
        // LocalDateTime.
        var value = rs.getTimestamp(column);
        return value == null ? null : value.toLocalDateTime();
    }

    private static String safeSourceStatus(String value) {
        // A missing or blank upstream status is stored as UNKNOWN.
        if (value == null || value.isBlank()) return "UNKNOWN";
        // 上游状态字段仅允许短机器字面量，异常长文本不能越过脱敏边界。
        var normalized = value.replaceAll("[^A-Za-z0-9._:-]", "_");
        // Every disallowed character becomes an underscore and the result is cut to 64 characters:
        // "conn refused!" becomes "conn_refused_".
        return normalized.substring(0, Math.min(64, normalized.length()));
    }

    private static String dimension(String value) {
        // Missing or blank dimension values are shown as UNKNOWN, the same default the test row
        // was inserted with.
        return value == null || value.isBlank() ? "UNKNOWN" : value;
    }

    /**
     * The idempotency record as read by findRequest; the two result IDs are null until the
     * operation fills them in.
     */
    private record StoredRequest(long recordId, String requestId, String payloadHash, String status,
                                 Long resultDataSourceId, Long resultTestId) {
    }

    /** 登记结果区分新建与幂等复用。*/
    public record RegistrationResult(DataSourceView view, boolean created) {
    }

    /** 更新结果携带编辑前的凭据引用。*/
    public record UpdateResult(DataSourceView view, String previousSecretRef, boolean rotated) {
    }

    /**
     * @param created false 表示同一幂等请求已登记过连接测试。
     */
    public record ConnectionTestStart(DataSourceConnectionTestView view, DataSourceView source, boolean created) {
    }
}
