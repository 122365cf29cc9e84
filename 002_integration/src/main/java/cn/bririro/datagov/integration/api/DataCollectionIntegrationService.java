package cn.bririro.datagov.integration.api;

import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.List;

/** Batch and file collection through SeaTunnel. */
public interface DataCollectionIntegrationService {

    /**
     * The SeaTunnel job id of an external action: the first 63 bits of the SHA-256 of the action key, so the
     * same action always names the same job. Never zero.
     */
    static long stableJobId(String externalActionKey) {
        if (externalActionKey == null || externalActionKey.isBlank()) {
            throw new IllegalArgumentException("external action key is required");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(externalActionKey.getBytes(StandardCharsets.UTF_8));
            long id = ByteBuffer.wrap(digest).getLong() & Long.MAX_VALUE;
            return id == 0 ? 1 : id;
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The key of one execution of an owner's snapshot: every part in order, joined by {@code |}. The same request
     * for the same action gives the same key, and so the same SeaTunnel job.
     */
    static String executionIdentity(long orgScopeId, String ownerType, long ownerId, long snapshotId,
                                    String snapshotSha256, String action, String requestId, String externalActionKey) {
        return String.join("|", Long.toString(orgScopeId), ownerType, Long.toString(ownerId),
                Long.toString(snapshotId), snapshotSha256, action, requestId, externalActionKey);
    }

    List<DataSourceObjects.Column> sourceSchema(SourceSchemaRequest request);

    LakehouseDirectoryResult validateLakehouseDirectory(LakehouseDirectoryRequest request);

    VisualReferenceResult validateVisualReferences(VisualReferenceRequest request);

    VisualPreviewResult previewVisual(VisualPreviewRequest request);

    BatchCapabilityResult checkBatchCapabilities(BatchCapabilityRequest request);

    BatchSubmissionResult submitBatch(BatchSubmissionRequest request);

    BatchCheckpointResult batchCheckpoint(BatchCheckpointRequest request);

    BatchObservationResult observeBatch(BatchObservationRequest request);

    BatchSubmissionResult resumeBatch(BatchResumeRequest request);

    BatchArrivalResult validateBatchArrival(BatchArrivalRequest request);

    FileCapabilityResult checkFileCapability(FileCapabilityRequest request);

    FileSubmissionResult submitFile(FileSubmissionRequest request);

    FileBatchResult observeFileBatches(FileBatchRequest request);

    FileActionResult quarantineFile(FileActionRequest request);

    FileActionResult retransmitFile(FileActionRequest request);

    /** Whether the submit request left this service: NOT_SENT before any SeaTunnel call, else UNCONFIRMED. */
    enum SubmissionEvidence { NOT_SENT, UNCONFIRMED }

    enum TargetFieldReason { MISSING_COLUMN, DUPLICATE_TARGET, UNKNOWN_METADATA, DECIMAL_PRECISION, CHARACTER_LENGTH, TYPE_MISMATCH }

    /** The Doris or Hive target a batch or file job writes to, as its owner authorised it. */
    record StorageExecutionProfile(long resourceId, Long spaceId, String resourceType, String externalSpaceId,
                                   String catalogName, String locationUri, String endpointHost, int endpointPort,
                                   boolean tlsEnabled, String serviceAccount, String secretRef, String metastoreUri)
            implements Serializable {}

    /** One source field's way into its target field; the source facts are those the source schema read reported. */
    record BatchFieldExecution(String sourceField, String sourceType, String sourceNativeType, Integer sourcePrecision,
                               Integer sourceScale, Long sourceOctetLength, int order, String targetField,
                               String targetType, String transform, String defaultValue, String filterOperator,
                               List<String> filterValues) implements Serializable {}

    record BatchExecutionSnapshot(String sourceObject, String targetObject, String mode, String incrementalField,
                                  String partitionField, int parallelism, boolean checkpointEnabled,
                                  Integer checkpointIntervalSeconds, List<BatchFieldExecution> mappings)
            implements Serializable {}

    record SourceSchemaRequest(long actorId, long orgId, long sourceId, String catalog, String table)
            implements Serializable {}

    record LakehouseDirectoryRequest(long actorId, long orgScopeId, String externalDirectoryId, String engineType,
                                     String catalogName, String namespaceName, String locationUri, String storageFormat,
                                     long storageResourceId, long storageSpaceId, StorageExecutionProfile storageProfile)
            implements Serializable {}

    record LakehouseDirectoryResult(String status, String externalDirectoryId, String errorCode, int retryCount,
                                    LocalDateTime observedAt) implements Serializable {}

    record VisualReferenceRequest(long actorId, long orgScopeId, List<Long> sourceDataSourceIds,
                                  long targetStorageResourceId, long targetStorageSpaceId) implements Serializable {}

    record VisualReferenceResult(String status, String errorCode) implements Serializable {}

    /** Sample rows of one table of a MySQL source, limited to the named fields (all when none are named). */
    record VisualPreviewRequest(long actorId, long orgScopeId, long sourceDataSourceId, String catalog, String table,
                                List<String> fields, int limit) implements Serializable {}

    /** {@code truncated}: more rows follow; masked cells read {@code ***}. */
    record VisualPreviewResult(String status, String sourceStatus, List<String> columns, boolean truncated,
                               List<List<String>> rows, String errorCode, String errorSummary, LocalDateTime observedAt)
            implements Serializable {}

    record BatchCapabilityRequest(long actorId, long orgScopeId, long taskId, long sourceRefId, long targetRefId,
                                  String sourceConnector, String targetConnector, String externalActionKey,
                                  BatchExecutionSnapshot snapshot, StorageExecutionProfile targetProfile)
            implements Serializable {}

    /** The source, data and target answers (SUPPORTED, UNSUPPORTED or UNKNOWN), valid until {@code expiresAt}. */
    record BatchCapabilityResult(String source, String data, String target, LocalDateTime checkedAt,
                                 LocalDateTime expiresAt, String errorCode, String errorSummary,
                                 TargetFieldIssue fieldIssue) implements Serializable {

        public BatchCapabilityResult(String source, String data, String target, LocalDateTime checkedAt,
                                     LocalDateTime expiresAt, String errorCode, String errorSummary) {
            this(source, data, target, checkedAt, expiresAt, errorCode, errorSummary, null);
        }
    }

    /** A target field that does not fit its mapping. */
    record TargetFieldIssue(String field, String declaredType, String actualType, TargetFieldReason reason)
            implements Serializable {

        /** A summary naming the field, or null when the field is no plain identifier. */
        public String safeSummary() {
            if (field == null || reason == null || !field.matches("[A-Za-z_][A-Za-z0-9_$]{0,127}")) return null;
            return "目标字段“" + field + "”" + switch (reason) {
                case MISSING_COLUMN -> "缺失或未映射且不可为空";
                case DUPLICATE_TARGET -> "被多个字段映射";
                case UNKNOWN_METADATA -> "的类型或可空性无法读取";
                case DECIMAL_PRECISION -> "的精度不足";
                case CHARACTER_LENGTH -> "的长度不足";
                case TYPE_MISMATCH -> "的类型与映射不一致";
            };
        }
    }

    record BatchSubmissionRequest(long actorId, long orgScopeId, long taskId, long runId, long snapshotId,
                                  String snapshotSha256, String requestId, String externalActionKey, String batchNo,
                                  long sourceRefId, long targetRefId, String sourceConnector, String targetConnector,
                                  BatchExecutionSnapshot snapshot, StorageExecutionProfile targetProfile)
            implements Serializable {}

    record BatchResumeRequest(long actorId, long orgScopeId, long taskId, long parentRunId, long resumedRunId,
                              long snapshotId, String snapshotSha256, String requestId, String externalActionKey,
                              String batchNo, String externalJobId, String checkpointId, long sourceRefId,
                              long targetRefId, String sourceConnector, String targetConnector,
                              BatchExecutionSnapshot snapshot, StorageExecutionProfile targetProfile)
            implements Serializable {}

    /** {@code evidence} is null where the answer does not say whether the request was sent. */
    record BatchSubmissionResult(String externalJobId, String sourceStatus, String status, boolean retryable,
                                 String errorCode, String errorSummary, SubmissionEvidence evidence)
            implements Serializable {

        public BatchSubmissionResult(String externalJobId, String sourceStatus, String status, boolean retryable,
                                     String errorCode, String errorSummary) {
            this(externalJobId, sourceStatus, status, retryable, errorCode, errorSummary, null);
        }
    }

    record BatchCheckpointRequest(long taskId, long runId, long snapshotId, String externalJobId,
                                  String externalActionKey) implements Serializable {}

    record BatchCheckpointResult(long runId, String externalJobId, boolean completed, String checkpointId,
                                 long sequence, LocalDateTime observedAt, String evidenceRef, String errorCode,
                                 String errorSummary) implements Serializable {}

    /** {@code runType}: NORMAL for a submitted run, RETRY for a resumed one. */
    record BatchObservationRequest(long actorId, long orgScopeId, long sourceRefId, long taskId, long runId,
                                   long snapshotId, String snapshotSha256, String runType, String externalJobId)
            implements Serializable {}

    record BatchObservationResult(long taskId, long runId, long snapshotId, String externalJobId, String sourceStatus,
                                  String status, boolean retryable, String errorCode, String errorSummary,
                                  LocalDateTime observedAt) implements Serializable {}

    record BatchArrivalRequest(long taskId, long runId, long snapshotId, String externalJobId,
                               String externalActionKey, String batchNo) implements Serializable {}

    record BatchArrivalResult(String batchNo, Long sourceCount, Long targetCount, String checksum,
                              Long duplicateCount, LocalDateTime observedAt, String evidenceRef, boolean retryable,
                              String errorCode, String errorSummary) implements Serializable {}

    record FileSchemaField(String sourceField, String targetField, String fieldType, boolean nullable, int order)
            implements Serializable {}

    /**
     * A file intake: an HTTPS JSON API ({@code API_SAAS}) or a directory of the controlled file store
     * ({@code SHARED_DIRECTORY}), into a Doris table.
     */
    record FileExecutionSnapshot(String sourceType, String sourceRef, String apiConnector, String endpoint,
                                 String authMode, String secretRef, String paginationMode, String paginationField,
                                 String cursorResponseField, Integer maxPages, Integer rateLimitPerMinute,
                                 String incrementalMarker, String relativePath, String fileNamePattern,
                                 Long maximumFileSizeBytes, String responseContentField, List<String> formats,
                                 Long targetStorageResourceId, Long targetStorageSpaceId, String targetObject,
                                 List<FileSchemaField> schema) implements Serializable {}

    record FileCapabilityRequest(long actorId, long orgScopeId, FileExecutionSnapshot snapshot,
                                 StorageExecutionProfile targetProfile) implements Serializable {}

    /** The connector, source and network answers (SUPPORTED, UNSUPPORTED or UNKNOWN), valid until {@code expiresAt}. */
    record FileCapabilityResult(String connector, String source, String network, LocalDateTime checkedAt,
                                LocalDateTime expiresAt, String errorCode, String errorSummary) implements Serializable {}

    record FileSubmissionRequest(long actorId, long orgScopeId, long intakeId, long runId, long snapshotId,
                                 String snapshotSha256, String requestId, String externalActionKey,
                                 FileExecutionSnapshot snapshot, StorageExecutionProfile targetProfile)
            implements Serializable {}

    record FileSubmissionResult(String externalJobId, String sourceStatus, String status, boolean retryable,
                                String errorCode, String errorSummary) implements Serializable {}

    record FileBatchRequest(long intakeId, long runId, long snapshotId, String externalJobId, String externalActionKey)
            implements Serializable {}

    /** One file a run took from the controlled store; {@code state} ACCEPTED, QUARANTINED or RETRANSMITTED. */
    record FileEvidence(String fileName, long sizeBytes, String sha256, String state) implements Serializable {}

    record FileBatchResult(List<FileEvidence> files, boolean retryable, String errorCode, String errorSummary)
            implements Serializable {}

    /** One file of a run's evidence, named with the SHA-256 the evidence gave for it. */
    record FileActionRequest(long actorId, long orgScopeId, long intakeId, long runId, long snapshotId,
                             String externalJobId, String fileName, String sha256) implements Serializable {}

    record FileActionResult(String fileName, String sourceStatus, String status, boolean retryable, String sha256,
                            LocalDateTime actedAt, String errorCode, String errorSummary) implements Serializable {}
}
