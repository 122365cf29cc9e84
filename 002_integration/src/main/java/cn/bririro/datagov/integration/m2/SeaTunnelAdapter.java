/*
 * Drives a SeaTunnel REST endpoint for three kinds of work: idempotent tracked job submission with
 * polling, one-off status and checkpoint reads, and connection tests against external JDBC
 * sources. Tracked submission derives a numeric job id from an external action key and looks that
 * id up first. It posts only when no job exists, then polls /job-info once per second until a
 * terminal state or the attempt limit. REST calls use Basic auth whose password is resolved from
 * the secret reader each time a client is built. Failures mostly become result records with
 * UNKNOWN or FAILED status and an error code instead of exceptions, so callers can reconcile
 * later.
 */
package cn.bririro.datagov.integration.m2;

import cn.bririro.common.json.utils.JsonUtils;
import cn.bririro.datagov.integration.api.DataCollectionIntegrationService;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.datasource.DataSourceOracleProfile;
import cn.bririro.datagov.integration.secret.SecretResolutionException;

import java.net.http.HttpClient;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriBuilder;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Both fields are set once in the constructor; per-call state lives only in locals and in a
 * SubmissionAttempt created for each tracked submission.
 */
@Component
public class SeaTunnelAdapter {

    /**
     * Types accepted by testConnection; ORACLE is admitted by a separate check. Each type listed
     * here also needs a branch in jdbcUrl, driverClass and versionQuery, whose default branches
     * throw IllegalArgumentException, which testConnection reports as PLATFORM_TEST_UNKNOWN.
     */
    private static final Set<String> SUPPORTED_CONNECTION_TEST_TYPES = Set.of(
            "MYSQL", "POSTGRESQL", "MARIADB", "DORIS", "HIVE",
            "DAMENG", "SQLSERVER", "KINGBASE");

    private final M2IntegrationProperties properties;
    private final M2SecretReader secrets;

    public SeaTunnelAdapter(M2IntegrationProperties properties, M2SecretReader secrets) {
        this.properties = properties;
        this.secrets = secrets;
    }

    /**
     * Plain submission with no restore parameters; the private overload records how far HTTP got
     * and puts that phase on the result.
     */
    public JobResult submitTracked(
            String externalActionKey, String snapshotSha256, String jobName, ObjectNode job) {
        return submitTracked(externalActionKey, snapshotSha256, jobName, job, null, null);
    }

    /** Resubmits the job, restoring from a checkpoint of the given source job. */
    public JobResult resumeTracked(
            String externalActionKey,
            String snapshotSha256,
            String jobName,
            String restoreSourceJobId,
            ObjectNode job) {
        // With restoreMode CHECKPOINT, the submit request also gets restoreMode and
        // restoreSourceJobId query parameters. requireJobId checks the source id as 1 to 19 digits
        // while the submit URI is built; it is not checked when an existing job is found and
        // polled instead.
        return submitTracked(
                externalActionKey, snapshotSha256, jobName, job, "CHECKPOINT", restoreSourceJobId);
    }

    /**
     * Single status read for an already known job id, with no polling. A bare {"jobId": id} body,
     * HTTP 404 or HTTP 410 is reported as unavailable with a timestamp. Other HTTP errors, an
     * unreachable server and unexpected failures give UNKNOWN with distinct codes; any other body
     * is mapped by jobInfo.
     */
    public JobInfoResult queryJob(String externalJobId) {
        try {
            // client() throws IllegalStateException when the adapter is disabled, and requireJobId
            // throws for a null or non-numeric id; neither is a RestClientException, so both end
            // in the last catch as SEATUNNEL_JOB_INFO_UNKNOWN.
            JsonNode info = client().get()
                    .uri("/job-info/{jobId}", requireJobId(externalJobId))
                    .retrieve()
                    .body(JsonNode.class);
            if (info != null && documentedMissingJob(info, externalJobId)) {
                return jobInfoUnavailable(
                        externalJobId,
                        "NOT_FOUND",
                        "SEATUNNEL_JOB_NOT_FOUND",
                        "外部作业记录不可查询，无法确认是否已执行");
            }
            return jobInfo(info);
        } catch (RestClientResponseException exception) {
            // 404 and 410 both mean the record cannot be read; 410 gets its own expired-record
            // code. Neither counts as proof that the job never ran, so the status stays UNKNOWN
            // rather than FAILED.
            if (exception.getStatusCode().value() == 404 || exception.getStatusCode().value() == 410) {
                return jobInfoUnavailable(
                        externalJobId,
                        "HTTP_" + exception.getStatusCode().value(),
                        exception.getStatusCode().value() == 410
                                ? "SEATUNNEL_JOB_RECORD_EXPIRED" : "SEATUNNEL_JOB_NOT_FOUND",
                        "外部作业记录不可查询，无法确认是否已执行");
            }
            return new JobInfoResult(externalJobId, null, "HTTP_" + exception.getStatusCode().value(),
                    NormalizedExternalStatus.UNKNOWN, null, null, null,
                    "SEATUNNEL_JOB_INFO_REJECTED", "SeaTunnel拒绝作业状态查询");
        } catch (ResourceAccessException exception) {
            return new JobInfoResult(externalJobId, null, "UNREACHABLE",
                    NormalizedExternalStatus.UNKNOWN, null, null, null,
                    "SEATUNNEL_UNREACHABLE", "SeaTunnel不可达或响应超时，需对账");
        } catch (RuntimeException exception) {
            // RestClientResponseException and ResourceAccessException are both RestClientException
            // subtypes, so they must stay in the catches above this one. A RestClientException
            // that reaches here is a response that could not be read or converted, reported as
            // malformed.
            return new JobInfoResult(externalJobId, null, "UNKNOWN",
                    NormalizedExternalStatus.UNKNOWN, null, null, null,
                    exception instanceof RestClientException
                            ? "SEATUNNEL_JOB_INFO_MALFORMED" : "SEATUNNEL_JOB_INFO_UNKNOWN",
                    exception instanceof RestClientException
                            ? "外部状态响应格式不完整，需检查适配版本"
                            : "外部状态查询未完成，请检查服务配置");
        }
    }

    /**
     * Unlike the other UNKNOWN job-info results, this one stamps observedAt with the current local
     * time, recording when the absence or malformed body was seen.
     */
    private static JobInfoResult jobInfoUnavailable(
            String jobId, String source, String code, String summary) {
        return new JobInfoResult(jobId, null, source, NormalizedExternalStatus.UNKNOWN,
                null, null, LocalDateTime.now(), code, summary);
    }

    /**
     * Reads checkpoint state for a job and picks the latest COMPLETED checkpoint across all
     * pipelines. For example, pipelines whose latestCompleted timestamps are 100 and 200 give the
     * one at 200. A pipeline whose latestCompleted is missing, JSON null or in another status is
     * skipped. Every failure becomes completed=false through checkpointUnknown and is not thrown.
     */
    public CheckpointResult checkpoint(String externalJobId) {
        try {
            JsonNode response = client().get()
                    .uri("/jobs/checkpoints/{jobId}", requireJobId(externalJobId))
                    .retrieve()
                    .body(JsonNode.class);
            // The echoed jobId must equal the requested one. requireJobId has already rejected a
            // null id, so equals cannot be called on null here.
            if (response == null || !externalJobId.equals(response.path("jobId").asText())) {
                return checkpointUnknown(externalJobId, "SEATUNNEL_CHECKPOINT_RESPONSE_MISMATCH");
            }
            JsonNode pipelines = response.path("pipelines");
            JsonNode selected = null;
            if (pipelines.isArray()) {
                for (JsonNode pipeline : pipelines) {
                    JsonNode completed = pipeline.path("latestCompleted");
                    // A missing completedTimestamp reads as 0. Among pipelines with equal
                    // timestamps, the first qualifying one is kept because later ones are not
                    // strictly greater.
                    if (!completed.isMissingNode() && !completed.isNull()
                            && "COMPLETED".equals(completed.path("status").asText())
                            && (selected == null || completed.path("completedTimestamp").asLong()
                            > selected.path("completedTimestamp").asLong())) {
                        selected = completed;
                    }
                }
            }
            if (selected == null || selected.path("checkpointId").isMissingNode()) {
                return checkpointUnknown(externalJobId, "SEATUNNEL_CHECKPOINT_NOT_COMPLETED");
            }
            // asLong with a default returns that default for missing or non-numeric values. A
            // checkpointId below 0 or an updatedAt of 0 or less is therefore treated as malformed
            // instead of being reported as a real checkpoint.
            long checkpointId = selected.path("checkpointId").asLong(-1);
            long observedAt = response.path("updatedAt").asLong(0);
            if (checkpointId < 0 || observedAt <= 0) {
                return checkpointUnknown(externalJobId, "SEATUNNEL_CHECKPOINT_RESPONSE_MALFORMED");
            }
            return new CheckpointResult(externalJobId, true, Long.toString(checkpointId), checkpointId,
                    LocalDateTime.ofInstant(Instant.ofEpochMilli(observedAt), ZoneId.systemDefault()),
                    "seatunnel://jobs/" + externalJobId + "/checkpoints/" + checkpointId,
                    null, null);
        } catch (RestClientResponseException exception) {
            return checkpointUnknown(externalJobId, "SEATUNNEL_CHECKPOINT_REJECTED");
        } catch (ResourceAccessException exception) {
            return checkpointUnknown(externalJobId, "SEATUNNEL_UNREACHABLE");
        } catch (RuntimeException exception) {
            return checkpointUnknown(externalJobId, "SEATUNNEL_CHECKPOINT_UNKNOWN");
        }
    }

    /**
     * Submits a fixed batch job and blocks, polling once per second up to 180 times. There is no
     * lookup before submit. HTTP and parsing exceptions propagate to the caller, and requireText
     * throws IllegalStateException when no jobId comes back. Only interruption and exhausted
     * polling become UNKNOWN results.
     */
    public JobResult submitAndWait(String batchNo, long runId, boolean intentionalFailure) {
        requireEnabled();
        String password = secrets.resolve(properties.getSeatunnel().getPasswordRef());
        RestClient client = RestClient.builder()
                .baseUrl(properties.getSeatunnel().getApiUrl())
                .defaultHeaders(headers -> headers.setBasicAuth(
                        properties.getSeatunnel().getUser(), password))
                .build();
        String jobName = "aixun-m2-" + runId + "-seatunnel";
        // With intentionalFailure true, the body is invalidJob and batchNo is not used. The job
        // name embeds the run id, so run 7 gives aixun-m2-7-seatunnel.
        JsonNode response = client.post()
                .uri(builder -> builder
                        .path("/submit-job")
                        .queryParam("jobName", jobName)
                        .build())
                .header("Content-Type", "application/json")
                .body(intentionalFailure ? invalidJob() : jdbcJob(batchNo))
                .retrieve()
                .body(JsonNode.class);
        String jobId = requireText(response, "jobId");
        for (int attempt = 0; attempt < 180; attempt++) {
            JsonNode info = client.get()
                    .uri("/job-info/{jobId}", jobId)
                    .retrieve()
                    .body(JsonNode.class);
            // A null body or a missing jobStatus reads as UNKNOWN, which normalize keeps
            // non-terminal, so polling continues instead of stopping.
            String sourceStatus = info == null ? "UNKNOWN" : info.path("jobStatus").asText("UNKNOWN");
            NormalizedExternalStatus normalized = normalize(sourceStatus);
            if (normalized == NormalizedExternalStatus.SUCCEEDED) {
                return new JobResult(jobId, jobName, sourceStatus, normalized, null, null);
            }
            if (normalized == NormalizedExternalStatus.FAILED
                    || normalized == NormalizedExternalStatus.CANCELED) {
                // A missing errorMsg falls back to a text naming the terminal state. The message
                // passes through safe for redaction and the 512-character cap. The error code
                // embeds the raw state, for example SEATUNNEL_FAILED or SEATUNNEL_CANCELED.
                String message = info == null ? "SeaTunnel作业失败"
                        : info.path("errorMsg").asText("SeaTunnel作业返回终态 " + sourceStatus);
                return new JobResult(jobId, jobName, sourceStatus, normalized,
                        "SEATUNNEL_" + sourceStatus, safe(message));
            }
            try {
                Thread.sleep(Duration.ofSeconds(1));
            } catch (InterruptedException exception) {
                // Restores the interrupt flag so code further up the stack still sees the
                // cancellation after this method returns.
                Thread.currentThread().interrupt();
                return new JobResult(jobId, jobName, sourceStatus, NormalizedExternalStatus.UNKNOWN,
                        "SEATUNNEL_POLL_INTERRUPTED", "SeaTunnel状态轮询被取消，需对账");
            }
        }
        return new JobResult(jobId, jobName, "POLL_TIMEOUT", NormalizedExternalStatus.UNKNOWN,
                "SEATUNNEL_POLL_TIMEOUT", "SeaTunnel状态轮询超时，需对账");
    }

    /** Submits a fixed connection-test job and classifies the observed outcome. */
    public ConnectionTestResult testConnection(DataSourceView source, long testId) {
        // Tests run only for the listed types plus ORACLE, and only over the JDBC connector type.
        // Anything else returns at once with all four dimension fields UNSUPPORTED and no external
        // call.
        if (!(SUPPORTED_CONNECTION_TEST_TYPES.contains(source.type())
                || "ORACLE".equals(source.type()))
                || !"JDBC".equals(source.connectorType())) {
            return new ConnectionTestResult(null, "UNSUPPORTED_CONNECTOR",
                    "UNSUPPORTED", "UNSUPPORTED", "UNSUPPORTED", "UNSUPPORTED",
                    NormalizedExternalStatus.UNKNOWN, "DATA_SOURCE_CONNECTOR_UNSUPPORTED",
                    "当前连接器不在首版真实测试矩阵内");
        }
        // A disabled adapter gives an UNKNOWN result here instead of the IllegalStateException
        // that requireEnabled would throw.
        if (!properties.isEnabled() || properties.getSeatunnel().getApiUrl() == null
                || properties.getSeatunnel().getApiUrl().isBlank()) {
            return unknown(null, "SEATUNNEL_ADAPTER_DISABLED", "SEATUNNEL_ADAPTER_DISABLED",
                    "SeaTunnel连接测试运行链未启用");
        }
        try {
            String seatunnelPassword;
            // The two secrets are resolved separately so the result can tell which one was
            // missing. A missing service credential gives UNKNOWN. A missing data-source
            // credential gives FAILED with the account dimension FAILED, because that problem lies
            // in the source's own configuration.
            try {
                seatunnelPassword = secrets.resolve(properties.getSeatunnel().getPasswordRef());
            } catch (SecretResolutionException exception) {
                return unknown(null, "SEATUNNEL_CREDENTIAL_UNAVAILABLE",
                        "SEATUNNEL_CREDENTIAL_UNAVAILABLE", "SeaTunnel服务主体凭据不可用");
            }
            String sourcePassword;
            try {
                sourcePassword = secrets.resolve(source.secretRef());
            } catch (SecretResolutionException exception) {
                return new ConnectionTestResult(null, "DATA_SOURCE_CREDENTIAL_UNAVAILABLE",
                        "UNKNOWN", "FAILED", "UNKNOWN", "UNKNOWN",
                        NormalizedExternalStatus.FAILED, "DATA_SOURCE_CREDENTIAL_UNAVAILABLE",
                        "数据源托管凭据不可用");
            }
            RestClient client = RestClient.builder()
                    .baseUrl(properties.getSeatunnel().getApiUrl())
                    .defaultHeaders(headers -> headers.setBasicAuth(
                            properties.getSeatunnel().getUser(), seatunnelPassword))
                    .build();
            // The job name embeds the data source id and the test id: source 5 with test 9 gives
            // aixun-m3-ds-5-test-9.
            String jobName = "aixun-m3-ds-" + source.id() + "-test-" + testId;
            JsonNode response = client.post()
                    .uri(builder -> builder.path("/submit-job")
                            .queryParam("jobName", jobName).build())
                    .header("Content-Type", "application/json")
                    .body(connectionTestJob(source, sourcePassword))
                    .retrieve().body(JsonNode.class);
            String jobId = requireText(response, "jobId");
            // Up to 60 polls with a one-second pause each, so a job that stays pending or running
            // takes at least about a minute of pauses before POLL_TIMEOUT.
            for (int attempt = 0; attempt < 60; attempt++) {
                JsonNode info = client.get().uri("/job-info/{jobId}", jobId)
                        .retrieve().body(JsonNode.class);
                String sourceStatus = info == null ? "UNKNOWN" : info.path("jobStatus").asText("UNKNOWN");
                NormalizedExternalStatus normalized = normalize(sourceStatus);
                if (normalized == NormalizedExternalStatus.SUCCEEDED) {
                    // These types run a probe without a version column.
                    String versionStatus = Set.of("HIVE", "DAMENG", "SQLSERVER", "ORACLE", "KINGBASE")
                            .contains(source.type()) ? "UNSUPPORTED" : "VERIFIED";
                    // On success connectivity, account and compatibility are VERIFIED, while the
                    // version dimension comes from the type check above.
                    return new ConnectionTestResult(jobId, sourceStatus,
                            "VERIFIED", "VERIFIED", versionStatus,
                            "VERIFIED", normalized, null, null);
                }
                if (normalized == NormalizedExternalStatus.FAILED
                        || normalized == NormalizedExternalStatus.CANCELED) {
                    // A missing errorMsg becomes an empty string, which classifyJobFailure reports
                    // as DATA_SOURCE_TEST_UNKNOWN.
                    String error = info == null ? "" : info.path("errorMsg").asText("");
                    return classifyJobFailure(jobId, sourceStatus, error, normalized);
                }
                if (!pause()) {
                    return unknown(jobId, "POLL_INTERRUPTED",
                            "SEATUNNEL_POLL_INTERRUPTED", "SeaTunnel状态轮询被取消，需对账");
                }
            }
            return unknown(jobId, "POLL_TIMEOUT",
                    "SEATUNNEL_POLL_TIMEOUT", "SeaTunnel状态轮询超时，需对账");
        } catch (RestClientResponseException exception) {
            // HTTP errors from the submit or from polling go to the status-based classifier
            // together with the response body. A 5xx body that names a known driver error still
            // gets a specific data-source code; the external id is null in every result from that
            // path.
            return classifyConnectionTestHttpFailure(
                    exception.getStatusCode().value(), exception.getResponseBodyAsString());
        } catch (ResourceAccessException exception) {
            return unknown(null, "SEATUNNEL_UNREACHABLE",
                    "SEATUNNEL_UNREACHABLE", "SeaTunnel不可达或响应超时，需对账");
        } catch (RuntimeException exception) {
            // Also reached by IllegalArgumentException from the jdbcUrl parameter checks and by
            // IllegalStateException from requireText when the submit returns no jobId.
            return unknown(null, "PLATFORM_TEST_UNKNOWN",
                    "DATA_SOURCE_TEST_UNKNOWN", "数据源连接测试未能取得可解释的外部结果");
        }
    }

    /**
     * Creates the per-call phase holder, runs the tracked submission, then copies the final phase
     * into a new result. Every return path of the inner overload thereby reports how far HTTP got,
     * without passing the phase to each constructor call.
     */
    private JobResult submitTracked(
            String externalActionKey, String snapshotSha256, String jobName, ObjectNode job,
            String restoreMode, String restoreSourceJobId) {
        SubmissionAttempt attempt = new SubmissionAttempt();
        JobResult result = submitTracked(externalActionKey, snapshotSha256, jobName, job,
                restoreMode, restoreSourceJobId, attempt);
        return new JobResult(result.jobId(), result.jobName(), result.sourceStatus(),
                result.status(), result.errorCode(), result.errorSummary(), attempt.phase);
    }

    /**
     * Idempotent submission keyed by externalActionKey: derive the job id, GET it, and POST only
     * when the lookup shows no job (a bare jobId body or HTTP 404). An existing job with the same
     * id and name is polled instead of resubmitted. The local phase string names the step in error
     * codes, while attempt.phase records submission evidence for the caller.
     */
    private JobResult submitTracked(
            String externalActionKey, String snapshotSha256, String jobName, ObjectNode job,
            String restoreMode, String restoreSourceJobId, SubmissionAttempt attempt) {
        // Input gate before any HTTP call. snapshotSha256 must be 64 lowercase hex characters, and
        // jobName must be 3 to 128 letters, digits, dots, underscores or hyphens. Failing the gate
        // returns FAILED with the phase still HTTP_NOT_ATTEMPTED.
        if (externalActionKey == null || externalActionKey.isBlank()
                || snapshotSha256 == null || !snapshotSha256.matches("[a-f0-9]{64}")
                || jobName == null || !jobName.matches("[A-Za-z0-9._-]{3,128}")
                || job == null) {
            return new JobResult(null, jobName, "REQUEST_REJECTED",
                    NormalizedExternalStatus.FAILED, "SEATUNNEL_JOB_REQUEST_INVALID",
                    "SeaTunnel作业请求不完整或格式无效");
        }
        // The lookup before submit prevents duplicates only if
        // DataCollectionIntegrationService.stableJobId returns the same id for the same key on
        // every call.
        String requestedJobId = Long.toString(stableJobId(externalActionKey));
        String phase = "LOOKUP";
        try {
            RestClient client = client();
            try {
                JsonNode existing = client.get()
                        .uri("/job-info/{jobId}", requestedJobId)
                        .retrieve()
                        .body(JsonNode.class);
                // An empty body is not proof that the job is absent, so the method stops without
                // posting instead of risking a second submission.
                if (existing == null) {
                    return new JobResult(requestedJobId, jobName, "EMPTY_EXISTING_RESPONSE",
                            NormalizedExternalStatus.UNKNOWN, "SEATUNNEL_JOB_LOOKUP_EMPTY",
                            "SeaTunnel作业身份查询返回空响应，未重复提交");
                }
                // A response with only the requested jobId means no such job exists yet.
                if (!documentedMissingJob(existing, requestedJobId)) {
                    // From here a job with this id is known to exist, whatever the identity check
                    // below decides.
                    attempt.phase = HttpSubmissionPhase.EXISTING_JOB_OBSERVED;
                    // The same id with a different name means the action key is already bound to
                    // another job. That is reported as FAILED and never resubmitted.
                    if (!requestedJobId.equals(existing.path("jobId").asText())
                            || !jobName.equals(existing.path("jobName").asText())) {
                        return new JobResult(requestedJobId, jobName, "IDENTITY_CONFLICT",
                                NormalizedExternalStatus.FAILED,
                                "SEATUNNEL_JOB_IDENTITY_CONFLICT",
                                "相同外部动作键已绑定不同快照，拒绝重复提交");
                    }
                    return poll(client, requestedJobId, jobName);
                }
            } catch (RestClientResponseException exception) {
                // Only 404 counts as absence and lets control fall through to the POST; other HTTP
                // errors stop in the LOOKUP phase. An unreachable lookup skips this catch and
                // reaches the outer one still in LOOKUP, so no submit follows.
                if (exception.getStatusCode().value() != 404) {
                    return requestFailure(requestedJobId, jobName, phase, exception);
                }
            }
            phase = "SUBMIT";
            // Set before the POST because once the request may have left, its effect cannot be
            // ruled out, even when no response arrives.
            attempt.phase = HttpSubmissionPhase.POST_MAY_HAVE_BEEN_SENT;
            JsonNode response = client.post()
                    .uri(builder -> {
                        UriBuilder uri = builder
                                .path("/submit-job")
                                .queryParam("jobId", requestedJobId)
                                .queryParam("jobName", jobName)
                                .queryParam("format", "json");
                        // The pre-derived jobId is sent as a query parameter, and the response
                        // must echo that id and the same jobName or the result is a mismatch.
                        if (restoreMode != null) {
                            uri.queryParam("restoreMode", restoreMode)
                                    .queryParam("restoreSourceJobId",
                                            requireJobId(restoreSourceJobId));
                        }
                        return uri.build();
                    })
                    .header("Content-Type", "application/json")
                    .body(job)
                    .retrieve()
                    .body(JsonNode.class);
            final String returnedJobId;
            final String returnedJobName;
            // A body without jobId or jobName may still mean the job was accepted, so instead of
            // failing outright the method tries one recovery lookup by the requested id.
            try {
                returnedJobId = requireText(response, "jobId");
                returnedJobName = requireText(response, "jobName");
            } catch (RuntimeException exception) {
                return recoverUnconfirmedSubmit(requestedJobId, jobName,
                        new JobResult(requestedJobId, jobName, "SUBMIT_RESPONSE_UNKNOWN",
                                NormalizedExternalStatus.UNKNOWN,
                                "SEATUNNEL_SUBMIT_RESPONSE_INVALID",
                                "外部响应格式异常，作业标识尚未核验"));
            }
            // A different echoed id or name gives UNKNOWN rather than FAILED, because some job may
            // have started for this request.
            if (!requestedJobId.equals(returnedJobId) || !jobName.equals(returnedJobName)) {
                return new JobResult(requestedJobId, jobName, "SUBMIT_RESPONSE_MISMATCH",
                        NormalizedExternalStatus.UNKNOWN,
                        "SEATUNNEL_SUBMIT_RESPONSE_MISMATCH", "SeaTunnel提交响应与请求身份不一致，需对账");
            }
            return poll(client, returnedJobId, jobName);
        } catch (RestClientResponseException exception) {
            // Only SUBMIT-phase 5xx responses try recovery. 4xx and auth rejections come back from
            // requestFailure as FAILED and are returned directly.
            JobResult failure = requestFailure(requestedJobId, jobName, phase, exception);
            return "SUBMIT".equals(phase) && exception.getStatusCode().is5xxServerError()
                    ? recoverUnconfirmedSubmit(requestedJobId, jobName, failure) : failure;
        } catch (ResourceAccessException exception) {
            // Error codes carry the phase, for example SEATUNNEL_LOOKUP_UNCONFIRMED or
            // SEATUNNEL_SUBMIT_UNCONFIRMED. A timeout on the POST may hide an accepted job, hence
            // the recovery lookup in that phase.
            JobResult failure = new JobResult(requestedJobId, jobName, phase + "_UNREACHABLE",
                    NormalizedExternalStatus.UNKNOWN, "SEATUNNEL_" + phase + "_UNCONFIRMED",
                    "LOOKUP".equals(phase) ? "提交前身份查询失败，未发起新提交"
                            : "外部提交尚未确认，请刷新状态核验，勿重复提交");
            return "SUBMIT".equals(phase)
                    ? recoverUnconfirmedSubmit(requestedJobId, jobName, failure) : failure;
        } catch (RuntimeException exception) {
            // Also catches failures from client() before any request, such as a disabled adapter
            // or an unresolved secret; these report phase LOOKUP, and attempt.phase is still
            // HTTP_NOT_ATTEMPTED.
            return new JobResult(requestedJobId, jobName, phase + "_RESPONSE_UNKNOWN",
                    NormalizedExternalStatus.UNKNOWN,
                    "SEATUNNEL_" + phase + "_RESPONSE_INVALID",
                    "外部响应格式异常，作业标识尚未核验");
        }
    }

    /**
     * One extra GET after an unconfirmed submit. The failure is replaced only when the server
     * shows a job with the requested id and name in a known state, and that state may still be
     * PENDING or RUNNING because no polling follows. In every other case (a bare id body, a
     * mismatch, an UNKNOWN state or an exception) the original failure comes back unchanged.
     */
    private JobResult recoverUnconfirmedSubmit(
            String requestedJobId, String jobName, JobResult failure) {
        try {
            JsonNode info = client().get()
                    .uri("/job-info/{jobId}", requestedJobId)
                    .retrieve()
                    .body(JsonNode.class);
            if (info == null || documentedMissingJob(info, requestedJobId)) {
                return failure;
            }
            JobInfoResult observed = jobInfo(info);
            if (!requestedJobId.equals(observed.jobId()) || !jobName.equals(observed.jobName())
                    || observed.sourceStatus() == null || observed.sourceStatus().isBlank()
                    || observed.status() == null || observed.status() == NormalizedExternalStatus.UNKNOWN) {
                return failure;
            }
            // This result has no phase; the outer submitTracked wrapper fills it from attempt,
            // which is POST_MAY_HAVE_BEEN_SENT on every path that calls this method.
            return new JobResult(requestedJobId, jobName, observed.sourceStatus(),
                    observed.status(), observed.errorCode(), observed.errorSummary());
        } catch (RuntimeException exception) {
            // A failed recovery lookup keeps the original unconfirmed result.
            return failure;
        }
    }

    /**
     * Polls job-info once per second up to 180 times for a job whose id is already known. Because
     * the job exists, every query failure, including 401 and 403, gives UNKNOWN rather than
     * FAILED, leaving the outcome to later reconciliation. Each response must carry the same id
     * and name.
     */
    private JobResult poll(RestClient client, String jobId, String jobName) {
        for (int attempt = 0; attempt < 180; attempt++) {
            JsonNode info;
            try {
                info = client.get().uri("/job-info/{jobId}", jobId).retrieve().body(JsonNode.class);
            } catch (RestClientResponseException exception) {
                int status = exception.getStatusCode().value();
                if (status == 401 || status == 403) {
                    return new JobResult(jobId, jobName, "AUTH_REJECTED",
                            NormalizedExternalStatus.UNKNOWN,
                            "SEATUNNEL_AUTH_REJECTED", "SeaTunnel服务主体认证失败，作业终态需对账");
                }
                return new JobResult(jobId, jobName, "HTTP_" + status, NormalizedExternalStatus.UNKNOWN,
                        exception.getStatusCode().is5xxServerError()
                                ? "SEATUNNEL_UNAVAILABLE" : "SEATUNNEL_JOB_INFO_REJECTED",
                        "SeaTunnel作业已取得外部ID，但状态查询失败，需对账");
            } catch (ResourceAccessException exception) {
                return new JobResult(jobId, jobName, "UNREACHABLE", NormalizedExternalStatus.UNKNOWN,
                        "SEATUNNEL_UNREACHABLE", "SeaTunnel作业已取得外部ID，但状态查询超时，需对账");
            } catch (RuntimeException exception) {
                return new JobResult(jobId, jobName, "UNKNOWN", NormalizedExternalStatus.UNKNOWN,
                        "SEATUNNEL_JOB_INFO_UNKNOWN", "SeaTunnel作业已取得外部ID，但状态暂不可用，需对账");
            }
            // For a malformed body jobInfo returns a null jobName, so the identity check below
            // rejects it as JOB_INFO_MISMATCH.
            JobInfoResult observed = jobInfo(info);
            if (!jobId.equals(observed.jobId()) || !jobName.equals(observed.jobName())) {
                return new JobResult(jobId, jobName, "JOB_INFO_MISMATCH",
                        NormalizedExternalStatus.UNKNOWN,
                        "SEATUNNEL_JOB_INFO_MISMATCH", "SeaTunnel状态响应与提交身份不一致，需对账");
            }
            if (observed.status() == NormalizedExternalStatus.SUCCEEDED) {
                return new JobResult(jobId, jobName, observed.sourceStatus(), observed.status(),
                        null, null);
            }
            // A terminal failure passes on jobInfo's error code, which is null when the server
            // sent no errorMsg.
            if (observed.status() == NormalizedExternalStatus.FAILED
                    || observed.status() == NormalizedExternalStatus.CANCELED) {
                return new JobResult(jobId, jobName, observed.sourceStatus(), observed.status(),
                        observed.errorCode(), observed.errorSummary());
            }
            // Non-terminal states, including unrecognised statuses that normalize to UNKNOWN, keep
            // polling until the limit.
            if (!pause()) {
                return new JobResult(jobId, jobName, observed.sourceStatus(),
                        NormalizedExternalStatus.UNKNOWN,
                        "SEATUNNEL_POLL_INTERRUPTED", "SeaTunnel状态轮询被取消，需对账");
            }
        }
        return new JobResult(jobId, jobName, "POLL_TIMEOUT", NormalizedExternalStatus.UNKNOWN,
                "SEATUNNEL_POLL_TIMEOUT", "SeaTunnel状态轮询超时，需对账");
    }

    /**
     * A response holding exactly {@code {"jobId":"..."}} for the requested id marks a job that
     * does not exist. Any other response shape is not taken as proof of absence.
     */
    private static boolean documentedMissingJob(JsonNode response, String requestedJobId) {
        // For requested id 17, {"jobId":"17"} gives true, while
        // {"jobId":"17","jobStatus":"RUNNING"} has two fields and gives false. An array or a body
        // with another id also gives false.
        return response.size() == 1
                && requestedJobId.equals(response.path("jobId").asText(null));
    }

    /**
     * Rebuilt on every call, so the password is whatever resolve returns at that moment. The
     * connect timeout is 5 seconds and the read timeout 30 seconds. requireEnabled throws
     * IllegalStateException before anything is built.
     */
    private RestClient client() {
        requireEnabled();
        String password = secrets.resolve(properties.getSeatunnel().getPasswordRef());
        JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(
                HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(5))
                        .build());
        factory.setReadTimeout(Duration.ofSeconds(30));
        return RestClient.builder()
                .baseUrl(properties.getSeatunnel().getApiUrl())
                .requestFactory(factory)
                .defaultHeaders(headers -> headers.setBasicAuth(
                        properties.getSeatunnel().getUser(), password))
                .build();
    }

    /**
     * A null body gives EMPTY. A non-object, or a body with blank jobId, jobName or jobStatus,
     * gives MALFORMED with whatever jobId could be read. Otherwise the status is normalized and
     * counters are read through optionalLong. The error code is SEATUNNEL_ plus the raw status
     * only when errorMsg is present and not JSON null.
     */
    private static JobInfoResult jobInfo(JsonNode info) {
        if (info == null) {
            return new JobInfoResult(null, null, "EMPTY", NormalizedExternalStatus.UNKNOWN,
                    null, null, null, "SEATUNNEL_JOB_INFO_EMPTY", "SeaTunnel未返回作业状态，需对账");
        }
        if (!info.isObject() || info.path("jobId").asText("").isBlank()
                || info.path("jobName").asText("").isBlank()
                || info.path("jobStatus").asText("").isBlank()) {
            return jobInfoUnavailable(info.path("jobId").asText(null), "MALFORMED",
                    "SEATUNNEL_JOB_INFO_MALFORMED", "外部状态响应格式不完整，需检查适配版本");
        }
        String sourceStatus = info.path("jobStatus").asText("UNKNOWN");
        NormalizedExternalStatus normalized = normalize(sourceStatus);
        // Missing or invalid counters stay null; committed counters are preferred over written ones.
        JsonNode metrics = info.path("metrics");
        Long sourceCount = optionalLong(metrics.path("SourceReceivedCount"));
        Long sinkCommitted = optionalLong(metrics.path("SinkCommittedCount"));
        Long sinkWrite = optionalLong(metrics.path("SinkWriteCount"));
        Long sinkCommittedBytes = optionalLong(metrics.path("SinkCommittedBytes"));
        Long sinkWriteBytes = optionalLong(metrics.path("SinkWriteBytes"));
        String error = info.path("errorMsg").isNull() ? null : info.path("errorMsg").asText(null);
        // Target count and bytes fall back from committed to written values: committed 90 and
        // written 100 give 90, while a missing committed count with written 100 gives 100.
        return new JobInfoResult(
                info.path("jobId").asText(null),
                info.path("jobName").asText(null),
                sourceStatus,
                normalized,
                sourceCount,
                sinkCommitted != null ? sinkCommitted : sinkWrite,
                sinkCommittedBytes != null ? sinkCommittedBytes : sinkWriteBytes,
                LocalDateTime.now(),
                error == null ? null : "SEATUNNEL_" + sourceStatus,
                safe(error));
    }

    /**
     * Maps HTTP errors from lookup or submit. 401, 403 and other non-5xx codes are definite
     * refusals and give FAILED. A 5xx gives UNKNOWN because the server may still have acted.
     */
    private static JobResult requestFailure(
            String requestedJobId, String jobName, String phase,
            RestClientResponseException exception) {
        int status = exception.getStatusCode().value();
        if (status == 401 || status == 403) {
            return new JobResult(requestedJobId, jobName, "AUTH_REJECTED",
                    NormalizedExternalStatus.FAILED, "SEATUNNEL_AUTH_REJECTED",
                    "SeaTunnel服务主体认证失败");
        }
        if (exception.getStatusCode().is5xxServerError()) {
            String body = exception.getResponseBodyAsString();
            String normalizedBody = body.toLowerCase(Locale.ROOT);
            // Only in the SUBMIT phase, a body naming a missing table, database or schema gets its
            // own code. For example, "Database foo does not exist" lowercases to text containing
            // both "database " and " does not exist"; && binds tighter than ||, so both fragments
            // must appear.
            if ("SUBMIT".equals(phase)
                    && (body.contains("Failed creating table")
                    || body.contains("Table not exists")
                    || body.contains("Table does not exist")
                    || normalizedBody.contains("database ") && normalizedBody.contains(" does not exist")
                    || body.contains("ERROR_WHEN_SCHEMA_NOT_EXIST"))) {
                return new JobResult(requestedJobId, jobName, "SUBMIT_HTTP_" + status,
                        NormalizedExternalStatus.UNKNOWN, "SEATUNNEL_TARGET_SCHEMA_UNAVAILABLE",
                        "目标表结构校验失败，请先在表文件中创建兼容的目标表；勿重复提交当前批次");
            }
            return new JobResult(requestedJobId, jobName, phase + "_HTTP_" + status,
                    NormalizedExternalStatus.UNKNOWN, "SEATUNNEL_" + phase + "_UNCONFIRMED",
                    "LOOKUP".equals(phase) ? "提交前身份查询失败，未发起新提交"
                            : "外部提交尚未确认，请刷新状态核验，勿重复提交");
        }
        return new JobResult(requestedJobId, jobName, "HTTP_" + status,
                NormalizedExternalStatus.FAILED, "SEATUNNEL_REQUEST_REJECTED", "SeaTunnel拒绝作业请求");
    }

    /**
     * Accepts JSON numbers or numeric text: 12 or "12" give 12. Negative values, fractions such as
     * 1.5, non-numeric text and values beyond the long range all give null.
     */
    private static Long optionalLong(JsonNode value) {
        if (value == null || value.isMissingNode() || value.isNull()) {
            return null;
        }
        try {
            long parsed = Long.parseLong(value.asText());
            return parsed >= 0 ? parsed : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static long stableJobId(String externalActionKey) {
        return DataCollectionIntegrationService.stableJobId(externalActionKey);
    }

    /**
     * The check is textual only: 1 to 19 ASCII digits, with no parse into a long.
     */
    private static String requireJobId(String value) {
        if (value == null || !value.matches("[0-9]{1,19}")) {
            throw new IllegalArgumentException("SeaTunnel jobId格式无效");
        }
        return value;
    }

    private static CheckpointResult checkpointUnknown(String externalJobId, String code) {
        // completed=false marks the missing evidence, so a sequence of 0 here is not a real
        // checkpoint 0.
        return new CheckpointResult(externalJobId, false, null, 0, null, null,
                code, "SeaTunnel checkpoint证据暂不可用，需对账");
    }

    /**
     * Builds the fixed batch job: a JDBC source that selects one batch from m2_orders_source, and
     * a JDBC sink into aixun_m2_source.m2_orders_stage on the same URL and account, with generated
     * SQL keyed by record_id and parallelism 1.
     */
    private ObjectNode jdbcJob(String batchNo) {
        String password = secrets.resolve(properties.getSource().getPasswordRef());
        ObjectNode root = JsonUtils.getObjectMapper().createObjectNode();
        ObjectNode env = root.putObject("env");
        env.put("job.mode", "BATCH");
        env.put("parallelism", 1);
        ObjectNode source = root.putArray("source").addObject();
        source.put("plugin_name", "Jdbc");
        source.put("url", properties.getSource().getJdbcUrl());
        source.put("driver", "com.mysql.cj.jdbc.Driver");
        source.put("user", properties.getSource().getUser());
        source.put("password", password);
        // batchNo is embedded in a quoted literal through sqlLiteral, so O'X becomes O''X.
        source.put("query", "SELECT record_id, order_no, customer_code, amount, event_time, "
                + "quality_flag, batch_no FROM m2_orders_source WHERE batch_no='"
                + sqlLiteral(batchNo) + "'");
        ArrayNode sinks = root.putArray("sink");
        ObjectNode sink = sinks.addObject();
        sink.put("plugin_name", "Jdbc");
        sink.put("url", properties.getSource().getJdbcUrl());
        sink.put("driver", "com.mysql.cj.jdbc.Driver");
        sink.put("user", properties.getSource().getUser());
        sink.put("password", password);
        sink.put("database", "aixun_m2_source");
        sink.put("table", "m2_orders_stage");
        sink.put("generate_sink_sql", true);
        sink.putArray("primary_keys").add("record_id");
        return root;
    }

    /** Builds a JDBC-to-Console job that runs a fixed probe query against the source. */
    static ObjectNode connectionTestJob(DataSourceView source, String password) {
        ObjectNode root = JsonUtils.getObjectMapper().createObjectNode();
        ObjectNode env = root.putObject("env");
        env.put("job.mode", "BATCH");
        env.put("parallelism", 1);
        ObjectNode input = root.putArray("source").addObject();
        input.put("plugin_name", "Jdbc");
        // jdbcUrl and driverClass throw IllegalArgumentException for an unlisted type or invalid
        // parameters, before any request is sent.
        input.put("url", jdbcUrl(source));
        input.put("driver", driverClass(source.type()));
        input.put("user", source.userName());
        input.put("password", password);
        input.put("query", versionQuery(source.type()));
        if ("ORACLE".equals(source.type())) {
            // Bound the Oracle connection check, fetch size and network timeouts.
            input.put("connection_check_timeout_sec", 5);
            input.put("fetch_size", 1);
            input.putObject("properties")
                    .put("oracle.net.CONNECT_TIMEOUT", "5000")
                    .put("oracle.jdbc.ReadTimeout", "5000");
        }
        // With a Console sink the probe rows are only printed, so the job finishes when connecting
        // and running the probe query both succeed.
        root.putArray("sink").addObject().put("plugin_name", "Console");
        return root;
    }

    /**
     * Job whose source plugin name M2MissingConnector appears only here; submitAndWait sends it
     * when intentionalFailure is true. Unlike the other jobs it sets no parallelism.
     */
    private static ObjectNode invalidJob() {
        ObjectNode root = JsonUtils.getObjectMapper().createObjectNode();
        root.putObject("env").put("job.mode", "BATCH");
        root.putArray("source").addObject().put("plugin_name", "M2MissingConnector");
        root.putArray("sink").addObject().put("plugin_name", "Console");
        return root;
    }

    private static String requireText(JsonNode response, String field) {
        // A null response, a missing field (asText gives an empty string) or blank text all throw
        // IllegalStateException, which callers handle in their RuntimeException catches.
        if (response == null || response.path(field).asText().isBlank()) {
            throw new IllegalStateException("SeaTunnel提交未返回可追踪jobId");
        }
        return response.path(field).asText();
    }

    static NormalizedExternalStatus normalize(String value) {
        // Only FINISHED, FAILED and CANCELED are terminal for the polling loops, and CREATED and
        // SCHEDULED count as PENDING. Any other string, including the empty one, is UNKNOWN. A
        // null argument would make the switch throw, which callers avoid by reading statuses with
        // asText defaults.
        return switch (value) {
            case "CREATED", "SCHEDULED" -> NormalizedExternalStatus.PENDING;
            case "RUNNING" -> NormalizedExternalStatus.RUNNING;
            case "FINISHED" -> NormalizedExternalStatus.SUCCEEDED;
            case "FAILED" -> NormalizedExternalStatus.FAILED;
            case "CANCELED" -> NormalizedExternalStatus.CANCELED;
            default -> NormalizedExternalStatus.UNKNOWN;
        };
    }

    /** Classify only concrete connector-log markers; every unknown external message stays unknown. */
    static ConnectionTestResult classifyJobFailure(
            String jobId, String sourceStatus, String error,
            NormalizedExternalStatus normalized) {
        // Rules run in order and the first match wins. Specific markers therefore come before
        // broad ones: "access denied ... server version" matches the account rule, not the later
        // version rule. The four dimension strings follow the ConnectionTestResult order:
        // connectivity, account, version, compatibility. A null error becomes empty text and ends
        // at DATA_SOURCE_TEST_UNKNOWN.
        String lower = error == null ? "" : error.toLowerCase(Locale.ROOT);
        // Both fragments must be present for this database-not-found case; it leaves connectivity
        // VERIFIED and marks the version dimension FAILED.
        if (lower.contains("cannot open database") && lower.contains("requested by the login")) {
            return new ConnectionTestResult(jobId, sourceStatus,
                    "VERIFIED", "UNKNOWN", "FAILED", "UNKNOWN", normalized,
                    "DATA_SOURCE_DATABASE_NOT_FOUND", "数据源数据库不存在或当前账号不可见");
        }
        if (lower.contains("ora-01017") || lower.contains("ora-28000")
                || lower.contains("ora-28001") || lower.contains("access denied")
                || lower.contains("authentication failed")
                || lower.contains("authentication plugin")
                || lower.contains("login failed for user")
                || lower.contains("invalid username or password")) {
            return new ConnectionTestResult(jobId, sourceStatus,
                    "VERIFIED", "FAILED", "UNKNOWN", "UNKNOWN", normalized,
                    "DATA_SOURCE_ACCOUNT_REJECTED", "数据源账号认证失败");
        }
        if (lower.contains("ora-01031") || lower.contains("select command denied")
                || lower.contains("permission denied") || lower.contains("insufficient privilege")) {
            return new ConnectionTestResult(jobId, sourceStatus,
                    "VERIFIED", "FAILED", "UNKNOWN", "UNKNOWN", normalized,
                    "DATA_SOURCE_SELECT_PERMISSION_DENIED", "数据源账号缺少有界SELECT权限");
        }
        // The word "database" alone is not enough: it must appear with "doesn't exist" or "does
        // not exist", unless the text contains "unknown database" or ora-12514.
        if (lower.contains("ora-12514") || lower.contains("unknown database")
                || (lower.contains("database")
                && (lower.contains("doesn't exist") || lower.contains("does not exist")))) {
            return new ConnectionTestResult(jobId, sourceStatus,
                    "VERIFIED", "UNKNOWN", "FAILED", "UNKNOWN", normalized,
                    "DATA_SOURCE_DATABASE_NOT_FOUND", "数据源数据库不存在或当前账号不可见");
        }
        if (lower.contains("ora-12541") || lower.contains("ora-12170")
                || lower.contains("ora-17002") || lower.contains("connection refused")
                || lower.contains("connect timed out") || lower.contains("communications link failure")
                || lower.contains("unknown host") || lower.contains("communication  error")
                || (lower.contains("tcp/ip connection to the host") && lower.contains("has failed"))) {
            // Reachability failures mark only connectivity FAILED and leave the other three
            // dimensions UNKNOWN, since nothing past the connection attempt was checked.
            return new ConnectionTestResult(jobId, sourceStatus,
                    "FAILED", "UNKNOWN", "UNKNOWN", "UNKNOWN", normalized,
                    "DATA_SOURCE_UNREACHABLE", "数据源不可达或连接超时");
        }
        if (lower.contains("public key retrieval") || lower.contains("ssl handshake")
                || lower.contains("sslhandshakeexception") || lower.contains("pkix path building failed")
                || lower.contains("could not establish a secure connection")
                || (lower.contains("certificate") && (lower.contains("verify")
                || lower.contains("failed to validate")))) {
            return new ConnectionTestResult(jobId, sourceStatus,
                    "VERIFIED", "UNKNOWN", "UNKNOWN", "FAILED", normalized,
                    "DATA_SOURCE_SECURITY_NEGOTIATION_FAILED", "数据源安全连接协商失败");
        }
        // Words such as "connector", "version" and "unsupported" are broad, so this rule comes
        // after every specific one above.
        if (lower.contains("no suitable driver") || lower.contains("classnotfound")
                || lower.contains("driver class") || lower.contains("connector")
                || lower.contains("unsupported") || lower.contains("version")) {
            return new ConnectionTestResult(jobId, sourceStatus,
                    "UNKNOWN", "UNKNOWN", "UNKNOWN", "FAILED", normalized,
                    "DATA_SOURCE_INCOMPATIBLE", "数据源连接器或版本兼容性测试失败");
        }
        if (lower.contains("jdbc url") || lower.contains("connection string")
                || lower.contains("url format")) {
            return new ConnectionTestResult(jobId, sourceStatus,
                    "UNKNOWN", "UNKNOWN", "UNKNOWN", "FAILED", normalized,
                    "DATA_SOURCE_URL_INVALID", "数据源连接地址格式不受支持");
        }
        return new ConnectionTestResult(jobId, sourceStatus,
                "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN", normalized,
                "DATA_SOURCE_TEST_UNKNOWN", "数据源连接测试失败，外部错误无法可靠分类");
    }

    /**
     * 401 and 403 mean SeaTunnel refused the service credential itself. A 5xx reuses the
     * job-failure classifier on the body: a 500 whose body contains "Access denied for user" gives
     * DATA_SOURCE_ACCOUNT_REJECTED with sourceStatus HTTP_500. Any other status is reported as a
     * rejected request with FAILED.
     */
    static ConnectionTestResult classifyConnectionTestHttpFailure(int httpStatus, String responseBody) {
        if (httpStatus == 401 || httpStatus == 403) {
            return new ConnectionTestResult(null, "SEATUNNEL_AUTH_REJECTED",
                    "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN",
                    NormalizedExternalStatus.FAILED, "SEATUNNEL_AUTH_REJECTED",
                    "SeaTunnel服务主体认证失败");
        }
        if (httpStatus >= 500 && httpStatus <= 599) {
            ConnectionTestResult classified = classifyJobFailure(
                    null, "HTTP_" + httpStatus, responseBody, NormalizedExternalStatus.FAILED);
            if (!"DATA_SOURCE_TEST_UNKNOWN".equals(classified.errorCode())) {
                return classified;
            }
            String lower = responseBody == null ? "" : responseBody.toLowerCase(Locale.ROOT);
            // All three fragments must appear; this marks a JDBC source that could not be created
            // when the job was submitted and is reported as FAILED, not as an unavailable service.
            if (lower.contains("factory initialize failed")
                    && lower.contains("unable to create a source for identifier")
                    && lower.contains("jdbc")) {
                return new ConnectionTestResult(null, "HTTP_" + httpStatus,
                        "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN",
                        NormalizedExternalStatus.FAILED,
                        "DATA_SOURCE_CONNECTION_TEST_FAILED",
                        "数据源连接测试失败，请检查连接地址、凭据和连接器兼容性");
            }
            return unknown(null, "SEATUNNEL_5XX", "SEATUNNEL_UNAVAILABLE", "SeaTunnel暂时不可用，需对账");
        }
        return new ConnectionTestResult(null, "SEATUNNEL_REQUEST_REJECTED",
                "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN",
                NormalizedExternalStatus.FAILED, "SEATUNNEL_REQUEST_REJECTED", "SeaTunnel拒绝连接测试请求");
    }

    private static ConnectionTestResult unknown(
            String externalId, String sourceStatus, String errorCode, String summary) {
        // Used when no outcome could be observed: all four dimensions and the status are UNKNOWN.
        return new ConnectionTestResult(externalId, sourceStatus,
                "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN",
                NormalizedExternalStatus.UNKNOWN, errorCode, summary);
    }

    static String jdbcUrl(DataSourceView source) {
        if ("ORACLE".equals(source.type())) {
            return DataSourceOracleProfile.url(source.host(), source.port(),
                    source.databaseName(), source.userName(), source.connectionParameters());
        }
        if ("SQLSERVER".equals(source.type())) {
            return sqlServerJdbcUrl(source);
        }
        if ("DAMENG".equals(source.type())) {
            return damengJdbcUrl(source);
        }
        if (source.host() == null || !source.host().matches("[A-Za-z0-9._-]{1,255}")
                || source.port() < 1 || source.port() > 65535
                || source.databaseName() == null
                || !source.databaseName().matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
            throw new IllegalArgumentException("数据源连接参数无效");
        }
        // Out-of-range or non-numeric values fall back to 5000 ms: "45000" or "abc" give 5000,
        // while "1500" stays 1500.
        int connectTimeout = boundedInt(source.connectionParameters().get("connectTimeoutMs"),
                5000, 1000, 30000);
        // Boolean.parseBoolean gives true only for "true" in any letter case; every other value
        // means no SSL.
        boolean useSsl = Boolean.parseBoolean(source.connectionParameters()
                .getOrDefault("useSsl", "false"));
        // Rounds milliseconds up to whole seconds for drivers that take seconds: 1500 gives 2, and
        // 5000 gives 5.
        int timeoutSeconds = Math.max(1, (connectTimeout + 999) / 1000);
        String serverTimezone = source.connectionParameters().getOrDefault("serverTimezone", "UTC");
        // A value that fails the pattern falls back to UTC. '+' is then percent-encoded so it
        // survives in the query string, turning GMT+8 into GMT%2B8.
        if (!serverTimezone.matches("[A-Za-z0-9_+./:-]{1,64}")) {
            serverTimezone = "UTC";
        }
        serverTimezone = serverTimezone.replace("+", "%2B");
        String authority = source.host() + ":" + source.port() + "/" + source.databaseName();
        // MYSQL, DORIS and MARIADB get millisecond timeouts, POSTGRESQL and KINGBASE get seconds,
        // and HIVE gets only the SSL flag. Any other type reaching here throws.
        return switch (source.type()) {
            case "MYSQL", "DORIS" -> "jdbc:mysql://" + authority
                    + "?useSSL=" + useSsl
                    + "&connectTimeout=" + connectTimeout
                    + "&socketTimeout=" + connectTimeout
                    + "&serverTimezone=" + serverTimezone;
            case "POSTGRESQL" -> "jdbc:postgresql://" + authority
                    + "?sslmode=" + (useSsl ? "verify-full" : "disable")
                    + "&connectTimeout=" + timeoutSeconds
                    + "&socketTimeout=" + timeoutSeconds;
            case "KINGBASE" -> "jdbc:kingbase8://" + authority
                    + "?sslmode=" + (useSsl ? "verify-full" : "disable")
                    + "&connectTimeout=" + timeoutSeconds
                    + "&socketTimeout=" + timeoutSeconds;
            case "MARIADB" -> "jdbc:mariadb://" + authority
                    + "?sslMode=" + (useSsl ? "verify-full" : "disable")
                    + "&connectTimeout=" + connectTimeout
                    + "&socketTimeout=" + connectTimeout;
            case "HIVE" -> "jdbc:hive2://" + authority + (useSsl ? ";ssl=true" : "");
            default -> throw new IllegalArgumentException("数据源类型不在固定连接测试矩阵内");
        };
    }

    private static String driverClass(String sourceType) {
        // Driver class names sent to the connector for each listed type; an unlisted type throws
        // IllegalArgumentException.
        return switch (sourceType) {
            case "MYSQL", "DORIS" -> "com.mysql.cj.jdbc.Driver";
            case "POSTGRESQL" -> "org.postgresql.Driver";
            case "KINGBASE" -> "com.kingbase8.Driver";
            case "MARIADB" -> "org.mariadb.jdbc.Driver";
            case "HIVE" -> "org.apache.hive.jdbc.HiveDriver";
            case "DAMENG" -> "dm.jdbc.driver.DmDriver";
            case "SQLSERVER" -> "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            case "ORACLE" -> "oracle.jdbc.OracleDriver";
            default -> throw new IllegalArgumentException("数据源类型不在固定连接测试矩阵内");
        };
    }

    private static String versionQuery(String sourceType) {
        // The probe query per type; some include a version column and others select only the
        // constant 1.
        return switch (sourceType) {
            case "MYSQL", "MARIADB", "DORIS" ->
                    "SELECT VERSION() AS aixun_database_version, 1 AS aixun_connection_test";
            case "POSTGRESQL" ->
                    "SELECT version() AS aixun_database_version, 1 AS aixun_connection_test";
            case "KINGBASE" -> "SELECT 1 AS aixun_connection_test";
            case "HIVE" -> "SELECT 1 AS aixun_connection_test";
            case "SQLSERVER" -> "SELECT CAST(SERVERPROPERTY('ProductVersion') "
                    + "AS varchar(128)) AS aixun_database_version, 1 AS aixun_connection_test";
            case "DAMENG" -> "SELECT 1 AS aixun_connection_test FROM DUAL";
            case "ORACLE" -> "SELECT 1 FROM DUAL";
            default -> throw new IllegalArgumentException("数据源类型不在固定连接测试矩阵内");
        };
    }

    /**
     * Stricter than the shared path. Only connectTimeoutMs, useSsl and trustServerCertificate are
     * allowed as keys, and both flags must be literally "true" or "false". useSsl defaults to true
     * and trust to false. trustServerCertificate=true also needs useSsl explicitly "true", because
     * that part of the check reads the raw map, not the default.
     */
    private static String sqlServerJdbcUrl(DataSourceView source) {
        if (source.host() == null || !source.host().matches("[A-Za-z0-9._-]{1,255}")
                || source.port() < 1 || source.port() > 65535
                || source.databaseName() == null
                || !source.databaseName().matches("[A-Za-z][A-Za-z0-9_]{0,63}")
                || source.connectionParameters() == null) {
            throw new IllegalArgumentException("SQL Server连接参数无效");
        }
        Map<String, String> parameters = source.connectionParameters();
        String useSsl = parameters.getOrDefault("useSsl", "true");
        String trust = parameters.getOrDefault("trustServerCertificate", "false");
        if (!Set.of("connectTimeoutMs", "useSsl", "trustServerCertificate").containsAll(parameters.keySet())
                || !("true".equals(useSsl) || "false".equals(useSsl))
                || !("true".equals(trust) || "false".equals(trust))
                || "true".equals(trust) && !"true".equals(parameters.get("useSsl"))) {
            throw new IllegalArgumentException("SQL Server连接参数不受支持");
        }
        int timeout = 5000;
        if (parameters.containsKey("connectTimeoutMs")) {
            String value = parameters.get("connectTimeoutMs");
            // The timeout must be 4 or 5 digits and then between 1000 and 30000; unlike
            // boundedInt, an invalid value throws instead of falling back.
            if (value == null || !value.matches("[0-9]{4,5}")) {
                throw new IllegalArgumentException("SQL Server连接超时无效");
            }
            timeout = Integer.parseInt(value);
            if (timeout < 1000 || timeout > 30000) {
                throw new IllegalArgumentException("SQL Server连接超时无效");
            }
        }
        // Example: 1500 ms gives 2 seconds for the login, query and cancel timeouts, while
        // socketTimeout keeps 1500 ms. connectRetryCount=0 turns off driver reconnection retries.
        int seconds = (timeout + 999) / 1000;
        return "jdbc:sqlserver://" + source.host() + ":" + source.port()
                + ";databaseName=" + source.databaseName()
                + ";encrypt=" + useSsl
                + ";trustServerCertificate=" + trust
                + ";integratedSecurity=false"
                + ";loginTimeout=" + seconds
                + ";socketTimeout=" + timeout
                + ";queryTimeout=" + seconds
                + ";cancelQueryTimeout=" + seconds
                + ";connectRetryCount=0";
    }

    /**
     * Only connectTimeoutMs and useSsl are allowed as keys, and useSsl, if present, must be
     * "false". The timeout is passed in milliseconds for both connect and socket, so no parameters
     * give connectTimeout=5000&socketTimeout=5000.
     */
    private static String damengJdbcUrl(DataSourceView source) {
        if (source.host() == null || !source.host().matches("[A-Za-z0-9._-]{1,255}")
                || source.port() < 1 || source.port() > 65535
                || source.databaseName() == null
                || !source.databaseName().matches("[A-Za-z][A-Za-z0-9_]{0,63}")
                || source.connectionParameters() == null) {
            throw new IllegalArgumentException("达梦连接参数无效");
        }
        Map<String, String> parameters = source.connectionParameters();
        if (!Set.of("connectTimeoutMs", "useSsl").containsAll(parameters.keySet())
                || parameters.containsKey("useSsl") && !"false".equals(parameters.get("useSsl"))) {
            throw new IllegalArgumentException("达梦连接参数尚未通过验证");
        }
        int timeout = 5000;
        if (parameters.containsKey("connectTimeoutMs")) {
            try {
                String value = parameters.get("connectTimeoutMs");
                if (value == null || !value.matches("[0-9]{4,5}")) {
                    throw new NumberFormatException();
                }
                timeout = Integer.parseInt(value);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("达梦连接超时无效");
            }
            if (timeout < 1000 || timeout > 30000) {
                throw new IllegalArgumentException("达梦连接超时无效");
            }
        }
        return "jdbc:dm://" + source.host() + ":" + source.port()
                + "/" + source.databaseName()
                + "?connectTimeout=" + timeout
                + "&socketTimeout=" + timeout;
    }

    /**
     * Blank, non-numeric or out-of-range input returns the default rather than the nearest bound:
     * with range 1000 to 30000, "500" gives the default, not 1000.
     */
    private static int boundedInt(
            String value, int defaultValue, int minimum, int maximum) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= minimum && parsed <= maximum ? parsed : defaultValue;
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns false after restoring the interrupt flag, so the polling loops can end with an
     * UNKNOWN result instead of swallowing the cancellation.
     */
    private static boolean pause() {
        try {
            Thread.sleep(Duration.ofSeconds(1));
            return true;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void requireEnabled() {
        // The same condition testConnection checks, but here it throws, for the paths that use
        // client() or submitAndWait.
        if (!properties.isEnabled() || properties.getSeatunnel().getApiUrl() == null
                || properties.getSeatunnel().getApiUrl().isBlank()) {
            throw new IllegalStateException("M2 SeaTunnel适配器未启用");
        }
    }

    private static String sqlLiteral(String value) {
        // Escape backslashes too, since MySQL treats them as escape characters in literals.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Redacts values after password, token, secret or authorization keys in any letter case, then
     * caps the text at 512 characters. Example: "password=abc, token: xyz" becomes
     * "password=[REDACTED], token=[REDACTED]". Null or blank input gives null.
     */
    static String safe(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String redacted = value.replaceAll(
                "(?i)(password|token|secret|authorization)\\s*[:=]\\s*[^,;\\s]+", "$1=[REDACTED]");
        return redacted.substring(0, Math.min(512, redacted.length()));
    }

    /** How far the HTTP submission got before the result was produced. */
    public enum HttpSubmissionPhase {
        /**
         * The default for results built without a tracker, such as those from the six-argument
         * JobResult constructor.
         */
        UNKNOWN,
        /**
         * Input validation failed, or the call stopped before the POST; a lookup GET may still
         * have been sent, since this phase concerns only the submission request.
         */
        HTTP_NOT_ATTEMPTED,
        /**
         * The lookup found a job under the derived id, and that job was either rejected for an
         * identity conflict or polled instead of resubmitted.
         */
        EXISTING_JOB_OBSERVED,
        /**
         * Set just before the POST, so every later outcome, including recovery results, carries
         * this phase.
         */
        POST_MAY_HAVE_BEEN_SENT
    }

    /** Mutable, stack-confined phase holder; the public result remains immutable. */
    private static final class SubmissionAttempt {
        /**
         * Moves forward at most once within one submitTracked call: to EXISTING_JOB_OBSERVED or to
         * POST_MAY_HAVE_BEEN_SENT, never both.
         */
        private HttpSubmissionPhase phase = HttpSubmissionPhase.HTTP_NOT_ATTEMPTED;
    }

    /**
     * status is the normalized state, while sourceStatus holds either the raw SeaTunnel state or a
     * marker set here, such as POLL_TIMEOUT, IDENTITY_CONFLICT or REQUEST_REJECTED.
     */
    public record JobResult(
            String jobId,
            String jobName,
            String sourceStatus,
            NormalizedExternalStatus status,
            String errorCode,
            String errorSummary,
            HttpSubmissionPhase httpSubmissionPhase
    ) {
        /** Defaults a missing submission phase to UNKNOWN. */
        public JobResult {
            if (httpSubmissionPhase == null) {
                httpSubmissionPhase = HttpSubmissionPhase.UNKNOWN;
            }
        }

        /** Public compatibility constructor for callers with no HTTP-submission evidence. */
        public JobResult(
                String jobId,
                String jobName,
                String sourceStatus,
                NormalizedExternalStatus status,
                String errorCode,
                String errorSummary) {
            this(jobId, jobName, sourceStatus, status, errorCode, errorSummary,
                    HttpSubmissionPhase.UNKNOWN);
        }
    }

    /**
     * The four middle strings are the test dimensions in fixed order: connectivity, account
     * permission, version, compatibility. Each holds VERIFIED, FAILED, UNKNOWN or UNSUPPORTED, and
     * externalId is null whenever no job id was obtained.
     */
    public record ConnectionTestResult(
            String externalId,
            String sourceStatus,
            String connectivityStatus,
            String accountPermissionStatus,
            String versionStatus,
            String compatibilityStatus,
            NormalizedExternalStatus status,
            String errorCode,
            String errorSummary
    ) {
    }

    /**
     * Counts and bytes are null when the server omitted them or sent invalid values. targetCount
     * and dataBytes prefer committed over written metrics. observedAt is the local time of the
     * observation, or null in queryJob's error results.
     */
    public record JobInfoResult(
            String jobId,
            String jobName,
            String sourceStatus,
            NormalizedExternalStatus status,
            Long sourceCount,
            Long targetCount,
            Long dataBytes,
            LocalDateTime observedAt,
            String errorCode,
            String errorSummary
    ) {
        /** Compatibility constructor for callers without byte-level source evidence. */
        public JobInfoResult(
                String jobId, String jobName, String sourceStatus,
                NormalizedExternalStatus status, Long sourceCount, Long targetCount,
                LocalDateTime observedAt, String errorCode, String errorSummary) {
            this(jobId, jobName, sourceStatus, status, sourceCount, targetCount,
                    null, observedAt, errorCode, errorSummary);
        }
    }

    /**
     * On success checkpointId and sequence hold the same number as text and as a long. On failure
     * completed is false, sequence is 0, and errorCode carries the reason.
     */
    public record CheckpointResult(
            String externalJobId,
            boolean completed,
            String checkpointId,
            long sequence,
            LocalDateTime observedAt,
            String evidenceRef,
            String errorCode,
            String errorSummary
    ) {
    }
}
