/*
 * Provides batch-job submission and observation as a remote service. Both operations first require
 * a fresh workflow grant for the actor and organisation, then look up the data source in that
 * scope. Submit checks the source version, capability and target, builds a job with resolved
 * secrets, and sends it under an identity and name derived from the command. Observe recomputes
 * the expected job id from the same identity and accepts engine evidence only when both id and
 * name match. Runtime failures and linkage errors become UNKNOWN results rather than being thrown.
 */
package cn.bririro.datagov.integration.batchingestion;

import cn.bririro.datagov.integration.api.DataCollectionIntegrationService;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.scheduling.BatchJobExecutionService;
import cn.bririro.datagov.integration.datasource.DataSourceAccessScope;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;
import cn.bririro.datagov.integration.m2.M2SecretReader;
import cn.bririro.datagov.integration.m2.SeaTunnelAdapter;
import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.time.LocalDateTime;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;

import tools.jackson.databind.node.ObjectNode;

@DubboService(timeout = 60_000, retries = 0)
public class BatchJobExecutionDubboService implements BatchJobExecutionService {
    private final DataSourceRegistry sources;
    private final SeaTunnelAdapter seaTunnel;
    private final M2SecretReader secrets;
    private final M3BatchTargetVerifier targets;
    @DubboReference(check = false, timeout = 5000, retries = 0)
    private RemoteUserService users;

    public BatchJobExecutionDubboService(DataSourceRegistry sources, SeaTunnelAdapter seaTunnel,
            M2SecretReader secrets) {
        this.sources = sources;
        this.seaTunnel = seaTunnel;
        this.secrets = secrets;
        this.targets = new M3BatchTargetVerifier(secrets, null);
    }

    @Override
    public Result submit(Command c) {
        try {
            require(c.actorId(), c.orgId());
            String identity = identity(c.orgId(), c.jobId(), c.executionId(), c.requestId(), c.ownerSha256());
            DataSourceView source = sources.find(new DataSourceAccessScope(c.actorId(), c.orgId()), c.sourceId());
            // A missing source, or one whose version differs from the command's, fails before any
            // job is built.
            if (source == null || source.version() != c.sourceVersion()) return failed("BATCH_JOB_SOURCE_CHANGED");
            // Capability is evaluated for a MYSQL source feeding a DORIS target.
            var capability = M3CollectionJobFactory.batchCapability(source, c.sourceId(),
                    c.target().resourceId(), "MYSQL", "DORIS", c.snapshot(), c.target());
            if (!capability.supported()) return failed(capability.errorCode());
            var target = targets.verify(c.target(), c.snapshot());
            if (!target.supported()) return failed(target.errorCode());
            ObjectNode job = M3CollectionJobFactory.batchJob(source, secrets.resolve(source.secretRef()),
                    c.target(), secrets.resolve(c.target().secretRef()), c.snapshot());
            // The identity and owner hash go to the adapter with the job; its status name, job id
            // and error code are passed back unchanged.
            SeaTunnelAdapter.JobResult result = seaTunnel.submitTracked(identity, c.ownerSha256(),
                    name(c.jobId(), c.executionId(), c.ownerSha256()), job);
            return new Result(result.status().name(), result.jobId(), result.errorCode(), LocalDateTime.now());
        } catch (RuntimeException | LinkageError ex) {
            return new Result("UNKNOWN", null, "BATCH_JOB_SUBMISSION_UNKNOWN", LocalDateTime.now());
        }
    }

    @Override
    public Result observe(Observation c) {
        try {
            require(c.actorId(), c.orgId());
            if (sources.find(new DataSourceAccessScope(c.actorId(), c.orgId()), c.sourceId()) == null) {
                return new Result("UNKNOWN", c.externalJobId(), "BATCH_JOB_SOURCE_UNAVAILABLE",
                        LocalDateTime.now());
            }
            // The expected external id is the decimal form of the stable id derived from the same
            // identity submit used, so it can be recomputed from the observation alone.
            String expected = Long.toString(DataCollectionIntegrationService.stableJobId(identity(c.orgId(),
                    c.jobId(), c.executionId(), c.requestId(), c.ownerSha256())));
            // A supplied id that differs is a hard mismatch; a null id is allowed and the expected
            // id is queried.
            if (c.externalJobId() != null && !expected.equals(c.externalJobId())) {
                return failed("BATCH_JOB_ID_MISMATCH");
            }
            SeaTunnelAdapter.JobInfoResult result = seaTunnel.queryJob(expected);
            // Evidence counts only if the engine reports the expected id and the name built for
            // this job, execution and owner hash; otherwise the result is UNKNOWN.
            if (!expected.equals(result.jobId()) || !name(c.jobId(), c.executionId(), c.ownerSha256())
                    .equals(result.jobName())) {
                return new Result("UNKNOWN", c.externalJobId(), "BATCH_JOB_EVIDENCE_UNAVAILABLE",
                        LocalDateTime.now());
            }
            // The engine's own observation time is returned, not the current time.
            return new Result(result.status().name(), expected, result.errorCode(),
                    result.observedAt());
        } catch (RuntimeException | LinkageError ex) {
            return new Result("UNKNOWN", c.externalJobId(), "BATCH_JOB_OBSERVATION_UNKNOWN",
                    LocalDateTime.now());
        }
    }

    /**
     * The grant must be allowed, match actor, org and BATCH_JOB purpose, and have been checked at
     * most 30 seconds ago and at most 5 seconds ahead. A grant checked 31 seconds ago is denied.
     * The exception is caught by either caller and becomes an UNKNOWN result.
     */
    private void require(long actor, long org) {
        var grant = users.resolveWorkflowActor(actor, org, "BATCH_JOB");
        if (grant == null || !grant.allowed() || grant.userId() != actor
                || grant.deptId() != org || !"BATCH_JOB".equals(grant.purpose())
                || grant.checkedAt() == null
                || grant.checkedAt().isBefore(Instant.now().minusSeconds(30))
                || grant.checkedAt().isAfter(Instant.now().plusSeconds(5))) {
            throw new IllegalStateException("WORKFLOW_EXECUTION_DENIED");
        }
    }

    /**
     * The same organisation, job, execution, request and owner hash always yield the same
     * identity, which is what lets observe match submit.
     */
    static String identity(long org, long job, long execution, String request, String sha) {
        return DataCollectionIntegrationService.executionIdentity(org, "BATCH_JOB", job, execution,
                sha, "SUBMIT", request, "batch-job:" + job + ":" + execution);
    }

    /**
     * For job 7 and execution 3 the name ends in _7_3_ followed by the owner hash.
     */
    static String name(long job, long execution, String sha) {
        return "aixun_batch_job_" + job + "_" + execution + "_" + sha;
    }

    /**
     * Failure results carry no external job id.
     */
    private static Result failed(String code) {
        return new Result("FAILED", null, code, LocalDateTime.now());
    }
}
