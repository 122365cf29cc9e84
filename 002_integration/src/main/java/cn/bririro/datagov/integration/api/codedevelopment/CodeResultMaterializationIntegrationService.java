package cn.bririro.datagov.integration.api.codedevelopment;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/** Writes the result of one read-only SELECT into a new or registered Doris table: preflight, then execute. */
public interface CodeResultMaterializationIntegrationService {

    PreflightResult preflight(PreflightCommand command);

    ExecutionResult execute(ExecutionCommand command);

    enum State { SUCCEEDED, FAILED, UNKNOWN }

    enum TargetMode { NEW_TABLE, EXISTING_TABLE }

    /** A Doris endpoint; {@code endpointIdentity} (64 hex) names it, the password is read from {@code secretRef}. */
    record ConnectionProfile(String endpointHost, int endpointPort, String endpointIdentity, String serviceAccount,
                             String secretRef, long credentialVersion, boolean tlsEnabled) implements Serializable {}

    record ParameterBinding(String name, String valueType, String value) implements Serializable {}

    record SourceColumn(String name, String comment) implements Serializable {}

    /** A table the SELECT may read, with its registered columns. */
    record SourceTable(long tableFileId, String catalogName, String namespaceName, String objectName,
                       List<SourceColumn> columns) implements Serializable {}

    record Column(String name, String sourceAlias, String comment, String nativeType, boolean nullable,
                  Integer precision, Integer scale) implements Serializable {

        /** A result column as the driver describes it. */
        public Column(String name, String nativeType, boolean nullable, Integer precision, Integer scale) {
            this(name, null, null, nativeType, nullable, precision, scale);
        }
    }

    /** A NEW_TABLE target has a comment and no file, version or columns; an EXISTING_TABLE one the reverse. */
    record Target(TargetMode mode, String catalogName, String namespaceName, String objectName, String tableComment,
                  Long tableFileId, Long tableVersion, Long layerId, Long layerVersion, List<Column> existingColumns)
            implements Serializable {}

    record PreflightCommand(String requestId, long actorId, ConnectionProfile queryConnection,
                            ConnectionProfile writeConnection, String sql, String sqlSha256,
                            List<ParameterBinding> parameters, List<SourceTable> sources, Target target,
                            int timeoutSeconds) implements Serializable {}

    record PreflightResult(State state, List<Column> outputColumns, List<Column> targetColumns, boolean executable,
                           String externalObjectId, String evidenceSha256, String errorCode, String errorSummary,
                           LocalDateTime observedAt) implements Serializable {}

    /** The earlier attempt whose table was created while its write stayed unconfirmed. */
    record RecoveryProof(String requestId, long requestVersion, long originalAffectedRows, String originalErrorCode,
                         String externalObjectId, String preflightEvidenceSha256) implements Serializable {}

    /** {@code expectedOutputColumns} and {@code preflightEvidenceSha256} are those the preflight answered. */
    record ExecutionCommand(String requestId, long actorId, ConnectionProfile writeConnection, String sql,
                            String sqlSha256, List<ParameterBinding> parameters, List<SourceTable> sources,
                            Target target, List<Column> expectedOutputColumns, String preflightEvidenceSha256,
                            RecoveryProof recoveryProof, int timeoutSeconds) implements Serializable {}

    record ExecutionResult(State state, long affectedRows, String externalObjectId, String evidenceSha256,
                           String errorCode, String errorSummary, LocalDateTime observedAt) implements Serializable {}
}
