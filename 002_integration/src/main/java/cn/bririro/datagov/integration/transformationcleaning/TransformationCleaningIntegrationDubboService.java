/*
 * Serves transformation-cleaning requests over Dubbo by compiling rules into SQL plans and running
 * them against Doris (through MySQL-protocol JDBC) or Hive (through HiveJdbcRuntime). Validation
 * only compiles. Preview also probes engine text semantics, checks table layout and dictionary
 * relations, then streams before and after values into row differences capped by rows and bytes.
 * Writeback backs up the output table, overwrites it and reads it back, recording each stage in a
 * Progress whose facts travel with the result. Compensation restores nothing; it checks the stored
 * backup evidence and reports recovery as blocked. Failures are turned into a State, an error code
 * and a fixed user-facing summary instead of being thrown to the caller.
 */
package cn.bririro.datagov.integration.transformationcleaning;

import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;
import cn.bririro.datagov.integration.secret.SecretMaterial;
import cn.bririro.datagov.integration.secret.SecretResolutionException;
import cn.bririro.datagov.integration.transformationcleaning.TransformationCleaningSqlCompiler.CompiledPlan;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A timeout of 8000 ms with retries 0 means the Dubbo client sends each call once, so a slow
 * writeback is not dispatched a second time by the framework.
 */
@DubboService(timeout = 8000, retries = 0)
@RequiredArgsConstructor
public class TransformationCleaningIntegrationDubboService implements TransformationCleaningIntegrationService {
    /**
     * Marks Doris backup evidence strings; encode writes this prefix and parse rejects any value
     * that does not start with it.
     */
    private static final String BACKUP_PREFIX = "doris-backup:v1:";
    private final TransformationCleaningSecretResolver secrets;
    /**
     * Turns an execution context and rule snapshot into a CompiledPlan; the last argument is a row
     * limit, 1 for validation and writeback and maximumRows + 1 for preview.
     */
    private final TransformationCleaningSqlCompiler compiler;
    /**
     * Field-injected rather than constructor-injected, since Lombok's RequiredArgsConstructor
     * covers only the final fields; supplies Hive connections to withConnection.
     */
    @Autowired private HiveJdbcRuntime hiveRuntime;
    /**
     * Receipt store for Hive writebacks: reserve, stage, complete and observe are called on it,
     * and a non-null result from reserve ends a writeback with that earlier result.
     */
    @Autowired private HiveMaskingReceipts hiveReceipts;

    /**
     * Compiles with a one-row limit and runs no SQL, so success only means the rules compile for
     * this context. A null command throws a message that passes code() and becomes the error code;
     * UNSUPPORTED and FAILED carry non-retryable summaries, while any other RuntimeException gives
     * UNKNOWN with a retryable one.
     */
    @Override
    public ValidationResult validate(ValidationCommand command) {
        try {
            if (command == null) {
                throw new IllegalArgumentException("TRANSFORMATION_VALIDATION_REQUEST_INVALID");
            }
            // The compiled plan is discarded; only whether compile throws matters here.
            compiler.compile(command.execution(), command.rules(), 1);
            return new ValidationResult(State.SUCCEEDED, null, null);
        } catch (UnsupportedOperationException exception) {
            String errorCode = code(exception, "TRANSFORMATION_RULE_UNSUPPORTED");
            return new ValidationResult(State.UNSUPPORTED, errorCode, failureSummary(errorCode, false));
        } catch (IllegalArgumentException exception) {
            // The exception is passed on so failureSummary can name unmapped output fields when
            // the compiler reports them.
            String errorCode = code(exception, "TRANSFORMATION_REQUEST_INVALID");
            return new ValidationResult(
                    State.FAILED, errorCode, failureSummary(errorCode, false, exception));
        } catch (RuntimeException exception) {
            return new ValidationResult(
                    State.UNKNOWN,
                    "TRANSFORMATION_VALIDATION_UNKNOWN",
                    failureSummary("TRANSFORMATION_VALIDATION_UNKNOWN", true));
        }
    }

    /**
     * Checks bounds, compiles with maximumRows + 1 rows so queryPreview can see one row past the
     * limit, then runs queryPreview on a connection whose engine follows the compiled context's
     * hive flag.
     */
    @Override
    public PreviewResult preview(PreviewCommand command) {
        try {
            requirePreview(command);
            CompiledPlan plan = compiler.compile(command.execution(), command.rules(), command.maximumRows() + 1);
            return withConnection(
                    command.actorId(),
                    plan.context().connection(),
                    plan.context().hive(),
                    connection -> queryPreview(connection, command, plan));
        } catch (UnsupportedOperationException exception) {
            return previewFailure(
                    State.UNSUPPORTED,
                    code(exception, "TRANSFORMATION_RULE_UNSUPPORTED"),
                    false);
        } catch (IllegalArgumentException exception) {
            return previewFailure(
                    State.FAILED,
                    code(exception, "TRANSFORMATION_REQUEST_INVALID"),
                    false,
                    exception);
        } catch (SecretResolutionException exception) {
            return previewFailure(secretState(exception), exception.code(), retryable(exception));
        } catch (SQLTimeoutException exception) {
            return previewFailure(
                    State.UNKNOWN,
                    "TRANSFORMATION_PREVIEW_TIMEOUT",
                    true);
        } catch (SQLException exception) {
            // sqlFailure derives state, retryability and a TRANSFORMATION_PREVIEW_ code from the
            // SQLSTATE class.
            Failure failure = sqlFailure(exception, "TRANSFORMATION_PREVIEW");
            return previewFailure(failure.state(), failure.code(), failure.retryable());
        } catch (RuntimeException exception) {
            return previewFailure(
                    State.UNKNOWN,
                    "TRANSFORMATION_PREVIEW_UNKNOWN",
                    true);
        }
    }

    /**
     * Hive requests branch to hiveWriteback before any validation; everything else, including a
     * null command, takes the Doris path, where the result is rebuilt with retryable forced to
     * false and the Progress facts attached.
     */
    @Override
    public ExecutionResult writeback(WritebackCommand command) {
        if (command != null && command.execution() != null
                && "HIVE".equals(command.execution().effectiveEngine())) {
            return hiveWriteback(command);
        }
        // Created here, outside writebackObserved, so the stage and counters it collected survive
        // the exceptions that writebackObserved turns into results.
        Progress progress = new Progress();
        ExecutionResult result = writebackObserved(command, progress);
        return new ExecutionResult(
                result.state(), false, result.externalRequestId(), result.evidenceRef(),
                result.errorCode(), result.errorSummary(), result.observedAt(),
                progress.facts(result.state()));
    }

    /**
     * Doris path: the hive flag is passed as false, so the connection is always a MySQL-protocol
     * JDBC one. Timeouts and unclassified failures are UNKNOWN and retryable, which selects the
     * fixed "check the record, do not overwrite again" summary in executionFailure.
     */
    private ExecutionResult writebackObserved(WritebackCommand command, Progress progress) {
        try {
            requireWriteback(command);
            CompiledPlan plan = compiler.compile(command.execution(), command.rules(), 1);
            return withConnection(
                    command.actorId(),
                    plan.context().connection(),
                    false,
                    connection -> executeWriteback(connection, command, plan, progress));
        } catch (UnsupportedOperationException exception) {
            return executionFailure(
                    State.UNSUPPORTED,
                    false,
                    code(exception, "TRANSFORMATION_RULE_UNSUPPORTED"));
        } catch (IllegalArgumentException exception) {
            return executionFailure(
                    State.FAILED,
                    false,
                    code(exception, "TRANSFORMATION_REQUEST_INVALID"),
                    exception);
        } catch (SecretResolutionException exception) {
            return executionFailure(secretState(exception), retryable(exception), exception.code());
        } catch (SQLTimeoutException exception) {
            return executionFailure(
                    State.UNKNOWN,
                    true,
                    "TRANSFORMATION_WRITEBACK_TIMEOUT");
        } catch (SQLException exception) {
            Failure failure = sqlFailure(exception, "TRANSFORMATION_WRITEBACK");
            return executionFailure(failure.state(), failure.retryable(), failure.code());
        } catch (RuntimeException exception) {
            return executionFailure(
                    State.UNKNOWN,
                    true,
                    "TRANSFORMATION_WRITEBACK_UNKNOWN");
        }
    }

    /**
     * Hive requests are refused outright with HIVE_MASKING_MANUAL_RECOVERY_REQUIRED, echoing the
     * given evidence ref. For Doris, compensationValidated supplies facts only when it reaches the
     * evidence check; every other outcome is wrapped here with RECOVERY_BLOCKED facts and
     * possibleWrite false, so callers always receive facts.
     */
    @Override
    public ExecutionResult compensate(CompensationCommand command) {
        if (command != null && command.execution() != null
                && "HIVE".equals(command.execution().effectiveEngine())) {
            return new ExecutionResult(
                    State.FAILED, false, null, command.successfulEvidenceRef(),
                    "HIVE_MASKING_MANUAL_RECOVERY_REQUIRED",
                    "Hive 覆盖不是 JDBC 可回滚事务；请核验原请求备份与后续写入后由管理员恢复",
                    LocalDateTime.now(),
                    new ExecutionFacts("RECOVERY_BLOCKED", false, null, null, null, null,
                            LocalDateTime.now()));
        }
        ExecutionResult result = compensationValidated(command);
        return result.facts() != null ? result : new ExecutionResult(
                result.state(), false, result.externalRequestId(), result.evidenceRef(),
                result.errorCode(), result.errorSummary(), result.observedAt(),
                new ExecutionFacts("RECOVERY_BLOCKED", false, null, null, null, null,
                        LocalDateTime.now()));
    }

    /**
     * Checks the request, recompiles the previous rules with a one-row limit, parses the stored
     * Doris evidence and requires its table id, catalog and namespace to match the current output.
     * It issues no restore SQL: a matching binding still returns FAILED with
     * TRANSFORMATION_RECOVERY_EXCLUSION_UNPROVEN, carrying the backup name, schema digest and row
     * counts from the evidence for manual review.
     */
    private ExecutionResult compensationValidated(CompensationCommand command) {
        try {
            requireCompensation(command);
            compiler.compile(command.execution(), command.previousRules(), 1);
            // A malformed string throws TRANSFORMATION_BACKUP_EVIDENCE_INVALID; that message
            // passes code(), so it, not the BACKUP_INVALID fallback, becomes the error code.
            BackupEvidence evidence = BackupEvidence.parse(command.successfulEvidenceRef());
            TableReference output = command.execution().output();
            // Only the binding fields are compared; the backup object name and the counts are
            // reported exactly as stored in the evidence.
            if (evidence.outputTableFileId() != output.tableFileId()
                    || !evidence.catalog().equals(output.catalogName())
                    || !evidence.namespace().equals(output.namespaceName())) {
                throw new IllegalArgumentException("TRANSFORMATION_BACKUP_BINDING_MISMATCH");
            }
            return new ExecutionResult(
                    State.FAILED,
                    false,
                    null,
                    null,
                    "TRANSFORMATION_RECOVERY_EXCLUSION_UNPROVEN",
                    "无法确认输出表在恢复期间未被其他写入修改，请联系管理员人工核验备份和后续写入",
                    LocalDateTime.now(),
                    new ExecutionFacts(
                            "RECOVERY_BLOCKED", false, evidence.backupObject(), evidence.schemaSha256(),
                            evidence.backupRows(), evidence.writtenRows(), LocalDateTime.now()));
        } catch (UnsupportedOperationException exception) {
            return executionFailure(
                    State.UNSUPPORTED,
                    false,
                    code(exception, "TRANSFORMATION_RULE_UNSUPPORTED"));
        } catch (IllegalArgumentException exception) {
            // Codes thrown above, such as TRANSFORMATION_BACKUP_BINDING_MISMATCH or
            // TRANSFORMATION_ROLLBACK_REQUEST_INVALID, pass code() unchanged; the fallback only
            // covers messages that do not look like a code.
            return executionFailure(
                    State.FAILED,
                    false,
                    code(exception, "TRANSFORMATION_BACKUP_INVALID"));
        } catch (RuntimeException exception) {
            return executionFailure(
                    State.UNKNOWN,
                    true,
                    "TRANSFORMATION_ROLLBACK_UNKNOWN");
        }
    }

    /**
     * Runs the engine probes and the schema and relation checks before reading any data, then
     * streams the preview query until maximumRows rows are kept or maximumBytes would be exceeded.
     * Each kept row lists only the fields whose before and after values differ, keyed by a hash of
     * all before values. Dictionary counts include the row that triggers byte truncation but not
     * the extra row past maximumRows.
     */
    private PreviewResult queryPreview(Connection connection, PreviewCommand command, CompiledPlan plan)
            throws SQLException {
        // When the plan targets Hive, the format-mask probe uses the Hive regex dialect.
        verifyFormatMasking(connection, command.rules(), plan.context().hive());
        // Hive checks its text probe and the physical identities of source and output and requires
        // them to be separate; Doris only checks column layout, and only when a masking rule is
        // present.
        if (plan.context().hive()) {
            verifyHiveText(connection, command.rules());
            HiveMaskingTables.separate(HiveMaskingTables.verify(connection, plan.context().source()),
                    HiveMaskingTables.verify(connection, plan.context().output()));
        } else if (masking(command.rules())) {
            verifyMaskingTable(connection, plan.context().source());
            verifyMaskingTable(connection, plan.context().output());
        }
        // Throws TRANSFORMATION_DICTIONARY_RELATION_MISMATCH if any dictionary relation in the
        // database differs from what the plan was compiled against.
        verifyRelations(connection, plan);
        List<RowDifference> rows = new ArrayList<>();
        long bytes = 0;
        boolean truncated = false;
        int dictionaryMatched = 0;
        int dictionaryUnmatched = 0;
        try (PreparedStatement statement = connection.prepareStatement(plan.previewSql())) {
            statement.setQueryTimeout(command.timeoutSeconds());
            // requirePreview caps maximumRows at 100, so this is always maximumRows + 1: the kept
            // rows plus the one probe row.
            statement.setFetchSize(Math.min(command.maximumRows() + 1, 101));
            bind(statement, plan.parameters());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // Reached only on the extra row the plan allows; seeing it proves more rows
                    // exist, so the result is marked truncated without reading further.
                    if (rows.size() >= command.maximumRows()) {
                        truncated = true;
                        break;
                    }
                    List<FieldDifference> differences = new ArrayList<>();
                    List<String> keyValues = new ArrayList<>();
                    long rowBytes = 0;
                    // Null dictionary inputs are counted as neither matched nor unmatched.
                    for (TransformationCleaningSqlCompiler.DictionaryBinding dictionaryBinding
                            : plan.dictionaryBindings()) {
                        String input = result.getString(dictionaryBinding.inputAlias());
                        if (input == null) {
                            continue;
                        } else if (dictionaryBinding.dictionary().containsKey(input)) {
                            dictionaryMatched++;
                        } else {
                            dictionaryUnmatched++;
                        }
                    }
                    // Every binding adds its before value to the row key, whether or not the field
                    // changed.
                    for (TransformationCleaningSqlCompiler.Binding binding : plan.bindings()) {
                        String before = result.getString(binding.beforeAlias());
                        String after = result.getString(binding.afterAlias());
                        keyValues.add(before);
                        // Bytes are UTF-8 lengths of field name, before and after; for field "c",
                        // before "中" and after "*" that is 1 + 3 + 1 = 5.
                        rowBytes += utf8(binding.field()) + utf8(before) + utf8(after);
                        if (!Objects.equals(before, after)) {
                            differences.add(new FieldDifference(binding.field(), before, after));
                        }
                    }
                    // The row that would pass the cap is dropped, not kept in part: with
                    // maximumBytes 1000, bytes 950 and rowBytes 60 the loop stops at 950 bytes and
                    // cancels the query.
                    if (bytes + rowBytes > command.maximumBytes()) {
                        truncated = true;
                        statement.cancel();
                        break;
                    }
                    // List.copyOf gives each row an unmodifiable difference list.
                    rows.add(new RowDifference(rowKey(keyValues), List.copyOf(differences)));
                    bytes += rowBytes;
                }
            }
        }
        // snapshotSha256 was checked to be 64 hex characters, so the 16-character prefix always
        // exists; 3 kept rows of 420 bytes in total end the string with ":3:420".
        String evidence = (plan.context().hive() ? "hive-preview:v1:" : "doris-preview:v1:")
                + command.requestId() + ":" + command.snapshotSha256().substring(0, 16)
                + ":" + rows.size() + ":" + bytes;
        // The last value is "NOT_APPLICABLE" when the plan has no dictionary binding and
        // "NOT_CONFIGURED" otherwise; the matched and unmatched counts are reported either way.
        return new PreviewResult(
                State.SUCCEEDED,
                true,
                List.copyOf(rows),
                rows.size(),
                bytes,
                truncated,
                evidence,
                null,
                null,
                LocalDateTime.now(),
                dictionaryMatched,
                dictionaryUnmatched,
                plan.dictionaryBindings().isEmpty() ? "NOT_APPLICABLE" : "NOT_CONFIGURED");
    }

    /**
     * Reads the stored Hive receipt of an earlier writeback. If the receipt store throws,
     * including a LinkageError, the answer is an UNKNOWN receipt at stage RECEIPT_UNAVAILABLE with
     * true passed in the possible-write position and no backup name.
     */
    @Override
    public ExecutionResult observeWriteback(ExecutionObservation request) {
        try {
            return hiveReceipts.observe(request);
        } catch (RuntimeException | LinkageError unavailable) {
            return HiveMaskingReceipts.unknown(
                    "RECEIPT_UNAVAILABLE", true, null);
        }
    }

    /**
     * Validates and compiles before reserving a receipt, so a rejected request leaves no
     * reservation, and a non-null prior receipt from reserve is returned unchanged without running
     * anything. Once reserved, the final result with Progress facts is handed to complete; if
     * complete throws, the caller gets an UNKNOWN receipt built from the last stage, write flag
     * and backup name instead.
     */
    private ExecutionResult hiveWriteback(WritebackCommand command) {
        Progress progress = new Progress();
        // Set only after reserve returns null, so complete is called only for a reservation this
        // call holds.
        boolean reserved = false;
        ExecutionResult result;
        try {
            requireWriteback(command);
            CompiledPlan plan = compiler.compile(command.execution(), command.rules(), 1);
            ExecutionResult prior = hiveReceipts.reserve(command);
            if (prior != null) {
                return prior;
            }
            reserved = true;
            result = withConnection(command.actorId(), plan.context().connection(), true,
                    connection -> executeHiveWriteback(connection, command, plan, progress));
        } catch (IllegalArgumentException | UnsupportedOperationException rejected) {
            // A rejection before the overwrite is a plain FAILED; once possibleWrite is set, for
            // example when the output identity changes on readback, the state is UNKNOWN because
            // the output may already be overwritten.
            result = executionFailure(progress.possibleWrite ? State.UNKNOWN : State.FAILED,
                    false, code(rejected, "HIVE_MASKING_REJECTED"));
        } catch (RuntimeException | SQLException | LinkageError unknown) {
            // SQLException is caught here instead of going through sqlFailure, so every database
            // error on the Hive path is reported as unconfirmed and not retryable.
            result = executionFailure(State.UNKNOWN, false, "HIVE_MASKING_RESULT_UNCONFIRMED");
        }
        // Rebuilt so the facts reflect the final Progress and the final state; retryable stays
        // false.
        result = new ExecutionResult(result.state(), false, result.externalRequestId(),
                result.evidenceRef(), result.errorCode(), result.errorSummary(), result.observedAt(),
                progress.facts(result.state()));
        if (reserved) {
            try {
                hiveReceipts.complete(command, result);
            } catch (RuntimeException | LinkageError uncertain) {
                return HiveMaskingReceipts.unknown(progress.stage, progress.possibleWrite, progress.backup);
            }
        }
        return result;
    }

    /**
     * Order matters: probes, identity checks, row count, backup creation and copy, count recheck,
     * identity recheck, overwrite, then readback. Each stage is passed to hiveStage before the
     * statement it names runs, so the receipt store already holds that stage while the statement
     * executes. Backup, count and overwrite statements use a 60-second timeout.
     */
    private ExecutionResult executeHiveWriteback(Connection connection, WritebackCommand command,
            CompiledPlan plan, Progress progress) throws SQLException {
        verifyFormatMasking(connection, command.rules(), true);
        verifyHiveText(connection, command.rules());
        TableReference source = plan.context().source();
        TableReference output = plan.context().output();
        HiveMaskingTables.Identity sourceIdentity = HiveMaskingTables.verify(connection, source);
        HiveMaskingTables.Identity outputIdentity = HiveMaskingTables.verify(connection, output);
        // Fails if the source and output identities are not separate, before any backup is made.
        HiveMaskingTables.separate(sourceIdentity, outputIdentity);
        // The backup table sits beside the output in the same catalog and namespace and reuses its
        // table id and column list; only the object name differs.
        String backup = TransformationCleaningSqlCompiler.backupName(output, command.requestId());
        TableReference backupTable = new TableReference(output.tableFileId(), output.catalogName(),
                output.namespaceName(), backup, output.columns());
        String outputName = TransformationCleaningSqlCompiler.qualified(output, true);
        String backupName = TransformationCleaningSqlCompiler.qualified(backupTable, true);
        progress.backup = backup;
        progress.schema = outputIdentity.schema();
        // Counted before the backup exists so the later comparison can catch rows added or removed
        // while copying.
        long originalRows = count(connection, outputName, 60);
        hiveStage(command, progress, "BACKUP_CREATE");
        execute(connection, "CREATE TABLE " + backupName + " LIKE " + outputName, 60);
        // The new backup must itself be separate from both source and output and have the output's
        // schema, or the request stops before any data is copied.
        HiveMaskingTables.Identity backupIdentity = HiveMaskingTables.verify(connection, backupTable);
        HiveMaskingTables.separate(sourceIdentity, backupIdentity);
        HiveMaskingTables.separate(outputIdentity, backupIdentity);
        if (!backupIdentity.schema().equals(outputIdentity.schema())) {
            throw new IllegalArgumentException("HIVE_MASKING_BACKUP_SCHEMA_CHANGED");
        }
        hiveStage(command, progress, "BACKUP_COPY");
        execute(connection, "INSERT INTO TABLE " + backupName + " SELECT * FROM " + outputName, 60);
        progress.backupRows = count(connection, backupName, 60);
        // Backup count, original count and a fresh output count must agree; 1,000 original rows
        // and 1,000 copied but 1,003 now in the output stops with HIVE_MASKING_BACKUP_CHANGED.
        if (progress.backupRows != originalRows || originalRows != count(connection, outputName, 60)) {
            throw new IllegalArgumentException("HIVE_MASKING_BACKUP_CHANGED");
        }
        // Re-verify table identities before Hive's non-transactional overwrite.
        if (!sourceIdentity.equals(HiveMaskingTables.verify(connection, source))
                || !outputIdentity.equals(HiveMaskingTables.verify(connection, output))) {
            throw new IllegalArgumentException("HIVE_MASKING_PHYSICAL_IDENTITY_CHANGED");
        }
        try (PreparedStatement statement = connection.prepareStatement(plan.writeSql())) {
            statement.setQueryTimeout(60);
            bind(statement, plan.parameters());
            // Set before the stage is recorded and before executeUpdate, so a failure or timeout
            // during the overwrite is reported as a possible write, never as a plain FAILED.
            progress.possibleWrite = true;
            hiveStage(command, progress, "OVERWRITE_DISPATCHED");
            statement.executeUpdate();
        }
        hiveStage(command, progress, "OUTPUT_READBACK");
        // The written count is stored before the identity check, so it appears in the facts even
        // if that check fails.
        progress.writtenRows = count(connection, outputName, 60);
        if (!outputIdentity.equals(HiveMaskingTables.verify(connection, output))) {
            throw new IllegalArgumentException("HIVE_MASKING_OUTPUT_IDENTITY_CHANGED");
        }
        progress.stage = "COMPLETED";
        // Hive evidence holds namespace, backup name, output fingerprint, both counts and table
        // id; it has no catalog field and no BACKUP_PREFIX, so BackupEvidence.parse does not
        // accept it.
        String evidence = "hive-backup:v1:" + output.namespaceName() + ":" + backup + ":"
                + outputIdentity.fingerprint() + ":" + progress.backupRows + ":"
                + progress.writtenRows + ":" + output.tableFileId();
        return new ExecutionResult(
                State.SUCCEEDED,
                false,
                "hive-writeback:" + command.requestId(),
                evidence,
                null,
                null,
                LocalDateTime.now());
    }

    /**
     * Records the stage with facts computed for State.UNKNOWN, which leaves the timestamp slot
     * null and so marks the request as still in flight.
     */
    private void hiveStage(WritebackCommand command, Progress progress, String stage) {
        progress.stage = stage;
        hiveReceipts.stage(command, progress.facts(State.UNKNOWN));
    }

    /**
     * Runs only when a TEXT_MASK rule is present. The probe "A中🙂Z" has four code points but a Java
     * String length of 5, so the engine must return length 4, first three characters "A中🙂", last
     * two "🙂Z", "**" for REPEAT of "*" twice, and exactly one row; any mismatch throws
     * HIVE_MASKING_TEXT_SEMANTICS_UNSUPPORTED.
     */
    static void verifyHiveText(Connection connection, RuleSnapshot rules) throws SQLException {
        if (rules.standardizationRules().stream().noneMatch(rule
                -> rule.operation() == StandardizationOperation.TEXT_MASK)) {
            return;
        }
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT CHARACTER_LENGTH(?), SUBSTR(?,1,3), SUBSTR(?,-2), REPEAT(?,2)")) {
            query.setQueryTimeout(2);
            query.setString(1, "A中🙂Z");
            query.setString(2, "A中🙂Z");
            query.setString(3, "A中🙂Z");
            query.setString(4, "*");
            try (ResultSet row = query.executeQuery()) {
                if (!row.next() || row.getInt(1) != 4 || !"A中🙂".equals(row.getString(2))
                        || !"🙂Z".equals(row.getString(3)) || !"**".equals(row.getString(4))
                        || row.next()) {
                    throw new IllegalArgumentException("HIVE_MASKING_TEXT_SEMANTICS_UNSUPPORTED");
                }
            }
        }
    }

    /**
     * Same probes and checks as preview, then a reference-data gate, then backup, overwrite and
     * readback. Integrity failures between steps are thrown with SQLSTATE HY000, which sqlFailure
     * maps to TRANSFORMATION_WRITEBACK_RESULT_UNKNOWN, UNKNOWN and retryable; a missing schema
     * readback uses 42S02 and maps to OBJECT_OR_SCHEMA_CHANGED, FAILED.
     */
    private ExecutionResult executeWriteback(
            Connection connection, WritebackCommand command, CompiledPlan plan, Progress progress)
            throws SQLException {
        // Each statement commits on its own, so there is no open transaction for a later failure
        // to roll back.
        connection.setAutoCommit(true);
        verifyFormatMasking(connection, command.rules());
        if (masking(command.rules())) {
            verifyMaskingTable(connection, plan.context().source());
            verifyMaskingTable(connection, plan.context().output());
        }
        verifyRelations(connection, plan);
        // Counted before any backup or overwrite; a positive count returns FAILED with the count
        // in the evidence ref while possibleWrite is still false.
        long unmatched = unmatchedCount(connection, plan);
        if (unmatched > 0) {
            progress.stage = "REFERENCE_DATA_UNMATCHED";
            return new ExecutionResult(
                    State.FAILED, false, null,
                    "reference-data-unmatched:v1:" + command.requestId() + ":" + unmatched,
                    "REFERENCE_DATA_UNMATCHED_VALUES",
                    "存在" + unmatched + "个未匹配代码值；当前未配置独立隔离目标，已在覆盖写入前停止",
                    LocalDateTime.now());
        }
        TableReference output = plan.context().output();
        String backup = TransformationCleaningSqlCompiler.backupName(output, command.requestId());
        progress.backup = backup;
        progress.stage = "BACKUP_VALIDATION";
        String outputName = TransformationCleaningSqlCompiler.qualified(output);
        String backupName = TransformationCleaningSqlCompiler.qualified(
                output.catalogName(), output.namespaceName(), backup);
        // Taken before the backup so the same digest can be compared with the backup's and with
        // the output's after the write.
        String outputSchema = schemaDigest(connection, output.namespaceName(), output.objectName());
        progress.schema = outputSchema;
        long outputRows = count(connection, outputName);
        progress.stage = "BACKUP_CREATE";
        execute(connection, "CREATE TABLE " + backupName + " LIKE " + outputName);
        String backupSchema = schemaDigest(connection, output.namespaceName(), backup);
        if (!outputSchema.equals(backupSchema)) {
            throw new SQLException("backup schema mismatch", "HY000");
        }
        progress.stage = "BACKUP_COPY";
        execute(connection, "INSERT INTO " + backupName + " SELECT * FROM " + outputName);
        progress.stage = "BACKUP_READBACK";
        long backupRows = count(connection, backupName);
        progress.backupRows = backupRows;
        // 1,000 output rows but 998 in the backup throws "backup row mismatch" before anything is
        // overwritten.
        if (backupRows != outputRows) {
            throw new SQLException("backup row mismatch", "HY000");
        }
        try (PreparedStatement statement = connection.prepareStatement(plan.writeSql())) {
            // The Doris overwrite gets 5 seconds; a timeout surfaces as SQLTimeoutException and is
            // reported UNKNOWN and retryable, with possibleWrite already true.
            statement.setQueryTimeout(5);
            bind(statement, plan.parameters());
            progress.stage = "OVERWRITE_DISPATCHED";
            progress.possibleWrite = true;
            statement.executeUpdate();
        }
        progress.stage = "OUTPUT_READBACK";
        long writtenRows = count(connection, outputName);
        progress.writtenRows = writtenRows;
        // A schema change after the write throws HY000, so the result is UNKNOWN rather than
        // SUCCEEDED even though the write ran.
        if (!outputSchema.equals(schemaDigest(connection, output.namespaceName(), output.objectName()))) {
            throw new SQLException("output schema changed", "HY000");
        }
        // Encoded with BACKUP_PREFIX so compensation can parse it back; 1,000 backed-up and 1,000
        // written rows for table id 42 end the string with ":1000:1000:42".
        String evidence = BackupEvidence.encode(
                output, backup, outputSchema, backupRows, writtenRows);
        progress.stage = "COMPLETED";
        return new ExecutionResult(
                State.SUCCEEDED,
                false,
                "doris-writeback:" + command.requestId(),
                evidence,
                null,
                null,
                LocalDateTime.now());
    }

    /**
     * Resolves the secret, copies its characters, opens a Hive or Doris connection, runs the work
     * and returns its value. The connection and the secret material are closed by
     * try-with-resources and the char copy is zeroed in finally, whether the work returns or
     * throws. A null profile or secretRef fails before any secret is resolved.
     */
    private <T> T withConnection(long actorId, ConnectionProfile profile, boolean hive, SqlWork<T> work)
            throws SQLException {
        if (profile == null || profile.secretRef() == null) {
            throw new IllegalArgumentException("TRANSFORMATION_CONNECTION_INVALID");
        }
        try (SecretMaterial material = secrets.resolve(actorId, profile.secretRef())) {
            char[] passwordChars = material.copy();
            try {
                String password = new String(passwordChars);
                // Hive goes through hiveRuntime with URL, account, password and the work as a
                // method reference; the TLS flag only appends ";ssl=true".
                if (hive) {
                    return hiveRuntime.withConnection(
                            "jdbc:hive2://" + profile.endpointHost() + ":" + profile.endpointPort()
                            + "/default" + (profile.tlsEnabled() ? ";ssl=true" : ""),
                            profile.serviceAccount(), password, work::apply);
                }
                // Doris is reached through the MySQL protocol, with TLS controlled by sslMode,
                // which verifies the certificate and the host name.
                String url = "jdbc:mysql://" + profile.endpointHost() + ":" + profile.endpointPort()
                        + "/?useUnicode=true&characterEncoding=utf8&sslMode=" + (profile.tlsEnabled() ? "VERIFY_IDENTITY" : "DISABLED");
                try (Connection connection = DriverManager.getConnection(
                        url, profile.serviceAccount(), password)) {
                    return work.apply(connection);
                }
            } finally {
                Arrays.fill(passwordChars, '\0');
            }
        }
    }

    /**
     * True when any non-null rule is TEXT_MASK, TEXT_REPLACE or TEXT_FORMAT_MASK; a null snapshot
     * or rule list counts as no masking, which skips the Doris column-layout check.
     */
    private static boolean masking(RuleSnapshot rules) {
        return rules != null && rules.standardizationRules() != null
                && rules.standardizationRules().stream().anyMatch(rule -> rule != null
                        && (rule.operation() == StandardizationOperation.TEXT_MASK
                                || rule.operation() == StandardizationOperation.TEXT_REPLACE
                                || rule.operation() == StandardizationOperation.TEXT_FORMAT_MASK));
    }

    /**
     * Doris form, using the POSIX bracket-class pattern.
     */
    static void verifyFormatMasking(Connection connection, RuleSnapshot rules)
            throws SQLException {
        verifyFormatMasking(connection, rules, false);
    }

    /**
     * Runs only when a TEXT_FORMAT_MASK rule is present. Sends five probe values through
     * REGEXP_REPLACE in one SELECT, replacing each character that is neither whitespace nor
     * punctuation with "*", and requires the exact expected outputs in one row; otherwise it
     * throws UnsupportedOperationException, which callers report as UNSUPPORTED.
     */
    static void verifyFormatMasking(Connection connection, RuleSnapshot rules, boolean hive)
            throws SQLException {
        if (rules == null || rules.standardizationRules() == null
                || rules.standardizationRules().stream().noneMatch(rule -> rule != null
                        && rule.operation() == StandardizationOperation.TEXT_FORMAT_MASK)) {
            return;
        }
        // Traced: "Ab9-中文 /_ 🙂" keeps "-", spaces, "/" and "_" and masks the rest, so the emoji
        // must become one "*"; "" stays empty; null stays null; "\tQ\n" keeps the tab and newline;
        // "é。1" masks all three, so the ideographic full stop must not count as punctuation.
        List<String> inputs = Arrays.asList(
                "Ab9-中文 /_ 🙂", "", null, "\tQ\n", "é。1");
        List<String> expected = Arrays.asList("***-** /_ *", "", null, "\t*\n", "***");
        // Five REGEXP_REPLACE calls give 15 placeholders; input i uses positions i*3+1 to i*3+3,
        // so the null input at index 2 uses 7, 8 and 9.
        String sql = "SELECT " + String.join(
                ", ", Collections.nCopies(inputs.size(), "REGEXP_REPLACE(?, ?, ?)"));
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            query.setQueryTimeout(2);
            for (int i = 0; i < inputs.size(); i++) {
                if (inputs.get(i) == null) {
                    query.setNull(i * 3 + 1, java.sql.Types.VARCHAR);
                } else {
                    query.setString(i * 3 + 1, inputs.get(i));
                }
                // Hive gets the Java regex classes \s and \p{Punct}, Doris the POSIX classes
                // [:space:] and [:punct:].
                query.setString(i * 3 + 2, hive ? "[^\\s\\p{Punct}]"
                        : "[^[:space:][:punct:]]");
                query.setString(i * 3 + 3, "*");
            }
            try (ResultSet result = query.executeQuery()) {
                if (!result.next()) {
                    throw new UnsupportedOperationException(
                            "TRANSFORMATION_FORMAT_MASK_SEMANTICS_UNSUPPORTED");
                }
                for (int i = 0; i < expected.size(); i++) {
                    if (!Objects.equals(expected.get(i), result.getString(i + 1))) {
                        throw new UnsupportedOperationException(
                                "TRANSFORMATION_FORMAT_MASK_SEMANTICS_UNSUPPORTED");
                    }
                }
                // A second row also fails; exactly one row is accepted.
                if (result.next()) {
                    throw new UnsupportedOperationException(
                            "TRANSFORMATION_FORMAT_MASK_SEMANTICS_UNSUPPORTED");
                }
            }
        }
    }

    /**
     * Compares the live columns from information_schema, in ordinal order, with the reference's
     * columns position by position: exact name, type after maskingType, nullability as YES or NO,
     * and the leading precision number when one is expected. An extra live column fails inside the
     * loop and a missing one fails after it, both with TRANSFORMATION_MASKING_SCHEMA_CHANGED.
     */
    static void verifyMaskingTable(Connection connection, TableReference table) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT COLUMN_NAME,COLUMN_TYPE,IS_NULLABLE FROM information_schema.columns"
                        + " WHERE table_schema=? AND table_name=? ORDER BY ORDINAL_POSITION LIMIT 501")) {
            query.setQueryTimeout(5);
            query.setString(1, table.namespaceName());
            query.setString(2, table.objectName());
            try (ResultSet rows = query.executeQuery()) {
                int index = 0;
                while (rows.next()) {
                    if (index >= table.columns().size()) {
                        throw new IllegalArgumentException("TRANSFORMATION_MASKING_SCHEMA_CHANGED");
                    }
                    Column expected = table.columns().get(index++);
                    String actualType = rows.getString(2);
                    if (!expected.name().equals(rows.getString(1)) || actualType == null
                            || !maskingType(expected.type()).equals(maskingType(actualType))
                            || !(expected.nullable() ? "YES" : "NO").equals(rows.getString(3))) {
                        throw new IllegalArgumentException("TRANSFORMATION_MASKING_SCHEMA_CHANGED");
                    }
                    if (expected.precision() != null) {
                        // Spaces are removed first, so "decimal(10, 2)" becomes "decimal(10,2)"
                        // and group 1 is "10"; a type with no parentheses, such as "text", does
                        // not match and fails when a precision is expected.
                        Matcher precision = Pattern.compile("^[A-Za-z0-9]+\\(([0-9]+)(?:,[0-9]+)?\\).*$")
                                .matcher(actualType.replace(" ", ""));
                        if (!precision.matches()
                                || !expected.precision().toString().equals(precision.group(1))) {
                            throw new IllegalArgumentException("TRANSFORMATION_MASKING_SCHEMA_CHANGED");
                        }
                    }
                }
                if (index != table.columns().size()) {
                    throw new IllegalArgumentException("TRANSFORMATION_MASKING_SCHEMA_CHANGED");
                }
            }
        }
    }

    /**
     * Upper-cases with Locale.ROOT and drops everything from the first space or parenthesis, then
     * folds aliases: "varchar(64)" and "string" give VARCHAR, "int(11)" INT, "decimalv3(10,2)"
     * DECIMAL. Other names are compared as they are.
     */
    private static String maskingType(String type) {
        String value = type.toUpperCase(Locale.ROOT).replaceAll("[ (].*", "");
        return switch (value) {
            case "STRING", "TEXT" -> "VARCHAR";
            case "INTEGER", "INT4" -> "INT";
            case "DECIMALV2", "DECIMALV3", "NUMERIC" -> "DECIMAL";
            case "DATETIMEV2" -> "DATETIME";
            default -> value;
        };
    }

    /**
     * Hashes one line per column, "name|type|nullable|position", in ordinal order, so any change
     * of name, type, nullability or order changes the digest. No rows means the table was not
     * found, reported as 42S02 so sqlFailure classes it as an object or schema change.
     */
    private static String schemaDigest(Connection connection, String namespace, String object)
            throws SQLException {
        String sql = "SELECT COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, ORDINAL_POSITION"
                + " FROM information_schema.columns WHERE table_schema=? AND table_name=? ORDER BY ORDINAL_POSITION";
        StringBuilder canonical = new StringBuilder();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(5);
            statement.setString(1, namespace);
            statement.setString(2, object);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    canonical.append(result.getString(1)).append('|')
                            .append(result.getString(2)).append('|')
                            .append(result.getString(3)).append('|')
                            .append(result.getInt(4)).append('\n');
                }
            }
        }
        if (canonical.isEmpty()) {
            throw new SQLException("schema readback missing", "42S02");
        }
        return sha256(canonical.toString());
    }

    /**
     * Doris default of 5 seconds; the Hive path passes 60.
     */
    private static long count(Connection connection, String table) throws SQLException {
        return count(connection, table, 5);
    }

    /**
     * The table name is concatenated into the SQL, and the callers here pass names built by
     * qualified. A missing row or a negative count throws HY000.
     */
    private static long count(Connection connection, String table, int timeoutSeconds)
            throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(timeoutSeconds);
            try (ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
                if (!result.next()) {
                    throw new SQLException("row count missing", "HY000");
                }
                long count = result.getLong(1);
                if (count < 0) {
                    throw new SQLException("row count invalid", "HY000");
                }
                return count;
            }
        }
    }

    /**
     * For each relation check, binds the payload as the only parameter and requires the result to
     * be exactly the expected key-value map: no null key or value, no repeated key, no unknown
     * key, no differing value, and the same key count. Expected {A=1, B=2} with only the row (A,1)
     * leaves 1 key seen against 2 and fails.
     */
    private static void verifyRelations(Connection connection, CompiledPlan plan) throws SQLException {
        for (TransformationCleaningSqlCompiler.RelationCheck check : plan.relationChecks()) {
            Set<String> seen = new HashSet<>();
            try (PreparedStatement statement = connection.prepareStatement(check.sql())) {
                statement.setQueryTimeout(5);
                // One row above the 5,000 limit is fetched so an oversized result trips the size
                // check instead of being cut off unnoticed.
                statement.setMaxRows(5_001);
                statement.setFetchSize(256);
                statement.setString(1, check.payload());
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        String key = result.getString(1);
                        String value = result.getString(2);
                        if (key == null || value == null || !seen.add(key)
                                || seen.size() > 5_000
                                || !check.expected().containsKey(key)
                                || !check.expected().get(key).equals(value)) {
                            throw new IllegalArgumentException(
                                    "TRANSFORMATION_DICTIONARY_RELATION_MISMATCH");
                        }
                    }
                }
            }
            if (seen.size() != check.expected().size()) {
                throw new IllegalArgumentException("TRANSFORMATION_DICTIONARY_RELATION_MISMATCH");
            }
        }
    }

    /**
     * A plan without unmatched SQL counts as zero. Otherwise the first row must hold a
     * non-negative count, or HY000 is thrown.
     */
    private static long unmatchedCount(Connection connection, CompiledPlan plan) throws SQLException {
        if (plan.unmatchedSql() == null) {
            return 0;
        }
        try (PreparedStatement statement = connection.prepareStatement(plan.unmatchedSql())) {
            statement.setQueryTimeout(5);
            bind(statement, plan.unmatchedParameters());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new SQLException("unmatched count missing", "HY000");
                }
                long count = result.getLong(1);
                if (count < 0) {
                    throw new SQLException("unmatched count invalid", "HY000");
                }
                return count;
            }
        }
    }

    private static void execute(Connection connection, String sql) throws SQLException {
        execute(connection, sql, 5);
    }

    /**
     * Runs a complete SQL string with no parameters.
     */
    private static void execute(Connection connection, String sql, int timeoutSeconds) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(timeoutSeconds);
            statement.execute(sql);
        }
    }

    /**
     * Plan and unmatched parameters are both bound here, in list order from position 1.
     */
    private static void bind(PreparedStatement statement, List<String> values) throws SQLException {
        for (int index = 0; index < values.size(); index++) {
            statement.setString(index + 1, values.get(index));
        }
    }

    /**
     * Bounds are 1–100 rows, 1 to 1,048,576 bytes and 1–5 seconds; the request id must be 32
     * lowercase hex characters and the snapshot digest 64. The command's table ids must also match
     * the execution context.
     */
    private static void requirePreview(PreviewCommand command) {
        if (command == null || !request(command.requestId()) || !digest(command.snapshotSha256())
                || command.maximumRows() < 1 || command.maximumRows() > 100
                || command.maximumBytes() < 1 || command.maximumBytes() > 1_048_576
                || command.timeoutSeconds() < 1 || command.timeoutSeconds() > 5) {
            throw new IllegalArgumentException("TRANSFORMATION_PREVIEW_REQUEST_INVALID");
        }
        requireBoundReferences(command.sourceTableFileId(), command.outputTableFileId(), command.execution());
    }

    /**
     * Writeback checks only identifiers and table binding; its statements use fixed timeouts, so
     * no row, byte or timeout limits are taken from the command.
     */
    private static void requireWriteback(WritebackCommand command) {
        if (command == null || !request(command.requestId()) || !digest(command.snapshotSha256())) {
            throw new IllegalArgumentException("TRANSFORMATION_WRITEBACK_REQUEST_INVALID");
        }
        requireBoundReferences(
                command.sourceTableFileId(), command.outputTableFileId(), command.execution());
    }

    /**
     * Also requires the earlier successful request's external id to start with "doris-writeback:",
     * so an id such as "hive-writeback:" followed by a request id is rejected.
     */
    private static void requireCompensation(CompensationCommand command) {
        if (command == null || !request(command.requestId())
                || !digest(command.successfulSnapshotSha256())
                || command.successfulExternalRequestId() == null
                || !command.successfulExternalRequestId().startsWith("doris-writeback:")
                || command.successfulEvidenceRef() == null) {
            throw new IllegalArgumentException("TRANSFORMATION_ROLLBACK_REQUEST_INVALID");
        }
        requireBoundReferences(
                command.sourceTableFileId(), command.outputTableFileId(), command.execution());
    }

    /**
     * Rejects a command whose table ids point at different tables than the context it carries; a
     * null context, source or output fails the same way.
     */
    private static void requireBoundReferences(
            long sourceId, long outputId, ExecutionContext context) {
        if (context == null || context.source() == null || context.output() == null
                || sourceId != context.source().tableFileId()
                || outputId != context.output().tableFileId()) {
            throw new IllegalArgumentException("TRANSFORMATION_TABLE_BINDING_MISMATCH");
        }
    }

    /**
     * Exactly 32 lowercase hex characters; upper case fails.
     */
    private static boolean request(String value) {
        return value != null && value.matches("[0-9a-f]{32}");
    }

    /**
     * Exactly 64 lowercase hex characters, the shape of a hex SHA-256.
     */
    private static boolean digest(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    private static PreviewResult previewFailure(State state, String code, boolean retryable) {
        return previewFailure(state, code, retryable, null);
    }

    /**
     * Failure previews carry no rows, zero counts, no evidence, and use the PreviewResult form
     * without dictionary counts.
     */
    private static PreviewResult previewFailure(
            State state, String code, boolean retryable, RuntimeException exception) {
        return new PreviewResult(
                state,
                false,
                List.of(),
                0,
                0,
                false,
                null,
                code,
                failureSummary(code, retryable, exception),
                LocalDateTime.now());
    }

    private static ExecutionResult executionFailure(State state, boolean retryable, String code) {
        return executionFailure(state, retryable, code, null);
    }

    /**
     * All retryable failures share one fixed summary telling the user to check the record and not
     * overwrite again; only non-retryable ones get a code-specific summary.
     */
    private static ExecutionResult executionFailure(
            State state, boolean retryable, String code, RuntimeException exception) {
        String summary = retryable
                ? "执行结果待核验，请查看执行记录，勿重复覆盖"
                : failureSummary(code, false, exception);
        return new ExecutionResult(
                state, retryable, null, null, code, summary, LocalDateTime.now());
    }

    private static State secretState(SecretResolutionException exception) {
        return "SECRET_REF_MISSING".equals(exception.code())
                ? State.UNKNOWN : State.FAILED;
    }

    private static boolean retryable(SecretResolutionException exception) {
        return "SECRET_REF_MISSING".equals(exception.code());
    }

    /**
     * Order matters: timeouts first, then SQLSTATE class 08 connection errors and class 28
     * authorization errors; 42S02 and 42S22 must be tested before the general 42 class or they
     * would read as DATABASE_REJECTED. With prefix TRANSFORMATION_PREVIEW, 42S22 gives
     * TRANSFORMATION_PREVIEW_OBJECT_OR_SCHEMA_CHANGED, 42000 or 23000 give
     * TRANSFORMATION_PREVIEW_DATABASE_REJECTED, and HY000 or a null state give
     * TRANSFORMATION_PREVIEW_RESULT_UNKNOWN, UNKNOWN and retryable.
     */
    static Failure sqlFailure(SQLException exception, String prefix) {
        String state = exception.getSQLState();
        if (exception instanceof SQLTimeoutException) {
            return new Failure(State.UNKNOWN, true, prefix + "_TIMEOUT");
        } else if (state != null && state.startsWith("08")) {
            return new Failure(State.UNKNOWN, true, prefix + "_CONNECTION_FAILED");
        } else if (state != null && state.startsWith("28")) {
            return new Failure(State.FAILED, false, prefix + "_CREDENTIAL_REJECTED");
        } else if ("42S02".equals(state) || "42S22".equals(state)) {
            return new Failure(State.FAILED, false, prefix + "_OBJECT_OR_SCHEMA_CHANGED");
        } else if (state != null && (state.startsWith("42") || state.startsWith("22")
                || state.startsWith("23"))) {
            return new Failure(State.FAILED, false, prefix + "_DATABASE_REJECTED");
        } else {
            return new Failure(State.UNKNOWN, true, prefix + "_RESULT_UNKNOWN");
        }
    }

    static String failureSummary(String code, boolean retryable) {
        return failureSummary(code, retryable, null);
    }

    /**
     * Picks a fixed user-facing text by testing the code in order, so earlier broad tests shadow
     * later ones. Codes starting with HIVE_MASKING_ never reach the general checks, and unlisted
     * ones fall to a "check the receipt" text. TRANSFORMATION_FORMAT_MASK_SEMANTICS_UNSUPPORTED is
     * tested before the generic _UNSUPPORTED match so it keeps its own text.
     */
    private static String failureSummary(
            String code, boolean retryable, RuntimeException exception) {
        if (code != null && code.startsWith("HIVE_MASKING_")) {
            return switch (code) {
                case "HIVE_MASKING_ONLY_UNSUPPORTED", "HIVE_MASKING_FIELD_TYPE_UNSUPPORTED" ->
                        "当前 Hive 路径仅支持文本掩码、固定替换和保留分隔符掩码；暂不支持 DECIMAL、DATETIME、复杂字段及其他转换";
                case "HIVE_MASKING_INDEPENDENT_SCHEMA_REQUIRED" ->
                        "Hive 来源和独立输出须处于同一库，字段名称、顺序、类型与空值约束一致";
                case "HIVE_MASKING_MANAGED_TABLE_REQUIRED" ->
                        "Hive 仅支持字段一致、允许空值的非分区非事务 ORC/Parquet 托管表；请核对实时表结构与存储格式";
                case "HIVE_MASKING_LOCATIONS_OVERLAP", "HIVE_MASKING_STORAGE_AUTHORITY_MISMATCH" ->
                        "Hive 来源、输出和备份必须位于同一存储系统的独立物理目录";
                case "HIVE_MASKING_TEXT_SEMANTICS_UNSUPPORTED" ->
                        "Hive Unicode 文本语义探针未通过，已在写入前停止";
                default -> "Hive 原请求结果需核验，请读取执行回执；不要换请求重复覆盖";
            };
        }
        if ("TRANSFORMATION_FORMAT_MASK_SEMANTICS_UNSUPPORTED".equals(code)) {
            return "当前 Doris 的保留分隔符掩码语义校验未通过，已在预览与写入前停止；请核对组件版本和字符集";
        } else if (code == null) {
            return retryable
                    ? "外部预览结果无法确认；请稍后重试，勿重复确认或回写"
                    : "当前转换配置不可执行；请核对规则与表结构";
        }
        if (code.equals("TRANSFORMATION_RULE_UNSUPPORTED")
                || code.contains("_UNSUPPORTED")) {
            return "当前规则不受支持；请仅使用字段直接映射、文本去空格、文本大小写、默认值、字典替换或精确去重";
        }
        if (code.equals("TRANSFORMATION_OUTPUT_SCHEMA_UNMAPPED")) {
            // Only a compiler ValidationException with a non-empty field list names the unmapped
            // fields; any other exception, or none, gets the generic text.
            if (exception instanceof TransformationCleaningSqlCompiler.ValidationException validation
                    && !validation.fields().isEmpty()) {
                return "输出表未映射字段：" + String.join("、", validation.fields())
                        + "；请在字段覆盖提示中添加直接映射后重试";
            }
            return "输出表存在未映射字段；请核对输入与输出字段名称，并通过受控新版本修正映射";
        }
        if (code.equals("TRANSFORMATION_FIELD_NOT_FOUND")
                || code.equals("TRANSFORMATION_FIELD_NOT_IN_SOURCE")) {
            return "规则引用字段不存在；请核对字段名称和当前表结构后创建受控新版本";
        }
        if (code.equals("TRANSFORMATION_FIELD_TYPE_INCOMPATIBLE")) {
            return "字段类型不支持当前转换；请核对输入与输出字段类型后创建受控新版本";
        }
        // Matched by substring, so both TRANSFORMATION_PREVIEW_OBJECT_OR_SCHEMA_CHANGED and
        // TRANSFORMATION_WRITEBACK_OBJECT_OR_SCHEMA_CHANGED land here.
        if (code.contains("OBJECT_OR_SCHEMA_CHANGED")
                || code.equals("TRANSFORMATION_TABLE_SCHEMA_INVALID")
                || code.equals("TRANSFORMATION_TABLE_REFERENCE_INVALID")) {
            return "输入或输出对象不存在或结构已变化；请刷新表结构并创建受控新版本";
        }
        if (code.equals("TRANSFORMATION_CONNECTION_INVALID")) {
            return "连接配置不可用；请核对已确认的Doris存储资源与托管凭据";
        }
        if (code.equals("SECRET_REF_MISSING") || code.equals("SECRET_BINDING_MISSING")) {
            return "托管凭据暂不可用；请核对凭据状态后稍后重试";
        }
        if (code.startsWith("SECRET_") || code.contains("CREDENTIAL_REJECTED")) {
            return "托管凭据不可用或无权访问；请核对凭据绑定与授权";
        }
        if (code.contains("CONNECTION_FAILED")) {
            return "Doris连接暂不可用；请核对网络与服务状态后稍后重试";
        }
        if (code.contains("DATABASE_REJECTED")) {
            return "Doris拒绝预览请求；请核对对象权限和字段类型";
        }
        if (code.contains("TIMEOUT")) {
            return "Doris预览超时；请稍后重试，勿重复确认或回写";
        }
        return retryable
                ? "外部预览结果无法确认；请稍后重试，勿重复确认或回写"
                : "当前转换配置不可执行；请核对规则与表结构";
    }

    /**
     * Uses the exception message as the code when it is 3–64 characters of A–Z, 0–9 and
     * underscore; "TRANSFORMATION_FIELD_NOT_FOUND" passes, while "backup schema mismatch" or a
     * null message falls back.
     */
    private static String code(RuntimeException exception, String fallback) {
        String value = exception.getMessage();
        return value != null && value.matches("[A-Z0-9_]{3,64}") ? value : fallback;
    }

    /**
     * UTF-8 byte length, 0 for null; "é" counts 2 and "🙂" counts 4.
     */
    private static int utf8(String value) {
        return value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Joins the before values with the unit separator U+001F, writing null as "<NULL>", then
     * hashes with SHA-256, so every key is 64 characters whatever the values.
     */
    private static String rowKey(List<String> values) {
        return sha256(String.join("\u001f", values.stream()
                .map(value -> value == null ? "<NULL>" : value).toList()));
    }

    /**
     * Lowercase hex of SHA-256 over UTF-8 bytes; a missing algorithm becomes an
     * IllegalStateException.
     */
    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
    /**
     * Lets a lambda that throws SQLException run inside withConnection; the SQLException reaches
     * the catch blocks of the calling public methods.
     */
    @FunctionalInterface
    private interface SqlWork<T> { T apply(Connection connection) throws SQLException; }

    /**
     * Result of sqlFailure: the state, whether a retry may help, and the prefixed code.
     */
    record Failure(State state, boolean retryable, String code) {}

    /**
     * Doris writeback evidence, written after a successful overwrite and parsed again by
     * compensation to tie a backup to its output table.
     */
    private record BackupEvidence(
            String catalog, String namespace, String backupObject, String schemaSha256,
            long backupRows, long writtenRows, long outputTableFileId) {
        static String encode(TableReference output, String backup, String schema,
                long backupRows, long writtenRows) {
            // Colon-joined after the prefix: catalog, namespace, backup, schema digest, backup
            // rows, written rows and table id, seven fields.
            return BACKUP_PREFIX + output.catalogName() + ":" + output.namespaceName()
                    + ":" + backup + ":" + schema + ":" + backupRows + ":" + writtenRows
                    + ":" + output.tableFileId();
        }
        static BackupEvidence parse(String value) {
            if (value == null || !value.startsWith(BACKUP_PREFIX)) {
                throw new IllegalArgumentException("TRANSFORMATION_BACKUP_EVIDENCE_INVALID");
            }
            // split with limit -1 keeps empty trailing fields, so a value ending in an extra colon
            // yields eight parts and is rejected.
            String[] parts = value.substring(BACKUP_PREFIX.length()).split(":", -1);
            if (parts.length != 7 || !parts[3].matches("[0-9a-f]{64}")
                    || !parts[4].matches("[0-9]+") || !parts[5].matches("[0-9]+")
                    || !parts[6].matches("[0-9]+")) {
                throw new IllegalArgumentException("TRANSFORMATION_BACKUP_EVIDENCE_INVALID");
            }
            // Called for the checks qualified applies to the three names; its return value is not
            // used, and anything it throws propagates to the caller.
            TransformationCleaningSqlCompiler.qualified(parts[0], parts[1], parts[2]);
            // Digit strings too long for a long throw NumberFormatException, which becomes the
            // same evidence error.
            try {
                return new BackupEvidence(parts[0], parts[1], parts[2], parts[3],
                        Long.parseLong(parts[4]), Long.parseLong(parts[5]),
                        Long.parseLong(parts[6]));
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("TRANSFORMATION_BACKUP_EVIDENCE_INVALID", exception);
            }
        }
    }

    /**
     * Mutable record of how far a writeback got, filled in by the execute methods and turned into
     * ExecutionFacts at the end and at each Hive stage. Counts are boxed so null means that step
     * was not reached.
     */
    private static final class Progress {
        String stage = "VALIDATION";
        /**
         * Set just before the overwrite runs; once true, later failures are reported as possibly
         * written.
         */
        boolean possibleWrite;
        String backup;
        String schema;
        Long backupRows;
        Long writtenRows;

        /**
         * The timestamp slot is filled for SUCCEEDED, and for any other state except UNKNOWN only
         * while possibleWrite is false; UNKNOWN, or a failure after the overwrite was dispatched,
         * leaves it null.
         */
        ExecutionFacts facts(State state) {
            return new ExecutionFacts(stage, possibleWrite, backup, schema, backupRows,
                    writtenRows, state != State.UNKNOWN
                            && (state == State.SUCCEEDED || !possibleWrite)
                            ? LocalDateTime.now() : null);
        }
    }
}
