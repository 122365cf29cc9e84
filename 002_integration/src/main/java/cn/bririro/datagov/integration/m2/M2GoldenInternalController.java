/*
 * Receives per-stage callbacks over HTTP POST and runs the named stage for the given run through
 * the orchestrator. Before any stage work, a token header is compared with a secret read through
 * M2SecretReader, and a missing or wrong token gets 403. Stage errors become 502, because
 * executeStage has already written a redacted failure onto the stage record before rethrowing.
 */
package cn.bririro.datagov.integration.m2;

import cn.bririro.common.core.domain.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/internal/integration/v1/m2")
@lombok.AllArgsConstructor
public class M2GoldenInternalController {
    private final M2GoldenOrchestrator orchestrator;
    private final M2IntegrationProperties properties;

    private final M2SecretReader secrets;

    @PostMapping("/stages/{stageName}")
    public ResponseEntity<R<Void>> stage(
            @PathVariable String stageName,
            @RequestParam long runId,
            @RequestHeader(value = "X-Aixun-Callback-Token", required = false) String callbackToken) {
        if (!authorized(callbackToken)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(R.fail(110023, "内部回调无权访问"));
        }
        try {
            orchestrator.executeStage(runId, stageName);
            return ResponseEntity.ok(R.ok());
        } catch (RuntimeException | LinkageError exception) {
            // The exception text is never returned to the caller; the response only points to the
            // stage record, where the redacted details were stored.
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(R.fail(110024, "阶段执行失败；安全详情已写入阶段记录"));
        }
    }

    private boolean authorized(String supplied) {
        // A missing header or an unconfigured token reference denies access outright instead of
        // comparing against anything.
        if (supplied == null || properties.getCallbackTokenRef() == null) {
            return false;
        }
        // The secret is resolved on every request, with trailing whitespace already stripped by
        // M2SecretReader, so a trailing newline in the secret file does not break the match.
        byte[] expected = secrets.resolve(properties.getCallbackTokenRef()).getBytes(StandardCharsets.UTF_8);
        byte[] actual = supplied.getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual compares in time that does not depend on where the bytes first
        // differ, and arrays of different lengths are unequal.
        return MessageDigest.isEqual(expected, actual);
    }
}
