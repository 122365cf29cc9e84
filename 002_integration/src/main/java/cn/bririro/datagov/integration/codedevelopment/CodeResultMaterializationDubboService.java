/*
 * Copies the result of a prepared SELECT into a target table in two calls, preflight and then
 * execute, and exposes both over Dubbo. Preflight prepares the SQL through the policy and derives
 * the output column shape on a read-only query connection. It then checks the target's live
 * columns on the write connection and returns a SHA-256 evidence digest. Execute repeats the
 * preparation and shape checks on the write connection, requires the recomputed preflight digest
 * to match, optionally creates the table, runs the write, and reads the target back to choose
 * SUCCEEDED, FAILED or UNKNOWN. Every database step runs inside withConnection, and exceptions
 * become result codes instead of propagating.
 */
package cn.bririro.datagov.integration.codedevelopment;

import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService;
import cn.bririro.datagov.integration.secret.SecretMaterial;
import cn.bririro.datagov.integration.secret.SecretResolutionException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.dubbo.config.annotation.DubboService;

/**
 * Retries are set to zero, so the Dubbo client does not resend a call that may already have
 * created a table or written rows. The 15000 ms timeout equals the 15-second ceiling that
 * validate(ExecutionCommand) allows.
 */
@DubboService(
        interfaceClass = CodeResultMaterializationIntegrationService.class,
        version = "1.0.0",
        group = "aixun-datagov-code-materialization",
        timeout = 15000,
        retries = 0
)
public final class CodeResultMaterializationDubboService
        implements CodeResultMaterializationIntegrationService {
    /**
     * Used both through the instance (prepare, jdbcUrl) and through static helpers that build DDL,
     * insert SQL, qualified names and compatibility checks.
     */
    private final CodeResultMaterializationSqlPolicy policy;
    /**
     * Resolves connection passwords per actor and secret reference; withConnection calls it once
     * per connection.
     */
    private final CodeDevelopmentSecretResolver secrets;

    public CodeResultMaterializationDubboService(
            CodeResultMaterializationSqlPolicy policy,
            CodeDevelopmentSecretResolver secrets
    ) {
        this.policy = policy;
        this.secrets = secrets;
    }

    /**
     * Runs every check that execute will repeat and returns a digest over the inputs it saw.
     * Validation and policy rejections, missing credentials and SQL errors become FAILED. Timeouts
     * and unexpected runtime errors become UNKNOWN, because the outcome could not be established.
     */
    @Override
    public PreflightResult preflight(PreflightCommand command) {
        try {
            validate(command);
            // Preparation is scoped to the query connection and uses the command's timeout, which
            // validate has already limited to 1–5 seconds.
            CodeResultMaterializationSqlPolicy.Prepared prepared = policy.prepare(
                    command.requestId(),
                    command.actorId(),
                    command.queryConnection(),
                    command.sql(),
                    command.sqlSha256(),
                    command.parameters(),
                    command.sources(),
                    command.timeoutSeconds()
            );
            // The output shape is derived on the query connection opened read-only, so nothing can
            // be written while the SELECT is probed.
            MaterializationShape shape = withConnection(
                    command.actorId(),
                    command.queryConnection(),
                    true,
                    connection -> materializationShape(
                            connection,
                            prepared,
                            command.target(),
                            command.timeoutSeconds()
                    )
            );
            List<Column> output = shape.columns();
            CodeResultMaterializationSqlPolicy.validateColumns(output);
            // For a new table the DDL is built only so that any exception it raises sends
            // preflight to the catch handlers below. The returned string is not kept.
            if (command.target().mode() == TargetMode.NEW_TABLE) {
                CodeResultMaterializationSqlPolicy.createTableDdl(
                        command.target(),
                        output,
                        shape.replication()
                );
            }
            // The target is inspected through the write connection; validate has required both
            // profiles to share host, port and endpoint identity.
            return withConnection(command.actorId(), command.writeConnection(), false, connection -> {
                List<Column> actualTarget = readTargetColumns(
                        connection,
                        command.target(),
                        command.timeoutSeconds()
                );
                // An empty column list is treated as "table absent", so a new-table target must
                // read back empty.
                if (command.target().mode() == TargetMode.NEW_TABLE
                        && !actualTarget.isEmpty()) {
                    return failedPreflight(
                            "MATERIALIZATION_TARGET_EXISTS",
                            "同名目标表已存在",
                            output,
                            actualTarget
                    );
                }
                if (command.target().mode() == TargetMode.EXISTING_TABLE) {
                    if (actualTarget.isEmpty()) {
                        return failedPreflight(
                                "MATERIALIZATION_TARGET_MISSING",
                                "已有目标表不存在",
                                output,
                                List.of()
                        );
                    }
                    CodeResultMaterializationSqlPolicy.validateColumns(actualTarget);
                    // existingColumns is the caller's earlier snapshot of the target. Comparing it
                    // with the live columns detects a table altered since that snapshot,
                    // separately from the output-versus-target check below.
                    if (!CodeResultMaterializationSqlPolicy.compatible(
                            command.target().existingColumns(),
                            actualTarget
                    )) {
                        return failedPreflight(
                                "MATERIALIZATION_TARGET_VERSION_CHANGED",
                                "目标表结构已变化",
                                output,
                                actualTarget
                        );
                    }
                    if (!CodeResultMaterializationSqlPolicy.compatible(output, actualTarget)) {
                        return failedPreflight(
                                "MATERIALIZATION_SCHEMA_INCOMPATIBLE",
                                "SELECT输出与目标表结构不兼容",
                                output,
                                actualTarget
                        );
                    }
                }
                // The row count is null here. Execute rebuilds this digest from the same inputs
                // and compares it with preflightEvidenceSha256, so any change to these inputs
                // between the two calls invalidates the preflight.
                String evidence = evidence(
                        command.requestId(),
                        command.sources(),
                        command.target(),
                        output,
                        actualTarget,
                        shape.replication(),
                        null
                );
                return new PreflightResult(
                        State.SUCCEEDED,
                        output,
                        actualTarget,
                        true,
                        CodeResultMaterializationSqlPolicy.qualified(command.target()),
                        evidence,
                        null,
                        null,
                        LocalDateTime.now()
                );
            });
        } catch (IllegalArgumentException exception) {
            // Messages that look like error codes pass through, e.g. MATERIALIZATION_COLUMN_LIMIT;
            // anything else falls back to the generic preflight rejection.
            String errorCode = code(exception, "MATERIALIZATION_PREFLIGHT_REJECTED");
            return failedPreflight(errorCode, validationSummary(errorCode, true), List.of(), List.of());
        } catch (SecretResolutionException exception) {
            return failedPreflight(
                    "MATERIALIZATION_CREDENTIAL_UNAVAILABLE",
                    "落表连接凭据不可用",
                    List.of(),
                    List.of()
            );
        } catch (SQLTimeoutException exception) {
            // This handler must stay above the SQLException handler, because SQLTimeoutException
            // is a subclass and would otherwise be reported as a plain failure.
            return unknownPreflight("MATERIALIZATION_PREFLIGHT_TIMEOUT", "落表预检超时");
        } catch (SQLException exception) {
            return failedPreflight(sqlCode(exception), sqlSummary(exception), List.of(), List.of());
        } catch (RuntimeException exception) {
            return unknownPreflight("MATERIALIZATION_PREFLIGHT_UNKNOWN", "落表预检结果无法确认");
        }
    }

    /**
     * Reuses one write connection for every step, so checks, creation, the write and the read-back
     * all run in the same session. An ExecutionCommand that carries a recoveryProof refills a
     * table that an earlier call created but whose write could not be confirmed. In that mode
     * creation is skipped, and the table must exist, match exactly and be empty.
     */
    @Override
    public ExecutionResult execute(ExecutionCommand command) {
        try {
            validate(command);
            // Preparation gets at most 5 seconds even though later statements may use up to 15.
            // For example, timeoutSeconds 12 passes 5 here and 12 to each statement.
            CodeResultMaterializationSqlPolicy.Prepared prepared = policy.prepare(
                    command.requestId(),
                    command.actorId(),
                    command.writeConnection(),
                    command.sql(),
                    command.sqlSha256(),
                    command.parameters(),
                    command.sources(),
                    Math.min(command.timeoutSeconds(), 5)
            );
            return withConnection(command.actorId(), command.writeConnection(), false, connection -> {
                // validateRecovery has already accepted any proof present, so a non-null proof
                // alone switches to recovery mode.
                boolean recovery = command.recoveryProof() != null;
                MaterializationShape shape = materializationShape(
                        connection,
                        prepared,
                        command.target(),
                        command.timeoutSeconds()
                );
                List<Column> output = shape.columns();
                // The shape observed now must equal the one returned by preflight. Any drift in
                // names, types, nullability or key derivation stops the write before it starts.
                if (!command.expectedOutputColumns().equals(output)) {
                    return failedExecution(
                            "MATERIALIZATION_OUTPUT_CHANGED",
                            "SELECT输出结构已变化"
                    );
                }
                // The DDL is built before any target check, so anything it rejects surfaces before
                // the database is changed.
                String createDdl = command.target().mode() == TargetMode.NEW_TABLE
                        ? CodeResultMaterializationSqlPolicy.createTableDdl(
                        command.target(),
                        output,
                        shape.replication()
                ) : null;
                List<Column> targetBefore = readTargetColumns(
                        connection,
                        command.target(),
                        command.timeoutSeconds()
                );
                // Outside recovery a new table must still be absent. In recovery the table is
                // expected to exist, and its absence is rejected just below.
                if (command.target().mode() == TargetMode.NEW_TABLE
                        && !recovery && !targetBefore.isEmpty()) {
                    return failedExecution(
                            "MATERIALIZATION_TARGET_EXISTS",
                            "同名目标表已存在"
                    );
                }
                if (recovery && targetBefore.isEmpty()) {
                    return failedExecution(
                            "MATERIALIZATION_RECOVERY_TARGET_MISSING",
                            "补偿目标表不存在"
                    );
                }
                // Both the snapshot comparison and the output comparison are repeated, because the
                // table may have changed after preflight.
                if (command.target().mode() == TargetMode.EXISTING_TABLE
                        && (!CodeResultMaterializationSqlPolicy.compatible(
                        command.target().existingColumns(),
                        targetBefore
                ) || !CodeResultMaterializationSqlPolicy.compatible(output, targetBefore))) {
                    return failedExecution(
                            "MATERIALIZATION_TARGET_VERSION_CHANGED",
                            "目标表结构已变化或不兼容"
                    );
                }
                // In recovery the existing table must match the output columns and column
                // comments, and its table comment must match the requested one. readTableComment
                // returns null for a missing row, and equals(null) is false.
                if (recovery && (
                        !CodeResultMaterializationSqlPolicy.compatible(output, targetBefore)
                                || !CodeResultMaterializationSqlPolicy.commentsCompatible(
                                output,
                                targetBefore
                        )
                                || !command.target().tableComment().equals(
                                readTableComment(connection, command.target(), command.timeoutSeconds())
                        )
                )) {
                    return failedExecution(
                            "MATERIALIZATION_RECOVERY_TARGET_CHANGED",
                            "补偿目标表结构或注释已变化"
                    );
                }
                // At preflight the new table did not exist, so its target list was empty. Recovery
                // substitutes List.of() for the now-existing columns to reproduce that digest;
                // outside recovery targetBefore already holds what preflight saw.
                List<Column> evidenceTarget = recovery ? List.of() : targetBefore;
                if (!command.preflightEvidenceSha256().equals(evidence(
                        command.requestId(),
                        command.sources(),
                        command.target(),
                        output,
                        evidenceTarget,
                        shape.replication(),
                        null
                ))) {
                    return failedExecution(
                            "MATERIALIZATION_PREFLIGHT_EVIDENCE_CHANGED",
                            "落表预检证据已变化，请重新预检"
                    );
                }
                // -1 marks "not counted"; only the recovery path replaces it with a real source
                // count.
                long expectedRows = -1L;
                if (recovery) {
                    // A non-empty target means some rows may already be present, so refilling
                    // would risk duplicates and is refused.
                    long targetRows = countTargetRows(
                            connection,
                            command.target(),
                            command.timeoutSeconds()
                    );
                    if (targetRows != 0L) {
                        return failedExecution(
                                "MATERIALIZATION_RECOVERY_TARGET_NOT_EMPTY",
                                "补偿目标表已包含数据，拒绝重复写入"
                        );
                    }
                    expectedRows = countSourceRows(
                            connection,
                            prepared,
                            command.timeoutSeconds()
                    );
                    // The range is 1 to Integer.MAX_VALUE because the count is later compared with
                    // an int affected-row value and narrowed with Math.toIntExact. Zero source
                    // rows are also rejected.
                    if (expectedRows <= 0L || expectedRows > Integer.MAX_VALUE) {
                        return failedExecution(
                                "MATERIALIZATION_RECOVERY_SOURCE_COUNT_INVALID",
                                "补偿来源行数不在允许范围"
                        );
                    }
                }
                // Autocommit is on, so CREATE commits on its own before the write. A failure after
                // this point leaves the table in place, which is why the later error paths still
                // report the qualified name.
                if (command.target().mode() == TargetMode.NEW_TABLE && !recovery) {
                    try (Statement create = connection.createStatement()) {
                        create.setQueryTimeout(command.timeoutSeconds());
                        create.executeUpdate(createDdl);
                    } catch (SQLException createFailure) {
                        // Any SQLException from CREATE yields a FAILED result carrying the mapped
                        // code and summary.
                        return failedExecution(
                                sqlCode(createFailure),
                                sqlSummary(createFailure)
                        );
                    }
                }
                String statementSql = CodeResultMaterializationSqlPolicy.insertSql(
                        command.target(),
                        output,
                        prepared
                );
                int affected;
                // Bindings are applied in list order to the placeholders of the statement built by
                // insertSql.
                try (PreparedStatement statement = connection.prepareStatement(statementSql)) {
                    statement.setQueryTimeout(command.timeoutSeconds());
                    bind(statement, prepared.bindings());
                    affected = statement.executeUpdate();
                } catch (SQLException writeFailure) {
                    // The table now exists but the write outcome is unknown. This error code is
                    // one of the two that validateRecovery accepts, so a later call can refill the
                    // same table with a recovery proof.
                    if (command.target().mode() == TargetMode.NEW_TABLE
                            && isConnectivity(writeFailure)) {
                        return new ExecutionResult(
                                State.UNKNOWN,
                                0L,
                                CodeResultMaterializationSqlPolicy.qualified(command.target()),
                                null,
                                "MATERIALIZATION_CREATED_WRITE_UNKNOWN",
                                "目标表已创建，但数据写入结果无法确认，请按请求核验且不要重复建表",
                                LocalDateTime.now()
                        );
                    }
                    // This is a definite rejection after creation. sqlCode can yield
                    // MATERIALIZATION_PRIVILEGES_NOT_CONFIRMED here, which is the other code a
                    // recovery proof may cite.
                    if (command.target().mode() == TargetMode.NEW_TABLE) {
                        return new ExecutionResult(
                                State.FAILED,
                                0L,
                                CodeResultMaterializationSqlPolicy.qualified(command.target()),
                                null,
                                sqlCode(writeFailure),
                                "目标表已创建，但数据写入被明确拒绝；"
                                        + sqlSummary(writeFailure),
                                LocalDateTime.now()
                        );
                    }
                    // For an existing table no object was created, so the outer handler decides
                    // between UNKNOWN (connectivity) and FAILED.
                    throw writeFailure;
                }
                List<Column> targetAfter;
                boolean commentsMatch;
                boolean tableCommentMatches;
                try {
                    targetAfter = readTargetColumns(
                            connection,
                            command.target(),
                            command.timeoutSeconds()
                    );
                    // Comments are compared only for new tables, whose comments this service set.
                    // For existing tables both flags stay true.
                    commentsMatch = command.target().mode() != TargetMode.NEW_TABLE
                            || CodeResultMaterializationSqlPolicy.commentsCompatible(
                            output,
                            targetAfter
                    );
                    tableCommentMatches = command.target().mode() != TargetMode.NEW_TABLE
                            || command.target().tableComment().equals(readTableComment(
                            connection,
                            command.target(),
                            command.timeoutSeconds()
                    ));
                } catch (SQLException | RuntimeException readFailure) {
                    // Rows were already written, so a failed read-back is UNKNOWN, not FAILED. A
                    // negative driver count is reported as 0.
                    return new ExecutionResult(
                            State.UNKNOWN,
                            Math.max(affected, 0),
                            CodeResultMaterializationSqlPolicy.qualified(command.target()),
                            null,
                            "MATERIALIZATION_RESULT_UNKNOWN",
                            "目标已写入，但结构或注释回读结果无法确认",
                            LocalDateTime.now()
                    );
                }
                int confirmedRows = affected;
                if (recovery) {
                    long targetRows;
                    try {
                        targetRows = countTargetRows(
                                connection,
                                command.target(),
                                command.timeoutSeconds()
                        );
                    } catch (SQLException | RuntimeException countFailure) {
                        return new ExecutionResult(
                                State.UNKNOWN,
                                Math.max(affected, 0),
                                CodeResultMaterializationSqlPolicy.qualified(command.target()),
                                null,
                                "MATERIALIZATION_RESULT_UNKNOWN",
                                "补偿写入后目标行数回读结果无法确认",
                                LocalDateTime.now()
                        );
                    }
                    // Both the driver's affected count and the re-counted target rows must equal
                    // the source count. For example, source 10, affected 10, target 10 confirms
                    // 10; target 9 yields UNKNOWN.
                    if (targetRows != expectedRows || affected != expectedRows) {
                        return new ExecutionResult(
                                State.UNKNOWN,
                                Math.max(affected, 0),
                                CodeResultMaterializationSqlPolicy.qualified(command.target()),
                                null,
                                "MATERIALIZATION_RECOVERY_COUNT_MISMATCH",
                                "补偿写入影响行数或目标行数与来源行数不一致",
                                LocalDateTime.now()
                        );
                    }
                    // Cannot overflow, because the range check above kept expectedRows between 1
                    // and Integer.MAX_VALUE.
                    confirmedRows = Math.toIntExact(expectedRows);
                }
                // Outside recovery a negative affected value means the driver gave no count, so
                // the write cannot be confirmed. This UNKNOWN result still carries a digest of
                // what was read back.
                if (!CodeResultMaterializationSqlPolicy.compatible(output, targetAfter)
                        || !commentsMatch
                        || !tableCommentMatches
                        || (!recovery && affected < 0)) {
                    return new ExecutionResult(
                            State.UNKNOWN,
                            Math.max(affected, 0),
                            CodeResultMaterializationSqlPolicy.qualified(command.target()),
                            evidence(
                                    command.requestId(),
                                    command.sources(),
                                    command.target(),
                                    output,
                                    targetAfter,
                                    shape.replication(),
                                    confirmedRows
                            ),
                            "MATERIALIZATION_RESULT_UNKNOWN",
                            "目标写入结果无法可靠确认",
                            LocalDateTime.now()
                    );
                }
                // Unlike the preflight digest, this one includes the post-write columns and the
                // confirmed row count.
                String evidence = evidence(
                        command.requestId(),
                        command.sources(),
                        command.target(),
                        output,
                        targetAfter,
                        shape.replication(),
                        confirmedRows
                );
                return new ExecutionResult(
                        State.SUCCEEDED,
                        confirmedRows,
                        CodeResultMaterializationSqlPolicy.qualified(command.target()),
                        evidence,
                        null,
                        null,
                        LocalDateTime.now()
                );
            });
        } catch (IllegalArgumentException exception) {
            String errorCode = code(exception, "MATERIALIZATION_EXECUTION_REJECTED");
            // The false flag selects the execution wording in validationSummary.
            return failedExecution(errorCode, validationSummary(errorCode, false));
        } catch (SecretResolutionException exception) {
            return failedExecution(
                    "MATERIALIZATION_CREDENTIAL_UNAVAILABLE",
                    "落表连接凭据不可用"
            );
        } catch (SQLTimeoutException exception) {
            // A timeout may have happened after a commit, so the state is UNKNOWN and no target
            // name is reported.
            return new ExecutionResult(
                    State.UNKNOWN,
                    0,
                    null,
                    null,
                    "MATERIALIZATION_TIMEOUT",
                    "落表执行超时，结果需按请求恢复",
                    LocalDateTime.now()
            );
        } catch (SQLException exception) {
            // Connectivity errors cannot rule out a committed write, so they become UNKNOWN; all
            // other SQL errors become FAILED.
            State state = isConnectivity(exception) ? State.UNKNOWN : State.FAILED;
            return new ExecutionResult(
                    state,
                    0,
                    null,
                    null,
                    sqlCode(exception),
                    sqlSummary(exception),
                    LocalDateTime.now()
            );
        } catch (RuntimeException exception) {
            // Any other runtime error, such as a failure inside evidence or result building, is
            // reported as an unconfirmed result.
            return new ExecutionResult(
                    State.UNKNOWN,
                    0,
                    null,
                    null,
                    "MATERIALIZATION_RESULT_UNKNOWN",
                    "落表执行结果无法确认",
                    LocalDateTime.now()
            );
        }
    }

    /**
     * Requires a 32-character lowercase hex request id, a positive actor, both connections, 1–64
     * sources, a timeout of 1–5 seconds and matching endpoints. Any miss throws one shared code,
     * which preflight turns into a FAILED result.
     */
    private static void validate(PreflightCommand command) {
        if (command == null
                || !requestId(command.requestId())
                || command.actorId() <= 0L
                || command.queryConnection() == null
                || command.writeConnection() == null
                || command.sql() == null
                || command.sqlSha256() == null
                || command.parameters() == null
                || command.sources() == null
                || command.sources().isEmpty()
                || command.sources().size() > 64
                || command.timeoutSeconds() < 1
                || command.timeoutSeconds() > 5
                || !sameEndpoint(command.queryConnection(), command.writeConnection())) {
            throw new IllegalArgumentException("MATERIALIZATION_PREFLIGHT_INVALID");
        }
        CodeResultMaterializationSqlPolicy.validateTarget(command.target());
    }

    /**
     * Differs from the preflight rules: only the write connection is needed, timeouts may reach 15
     * seconds, and the preflight digest must be exactly 64 lowercase hex characters, the form
     * sha256 produces.
     */
    private static void validate(ExecutionCommand command) {
        if (command == null
                || !requestId(command.requestId())
                || command.actorId() <= 0L
                || command.writeConnection() == null
                || command.sql() == null
                || command.sqlSha256() == null
                || command.parameters() == null
                || command.sources() == null
                || command.sources().isEmpty()
                || command.sources().size() > 64
                || command.preflightEvidenceSha256() == null
                || !command.preflightEvidenceSha256().matches("[0-9a-f]{64}")
                || command.timeoutSeconds() < 1
                || command.timeoutSeconds() > 15) {
            throw new IllegalArgumentException("MATERIALIZATION_EXECUTION_INVALID");
        }
        CodeResultMaterializationSqlPolicy.validateTarget(command.target());
        CodeResultMaterializationSqlPolicy.validateColumns(command.expectedOutputColumns());
        if (command.recoveryProof() != null) {
            validateRecovery(command);
        }
    }

    /**
     * A proof is accepted only for a new-table target. It must name the same request, version 3,
     * zero original affected rows and one of the two post-create error codes. Its object id must
     * equal the qualified target and its evidence digest must equal the command's.
     */
    private static void validateRecovery(ExecutionCommand command) {
        RecoveryProof proof = command.recoveryProof();
        if (command.target().mode() != TargetMode.NEW_TABLE
                || !command.requestId().equals(proof.requestId())
                || proof.requestVersion() != 3L
                || proof.originalAffectedRows() != 0L
                || (!"MATERIALIZATION_CREATED_WRITE_UNKNOWN"
                .equals(proof.originalErrorCode())
                && !"MATERIALIZATION_PRIVILEGES_NOT_CONFIRMED"
                .equals(proof.originalErrorCode()))
                || !CodeResultMaterializationSqlPolicy.qualified(command.target())
                .equals(proof.externalObjectId())
                || !command.preflightEvidenceSha256().equals(
                proof.preflightEvidenceSha256()
        )) {
            throw new IllegalArgumentException("MATERIALIZATION_RECOVERY_PROOF_INVALID");
        }
    }

    /**
     * A null host or identity on the query side fails fast; nulls on the write side fail through
     * equals. The ports are compared as primitives.
     */
    private static boolean sameEndpoint(
            ConnectionProfile query,
            ConnectionProfile write
    ) {
        return query.endpointHost() != null
                && query.endpointHost().equals(write.endpointHost())
                && query.endpointPort() == write.endpointPort()
                && query.endpointIdentity() != null
                && query.endpointIdentity().equals(write.endpointIdentity());
    }

    /**
     * Checks the profile, resolves the secret, builds the JDBC URL through the policy, opens a
     * fresh connection, runs work and closes everything. Nothing is pooled or shared between
     * calls.
     */
    private <T> T withConnection(
            long actorId,
            ConnectionProfile profile,
            boolean readOnly,
            SqlWork<T> work
    ) throws SQLException {
        // The endpoint identity must be a 64-character lowercase hex value, the same pattern that
        // sameEndpoint compares.
        if (profile.secretRef() == null || profile.secretRef().isBlank()
                || profile.serviceAccount() == null || profile.serviceAccount().isBlank()
                || profile.credentialVersion() < 0
                || profile.endpointIdentity() == null
                || !profile.endpointIdentity().matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("MATERIALIZATION_CONNECTION_INVALID");
        }
        // The SecretMaterial is closed by try-with-resources after the connection has been closed.
        try (SecretMaterial material = secrets.resolve(actorId, profile.secretRef())) {
            char[] chars = material.copy();
            try {
                String url = policy.jdbcUrl(profile);
                try (Connection connection = DriverManager.getConnection(
                        url,
                        profile.serviceAccount(),
                        new String(chars)
                )) {
                    // Autocommit makes each statement commit on its own, so CREATE and the later
                    // write are never rolled back together.
                    connection.setAutoCommit(true);
                    connection.setReadOnly(readOnly);
                    return work.apply(connection);
                }
            } finally {
                // Runs even when connecting or the work fails, so the copied password characters
                // are overwritten before returning.
                Arrays.fill(chars, '\0');
            }
        }
    }

    private static List<Column> selectColumns(
            Connection connection,
            CodeResultMaterializationSqlPolicy.Prepared prepared,
            int timeout
    ) throws SQLException {
        // Wrapping the prepared SQL as a derived table with LIMIT 0 returns the result metadata
        // without fetching any rows.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM (" + prepared.sql()
                        + ") dg_materialize_preflight LIMIT 0"
        )) {
            statement.setQueryTimeout(timeout);
            bind(statement, prepared.bindings());
            try (ResultSet result = statement.executeQuery()) {
                return columns(result.getMetaData());
            }
        }
    }

    /**
     * Probes the output columns, finds which directly mapped source columns are declared NOT NULL,
     * and lets the policy merge both into the materialized column list. A new table must
     * additionally have a key column and a replication policy taken from its sources.
     */
    private static MaterializationShape materializationShape(
            Connection connection,
            CodeResultMaterializationSqlPolicy.Prepared prepared,
            Target target,
            int timeout
    ) throws SQLException {
        List<Column> observed = selectColumns(connection, prepared, timeout);
        Set<CodeResultMaterializationSqlPolicy.DirectSource> provenNotNull =
                new HashSet<>();
        for (CodeResultMaterializationSqlPolicy.DirectSource source :
                new LinkedHashSet<>(prepared.directSources())) {
            if (source.resolved()
                    && sourceColumnIsNotNull(connection, source, timeout)) {
                provenNotNull.add(source);
            }
        }
        List<Column> columns = CodeResultMaterializationSqlPolicy
                .materializationColumns(prepared, observed, provenNotNull);
        CodeResultMaterializationSqlPolicy.ReplicationPolicy replication = null;
        if (target.mode() == TargetMode.NEW_TABLE) {
            CodeResultMaterializationSqlPolicy.requireNewTableKey(columns);
            replication = sourceReplicationPolicy(connection, prepared, timeout);
        }
        return new MaterializationShape(columns, replication);
    }

    /**
     * Reads SHOW CREATE TABLE for every referenced table and passes all the texts to the policy.
     * An empty reference list, a missing or repeated row, or any SQLException becomes
     * MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED. validationSummary gives that code a
     * dedicated message.
     */
    private static CodeResultMaterializationSqlPolicy.ReplicationPolicy
    sourceReplicationPolicy(
            Connection connection,
            CodeResultMaterializationSqlPolicy.Prepared prepared,
            int timeout
    ) {
        List<CodeDevelopmentIntegrationService.QueryTable> sources =
                prepared.referencedTables();
        if (sources.isEmpty()) {
            throw new IllegalArgumentException("MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED");
        }
        List<String> sourceCreateTables = new ArrayList<>();
        for (CodeDevelopmentIntegrationService.QueryTable source : sources) {
            String sql = "SHOW CREATE TABLE "
                    + CodeResultMaterializationSqlPolicy.quote(source.catalogName())
                    + "."
                    + CodeResultMaterializationSqlPolicy.quote(source.namespaceName())
                    + "."
                    + CodeResultMaterializationSqlPolicy.quote(source.objectName());
            try (Statement statement = connection.createStatement()) {
                statement.setQueryTimeout(timeout);
                // Two rows are enough to detect an unexpected second row without fetching more.
                statement.setMaxRows(2);
                try (ResultSet result = statement.executeQuery(sql)) {
                    if (!result.next()) {
                        throw new IllegalArgumentException(
                                "MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED"
                        );
                    }
                    // Column 2 of SHOW CREATE TABLE holds the CREATE statement text.
                    sourceCreateTables.add(result.getString(2));
                    if (result.next()) {
                        throw new IllegalArgumentException(
                                "MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED"
                        );
                    }
                }
            } catch (SQLException exception) {
                throw new IllegalArgumentException(
                        "MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED"
                );
            }
        }
        return CodeResultMaterializationSqlPolicy.replicationPolicy(sourceCreateTables);
    }

    /**
     * Returns true only when exactly one metadata row exists and it says "NO". No row, several
     * rows or any error returns false, so that column is treated as nullable.
     */
    private static boolean sourceColumnIsNotNull(
            Connection connection,
            CodeResultMaterializationSqlPolicy.DirectSource source,
            int timeout
    ) {
        String sql = "SELECT is_nullable FROM information_schema.columns "
                + "WHERE table_catalog=? AND table_schema=? AND table_name=? "
                + "AND column_name=?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(timeout);
            statement.setMaxRows(2);
            statement.setString(1, source.catalogName());
            statement.setString(2, source.namespaceName());
            statement.setString(3, source.objectName());
            statement.setString(4, source.columnName());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return false;
                }
                boolean notNull = "NO".equalsIgnoreCase(result.getString(1));
                return notNull && !result.next();
            }
        } catch (SQLException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Reads the target's columns in declared order. Precision falls back from character length to
     * numeric precision, and the type name field is left null while the full column_type text is
     * kept. An empty list means no visible columns, which the callers treat as a missing table.
     */
    private static List<Column> readTargetColumns(
            Connection connection,
            Target target,
            int timeout
    ) throws SQLException {
        String sql = "SELECT column_name,column_type,is_nullable,"
                + "COALESCE(character_maximum_length,numeric_precision),"
                + "numeric_scale,column_comment FROM information_schema.columns "
                + "WHERE table_catalog=? AND table_schema=? AND table_name=? "
                + "ORDER BY ordinal_position";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(timeout);
            // 129 rows is one more than the column limit, so exceeding 128 columns is detectable
            // without a larger fetch.
            statement.setMaxRows(129);
            statement.setString(1, target.catalogName());
            statement.setString(2, target.namespaceName());
            statement.setString(3, target.objectName());
            try (ResultSet rs = statement.executeQuery()) {
                List<Column> result = new ArrayList<>();
                while (rs.next()) {
                    if (result.size() >= 128) {
                        throw new IllegalArgumentException("MATERIALIZATION_COLUMN_LIMIT");
                    }
                    Number precision = (Number) rs.getObject(4);
                    Number scale = (Number) rs.getObject(5);
                    result.add(new Column(
                            rs.getString(1),
                            null,
                            rs.getString(6),
                            rs.getString(2),
                            "YES".equalsIgnoreCase(rs.getString(3)),
                            precision == null ? null : precision.intValue(),
                            scale == null ? null : scale.intValue()
                    ));
                }
                return List.copyOf(result);
            }
        }
    }

    /**
     * Returns null when the table row is absent, and throws MATERIALIZATION_TARGET_AMBIGUOUS if
     * more than one row matches.
     */
    private static String readTableComment(
            Connection connection,
            Target target,
            int timeout
    ) throws SQLException {
        String sql = "SELECT table_comment FROM information_schema.tables "
                + "WHERE table_catalog=? AND table_schema=? AND table_name=?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(timeout);
            statement.setMaxRows(2);
            statement.setString(1, target.catalogName());
            statement.setString(2, target.namespaceName());
            statement.setString(3, target.objectName());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return null;
                }
                String comment = result.getString(1);
                if (result.next()) {
                    throw new IllegalArgumentException("MATERIALIZATION_TARGET_AMBIGUOUS");
                }
                return comment;
            }
        }
    }

    /**
     * Builds the table reference from the policy's qualified name, the same string reported as the
     * result's object id.
     */
    private static long countTargetRows(
            Connection connection,
            Target target,
            int timeout
    ) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(timeout);
            statement.setMaxRows(2);
            try (ResultSet result = statement.executeQuery(
                    "SELECT COUNT(*) FROM "
                            + CodeResultMaterializationSqlPolicy.qualified(target)
            )) {
                return requireSingleCount(result);
            }
        }
    }

    /**
     * Counts the rows the prepared SELECT would produce, using the same bindings as the write.
     */
    private static long countSourceRows(
            Connection connection,
            CodeResultMaterializationSqlPolicy.Prepared prepared,
            int timeout
    ) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM ("
                        + prepared.sql()
                        + ") dg_materialize_recovery_count"
        )) {
            statement.setQueryTimeout(timeout);
            statement.setMaxRows(2);
            bind(statement, prepared.bindings());
            try (ResultSet result = statement.executeQuery()) {
                return requireSingleCount(result);
            }
        }
    }

    /**
     * Requires exactly one non-null, non-negative count. The HY000 state is neither null nor class
     * 08, so isConnectivity reports false and callers treat it as a plain SQL rejection.
     */
    private static long requireSingleCount(ResultSet result)
            throws SQLException {
        if (!result.next()) {
            throw new SQLException("MATERIALIZATION_COUNT_UNAVAILABLE", "HY000");
        }
        long count = result.getLong(1);
        if (result.wasNull() || count < 0 || result.next()) {
            throw new SQLException("MATERIALIZATION_COUNT_UNAVAILABLE", "HY000");
        }
        return count;
    }

    /**
     * Limits the output to 1–128 columns. A column counts as nullable unless the driver reports
     * columnNoNulls, so an unknown nullability is treated as nullable. Non-positive precision and
     * negative scale become null.
     */
    private static List<Column> columns(ResultSetMetaData metadata)
            throws SQLException {
        int count = metadata.getColumnCount();
        if (count < 1 || count > 128) {
            throw new IllegalArgumentException("MATERIALIZATION_COLUMN_LIMIT");
        }
        List<Column> result = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            int precision = metadata.getPrecision(i);
            int scale = metadata.getScale(i);
            result.add(new Column(
                    metadata.getColumnLabel(i),
                    metadata.getColumnTypeName(i),
                    metadata.isNullable(i) != ResultSetMetaData.columnNoNulls,
                    precision <= 0 ? null : precision,
                    scale < 0 ? null : scale
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Every value is bound as a string at 1-based position i + 1, following list order.
     */
    private static void bind(
            PreparedStatement statement,
            List<ParameterBinding> bindings
    ) throws SQLException {
        for (int i = 0; i < bindings.size(); i++) {
            statement.setString(i + 1, bindings.get(i).value());
        }
    }

    @FunctionalInterface
    private interface SqlWork<T> {
        T apply(Connection connection) throws SQLException;
    }

    /**
     * Keeps any column lists already gathered, so callers can show output and target side by side;
     * the name and digest are null.
     */
    private static PreflightResult failedPreflight(
            String code,
            String summary,
            List<Column> output,
            List<Column> target
    ) {
        return new PreflightResult(
                State.FAILED,
                output,
                target,
                false,
                null,
                null,
                code,
                summary,
                LocalDateTime.now()
        );
    }

    /**
     * Used when the outcome is unconfirmed; both column lists are empty.
     */
    private static PreflightResult unknownPreflight(String code, String summary) {
        return new PreflightResult(
                State.UNKNOWN,
                List.of(),
                List.of(),
                false,
                null,
                null,
                code,
                summary,
                LocalDateTime.now()
        );
    }

    /**
     * Reports zero rows and no target name or digest.
     */
    private static ExecutionResult failedExecution(String code, String summary) {
        return new ExecutionResult(
                State.FAILED,
                0,
                null,
                null,
                code,
                summary,
                LocalDateTime.now()
        );
    }

    /**
     * Joins the inputs with NUL separators and hashes them. It relies on each value's string form,
     * so a change in how Column or ReplicationPolicy prints alters every digest. Only the mode and
     * three name parts of the target enter it, and a null row count contributes the text "null".
     */
    private static String evidence(
            String requestId,
            List<SourceTable> sources,
            Target target,
            List<Column> output,
            List<Column> actual,
            CodeResultMaterializationSqlPolicy.ReplicationPolicy replication,
            Integer rows
    ) {
        return sha256(requestId
                + '\0'
                + sources
                + '\0'
                + target.mode()
                + '\0'
                + target.catalogName()
                + '\0'
                + target.namespaceName()
                + '\0'
                + target.objectName()
                + '\0'
                + output
                + '\0'
                + actual
                + '\0'
                + replication
                + '\0'
                + rows);
    }

    /**
     * HexFormat.of() produces lowercase hex, matching the [0-9a-f]{64} check on the preflight
     * digest.
     */
    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest
                            .getInstance("SHA-256")
                            .digest(value.getBytes(StandardCharsets.UTF_8))
            );
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static boolean requestId(String value) {
        return value != null && value.matches("[0-9a-f]{32}");
    }

    /**
     * The message is used as the code only if it is 3–64 characters of A–Z, 0–9 or underscore.
     */
    private static String code(IllegalArgumentException exception, String fallback) {
        return exception.getMessage() != null
                && exception.getMessage().matches("[A-Z0-9_]{3,64}")
                ? exception.getMessage()
                : fallback;
    }

    /**
     * Checks run in order and the first match wins. SQLState class 28 is invalid authorization and
     * 25006 is a read-only transaction; after these come message fragments for privileges, keys,
     * replicas, existing objects and syntax. For example, a message containing both "access
     * denied" and "syntax" maps to the privileges code.
     */
    private static String sqlCode(SQLException exception) {
        if (exception.getSQLState() != null && exception.getSQLState().startsWith("28")) {
            return "MATERIALIZATION_AUTH_REJECTED";
        }
        if ("25006".equals(exception.getSQLState())) {
            return "MATERIALIZATION_PRIVILEGES_NOT_CONFIRMED";
        }
        if (messageContains(
                exception,
                "access denied",
                "command denied",
                "privilege",
                "permission denied"
        )) {
            return "MATERIALIZATION_PRIVILEGES_NOT_CONFIRMED";
        }
        if (messageContains(exception, "key column", "duplicate key", "key columns")) {
            return "MATERIALIZATION_DORIS_KEY_REJECTED";
        }
        if (messageContains(exception, "failed to find enough host", "replication allocation",
                "replication num", "replica allocation", "replica num")) {
            return "MATERIALIZATION_DORIS_REPLICA_REJECTED";
        }
        if (messageContains(exception, "already exists")) {
            return "MATERIALIZATION_TARGET_EXISTS";
        }
        if (messageContains(exception, "syntax")) {
            return "MATERIALIZATION_DORIS_SYNTAX_REJECTED";
        }
        return isConnectivity(exception)
                ? "MATERIALIZATION_CONNECTION_UNKNOWN"
                : "MATERIALIZATION_SQL_REJECTED";
    }

    /**
     * Connectivity errors get one fixed text. Other errors combine a reason chosen by sqlCode with
     * the SQLState (uppercased when it is 5 alphanumerics, else "UNKNOWN") and the vendor error
     * code.
     */
    private static String sqlSummary(SQLException exception) {
        if (isConnectivity(exception)) {
            return "Doris连接或结果状态无法确认";
        }
        String reason = switch (sqlCode(exception)) {
            case "MATERIALIZATION_AUTH_REJECTED" ->
                    "Doris认证拒绝，请核对已批准的落表凭据";
            case "MATERIALIZATION_PRIVILEGES_NOT_CONFIRMED" ->
                    "Doris拒绝当前操作，请检查来源SELECT、目标CREATE/LOAD及所用工作组的访问权限";
            case "MATERIALIZATION_DORIS_KEY_REJECTED" ->
                    "Doris拒绝建表：Key列定义不合法，请核对字段类型及数据库返回的错误码";
            case "MATERIALIZATION_DORIS_REPLICA_REJECTED" ->
                    "Doris拒绝建表：副本分配与当前可用BE拓扑不兼容，请管理员检查来源表副本策略和BE状态";
            case "MATERIALIZATION_TARGET_EXISTS" ->
                    "Doris拒绝建表：目标表已存在，请刷新目标状态后重试";
            case "MATERIALIZATION_DORIS_SYNTAX_REJECTED" ->
                    "Doris拒绝受控SQL：生成语句与当前Doris版本不兼容";
            default ->
                    "Doris拒绝受控落表操作，请依据SQLState和错误码检查目标结构或类型兼容性";
        };
        String state = exception.getSQLState() != null
                && exception.getSQLState().matches("[A-Za-z0-9]{5}")
                ? exception.getSQLState().toUpperCase(Locale.ROOT)
                : "UNKNOWN";
        return reason + "（SQLState " + state
                + "，错误码 " + exception.getErrorCode() + "）";
    }

    /**
     * The message is lowercased before substring matching, so fragments only match if they are
     * lowercase, as all callers pass them.
     */
    private static boolean messageContains(
            SQLException exception,
            String... fragments
    ) {
        String message = exception.getMessage() == null
                ? ""
                : exception.getMessage().toLowerCase(Locale.ROOT);
        return Arrays.stream(fragments).anyMatch(message::contains);
    }

    /**
     * Two codes get specific guidance; any other code is wrapped in a preflight or execution
     * prefix that shows the code itself.
     */
    private static String validationSummary(String errorCode, boolean preflight) {
        return switch (errorCode) {
            case "MATERIALIZATION_KEY_COLUMN_REQUIRED" ->
                    "Doris新表缺少可用Key列；请让查询输出包含受支持类型的候选列后重新预检";
            case "MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED" ->
                    "无法从受控来源表确认唯一Doris副本策略；请管理员检查来源表SHOW CREATE权限和副本属性";
            default -> (preflight ? "落表预检未通过（" : "落表执行请求未通过安全校验（")
                    + errorCode + '）';
        };
    }

    /**
     * Timeouts, a missing SQLState and SQLState class 08 (connection exception) all count as
     * connectivity.
     */
    private static boolean isConnectivity(SQLException exception) {
        return exception instanceof SQLTimeoutException
                || exception.getSQLState() == null
                || exception.getSQLState().startsWith("08");
    }

    /**
     * Carries the materialized columns and the replication policy, which stays null for
     * existing-table targets.
     */
    private record MaterializationShape(
            List<Column> columns,
            CodeResultMaterializationSqlPolicy.ReplicationPolicy replication
    ) {
    }
}
