package cn.bririro.datagov.integration.api.codedevelopment;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/** SQL analysis and bounded read-only debug runs of one SELECT on Doris or Hive, through a connection profile. */
public interface CodeDevelopmentIntegrationService {

    SqlAnalysis analyze(SqlAnalysisCommand command);

    DebugResult preview(DebugCommand command);

    DebugResult execute(DebugCommand command);

    CancelResult cancel(CancelCommand command);

    enum State { SUCCEEDED, FAILED, CANCELED, UNKNOWN }

    enum EngineType { DORIS, HIVE }

    /** Where and as whom to connect; the password is read from {@code secretRef}. */
    record ConnectionProfile(EngineType engineType, String endpointHost, int endpointPort, String serviceAccount,
                             String secretRef, boolean tlsEnabled, boolean readOnly, List<QueryNamespace> namespaces)
            implements Serializable {}

    record QueryNamespace(String catalogName, String namespaceName) implements Serializable {}

    /** A table the SQL may read, written in the SQL as {@code catalog.namespace.object}. */
    record AllowedTable(long tableFileId, String catalogName, String namespaceName, String objectName)
            implements Serializable {}

    /** A value for {@code :name} in the SQL; {@code valueType} is STRING, LONG, DECIMAL, BOOLEAN, DATE or TIMESTAMP. */
    record ParameterBinding(String name, String valueType, String value) implements Serializable {}

    record QueryTable(String catalogName, String namespaceName, String objectName) implements Serializable {

        public String qualifiedName() {
            return catalogName + "." + namespaceName + "." + objectName;
        }
    }

    /** Unqualified tables are read in {@code defaultNamespace}. */
    record SqlAnalysisCommand(String sql, QueryNamespace defaultNamespace) implements Serializable {}

    /** The SQL with every table written {@code `catalog`.`namespace`.`object`}, and the tables it reads. */
    record SqlAnalysis(String normalizedSql, List<QueryTable> tables, String errorCode, String errorSummary)
            implements Serializable {}

    /** One run: {@code sqlSha256} is the SHA-256 of {@code sql}; at most 100 rows, 1 MiB and 5 seconds. */
    record DebugCommand(String requestId, long actorId, ConnectionProfile connection, String sql, String sqlSha256,
                        List<ParameterBinding> parameters, List<AllowedTable> allowedTables, int maximumRows,
                        long maximumBytes, int timeoutSeconds) implements Serializable {}

    record DebugResult(State state, List<String> columns, List<Map<String, String>> rows, int rowCount, long bytes,
                       boolean truncated, String errorCode, String errorSummary, LocalDateTime observedAt)
            implements Serializable {}

    record CancelCommand(String requestId, long actorId) implements Serializable {}

    record CancelResult(State state, boolean canceled, LocalDateTime observedAt) implements Serializable {}
}
