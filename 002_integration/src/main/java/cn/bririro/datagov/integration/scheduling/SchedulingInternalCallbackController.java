/*
 * Exposes three POST endpoints for internal scheduling callbacks. Each endpoint is guarded by a
 * token header that must match a secret resolved from configuration. The trigger and signal
 * endpoints forward their parameters to the trigger execution service. The scheduling endpoint
 * builds an owner command and calls either observe or execute, depending on the observe flag.
 * Remote results are mapped onto HTTP statuses by response. A missing or wrong token gives 403,
 * and a remote call that throws gives 503 with code 120250.
 */
package cn.bririro.datagov.integration.scheduling;

import cn.bririro.common.core.domain.R;
import cn.bririro.datagov.integration.api.scheduling.SchedulingOwnerExecutionService;
import cn.bririro.datagov.integration.api.scheduling.SchedulingTriggerExecutionService;
import cn.bririro.datagov.integration.m2.M2IntegrationProperties;
import cn.bririro.datagov.integration.m2.M2SecretReader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Receives internal Scheduling callbacks and forwards them to the Owner and
 * Trigger execution services over Dubbo.
 */
@RestController
@RequestMapping("/internal/integration/v1/m2/stages")
@RequiredArgsConstructor
public class SchedulingInternalCallbackController {

    /**
     * properties holds only the reference to the callback token, while secrets turns that
     * reference into the expected value on every authorized call.
     */
    private final M2IntegrationProperties properties;
    private final M2SecretReader secrets;

    /**
     * With check=false, startup does not fail when no Dubbo provider is available. With retries=0,
     * a call that exceeds 60 seconds throws, and the 503 handler reports it instead of sending it
     * again.
     */
    @DubboReference(check = false, timeout = 60_000, retries = 0)
    private SchedulingOwnerExecutionService ownerExecutionService;

    /**
     * Trigger and signal calls get a longer 90 second limit, also without any retry.
     */
    @DubboReference(check = false, timeout = 90_000, retries = 0)
    private SchedulingTriggerExecutionService triggerExecutionService;

    /**
     * Builds a trigger command from the four request values and returns whatever status response
     * derives from the service result.
     */
    @PostMapping("/SCHEDULING_TRIGGER")
    public ResponseEntity<R<Void>> automatic(@RequestParam long registrationId,
                                             @RequestParam String externalInstanceId,
                                             @RequestParam String nodeKey,
                                             @RequestParam(defaultValue = "false") boolean observe,
                                             @RequestHeader(value = "X-Aixun-Callback-Token",
                                                     required = false) String callbackToken) {
        // The token check runs before any remote call, so a rejected caller never reaches the
        // execution services.
        if (!authorized(callbackToken)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(R.fail(110023, "内部回调无权访问"));
        }
        try {
            return response(triggerExecutionService.execute(new SchedulingTriggerExecutionService.Command(
                    registrationId, externalInstanceId, nodeKey, observe)));
        } catch (RuntimeException | LinkageError failure) {
            // RuntimeException covers Dubbo timeouts and remote failures, and LinkageError covers
            // class-loading failures. Both are reported as 503 instead of escaping the controller.
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(R.fail(120250, "自动触发原实例校验暂不可用"));
        }
    }

    @PostMapping("/SCHEDULING")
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
                                           @RequestParam(defaultValue = "false") boolean observe,
                                           @RequestHeader(value = "X-Aixun-Callback-Token",
                                                   required = false) String callbackToken) {
        if (!authorized(callbackToken)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(R.fail(110023, "\u5185\u90e8\u56de\u8c03\u65e0\u6743\u8bbf\u95ee"));
        }
        // outcome is assigned inside the try block but mapped after it, so only the remote call is
        // covered by the 503 handler, not the status mapping.
        final SchedulingOwnerExecutionService.Outcome outcome;
        try {
            SchedulingOwnerExecutionService.Command command
                    = new SchedulingOwnerExecutionService.Command(runId, scheduleId, snapshotId,
                    snapshotSha256, nodeKey, nodeType, referenceId, ownerVersion, ownerSha256, businessDate);
            // The same command goes to observe when observe=true and to execute otherwise.
            outcome = observe ? ownerExecutionService.observe(command)
                    : ownerExecutionService.execute(command);
        } catch (RuntimeException | LinkageError exception) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(R.fail(120250, "Owner\u6267\u884c\u6821\u9a8c\u6682\u4e0d\u53ef\u7528\uff0c\u64cd\u4f5c\u5df2\u62d2\u7edd"));
        }
        return response(outcome);
    }

    /**
     * The signal variant also carries runId and goes to executeSignal, with the same 403 and 503
     * handling as the automatic trigger.
     */
    @PostMapping("/SCHEDULING_SIGNAL")
    public ResponseEntity<R<Void>> signal(@RequestParam long registrationId,
                                          @RequestParam long runId,
                                          @RequestParam String externalInstanceId,
                                          @RequestParam String nodeKey,
                                          @RequestParam(defaultValue = "false") boolean observe,
                                          @RequestHeader(value = "X-Aixun-Callback-Token",
                                                  required = false) String callbackToken) {
        if (!authorized(callbackToken)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(R.fail(110023, "内部回调无权访问"));
        }
        try {
            return response(triggerExecutionService.executeSignal(new SchedulingTriggerExecutionService.SignalCommand(
                    registrationId, runId, externalInstanceId, nodeKey, observe)));
        } catch (RuntimeException | LinkageError failure) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(R.fail(120250, "原事件与实例校验暂不可用"));
        }
    }

    /**
     * Maps a result to a status. SUCCEEDED gives 200 and RUNNING gives 202, both with an ok body.
     * UNSUPPORTED gives 501 and any other known state gives 422, both with code 120251. UNKNOWN or
     * a null outcome gives 409 with code 120252.
     */
    private static ResponseEntity<R<Void>> response(SchedulingOwnerExecutionService.Outcome outcome) {
        if (outcome != null && outcome.state() == SchedulingOwnerExecutionService.State.SUCCEEDED) {
            return ResponseEntity.ok(R.ok());
        }
        if (outcome != null && outcome.state() == SchedulingOwnerExecutionService.State.RUNNING) {
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(R.ok());
        }
        // For example, a state that is neither SUCCEEDED, RUNNING nor UNKNOWN reaches here;
        // UNSUPPORTED turns it into 501 and everything else into 422.
        if (outcome != null && outcome.state() != SchedulingOwnerExecutionService.State.UNKNOWN) {
            HttpStatus status = outcome != null
                    && outcome.state() == SchedulingOwnerExecutionService.State.UNSUPPORTED
                    ? HttpStatus.NOT_IMPLEMENTED : HttpStatus.UNPROCESSABLE_ENTITY;
            return ResponseEntity.status(status)
                    .body(R.fail(120251, "Owner固定回调未成功，已保留平台证据"));
        }
        // Both a null outcome and State.UNKNOWN end here as 409.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(R.fail(120252, "业务结果未知，请查询原运行记录"));
    }

    /**
     * Rejects a request when the header is absent or no token reference is configured, so an
     * unconfigured deployment refuses every callback.
     */
    private boolean authorized(String supplied) {
        if (supplied == null || properties.getCallbackTokenRef() == null) {
            return false;
        }
        byte[] expected = secrets.resolve(properties.getCallbackTokenRef())
                .getBytes(StandardCharsets.UTF_8);
        byte[] actual = supplied.getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual takes time that does not depend on where the first differing byte
        // lies. Arrays of different length compare as false.
        return MessageDigest.isEqual(expected, actual);
    }
}
