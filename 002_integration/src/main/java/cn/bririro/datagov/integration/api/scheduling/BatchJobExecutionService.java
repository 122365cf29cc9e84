package cn.bririro.datagov.integration.api.scheduling;

import cn.bririro.datagov.integration.api.DataCollectionIntegrationService.BatchExecutionSnapshot;
import cn.bririro.datagov.integration.api.DataCollectionIntegrationService.StorageExecutionProfile;

import java.io.Serializable;
import java.time.LocalDateTime;

/** Runs a scheduled MySQL-to-Doris batch job through SeaTunnel for the scheduler, and observes it. */
public interface BatchJobExecutionService {

    Result submit(Command command);

    Result observe(Observation observation);

    /** {@code sourceVersion}: the source's version the job was built from. */
    record Command(long actorId, long orgId, long jobId, long executionId, String requestId, String ownerSha256,
                   long sourceId, long sourceVersion, StorageExecutionProfile target, BatchExecutionSnapshot snapshot)
            implements Serializable {}

    record Observation(long actorId, long orgId, long jobId, long executionId, String requestId, String ownerSha256,
                       long sourceId, String externalJobId) implements Serializable {}

    /** {@code status}: a normalized external status name, or UNKNOWN. */
    record Result(String status, String externalJobId, String errorCode, LocalDateTime observedAt)
            implements Serializable {}
}
