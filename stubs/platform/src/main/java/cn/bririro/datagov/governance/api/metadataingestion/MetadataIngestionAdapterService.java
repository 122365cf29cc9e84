// Stand-in for the governance service's metadata ingestion adapter API.
package cn.bririro.datagov.governance.api.metadataingestion;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

public interface MetadataIngestionAdapterService {

    /** Tests the connection to a source through the metadata platform. */
    AdapterResult verify(VerifyCommand command);

    /** {@link #verify} for a registered source, resolved from its binding. */
    AdapterResult verifyBound(BoundVerifyCommand command);

    /** Checks, read-only, that a bound source's pipeline, service and product table are the expected ones. */
    AdapterResult resolveBoundIdentity(BoundIdentityCommand command);

    /** Registers the source's database service and its metadata ingestion pipeline, and deploys it. */
    AdapterResult submit(SubmitCommand command);

    /** Deploys the already registered service's pipeline again for a registered source. */
    AdapterResult submitBound(BoundSubmitCommand command);

    /** Starts a run of a pipeline. */
    AdapterResult trigger(TriggerCommand command);

    /** {@link #trigger} once the binding still holds. */
    AdapterResult triggerBound(BoundTriggerCommand command);

    /** Reads the state of one run of a pipeline, by run id or by a start-time window. */
    AdapterResult status(StatusQuery query);

    enum AdapterStatus { READY, SUBMITTED, RUNNING, SUCCEEDED, FAILED, UNKNOWN }

    /** What the adapter observed; ids are those of the metadata platform. */
    record AdapterResult(AdapterStatus status, String externalServiceId, String externalServiceName,
                         String externalPipelineId, String externalPipelineFqn, String externalRunId,
                         String errorCode, String message, LocalDateTime observedAt, Long assetCount,
                         Long lineageCount) implements Serializable {

        public AdapterResult(AdapterStatus status, String externalServiceId, String externalServiceName,
                             String externalPipelineId, String externalPipelineFqn, String externalRunId,
                             String errorCode, String message, LocalDateTime observedAt) {
            this(status, externalServiceId, externalServiceName, externalPipelineId, externalPipelineFqn,
                    externalRunId, errorCode, message, observedAt, null, null);
        }
    }

    /** A registered source at a known version, bound to an ingestion for an actor of an organisation. */
    record DataSourceBinding(long actorId, long orgId, long sourceDataSourceId, long sourceDataSourceVersion)
            implements Serializable {}

    /** A JDBC source as the ingestion connects to it; the password stays behind {@code secretRef}. */
    record MySqlConnection(String connectorType, String hostPort, String databaseSchema, String username,
                           String secretRef) implements Serializable {}

    record FilterPattern(List<String> includes, List<String> excludes) implements Serializable {}

    record VerifyCommand(String requestId, String connectorName, MySqlConnection connection)
            implements Serializable {}

    record BoundVerifyCommand(String requestId, String connectorName, DataSourceBinding binding)
            implements Serializable {}

    record SubmitCommand(String requestId, String connectorName, MySqlConnection connection,
                         FilterPattern databaseFilter, FilterPattern schemaFilter, FilterPattern tableFilter,
                         boolean incremental, String scheduleInterval, String timezone) implements Serializable {}

    record BoundSubmitCommand(String requestId, String connectorName, DataSourceBinding binding,
                              String registeredExternalServiceName, FilterPattern databaseFilter,
                              FilterPattern schemaFilter, FilterPattern tableFilter, boolean incremental,
                              String scheduleInterval, String timezone) implements Serializable {}

    record TriggerCommand(String requestId, String externalPipelineId) implements Serializable {}

    record BoundTriggerCommand(String requestId, DataSourceBinding binding, String externalPipelineId)
            implements Serializable {}

    record BoundIdentityCommand(DataSourceBinding binding, String expectedPipelineId, String expectedPipelineFqn,
                                String expectedDatabase, String expectedTable) implements Serializable {}

    record StatusQuery(String externalPipelineId, String externalPipelineFqn, String externalRunId,
                       Long startedAfterEpochMillis, Long startedBeforeEpochMillis) implements Serializable {}
}
