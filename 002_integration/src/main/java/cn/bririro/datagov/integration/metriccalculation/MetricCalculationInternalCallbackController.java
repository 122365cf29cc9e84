/*
 * Exposes an internal POST endpoint that runs a metric calculation for a callback. It first checks
 * a shared token from a request header against a secret resolved through a configured reference,
 * then validates the fixed callback parameters, and only then hands a command to the result
 * evidence provider. Outcomes map to 403 for a bad token, 400 for bad parameters, 200 when the
 * provider reports success and 503 otherwise.
 */
package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.common.core.domain.R;
import cn.bririro.datagov.integration.m2.M2IntegrationProperties;
import cn.bririro.datagov.integration.m2.M2SecretReader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/internal/integration/v1/metric-calculations")
@RequiredArgsConstructor
public class MetricCalculationInternalCallbackController {
    private final M2IntegrationProperties properties;
    private final M2SecretReader secrets;
    private final MetricCalculationResultEvidenceProvider resultProvider;

    @PostMapping("/execute")
    public ResponseEntity<R<Void>> execute(@RequestParam long runId,
                                           @RequestParam long scheduleId,
                                           @RequestParam long snapshotId,
                                           @RequestParam String snapshotSha256,
                                           @RequestParam String nodeKey,
                                           @RequestParam String nodeType,
                                           @RequestParam long referenceId,
                                           @RequestParam String ownerVersion,
                                           @RequestParam String ownerSha256,
                                           @RequestParam LocalDate businessDate,
                                           @RequestHeader(value = "X-Aixun-Callback-Token", required = false)
                                           String callbackToken) {
        // Authorization runs before parameter checks, so an unauthorized caller gets 403 whatever
        // its parameters.
        if (!authorized(callbackToken)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(R.fail(110023, "内部回调无权访问"));
        }
        // Ids must be positive, digests 64 lowercase hex chars, and ownerVersion must look like
        // 3:0:<64 hex>, with a first part that has no leading zero.
        if (!"metric_calculation".equals(nodeKey) || !"METRIC_CALCULATION".equals(nodeType)
                || runId <= 0 || scheduleId <= 0 || snapshotId <= 0 || referenceId <= 0
                || snapshotSha256 == null || !snapshotSha256.matches("[0-9a-f]{64}")
                || ownerVersion == null || !ownerVersion.matches("[1-9][0-9]*:[0-9]+:[0-9a-f]{64}")
                || ownerSha256 == null || !ownerSha256.matches("[0-9a-f]{64}") || businessDate == null) {
            return ResponseEntity.badRequest().body(R.fail(120252, "指标固定回调参数不完整"));
        }
        // nodeKey and nodeType are only checked here and are not passed on in the command.
        MetricCalculationResultEvidenceProvider.CallbackOutcome result = resultProvider.execute(
                new MetricCalculationResultEvidenceProvider.CallbackCommand(runId, scheduleId, snapshotId,
                        snapshotSha256, referenceId, ownerVersion, ownerSha256, businessDate));
        // A null or unsucceeded outcome yields 503 rather than success.
        return result != null && result.succeeded() ? ResponseEntity.ok(R.ok()) :
                ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body(R.fail(120253, "指标结果证据未可靠落地，回调已失败关闭"));
    }

    private boolean authorized(String supplied) {
        // A missing header or an unset token reference is refused without resolving any secret.
        if (supplied == null || properties.getCallbackTokenRef() == null) {
            return false;
        }
        byte[] expected = secrets.resolve(properties.getCallbackTokenRef()).getBytes(StandardCharsets.UTF_8);
        byte[] actual = supplied.getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual compares the byte arrays without returning early at the first
        // differing byte.
        return MessageDigest.isEqual(expected, actual);
    }
}
