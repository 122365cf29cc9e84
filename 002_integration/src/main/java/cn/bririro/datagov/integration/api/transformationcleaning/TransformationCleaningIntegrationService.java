package cn.bririro.datagov.integration.api.transformationcleaning;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/** Cleaning, standardization and masking rules from a source table into an output table on Doris or Hive. */
public interface TransformationCleaningIntegrationService {

    ValidationResult validate(ValidationCommand command);

    PreviewResult preview(PreviewCommand command);

    ExecutionResult writeback(WritebackCommand command);

    ExecutionResult compensate(CompensationCommand command);

    ExecutionResult observeWriteback(ExecutionObservation request);

    enum State { SUCCEEDED, FAILED, UNSUPPORTED, UNKNOWN }

    enum StandardizationOperation { DIRECT_COPY, TEXT_TRIM, TEXT_CASE, TEXT_MASK, TEXT_REPLACE, TEXT_FORMAT_MASK }

    enum CompletionOperation { DEFAULT_VALUE, DICTIONARY_REPLACE }

    enum DictionaryValueMode { CODE_TO_NAME, NAME_TO_CODE, SOURCE_TO_STANDARD }

    enum MatchMode { EXACT }

    enum KeepPriority { FIRST, LAST, LOWEST_NULL_COUNT, HIGHEST_WEIGHT }

    /** Where and as whom to connect; the password is read from {@code secretRef}. */
    record ConnectionProfile(String endpointHost, int endpointPort, String serviceAccount, String secretRef,
                             boolean tlsEnabled) implements Serializable {}

    /** {@code type} is BOOLEAN, TINYINT, SMALLINT, INT, BIGINT, FLOAT, DOUBLE, DECIMAL, STRING, VARCHAR, CHAR, DATE, TIMESTAMP or DATETIME. */
    record Column(String name, String type, Integer precision, boolean nullable) implements Serializable {}

    record TableReference(long tableFileId, String catalogName, String namespaceName, String objectName,
                          List<Column> columns) implements Serializable {}

    /** {@code effectiveEngine} is DORIS or HIVE. */
    record ExecutionContext(String effectiveEngine, ConnectionProfile connection, TableReference source,
                            TableReference output) implements Serializable {}

    /** Masking rules carry {@code policySha256} and {@code bindingSha256} in {@code parameters}. */
    record StandardizationRule(String sourceField, String targetField, StandardizationOperation operation,
                               Map<String, String> parameters) implements Serializable {}

    /** A dictionary over 100 entries needs its publication, version, content digest, label and value mode. */
    record CompletionRule(String field, CompletionOperation operation, String defaultValue,
                          Map<String, String> dictionary, Long dictionaryPublicationId, Integer dictionaryVersion,
                          String dictionaryContentSha256, String dictionaryLabel,
                          DictionaryValueMode dictionaryValueMode, String dictionarySourceSystemRef)
            implements Serializable {}

    record DeduplicationRule(List<String> keyFields, MatchMode matchMode, KeepPriority keepPriority,
                             Map<String, BigDecimal> weights) implements Serializable {}

    record RuleSnapshot(List<StandardizationRule> standardizationRules, List<CompletionRule> completionRules,
                        List<DeduplicationRule> deduplicationRules, List<Map<String, String>> dirtyIsolationRules)
            implements Serializable {}

    record ValidationCommand(ExecutionContext execution, RuleSnapshot rules) implements Serializable {}

    record ValidationResult(State state, String errorCode, String errorSummary) implements Serializable {}

    /** At most 100 rows, 1 MiB and 5 seconds. */
    record PreviewCommand(String requestId, long actorId, long sourceTableFileId, long outputTableFileId,
                          String snapshotSha256, ExecutionContext execution, RuleSnapshot rules, int maximumRows,
                          long maximumBytes, int timeoutSeconds) implements Serializable {}

    record FieldDifference(String field, String before, String after) implements Serializable {}

    /** {@code rowKey} is the SHA-256 of the row's values before the rules. */
    record RowDifference(String rowKey, List<FieldDifference> differences) implements Serializable {}

    record PreviewResult(State state, boolean previewed, List<RowDifference> rows, int rowCount, long bytes,
                         boolean truncated, String evidenceRef, String errorCode, String errorSummary,
                         LocalDateTime observedAt, int dictionaryMatched, int dictionaryUnmatched,
                         String dictionaryIsolation) implements Serializable {

        public PreviewResult(State state, boolean previewed, List<RowDifference> rows, int rowCount, long bytes,
                             boolean truncated, String evidenceRef, String errorCode, String errorSummary,
                             LocalDateTime observedAt) {
            this(state, previewed, rows, rowCount, bytes, truncated, evidenceRef, errorCode, errorSummary, observedAt,
                    0, 0, null);
        }
    }

    record WritebackCommand(String requestId, long actorId, long orgId, long sourceTableFileId, long outputTableFileId,
                            long snapshotId, String snapshotSha256, ExecutionContext execution, RuleSnapshot rules)
            implements Serializable {}

    /**
     * Asks to undo a Doris writeback: the evidence is checked against the output table, but no restore runs; the
     * answer is FAILED TRANSFORMATION_RECOVERY_EXCLUSION_UNPROVEN, pointing at the backup for a manual restore.
     */
    record CompensationCommand(String requestId, long sourceTableFileId, long outputTableFileId,
                               String successfulExternalRequestId, String successfulEvidenceRef,
                               String successfulSnapshotSha256, ExecutionContext execution, RuleSnapshot previousRules)
            implements Serializable {}

    /** Reads back the receipt of a Hive writeback by its full business key. */
    record ExecutionObservation(String requestId, long actorId, long orgId, long outputTableFileId, long snapshotId,
                                String snapshotSha256) implements Serializable {}

    /** How far a writeback got: its stage, whether the output may have been written, and its backup. */
    record ExecutionFacts(String stage, boolean possibleWrite, String backupObject, String schemaSha256,
                          Long backupRows, Long writtenRows, LocalDateTime settledAt) implements Serializable {}

    record ExecutionResult(State state, boolean retryable, String externalRequestId, String evidenceRef,
                           String errorCode, String errorSummary, LocalDateTime observedAt, ExecutionFacts facts)
            implements Serializable {

        public ExecutionResult(State state, boolean retryable, String externalRequestId, String evidenceRef,
                               String errorCode, String errorSummary, LocalDateTime observedAt) {
            this(state, retryable, externalRequestId, evidenceRef, errorCode, errorSummary, observedAt, null);
        }
    }
}
