/*
 * Serves data-collection integration calls over Dubbo: source-schema reads, lakehouse-directory
 * and visual-reference checks, visual preview, and the capability, submit, checkpoint, observe,
 * resume and arrival steps for batch table jobs and file-intake jobs. Most entry points first
 * reject malformed requests, then resolve the source through the registry under an actor/org
 * access scope. Submit and resume then re-ask M3CollectionJobFactory whether the combination is
 * supported and verify the target. Only after that do they resolve secrets, build a job and hand
 * it to the SeaTunnel adapter. Follow-up calls re-read the external job and accept it only when
 * its name matches the format built by batchJobName or fileJobName for the same owner, snapshot
 * and run. Most failures come back as result records carrying status strings and error codes,
 * while sourceSchema throws IllegalArgumentException.
 */
package cn.bririro.datagov.integration.batchingestion;

import cn.bririro.datagov.integration.api.DataCollectionIntegrationService;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;
import cn.bririro.datagov.integration.datasource.DataSourceAccessScope;
import cn.bririro.datagov.integration.datasource.DataSourceDirectoryDubboService;
import cn.bririro.datagov.integration.datasource.DataSourceObjectService;
import cn.bririro.datagov.integration.datasource.DataSourceOperationException;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;
import cn.bririro.datagov.integration.m2.M2SecretReader;
import cn.bririro.datagov.integration.m2.SeaTunnelAdapter;
import cn.bririro.datagov.integration.visualpreview.VisualPreviewJdbcAdapter;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import tools.jackson.databind.node.ObjectNode;

/**
 * Dubbo reads the timeout in milliseconds, so a call may run for 190 seconds; retries = 0 stops
 * the consumer from re-sending a call that fails, so a submit or resume is not sent a second time
 * by the framework.
 */
@DubboService(timeout = 190000, retries = 0)
public class M3DataCollectionIntegrationDubboService implements DataCollectionIntegrationService {
    /**
     * Generic summary returned by previewVisual when no preview adapter is present and by
     * fileAction when no controlled file store is present.
     */
    private static final String SUMMARY = "当前批准接口不能提供本操作所需的真实外部证据";
    /**
     * Checked with matches(), so the whole batch number must be 1 to 128 characters from letters,
     * digits, dot, underscore, colon and hyphen; "b-01:x" passes, while "b 01" fails on the space.
     */
    private static final Pattern BATCH_NO = Pattern.compile("[A-Za-z0-9._:-]{1,128}");
    private final DataSourceRegistry dataSourceRegistry;
    private final SeaTunnelAdapter seaTunnel;
    private final M2SecretReader secrets;
    /**
     * Built in the constructor from the secret reader and the Hive runtime rather than injected;
     * left null by the package-private constructors, which makes validateLakehouseDirectory answer
     * UNKNOWN.
     */
    private final M3LakehouseDirectoryVerifier lakehouse;
    private final M3ControlledFileStore controlledFiles;
    private final VisualPreviewJdbcAdapter visualPreview;
    /**
     * Shared by checkBatchCapabilities, submitBatch and resumeBatch so all three apply the same
     * target-readiness check before any job is built.
     */
    private final M3BatchTargetVerifier batchTarget;

    /** 分组发布只打开已配置来源，默认值 0 拒绝全部来源。 */
    @Value("${AIXUN_DATAGOV_INGESTION_PILOT_SOURCE_ID:0}")
    private String pilotSourceIds = "0";

    /**
     * The id is compared as text after trimming each comma-separated entry, e.g. configured "12,
     * 7,,0" with sourceId 7 yields entries "12", "7", "", "0" and returns true. "007" would not
     * match 7, and a sourceId of zero or less is refused before any split.
     */
    static boolean pilotSourceEnabled(String configured, long sourceId) {
        // 发布配置使用逗号分隔多个来源，空项与零值继续关闭执行入口。
        return sourceId > 0 && configured != null && Arrays.stream(configured.split(","))
            .map(String::trim)
            .anyMatch(Long.toString(sourceId)::equals);
    }

    /** SeaTunnel Hive 客户端使用的平台对象存储入口。 */
    @Value("${AIXUN_DATAGOV_M2_HIVE_BUCKET_URI:s3a://aixun-datagov-m2-hive}")
    private String hiveBucketUri = "";

    /**
     * SeaTunnel HiveFile 使用的 Hadoop 配置目录。
     */
    @Value("${AIXUN_DATAGOV_M2_HIVE_HADOOP_CONF_PATH:/tmp/aixun-datagov-m2-seatunnel-hadoop-conf}")
    private String hiveHadoopConfPath = "";

    /**
     * Field-injected, unlike the constructor dependencies, and read only by sourceSchema; objects
     * built through the package-private constructors do not receive it from those constructors.
     */
    @Autowired
    private DataSourceObjectService sourceObjects;

    // 选源校验字段只读取有限服务端结构，不返回样例值或触发采集。
    public List<DataSourceObjects.Column> sourceSchema(SourceSchemaRequest request) {
        // Every id must be positive and both catalog and table present; a blank string still
        // passes this check and is left to the column request to handle.
        if (request == null || request.actorId() <= 0 || request.orgId() <= 0
            || request.sourceId() <= 0 || request.catalog() == null || request.table() == null) {
            // 非法或不完整请求不得转入受权限控制的结构读取路径。
            throw new IllegalArgumentException("请选择源表");
        }
        // The same actor/org scope is passed to the registry lookup and to the object read, so
        // both are evaluated for one caller.
        DataSourceAccessScope scope = new DataSourceAccessScope(request.actorId(), request.orgId());
        DataSourceView source = dataSourceRegistry.find(scope, request.sourceId());
        // Column metadata is requested through the SQL Server batch helper using the resolved
        // source; the final false argument is passed as is.
        Object result = sourceObjects.read(scope, request.sourceId(),
            SqlServerBatchSource.columnsRequest(source, request.catalog(), request.table()), false);
        // Accepts only a non-paged result holding 1 to 100 columns with every row present: total
        // 120, total 0, or total 120 with 50 rows returned all end in the same exception.
        if (!(result instanceof DataSourceObjects.Page<?> page) || page.total() < 1 || page.total() > 100
            || page.rows().size() != page.total()) {
            // 未知或分页结果不能被误读成自动导向范围，用户必须明确选择不超过向导范围（100列）的源表。
            throw new IllegalArgumentException("源表字段超过向导范围，请选择不超过100列的源表");
        }
        // The raw page is converted back into column records by the same helper that built the
        // request.
        return SqlServerBatchSource.columns(source, result);
    }

    /**
     * The Hive runtime is not stored; it only feeds the lakehouse verifier and the batch target
     * verifier built here.
     */
    @Autowired
    public M3DataCollectionIntegrationDubboService(
        DataSourceRegistry dataSourceRegistry,
        SeaTunnelAdapter seaTunnel,
        M2SecretReader secrets,
        HiveJdbcRuntime hive,
        M3ControlledFileStore controlledFiles,
        VisualPreviewJdbcAdapter visualPreview) {
        this.dataSourceRegistry = dataSourceRegistry;
        this.seaTunnel = seaTunnel;
        this.secrets = secrets;
        this.lakehouse = new M3LakehouseDirectoryVerifier(secrets, hive);
        this.controlledFiles = controlledFiles;
        this.visualPreview = visualPreview;
        // 目标库读取只作批次就绪验证。
        this.batchTarget = new M3BatchTargetVerifier(secrets, hive);
    }

    /**
     * Delegates with no visual preview adapter, so previewVisual returns its ADAPTER_UNAVAILABLE
     * result.
     */
    M3DataCollectionIntegrationDubboService(DataSourceRegistry dataSourceRegistry) {
        this(dataSourceRegistry, null);
    }

    /**
     * Leaves the SeaTunnel, secret, lakehouse and file-store dependencies null. Submit, resume,
     * checkpoint, arrival, file-submit and file-batch calls therefore fail their first guard,
     * while the registry-based checks still run. The target verifier is built with its
     * single-argument constructor.
     */
    M3DataCollectionIntegrationDubboService(
        DataSourceRegistry dataSourceRegistry, VisualPreviewJdbcAdapter visualPreview) {
        this.dataSourceRegistry = dataSourceRegistry;
        this.seaTunnel = null;
        this.secrets = null;
        this.lakehouse = null;
        this.controlledFiles = null;
        this.visualPreview = visualPreview;
        this.batchTarget = new M3BatchTargetVerifier(null);
    }

    public LakehouseDirectoryResult validateLakehouseDirectory(LakehouseDirectoryRequest request) {
        // Without a verifier the result echoes the caller's directory id, or null for a null
        // request, with zero retries and the current time.
        if (lakehouse == null) {
            // 调用方只持有外部目录标识，不能在缺少服务端读取能力时冒充身份一致。
            return new LakehouseDirectoryResult("UNKNOWN", request == null ? null
                : request.externalDirectoryId(), "LAKEHOUSE_DIRECTORY_ADAPTER_UNAVAILABLE", 0, LocalDateTime.now());
        }
        // The verifier receives the request unchecked, including a null one.
        var result = lakehouse.validate(request);
        // 只复制结果字段，提供方对象不穿过服务边界。
        return new LakehouseDirectoryResult(result.status(), result.externalDirectoryId(),
            result.errorCode(), result.retryCount(), result.observedAt());
    }

    public VisualReferenceResult validateVisualReferences(VisualReferenceRequest request) {
        // At most 64 source ids are accepted per request, and every scope, storage resource and
        // space id must be positive.
        if (request == null || request.actorId() <= 0 || request.orgScopeId() <= 0
            || request.targetStorageResourceId() <= 0 || request.targetStorageSpaceId() <= 0
            || request.sourceDataSourceIds() == null || request.sourceDataSourceIds().isEmpty()
            || request.sourceDataSourceIds().size() > 64) {
            // 不完整提交不得被误解为可继续审核或创建的可用引用集合。
            return new VisualReferenceResult("NOT_FOUND_OR_INACTIVE", "VISUAL_REFERENCE_INVALID");
        }
        // Insertion order keeps lookups in request order, and add returning false rejects
        // duplicates, so [3, 5, 3] is refused as invalid before any registry call.
        LinkedHashSet<Long> sourceIds = new LinkedHashSet<>();
        for (Long id : request.sourceDataSourceIds()) {
            // A null or non-positive id ends validation immediately, so no registry lookups happen
            // for a partly invalid list.
            if (id == null || id <= 0 || !sourceIds.add(id)) {
                return new VisualReferenceResult("NOT_FOUND_OR_INACTIVE", "VISUAL_REFERENCE_INVALID");
            }
        }
        DataSourceAccessScope scope = new DataSourceAccessScope(request.actorId(), request.orgScopeId());
        // Combined with &= so one unsupported source makes the whole set UNSUPPORTED, while the
        // loop still looks up the remaining ids and an out-of-scope one later in the list still
        // returns OUTSIDE_SCOPE.
        boolean supported = true;
        try {
            for (Long sourceId : sourceIds) {
                DataSourceView source = dataSourceRegistry.find(scope, sourceId);
                if (source == null) {
                    // 来源不在当前访问作用域内时不得作为引用。
                    return new VisualReferenceResult("OUTSIDE_SCOPE", "VISUAL_DATA_SOURCE_OUTSIDE_SCOPE");
                }
                // Only MySQL sources that the directory service marks preview-eligible count as
                // supported; the type comparison ignores case.
                supported &= "MYSQL".equalsIgnoreCase(source.type())
                    && DataSourceDirectoryDubboService.previewEligible(source);
            }
        } catch (DataSourceOperationException exception) {
            // A registry refusal is reported the same way as a null lookup result, so callers
            // cannot tell a missing source from one outside their scope.
            return new VisualReferenceResult("OUTSIDE_SCOPE", "VISUAL_DATA_SOURCE_OUTSIDE_SCOPE");
        } catch (RuntimeException exception) {
            // 依赖暂不可用只能给安全状态，不能暴露内部条件差异或把引用伪报为有效。
            return new VisualReferenceResult("UNAVAILABLE", "VISUAL_DATA_SOURCE_REFERENCE_UNAVAILABLE");
        }
        // AUTHORIZED carries no error code; any unsupported source in the set yields UNSUPPORTED
        // for the whole request.
        return supported ? new VisualReferenceResult("AUTHORIZED", null)
            : new VisualReferenceResult("UNSUPPORTED", "VISUAL_PREVIEW_SOURCE_UNSUPPORTED");
    }

    public VisualPreviewResult previewVisual(VisualPreviewRequest request) {
        if (visualPreview == null) {
            // 缺少预览适配器时不生成候选代替。
            return new VisualPreviewResult("UNKNOWN", "ADAPTER_UNAVAILABLE", null, false, List.of(),
                "VISUAL_PREVIEW_ADAPTER_UNAVAILABLE", SUMMARY, LocalDateTime.now());
        }
        // The adapter's result is returned unchanged, including its own validation of the request.
        return visualPreview.preview(request);
    }

    public BatchCapabilityResult checkBatchCapabilities(BatchCapabilityRequest request) {
        // One timestamp serves as both the check time and the base of the five-minute expiry on
        // every result this call returns.
        LocalDateTime checked = LocalDateTime.now();
        // Unlike submitBatch, this guard does not check the external action key format, the
        // snapshot hash or the request id; it only needs them present enough to identify the
        // caller.
        if (request == null || request.actorId() <= 0 || request.orgScopeId() <= 0
            || request.taskId() <= 0 || request.sourceRefId() <= 0 || request.targetRefId() <= 0
            || request.externalActionKey() == null || request.externalActionKey().isBlank()
            || request.snapshot() == null) {
            // 缺少执行主体、作用域、来源或稳定调用身份时，不能把执行合同伪报为可用。
            return batchCapability("UNKNOWN", "UNKNOWN", "UNSUPPORTED", checked,
                "BATCH_EXECUTION_CONTRACT_INVALID", "批量执行合同不完整");
        }
        try {
            // A source outside the caller's scope surfaces as DataSourceOperationException and is
            // handled by the first catch below.
            DataSourceView source = dataSourceRegistry.find(new DataSourceAccessScope(
                request.actorId(), request.orgScopeId()), request.sourceRefId());
            // The pilot flag is computed from the configured id list on each call, so changing
            // that configuration changes the answer without touching the request.
            var capability = M3CollectionJobFactory.batchCapability(source, request.sourceRefId(),
                request.targetRefId(), request.sourceConnector(), request.targetConnector(),
                request.snapshot(), request.targetProfile(),
                pilotSourceEnabled(pilotSourceIds, request.sourceRefId()));
            // The target verifier runs only when the factory already accepts the combination, so
            // an unsupported request never reaches the target database.
            if (capability.supported()) {
                // 能力读取不创建 SeaTunnel 记录；真实连通性由后续批次提交证明。
                var target = batchTarget.verify(request.targetProfile(), request.snapshot());
                if (!target.supported()) {
                    // Uses the eight-argument result so the verifier's field issue reaches the
                    // caller; a retryable target failure reports UNKNOWN in the second status, a
                    // permanent one UNSUPPORTED.
                    return new BatchCapabilityResult(
                        "SUPPORTED", target.retryable() ? "UNKNOWN" : "UNSUPPORTED", "SUPPORTED",
                        checked, checked.plusMinutes(5), target.errorCode(), target.errorSummary(),
                        target.fieldIssue());
                }
            }
            // Unsupported capabilities are translated by error-code prefix in the overload below.
            return capability.supported()
                ? batchCapability("SUPPORTED", "SUPPORTED", "SUPPORTED", checked, null, null)
                : batchCapability(capability, request, checked);
        } catch (DataSourceOperationException exception) {
            // 不向用户暴露资源存在性或权限内细节，统一压缩为不可用于当前作用域的证据。
            return batchCapability("UNSUPPORTED", "UNKNOWN", "UNKNOWN", checked,
                "BATCH_SOURCE_OUTSIDE_SCOPE", "批量来源不存在、未启用或超出当前作用域");
        } catch (RuntimeException exception) {
            // Any other runtime failure, including one raised by the target verifier, leaves all
            // three statuses UNKNOWN.
            return batchCapability("UNKNOWN", "UNKNOWN", "UNKNOWN", checked,
                "BATCH_CAPABILITY_UNAVAILABLE", "批量执行能力暂不可验证");
        }
    }

    /**
     * Order of checks matters: a null code gives all UNKNOWN; a BATCH_SOURCE_ code blames only the
     * source; BATCH_REFERENCE_INCOMPLETE with no target profile blames the data status and leaves
     * the connector UNKNOWN; a BATCH_TARGET_ code marks the second and third statuses UNSUPPORTED;
     * any other code marks only the last UNSUPPORTED.
     */
    private static BatchCapabilityResult batchCapability(
        M3CollectionJobFactory.Capability capability, BatchCapabilityRequest request,
        LocalDateTime checked) {
        String code = capability.errorCode();
        if (code == null) return batchCapability("UNKNOWN", "UNKNOWN", "UNKNOWN",
            checked, "BATCH_CAPABILITY_UNAVAILABLE", "批量执行能力暂不可验证");
        if (code.startsWith("BATCH_SOURCE_")) return batchCapability("UNSUPPORTED", "UNKNOWN",
            "UNKNOWN", checked, code, capability.errorSummary());
        // With a target profile present this code falls through to the final branch and is
        // reported as a connector-level gap.
        if (code.equals("BATCH_REFERENCE_INCOMPLETE") && request.targetProfile() == null) {
            // 缺少目标配置时目标不支持，连接器能力尚无法判断。
            return batchCapability("SUPPORTED", "UNSUPPORTED", "UNKNOWN", checked, code,
                capability.errorSummary());
        }
        if (code.startsWith("BATCH_TARGET_")) return batchCapability("SUPPORTED", "UNSUPPORTED",
            "UNSUPPORTED", checked, code, capability.errorSummary());
        return batchCapability("SUPPORTED", "SUPPORTED", "UNSUPPORTED", checked, code,
            capability.errorSummary());
    }

    /**
     * Every capability result built here expires five minutes after the check time; e.g. checked
     * at 10:00 gives a 10:05 expiry.
     */
    private static BatchCapabilityResult batchCapability(String source, String data,
            String target, LocalDateTime checked, String code, String summary) {
        return new BatchCapabilityResult(source, data, target, checked,
            checked.plusMinutes(5), code, summary);
    }

    /**
     * The action key must equal "batch:" + taskId + ":" + snapshotId + ":submit", e.g. task 42 and
     * snapshot 7 need exactly "batch:42:7:submit"; the hash must be 64 lowercase hex characters
     * and the request id 32.
     */
    public BatchSubmissionResult submitBatch(BatchSubmissionRequest request) {
        if (seaTunnel == null || secrets == null || request == null
            || request.snapshot() == null || request.actorId() <= 0 || request.orgScopeId() <= 0
            || request.taskId() <= 0 || request.runId() <= 0 || request.sourceRefId() <= 0
            || request.targetRefId() <= 0 || request.externalActionKey() == null
            || request.externalActionKey().isBlank()
            || request.snapshotSha256() == null || !request.snapshotSha256().matches("[a-f0-9]{64}")
            || request.snapshotId() <= 0 || !validPlatformRequestId(request.requestId())
            || !request.externalActionKey().equals(
                "batch:" + request.taskId() + ":" + request.snapshotId() + ":submit")
            || request.batchNo() == null || !BATCH_NO.matcher(request.batchNo()).matches()) {
            // A missing SeaTunnel adapter or secret reader is reported with the same
            // contract-invalid code as a malformed request.
            return batchUnknown("BATCH_EXECUTION_CONTRACT_INVALID", "批量执行合同不完整");
        }
        // Marks whether the remote submit has been started; the catch blocks use it to choose
        // between NOT_SENT and UNCONFIRMED evidence.
        boolean sent = false;
        try {
            DataSourceView source = dataSourceRegistry.find(new DataSourceAccessScope(
                request.actorId(), request.orgScopeId()), request.sourceRefId());
            // Capability is evaluated again at submit time with the same inputs as
            // checkBatchCapabilities rather than relying on an earlier check result.
            var capability = M3CollectionJobFactory.batchCapability(source,
                request.sourceRefId(), request.targetRefId(), request.sourceConnector(),
                request.targetConnector(), request.snapshot(), request.targetProfile(),
                pilotSourceEnabled(pilotSourceIds, request.sourceRefId()));
            // Rejections here are final FAILED, not retryable, and record that nothing was sent.
            if (!capability.supported()) {
                return new BatchSubmissionResult(null, "REJECTED", "FAILED", false,
                    capability.errorCode(), capability.errorSummary(), SubmissionEvidence.NOT_SENT);
            }
            // 提交前验证目标可写，失败时只返回安全错误码。
            var targetCheck = batchTarget.verify(request.targetProfile(), request.snapshot());
            // A retryable target failure stays UNKNOWN and retryable; a permanent one is FAILED;
            // both state that no job was sent.
            if (!targetCheck.supported()) {
                return new BatchSubmissionResult(null, "PRE_SUBMIT_REJECTED",
                    targetCheck.retryable() ? "UNKNOWN" : "FAILED", targetCheck.retryable(),
                    targetCheck.errorCode(), targetCheck.errorSummary(), SubmissionEvidence.NOT_SENT);
            }
            // 就绪验证尚未形成 SeaTunnel 发送证据；这里开始的提交边界才是 UNKNOWN 计算根。
            String sourcePassword = secrets.resolve(source.secretRef());
            // The target secret comes from the request's target profile, the source secret from
            // the registry's source view.
            String targetPassword = secrets.resolve(request.targetProfile().secretRef());
            // The job carries both resolved passwords plus the configured Hive bucket URI and
            // Hadoop configuration directory.
            ObjectNode job = M3CollectionJobFactory.batchJob(source, sourcePassword, request.targetProfile(),
                targetPassword, request.snapshot(), hiveBucketUri, hiveHadoopConfPath);
            // The identity passed to the adapter is derived from the scope, task, snapshot, hash,
            // action, request id and action key, so a repeated request with the same values yields
            // the same identity.
            String identity = executionIdentity(request.orgScopeId(), "BATCH_TASK",
                request.taskId(), request.snapshotId(), request.snapshotSha256(), "SUBMIT",
                request.requestId(), request.externalActionKey());
            // For task 42, run 9, snapshot 7 the name is the fixed prefix followed by
            // "42-submit-s7-", the first 12 hash characters and "-r9"; sameBatchJob and
            // observeBatch later check this exact form.
            String jobName = batchJobName(
                request.taskId(), request.runId(), request.snapshotId(), "submit", request.snapshotSha256());
            // Set immediately before the remote call, so failures in secret resolution or job
            // building still count as not sent, while any exception from submitTracked counts as
            // possibly sent.
            sent = true;
            // The adapter result is mapped with UNCONFIRMED evidence whatever status it reports.
            return batchSubmission(seaTunnel.submitTracked(identity, request.snapshotSha256(), jobName, job));
        } catch (DataSourceOperationException exception) {
            // The registry exception is normally thrown before sending, but evidence still follows
            // the flag so the result never claims NOT_SENT after the submit began.
            return new BatchSubmissionResult(null, "REJECTED", "FAILED", false,
                "BATCH_SOURCE_OUTSIDE_SCOPE", "批量来源不存在、未启用或超出当前作用域",
                sent ? SubmissionEvidence.UNCONFIRMED : SubmissionEvidence.NOT_SENT);
        } catch (RuntimeException exception) {
            // Before sending, a runtime failure is reported as a non-retryable pre-submit
            // rejection in UNKNOWN state, telling the caller no external job was created.
            if (!sent) return new BatchSubmissionResult(null, "PRE_SUBMIT_REJECTED", "UNKNOWN",
                false, "BATCH_PREPARATION_UNAVAILABLE", "提交准备未完成，未发出外部作业",
                SubmissionEvidence.NOT_SENT);
            // 远程提交已开始后无法证明外部效果时必须保留 UNKNOWN，不能按本地失败自动重试。
            return batchUnknown("BATCH_SUBMISSION_UNKNOWN", "批量提交结果暂不可用，需对账");
        }
    }

    public BatchCheckpointResult batchCheckpoint(BatchCheckpointRequest request) {
        // Requires a SeaTunnel adapter and a present external job id; the action key is checked
        // only for being non-blank.
        if (seaTunnel == null || request == null || request.taskId() <= 0 || request.runId() <= 0
            || request.snapshotId() <= 0 || request.externalJobId() == null
            || request.externalActionKey() == null || request.externalActionKey().isBlank()) {
            // With a null request the run id falls back to 0 and the job id to null.
            return new BatchCheckpointResult(request == null ? 0 : request.runId(), request == null
                ? null : request.externalJobId(), false, null, 0, null, null,
                "BATCH_CHECKPOINT_REQUEST_INVALID", "checkpoint查询缺少真实外部作业标识");
        }
        // 先确认外部作业属于当前运行，再读取 checkpoint。
        var job = seaTunnel.queryJob(request.externalJobId());
        // The job must have the requested id and a name matching this task, snapshot and run; a
        // job from another run is refused before its checkpoint is read.
        if (!sameBatchJob(job, request.externalJobId(), request.taskId(),
                request.snapshotId(), request.runId())) {
            return new BatchCheckpointResult(request.runId(), request.externalJobId(), false,
                null, 0, job.observedAt(), null, "BATCH_CHECKPOINT_JOB_MISMATCH",
                "checkpoint外部作业不属于当前运行");
        }
        // The checkpoint result is copied field by field, keeping the request's run id rather than
        // one from the adapter.
        var result = seaTunnel.checkpoint(request.externalJobId());
        return new BatchCheckpointResult(request.runId(), result.externalJobId(), result.completed(),
            result.checkpointId(), result.sequence(), result.observedAt(), result.evidenceRef(),
            result.errorCode(), result.errorSummary());
    }

    public BatchObservationResult observeBatch(BatchObservationRequest request) {
        // The job id must be 1 to 19 digits and the run type exactly NORMAL or RETRY; anything
        // else is invalid and not retryable.
        if (request == null || request.actorId() <= 0 || request.orgScopeId() <= 0
            || request.sourceRefId() <= 0 || request.taskId() <= 0 || request.runId() <= 0
            || request.snapshotId() <= 0 || request.snapshotSha256() == null
            || !request.snapshotSha256().matches("[a-f0-9]{64}")
            || !("NORMAL".equals(request.runType()) || "RETRY".equals(request.runType()))
            || request.externalJobId() == null || !request.externalJobId().matches("[0-9]{1,19}")) {
            return batchObservationUnknown(request, "BATCH_OBSERVATION_INVALID", false);
        }
        try {
            DataSourceView source = dataSourceRegistry.find(new DataSourceAccessScope(
                request.actorId(), request.orgScopeId()), request.sourceRefId());
            // A null view is treated like a registry refusal: outside scope and not retryable.
            if (source == null) {
                return batchObservationUnknown(request, "BATCH_OBSERVATION_OUTSIDE_SCOPE", false);
            }
            // Checked after the scope lookup, so an out-of-scope caller learns nothing about
            // adapter availability.
            if (seaTunnel == null) {
                return batchObservationUnknown(request, "BATCH_OBSERVATION_UNAVAILABLE", true);
            }
            var job = seaTunnel.queryJob(request.externalJobId());
            // Only four adapter codes are translated; any other error code falls through to the
            // field checks below.
            if (job != null && job.errorCode() != null) {
                // 保留安全状态语义；避免把适配内部错误码对外暴露成只读观察错误码。
                String code = switch (job.errorCode()) {
                    case "SEATUNNEL_JOB_NOT_FOUND" -> "BATCH_OBSERVATION_RECORD_NOT_FOUND";
                    case "SEATUNNEL_JOB_RECORD_EXPIRED" -> "BATCH_OBSERVATION_RECORD_EXPIRED";
                    case "SEATUNNEL_JOB_INFO_MALFORMED", "SEATUNNEL_JOB_INFO_EMPTY" ->
                        "BATCH_OBSERVATION_RESPONSE_INVALID";
                    default -> null;
                };
                // These translated codes are returned as not retryable, since the record is
                // missing, expired or malformed.
                if (code != null) return batchObservationUnknown(request, code, false);
            }
            // Any missing field means the state cannot be confirmed; RESPONSE_INVALID is chosen
            // when an observation time exists, UNAVAILABLE otherwise, and both are retryable.
            if (job == null || job.observedAt() == null || job.status() == null || job.jobId() == null
                || job.jobName() == null || job.jobName().isBlank()
                || job.sourceStatus() == null || job.sourceStatus().isBlank()) {
                // 响应字段不完整时不能确认外部状态。
                return batchObservationUnknown(request,
                    job != null && job.observedAt() != null
                        ? "BATCH_OBSERVATION_RESPONSE_INVALID" : "BATCH_OBSERVATION_UNAVAILABLE", true);
            }
            // RETRY runs expect the name built by resumeBatch with "resume", NORMAL runs the
            // "submit" name from submitBatch, both with this run id.
            String expectedName = batchJobName(request.taskId(), request.runId(), request.snapshotId(),
                "RETRY".equals(request.runType()) ? "resume" : "submit", request.snapshotSha256());
            // Exact equality with the expected name is required in addition to sameBatchJob, so
            // only the short-hash name form passes here even though sameBatchJob also accepts a
            // second form.
            if (!sameBatchJob(job, request.externalJobId(), request.taskId(), request.snapshotId(), request.runId())
                || !expectedName.equals(job.jobName())) {
                return batchObservationUnknown(request, "BATCH_OBSERVATION_IDENTITY_MISMATCH", false);
            }
            // PAUSED and UNKNOWN both normalise to UNKNOWN, and PENDING becomes SUBMITTED.
            String state = status(job.status());
            // 原始状态只接受闭集值；归一化为未知时不报告确定状态。
            String detail = job.sourceStatus();
            // The raw adapter status must be one of the listed values and the normalised state
            // must be known; either failure gives a retryable STATUS_UNKNOWN.
            if (detail == null || !Set.of("CREATED", "PENDING", "SCHEDULED", "RUNNING", "FINISHED",
                "SUCCEEDED", "FAILED", "CANCELED", "CANCELLED", "PAUSED", "UNKNOWN", "INITIALIZING",
                "CANCELING", "FAILING", "RESTARTING").contains(detail) || "UNKNOWN".equals(state)) {
                return batchObservationUnknown(request, "BATCH_OBSERVATION_STATUS_UNKNOWN", true);
            }
            // Only a FAILED state carries an error code and summary; every other confirmed state
            // is returned with none and not retryable.
            return new BatchObservationResult(request.taskId(), request.runId(), request.snapshotId(),
                request.externalJobId(), detail, state, false,
                "FAILED".equals(state) ? "BATCH_EXECUTION_FAILED" : null,
                "FAILED".equals(state) ? "外部作业执行失败" : null, job.observedAt());
        } catch (DataSourceOperationException exception) {
            return batchObservationUnknown(request, "BATCH_OBSERVATION_OUTSIDE_SCOPE", false);
        } catch (RuntimeException exception) {
            return batchObservationUnknown(request, "BATCH_OBSERVATION_UNAVAILABLE", true);
        }
    }

    /**
     * Tolerates a null request by reporting zero ids and a null job id, and stamps the current
     * time rather than any adapter time.
     */
    private static BatchObservationResult batchObservationUnknown(BatchObservationRequest request,
            String code, boolean retryable) {
        long taskId = request == null ? 0 : request.taskId();
        long runId = request == null ? 0 : request.runId();
        long snapshotId = request == null ? 0 : request.snapshotId();
        String externalJobId = request == null ? null : request.externalJobId();
        // Four codes get specific guidance; every other code, such as OUTSIDE_SCOPE, INVALID,
        // UNAVAILABLE or STATUS_UNKNOWN, shares the refresh-later summary.
        String summary = switch (code) {
            case "BATCH_OBSERVATION_RECORD_NOT_FOUND" -> "外部作业记录不可查询，无法确认是否已执行；请联系管理员核验，勿重复提交";
            case "BATCH_OBSERVATION_RECORD_EXPIRED" -> "外部作业记录已过期，请联系管理员核对历史执行证据";
            case "BATCH_OBSERVATION_RESPONSE_INVALID" -> "外部状态响应格式不完整，请联系管理员检查适配版本";
            case "BATCH_OBSERVATION_IDENTITY_MISMATCH" -> "外部作业与当前批次不匹配，请联系管理员核验";
            default -> "外部状态暂不可用，请稍后刷新状态";
        };
        return new BatchObservationResult(taskId, runId, snapshotId, externalJobId,
            "UNKNOWN", "UNKNOWN", retryable, code, summary, LocalDateTime.now());
    }

    /**
     * The action key must match "batch:", one or more digits, ":" + snapshotId + ":resume", e.g.
     * "batch:42:7:resume" for snapshot 7; the digits are not compared with taskId. The original
     * job id and the checkpoint id must also be supplied.
     */
    public BatchSubmissionResult resumeBatch(BatchResumeRequest request) {
        if (seaTunnel == null || secrets == null || request == null
            || request.snapshot() == null || request.actorId() <= 0 || request.orgScopeId() <= 0
            || request.taskId() <= 0 || request.parentRunId() <= 0 || request.resumedRunId() <= 0
            || request.sourceRefId() <= 0 || request.targetRefId() <= 0
            || request.externalActionKey() == null || request.externalActionKey().isBlank()
            || request.snapshotSha256() == null || !request.snapshotSha256().matches("[a-f0-9]{64}")
            || request.snapshotId() <= 0 || !validPlatformRequestId(request.requestId())
            || !request.externalActionKey().matches(
                "batch:[0-9]+:" + request.snapshotId() + ":resume")
            || request.externalJobId() == null || request.checkpointId() == null
            || request.batchNo() == null || !BATCH_NO.matcher(request.batchNo()).matches()) {
            return batchUnknown("BATCH_RESUME_CONTRACT_INVALID", "续传合同或原外部证据不完整");
        }
        // The original job is checked against the parent run, not the new run, so resumes are
        // accepted only from that run's job.
        var sourceJob = seaTunnel.queryJob(request.externalJobId());
        if (!sameBatchJob(sourceJob, request.externalJobId(), request.taskId(),
                request.snapshotId(), request.parentRunId())) {
            return batchUnknown("BATCH_RESUME_JOB_MISMATCH", "续传外部作业不属于原失败运行");
        }
        // The checkpoint must be completed and carry the same job and checkpoint ids as the
        // request; the adapter's own error code and summary take precedence in the returned
        // result.
        var checkpoint = seaTunnel.checkpoint(request.externalJobId());
        if (!checkpoint.completed()
            || !request.externalJobId().equals(checkpoint.externalJobId())
            || !request.checkpointId().equals(checkpoint.checkpointId())) {
            return batchUnknown(checkpoint.errorCode() == null
                ? "BATCH_RESUME_CHECKPOINT_MISMATCH" : checkpoint.errorCode(),
                checkpoint.errorSummary() == null ? "续传checkpoint与当前SeaTunnel证据不一致"
                    : checkpoint.errorSummary());
        }
        // Unlike submitBatch, the job and checkpoint queries above sit outside this try, and no
        // sent flag is kept, so any runtime failure here is reported as an unconfirmed resume.
        try {
            DataSourceView source = dataSourceRegistry.find(new DataSourceAccessScope(
                request.actorId(), request.orgScopeId()), request.sourceRefId());
            var capability = M3CollectionJobFactory.batchCapability(source,
                request.sourceRefId(), request.targetRefId(), request.sourceConnector(),
                request.targetConnector(), request.snapshot(), request.targetProfile(),
                pilotSourceEnabled(pilotSourceIds, request.sourceRefId()));
            if (!capability.supported()) {
                // Uses the six-argument result, which carries no submission-evidence value.
                return new BatchSubmissionResult(null, "REJECTED", "FAILED", false,
                    capability.errorCode(), capability.errorSummary());
            }
            // 续传同样先证明当前目标库仍可写。
            var targetCheck = batchTarget.verify(request.targetProfile(), request.snapshot());
            if (!targetCheck.supported()) {
                return new BatchSubmissionResult(null, "PRE_SUBMIT_REJECTED",
                    targetCheck.retryable() ? "UNKNOWN" : "FAILED", targetCheck.retryable(),
                    targetCheck.errorCode(), targetCheck.errorSummary());
            }
            // Secrets are resolved inline while building the job, from the same source and target
            // references as a first submit.
            ObjectNode job = M3CollectionJobFactory.batchJob(source,
                secrets.resolve(source.secretRef()), request.targetProfile(),
                secrets.resolve(request.targetProfile().secretRef()), request.snapshot(),
                hiveBucketUri, hiveHadoopConfPath);
            // Same identity inputs as a submit except the RESUME action and the resume action key,
            // so a resume and a submit for one snapshot get different identities.
            String identity = executionIdentity(request.orgScopeId(), "BATCH_TASK",
                request.taskId(), request.snapshotId(), request.snapshotSha256(), "RESUME",
                request.requestId(), request.externalActionKey());
            // Uses the resumed run id with "resume", the form observeBatch expects for RETRY runs.
            String jobName = batchJobName(request.taskId(), request.resumedRunId(),
                request.snapshotId(), "resume", request.snapshotSha256());
            // The original external job id is passed so the adapter can resume from it.
            return batchSubmission(seaTunnel.resumeTracked(identity, request.snapshotSha256(),
                jobName, request.externalJobId(), job));
        } catch (DataSourceOperationException exception) {
            return new BatchSubmissionResult(null, "REJECTED", "FAILED", false,
                "BATCH_SOURCE_OUTSIDE_SCOPE", "批量来源不存在、未启用或超出当前作用域");
        } catch (RuntimeException exception) {
            return batchUnknown("BATCH_RESUME_UNKNOWN", "SeaTunnel续传结果暂不可用，需对账");
        }
    }

    public BatchArrivalResult validateBatchArrival(BatchArrivalRequest request) {
        // Requires an adapter, ids, a non-blank action key and a batch number matching BATCH_NO.
        if (seaTunnel == null || request == null || request.taskId() <= 0 || request.runId() <= 0
            || request.snapshotId() <= 0 || request.externalJobId() == null
            || request.externalActionKey() == null || request.externalActionKey().isBlank()
            || request.batchNo() == null || !BATCH_NO.matcher(request.batchNo()).matches()) {
            return batchArrivalUnknown("BATCH_ARRIVAL_REQUEST_INVALID", "到数校验缺少真实外部作业标识");
        }
        var result = seaTunnel.queryJob(request.externalJobId());
        // Arrival is confirmed only for a job of this run that SUCCEEDED and reports both counts
        // and an observation time.
        if (!sameBatchJob(result, request.externalJobId(), request.taskId(),
                request.snapshotId(), request.runId())
            || result.status() != NormalizedExternalStatus.SUCCEEDED
            || result.sourceCount() == null || result.targetCount() == null
            || result.observedAt() == null) {
            // Adapter error code and summary take precedence over the generic evidence-unknown
            // result.
            return batchArrivalUnknown(result.errorCode() == null
                ? "BATCH_ARRIVAL_EVIDENCE_UNKNOWN" : result.errorCode(),
                result.errorSummary() == null ? "SeaTunnel到数证据不完整，需对账"
                    : result.errorSummary());
        }
        // checksum 和重复数不由 SeaTunnel 提供。
        String evidenceRef = "seatunnel://jobs/" + result.jobId() + "/metrics"
            + (result.dataBytes() == null ? "" : "/bytes/" + result.dataBytes());
        return new BatchArrivalResult(request.batchNo(), result.sourceCount(),
            result.targetCount(), null, null, result.observedAt(), evidenceRef, true,
            "BATCH_ARRIVAL_CHECKSUM_UNAVAILABLE",
            "SeaTunnel提供真实源/目标计数，但不提供当前批次checksum和重复数");
    }

    public FileCapabilityResult checkFileCapability(FileCapabilityRequest request) {
        LocalDateTime checked = LocalDateTime.now();
        // Fields are connector, source and network in that order; an incomplete request marks all
        // three UNSUPPORTED, unlike the batch check which answers UNKNOWN.
        if (request == null || request.actorId() <= 0 || request.orgScopeId() <= 0
            || request.snapshot() == null) {
            return fileCapability("UNSUPPORTED", "UNSUPPORTED", "UNSUPPORTED", checked,
                "FILE_EXECUTION_CONTRACT_INVALID", "文件执行合同不完整");
        }
        // The factory decides from the snapshot and target profile alone, without looking up the
        // source in the registry.
        var capability = M3CollectionJobFactory.fileCapability(request.snapshot(), request.targetProfile());
        if (!capability.supported()) return fileCapability("UNSUPPORTED", "UNSUPPORTED",
            "UNSUPPORTED", checked, capability.errorCode(), capability.errorSummary());
        // Shared-directory sources are checked through the controlled file store; every other
        // source type takes the HTTP endpoint path below.
        if ("SHARED_DIRECTORY".equals(request.snapshot().sourceType())) {
            // 共享目录只做受控路径校验，不提交外部作业。
            if (controlledFiles == null) {
                // A missing store leaves the source status UNKNOWN rather than UNSUPPORTED, since
                // the directory was not examined.
                return fileCapability("SUPPORTED", "UNKNOWN", "SUPPORTED", checked,
                    "FILE_LOCAL_STORE_UNAVAILABLE", "DataGov专属文件入口暂不可验证");
            }
            // A retryable inspection failure is reported as not yet ready, a permanent one as
            // failing the controlled-path check.
            var source = controlledFiles.inspect(request.snapshot());
            if (!source.available()) return fileCapability("SUPPORTED",
                source.retryable() ? "UNKNOWN" : "UNSUPPORTED", "SUPPORTED", checked,
                source.errorCode(), source.retryable() ? "共享目录尚未就绪或暂不可读"
                    : "共享目录未通过受控路径校验");
            // A readable shared directory needs no network check, so the network status is
            // SUPPORTED.
            return fileCapability("SUPPORTED", "SUPPORTED", "SUPPORTED", checked, null, null);
        }
        // The endpoint policy's own result separates unknown network evidence from a definite
        // rejection.
        var endpoint = M3HttpEndpointPolicy.validate(request.snapshot().endpoint());
        if (!endpoint.accepted()) {
            // DNS/连接失败只表示当前证据不可用；合同或 http 来源缺陷仍是确定不支持。
            return fileCapability("SUPPORTED", "SUPPORTED", endpoint.unknown() ? "UNKNOWN" : "UNSUPPORTED",
                checked, endpoint.errorCode(), endpoint.unknown() ? "HTTPS来源网络证据暂不可用"
                    : "HTTPS来源未通过URI、DNS、最终IP或重定向策略");
        }
        // Reached only when the endpoint policy accepted the snapshot's endpoint.
        return fileCapability("SUPPORTED", "SUPPORTED", "SUPPORTED", checked, null, null);
    }

    public FileSubmissionResult submitFile(FileSubmissionRequest request) {
        // The action key must equal "file:" + runId + ":submit", e.g. "file:9:submit" for run 9;
        // the intake id is not part of it.
        if (seaTunnel == null || secrets == null || request == null || request.snapshot() == null
            || request.actorId() <= 0 || request.orgScopeId() <= 0 || request.intakeId() <= 0
            || request.runId() <= 0 || request.externalActionKey() == null
            || request.externalActionKey().isBlank() || request.snapshotId() <= 0
            || !validPlatformRequestId(request.requestId())
            || !request.externalActionKey().equals("file:" + request.runId() + ":submit")
            || request.snapshotSha256() == null
            || !request.snapshotSha256().matches("[a-f0-9]{64}")) {
            return fileSubmissionUnknown("FILE_EXECUTION_CONTRACT_INVALID", "文件执行合同不完整");
        }
        // Capability is evaluated again on submit with the same inputs as checkFileCapability.
        var capability = M3CollectionJobFactory.fileCapability(request.snapshot(), request.targetProfile());
        if (!capability.supported()) {
            return new FileSubmissionResult(null, "REJECTED", "FAILED", false,
                capability.errorCode(), capability.errorSummary());
        }
        try {
            FileExecutionSnapshot finalSnapshot = request.snapshot();
            String sourceToken = null;
            String controlledSourcePath = null;
            M3ControlledFileStore.PreparedBatch prepared = null;
            // API_SAAS sources get a token and a fixed endpoint; any other source type is treated
            // as a shared directory.
            if ("API_SAAS".equals(finalSnapshot.sourceType())) {
                // HTTPS 来源在提交前重新校验端点并固定最终 URI。
                var endpoint = M3HttpEndpointPolicy.validate(finalSnapshot.endpoint());
                if (!endpoint.accepted()) return fileSubmissionUnknown(endpoint.errorCode(),
                    endpoint.unknown() ? "HTTPS来源网络证据暂不可用" : "HTTPS来源未通过URI、DNS、最终IP或重定向策略");
                // The snapshot is rebuilt with the policy's final URI, so the job targets the
                // address that passed the DNS, IP and redirect checks rather than the configured
                // one.
                finalSnapshot = withEndpoint(finalSnapshot, endpoint.finalUri().toASCIIString());
                sourceToken = secrets.resolve(finalSnapshot.secretRef());
            } else {
                // 共享目录不送出 token，只使用受控文件入口准备的路径。
                if (controlledFiles == null) return fileSubmissionUnknown("FILE_LOCAL_STORE_UNAVAILABLE",
                    "DataGov专属文件入口暂不可用");
                // Preparation may throw StoreException, which the first catch reports as a failure
                // with no external job sent.
                prepared = controlledFiles.prepare(request.intakeId(), request.runId(), request.snapshotId(),
                    request.snapshotSha256(), finalSnapshot);
                controlledSourcePath = prepared.sourcePath().toString();
            }
            String targetPassword = secrets.resolve(request.targetProfile().secretRef());
            // Exactly one of the token and the controlled path is set, depending on the branch
            // taken above.
            ObjectNode job = M3CollectionJobFactory.fileJob(finalSnapshot, sourceToken,
                controlledSourcePath, request.targetProfile(), targetPassword);
            String identity = executionIdentity(request.orgScopeId(), "FILE_INTAKE",
                request.intakeId(), request.snapshotId(), request.snapshotSha256(), "SUBMIT",
                request.requestId(), request.externalActionKey());
            // For intake 5, run 9, snapshot 7 the name is the fixed prefix followed by
            // "5-submit-s7-", the first 12 hash characters and "-r9", the form sameFileJob
            // accepts.
            String jobName = fileJobName(
                request.intakeId(), request.runId(), request.snapshotId(), request.snapshotSha256());
            SeaTunnelAdapter.JobResult result = seaTunnel.submitTracked(
                identity, request.snapshotSha256(), jobName, job);
            // Only shared-directory submissions bind the external job to the prepared files.
            if (prepared != null) {
                try {
                    controlledFiles.bind(
                        request.runId(), result.jobId(), jobName, result.sourceStatus());
                } catch (M3ControlledFileStore.StoreException exception) {
                    // Binding happens after the remote submit, so a binding failure keeps the job
                    // id and returns UNKNOWN and retryable rather than a rejection.
                    return new FileSubmissionResult(result.jobId(), result.sourceStatus(), "UNKNOWN",
                        true, exception.code(), "外部作业已提交，但文件证据绑定失败，需对账");
                }
            }
            // Mapped like a batch submission but without a submission-evidence field.
            return fileSubmission(result);
        } catch (M3ControlledFileStore.StoreException exception) {
            // 文件准备失败时未提交外部作业。
            return new FileSubmissionResult(null, exception.retryable() ? "UNKNOWN" : "REJECTED",
                exception.retryable() ? "UNKNOWN" : "FAILED", exception.retryable(),
                exception.code(), exception.retryable() ? "共享目录暂不可读，未提交外部作业"
                    : "共享目录未通过受控文件校验");
        } catch (RuntimeException exception) {
            return fileSubmissionUnknown("FILE_SUBMISSION_UNKNOWN", "文件接入提交结果暂不可用，需对账");
        }
    }

    public FileBatchResult observeFileBatches(FileBatchRequest request) {
        // Requires an adapter, positive ids, an external job id and a non-blank action key.
        if (seaTunnel == null || request == null || request.intakeId() <= 0 || request.runId() <= 0
            || request.snapshotId() <= 0 || request.externalJobId() == null
            || request.externalActionKey() == null || request.externalActionKey().isBlank()) {
            return new FileBatchResult(List.of(), true, "FILE_BATCH_REQUEST_INVALID", "文件批次查询缺少真实外部作业标识");
        }
        // 外部作业须先确认属于当前运行且已成功，文件批次证据只来自受控文件清单。
        var job = seaTunnel.queryJob(request.externalJobId());
        // Only a file job of this intake, snapshot and run is accepted.
        if (!sameFileJob(job, request.externalJobId(), request.intakeId(), request.snapshotId(), request.runId())) {
            return new FileBatchResult(List.of(), true, "FILE_BATCH_JOB_MISMATCH", "文件批次外部作业不属于当前运行");
        }
        // Batch evidence is read only after the job reached SUCCEEDED; otherwise the adapter's own
        // error code and summary are used when present.
        if (job.status() != NormalizedExternalStatus.SUCCEEDED) {
            return new FileBatchResult(List.of(), true,
                job.errorCode() == null ? "FILE_BATCH_JOB_NOT_SUCCEEDED" : job.errorCode(),
                job.errorSummary() == null ? "SeaTunnel文件作业尚无真实成功终态" : job.errorSummary());
        }
        // Evidence comes only from the controlled file store's manifest for this intake, run,
        // snapshot and job.
        if (controlledFiles != null) {
            try {
                return new FileBatchResult(
                    controlledFiles.evidence(
                        request.intakeId(), request.runId(), request.snapshotId(), request.externalJobId()),
                    false, null, null);
            } catch (M3ControlledFileStore.StoreException exception) {
                // A missing manifest falls through to the metadata-not-exposed result, the same
                // answer given when no store is configured; other store errors are reported with
                // the store's code.
                if (!"FILE_MANIFEST_NOT_FOUND".equals(exception.code())) {
                    return new FileBatchResult(List.of(), exception.retryable(),
                        exception.code(), "文件证据清单与外部作业无法可靠绑定");
                }
            }
        }
        // Returned for HTTP-sourced runs and whenever no manifest exists, always retryable with an
        // empty list.
        return new FileBatchResult(List.of(), true, "FILE_BATCH_METADATA_NOT_EXPOSED",
            "HTTP连接器未提供文件名、大小和SHA批次证据");
    }

    public FileActionResult quarantineFile(FileActionRequest request) {
        // Quarantine and retransmit share one handler and differ only in the store call made.
        return fileAction(request, true);
    }

    public FileActionResult retransmitFile(FileActionRequest request) {
        return fileAction(request, false);
    }

    /**
     * The request goes to the store unchecked; a missing store yields a retryable UNKNOWN result.
     */
    private FileActionResult fileAction(FileActionRequest request, boolean quarantine) {
        if (controlledFiles == null) {
            return new FileActionResult(null, "UNKNOWN", "UNKNOWN", true,
                null, null, "FILE_LOCAL_STORE_UNAVAILABLE", SUMMARY);
        }
        try {
            return quarantine ? controlledFiles.quarantine(request) : controlledFiles.retransmit(request);
        } catch (M3ControlledFileStore.StoreException exception) {
            // Retryable store failures stay UNKNOWN; permanent ones are REJECTED and FAILED.
            return new FileActionResult(null, exception.retryable() ? "UNKNOWN" : "REJECTED",
                exception.retryable() ? "UNKNOWN" : "FAILED", exception.retryable(),
                null, null, exception.code(), exception.retryable() ? "文件动作暂不可完成，需按原证据重试"
                    : "文件动作与原批次证据不一致，已拒绝");
        }
    }

    /**
     * Package-visible pass-through to the interface's static helper, so batch and file identities
     * use one derivation.
     */
    static String executionIdentity(long orgScopeId, String ownerType, long ownerId,
                                    long snapshotId, String snapshotSha256, String action,
                                    String requestId, String externalActionKey) {
        return DataCollectionIntegrationService.executionIdentity(orgScopeId, ownerType, ownerId,
            snapshotId, snapshotSha256, action, requestId, externalActionKey);
    }

    /**
     * Request ids must be exactly 32 lowercase hexadecimal characters; uppercase is rejected.
     */
    private static boolean validPlatformRequestId(String value) {
        return value != null && value.matches("[0-9a-f]{32}");
    }

    // 作业名称编码任务、动作、快照和运行，用于核对外部作业归属。
    private static String batchJobName(long taskId, long runId, long snapshotId,
                                       String action, String snapshotSha256) {
        // substring(0, 12) needs at least 12 hash characters; every caller has already checked the
        // 64-hex format.
        return "aixun-m3-bt-" + taskId + "-" + action + "-s" + snapshotId
            + "-" + snapshotSha256.substring(0, 12) + "-r" + runId;
    }

    /**
     * Always uses the "submit" action, matching the file submit path, which has no resume.
     */
    private static String fileJobName(long intakeId, long runId, long snapshotId, String snapshotSha256) {
        return "aixun-m3-fi-" + intakeId + "-submit-s" + snapshotId
            + "-" + snapshotSha256.substring(0, 12) + "-r" + runId;
    }

    /**
     * The whole name must match, so task 4 does not match a name made for task 42, since the
     * pattern expects "-" straight after "4". The second form carries only the run id and the full
     * 64-character hash.
     */
    private static boolean sameBatchJob(
        SeaTunnelAdapter.JobInfoResult result, String jobId, long taskId, long snapshotId, long runId) {
        return result != null && jobId.equals(result.jobId()) && result.jobName() != null
            && (result.jobName().matches(
                "aixun-m3-bt-" + taskId + "-(submit|resume)-s" + snapshotId + "-[a-f0-9]{12}-r" + runId)
            // 也接受仅含运行 ID 和完整快照摘要的名称。
            || result.jobName().matches("aixun-m3-batch-" + runId + "-[a-f0-9]{64}"));
    }

    /**
     * Unlike sameBatchJob, only the "submit" action is accepted in the short-hash form.
     */
    private static boolean sameFileJob(
        SeaTunnelAdapter.JobInfoResult result, String jobId, long intakeId, long snapshotId, long runId) {
        // 只接受对应运行自己的固定名称格式。
        return result != null && jobId.equals(result.jobId()) && result.jobName() != null
            && (result.jobName().matches(
                "aixun-m3-fi-" + intakeId + "-submit-s" + snapshotId + "-[a-f0-9]{12}-r" + runId)
            // 也接受仅含运行 ID 和完整快照摘要的名称。
            || result.jobName().matches("aixun-m3-file-" + runId + "-[a-f0-9]{64}"));
    }

    /**
     * Maps each normalised adapter status to a caller-facing state; a null status would fail the
     * switch, and observeBatch checks for null first.
     */
    private static String status(NormalizedExternalStatus status) {
        return switch (status) {
            case PENDING -> "SUBMITTED";
            case RUNNING -> "RUNNING";
            case SUCCEEDED -> "SUCCEEDED";
            case FAILED -> "FAILED";
            case CANCELED -> "CANCELED";
            case PAUSED -> "UNKNOWN";
            case UNKNOWN -> "UNKNOWN";
        };
    }

    /**
     * Retryable only when the adapter reports UNKNOWN, and evidence is always UNCONFIRMED because
     * the job state is confirmed only by later queries.
     */
    static BatchSubmissionResult batchSubmission(SeaTunnelAdapter.JobResult result) {
        // 提交证据未确认，状态仍以后续查询为准。
        return new BatchSubmissionResult(result.jobId(), result.sourceStatus(),
            status(result.status()), result.status() == NormalizedExternalStatus.UNKNOWN,
            result.errorCode(), result.errorSummary(), SubmissionEvidence.UNCONFIRMED);
    }

    /**
     * Uses the six-argument result, so no submission-evidence value is set here.
     */
    private static BatchSubmissionResult batchUnknown(String code, String summary) {
        return new BatchSubmissionResult(null, "UNKNOWN", "UNKNOWN", true, code, summary);
    }

    /**
     * Every field other than the retry flag, code and summary is left null.
     */
    private static BatchArrivalResult batchArrivalUnknown(String code, String summary) {
        return new BatchArrivalResult(null, null, null, null, null, null, null,
            true, code, summary);
    }

    /**
     * Expiry is five minutes after the check time, as for batch capability results.
     */
    private static FileCapabilityResult fileCapability(String connector, String source,
            String network, LocalDateTime checked, String code, String summary) {
        return new FileCapabilityResult(connector, source, network, checked,
            checked.plusMinutes(5), code, summary);
    }

    /**
     * Same mapping as batchSubmission, retryable only for an UNKNOWN adapter status.
     */
    private static FileSubmissionResult fileSubmission(SeaTunnelAdapter.JobResult result) {
        return new FileSubmissionResult(result.jobId(), result.sourceStatus(),
            status(result.status()), result.status() == NormalizedExternalStatus.UNKNOWN,
            result.errorCode(), result.errorSummary());
    }

    /**
     * Always retryable with UNKNOWN states and no job id.
     */
    private static FileSubmissionResult fileSubmissionUnknown(String code, String summary) {
        return new FileSubmissionResult(null, "UNKNOWN", "UNKNOWN", true, code, summary);
    }

    /**
     * Copies every snapshot field in constructor order and replaces only the endpoint.
     */
    private static FileExecutionSnapshot withEndpoint(
            FileExecutionSnapshot value, String endpoint) {
        return new FileExecutionSnapshot(value.sourceType(), value.sourceRef(), value.apiConnector(),
            endpoint, value.authMode(), value.secretRef(), value.paginationMode(),
            value.paginationField(), value.cursorResponseField(), value.maxPages(),
            value.rateLimitPerMinute(), value.incrementalMarker(), value.relativePath(),
            value.fileNamePattern(), value.maximumFileSizeBytes(), value.responseContentField(),
            value.formats(), value.targetStorageResourceId(), value.targetStorageSpaceId(),
            value.targetObject(), value.schema());
    }

}
