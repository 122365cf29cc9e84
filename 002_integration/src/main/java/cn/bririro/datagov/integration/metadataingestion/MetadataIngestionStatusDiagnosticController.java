/*
 * Serves a permission-checked POST endpoint that reports the status of an external metadata
 * ingestion pipeline. The request is checked and turned into a status query. That query goes to
 * the native registration service when it reports itself active, and to the adapter service
 * otherwise. The remote result is reduced to a view that also says whether the returned pipeline
 * identity matches the one requested. Failures during the lookup return a success envelope that
 * carries an unknown status.
 */
package cn.bririro.datagov.integration.metadataingestion;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.governance.api.NativeMetadataRegistrationService;
import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService;
import cn.dev33.satoken.annotation.SaCheckPermission;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/metadata-ingestion")
@RequiredArgsConstructor
public class MetadataIngestionStatusDiagnosticController {

    /**
     * This one error code is returned for every lookup failure, so no detail of the underlying
     * exception reaches the client.
     */
    private static final String GENERIC_ERROR = "OPENMETADATA_STATUS_DIAGNOSTIC_FAILED";

    private final MetadataIngestionAdapterService service;
    /**
     * Injected into the field by Dubbo, with a 5 second limit and no retries; the field may be
     * null, which the handler checks.
     */
    @DubboReference(interfaceClass = NativeMetadataRegistrationService.class,
            version = "1.0.0", group = "aixun-datagov-native-metadata",
            url = "dubbo://governance:20880", check = false, timeout = 5000, retries = 0)
    private NativeMetadataRegistrationService nativeMetadata;

    /**
     * Request and response bodies are kept out of the operation log.
     */
    @Log(title = "元数据采集状态诊断", businessType = BusinessType.OTHER,
            isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:governance:metadata-ingestion:reconcile")
    @PostMapping("/pipeline-status-diagnostics")
    public R<StatusDiagnosticView> diagnose(@RequestBody StatusDiagnosticRequest request) {
        // Validation runs outside the try block, so a bad request throws instead of being turned
        // into the unknown-status view.
        MetadataIngestionAdapterService.StatusQuery query = request.toQuery();
        try {
            if (nativeMetadata != null && nativeMetadata.nativeActive()) {
                // 原生元数据模式下由治理后端按当前用户与部门执行诊断。
                return R.ok(project(nativeMetadata.diagnose(LoginHelper.getUserId(),
                        LoginHelper.getDeptId(), query), query));
            }
            return R.ok(project(service.status(query), query));
        } catch (RuntimeException ex) {
            return R.ok(new StatusDiagnosticView(MetadataIngestionAdapterService.AdapterStatus.UNKNOWN,
                    GENERIC_ERROR, LocalDateTime.now(), null, null, false));
        }
    }

    /**
     * Copies status, error code, observation time and counts from the remote result and adds the
     * identity check.
     */
    private static StatusDiagnosticView project(MetadataIngestionAdapterService.AdapterResult value,
                                                MetadataIngestionAdapterService.StatusQuery query) {
        // 流水线ID与FQN须同时与远端结果一致才算身份匹配。
        boolean identityMatched = query.externalPipelineId() != null
                && query.externalPipelineFqn() != null
                && query.externalPipelineId().equals(value.externalPipelineId())
                && query.externalPipelineFqn().equals(value.externalPipelineFqn());
        return new StatusDiagnosticView(value.status(), value.errorCode(), value.observedAt(),
                value.assetCount(), value.lineageCount(), identityMatched);
    }

    /**
     * Asks Jackson to reject unknown JSON properties instead of dropping them.
     */
    @JsonIgnoreProperties(ignoreUnknown = false)
    public record StatusDiagnosticRequest(String externalPipelineId,
                                          String externalPipelineFqn,
                                          String externalRunId,
                                          Long startedAfter,
                                          Long startedBefore) {
        /**
         * Requires a non-blank pipeline id and FQN, then exactly one selector: either a non-blank
         * run id or a time window.
         */
        MetadataIngestionAdapterService.StatusQuery toQuery() {
            if (externalPipelineId == null || externalPipelineId.isBlank()
                    || externalPipelineFqn == null || externalPipelineFqn.isBlank()) {
                throw new IllegalArgumentException("pipeline identity is required");
            }
            boolean run = externalRunId != null && !externalRunId.isBlank();
            boolean window = startedAfter != null || startedBefore != null;
            // 运行ID与时间窗口二选一；时间窗口须为正区间且不超过15分钟。
            if (run == window || window && (startedAfter == null || startedBefore == null
                    || startedAfter <= 0
                    || startedBefore <= startedAfter
                    || startedBefore - startedAfter > 900_000L)) {
                // Because && binds tighter than ||, this throws when both selectors or neither are
                // given. It also throws when a window lacks a bound, starts at or below zero, is
                // empty or reversed, or spans more than 900000. For example, after 1000 and before
                // 901000 passes, while before 901001 fails.
                throw new IllegalArgumentException("exactly one bounded run selector is required");
            }
            // Window bounds are passed only in window mode; a query by run id carries null for
            // both.
            return new MetadataIngestionAdapterService.StatusQuery(externalPipelineId,
                    externalPipelineFqn, externalRunId, window ? startedAfter : null,
                    window ? startedBefore : null);
        }
    }

    /**
     * The counts are boxed so that the failure view can leave them null.
     */
    public record StatusDiagnosticView(MetadataIngestionAdapterService.AdapterStatus status,
                                       String errorCode,
                                       LocalDateTime observedAt,
                                       Long assetCount,
                                       Long lineageCount,
                                       boolean identityMatched) {
    }
}
