package cn.bririro.datagov.integration.api.tablefile;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/** Bounded DDL, directory, structure and preview on Doris and Hive tables, through a connection profile. */
public interface TableFileIntegrationService {

    MutationResult create(CreateCommand command);

    DirectoryResult browse(DirectoryCommand command);

    StructureResult structure(DirectoryCommand command, String expectedSha256);

    MutationResult updatePolicy(PolicyCommand command);

    MutationResult evolveSchema(SchemaCommand command);

    PreviewResult preview(PreviewCommand command);

    AnalyticsQuery.Result analytics(AnalyticsQuery.Command command);

    enum State { CONFIRMED, REJECTED, RETRYABLE, UNKNOWN }

    enum EngineType { DORIS, HIVE }

    enum EvidenceState { CONFIRMED, UNKNOWN }

    enum ObjectType { TABLE, EXTERNAL_TABLE, VIEW, MATERIALIZED_VIEW }

    /** DORIS_NATIVE for Doris; the Hive formats are written into STORED AS. */
    enum StorageFormat { DORIS_NATIVE, ORC, PARQUET }

    enum ColumnType { BOOLEAN, INT, BIGINT, DOUBLE, DECIMAL, CHAR, VARCHAR, STRING, DATE, DATETIME, TIMESTAMP }

    enum SchemaChangeType { ADD_NULLABLE_COLUMN, RENAME_COLUMN, WIDEN_TYPE }

    /** Where and as whom to connect; the password is read from {@code secretRef}. */
    record ConnectionProfile(EngineType engineType, String endpointHost, int endpointPort, String serviceAccount,
                             String secretRef, boolean tlsEnabled) implements Serializable {}

    record Column(String name, ColumnType type, Integer precision, Integer scale, boolean nullable, String comment)
            implements Serializable {}

    record Index(String name, String type, List<String> columns) implements Serializable {}

    record PartitionSpec(List<String> partitionColumns, List<String> clusterColumns, Integer bucketCount,
                         Long targetFileBytes, Integer maximumFiles, boolean smallFileExecutionRequested,
                         List<Index> indexes) implements Serializable {}

    record ViewSpec(String sourceCatalog, String sourceNamespace, String sourceObject, List<String> projectionColumns)
            implements Serializable {}

    record CreateCommand(long actorId, String requestId, ConnectionProfile connection, ObjectType objectType,
                         StorageFormat storageFormat, String catalogName, String namespaceName, String objectName,
                         List<Column> columns, PartitionSpec partitionSpec, ViewSpec viewSpec,
                         String physicalTableComment, String externalLocation) implements Serializable {}

    record PolicyCommand(long actorId, String requestId, ConnectionProfile connection, String catalogName,
                         String namespaceName, String objectName, PartitionSpec partitionSpec) implements Serializable {}

    record SchemaCommand(long actorId, String requestId, ConnectionProfile connection, ObjectType objectType,
                         String catalogName, String namespaceName, String objectName, SchemaChangeType changeType,
                         String columnName, String newName, ColumnType targetType, Integer precision, Integer scale)
            implements Serializable {}

    record PreviewCommand(long actorId, ConnectionProfile connection, String catalogName, String namespaceName,
                          String objectName, List<String> columns, int limit, long maximumBytes, int timeoutSeconds)
            implements Serializable {}

    record MutationResult(State state, boolean retryable, String externalObjectId, String errorCode,
                          String errorSummary, LocalDateTime observedAt) implements Serializable {}

    record PreviewResult(State state, List<String> columns, List<Map<String, String>> rows, long bytes,
                         boolean truncated, String errorCode, String errorSummary, LocalDateTime observedAt)
            implements Serializable {}

    /** Lists the tables of a namespace, or reads one table's columns when {@code objectName} is set. */
    record DirectoryCommand(long actorId, ConnectionProfile connection, String namespaceName, String objectName,
                            String keyword, int pageNum, int pageSize) implements Serializable {}

    record DirectoryColumn(String name, String nativeType, int precision, int scale, Boolean nullable,
                           String comment) implements Serializable {}

    record DirectoryResult(State state, List<String> tables, List<DirectoryColumn> columns, int total,
                           String errorSummary) implements Serializable {}

    record StructureColumn(String name, String nativeType, int precision, int scale, Boolean nullable,
                           EvidenceState nullableState, String keyMarker, EvidenceState keyMarkerState,
                           String defaultSummary, EvidenceState defaultState, String comment,
                           EvidenceState commentState) implements Serializable {}

    record StructureIndex(String name, String type, List<String> columns) implements Serializable {}

    /** A table's columns and inverted/ANN indexes with their hash, and what is known of its keys. */
    record StructureResult(State state, String structureSha256, List<StructureColumn> columns,
                           List<StructureIndex> invertedAnnIndexes, EvidenceState indexState,
                           EvidenceState primaryKeyState, EvidenceState uniqueKeyState,
                           EvidenceState foreignKeyState, EvidenceState relationState,
                           EvidenceState constraintState, String errorCode) implements Serializable {

        public static StructureResult unknown() {
            return new StructureResult(State.UNKNOWN, null, List.of(), null, EvidenceState.UNKNOWN,
                    EvidenceState.UNKNOWN, EvidenceState.UNKNOWN, EvidenceState.UNKNOWN, EvidenceState.UNKNOWN,
                    EvidenceState.UNKNOWN, "STRUCTURE_UNKNOWN");
        }
    }
}
