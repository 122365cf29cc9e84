// Plain SeaTunnel node stand-in: the node overview (GET <entryUrl>/overview) of the SeaTunnel stand-in's own engine.
package stubs.hosts.seatunnel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * A collection node's entry is a service root, so the overview answers at {@code /overview} on the app's own port
 * (node entry {@code http://127.0.0.1:<port>}), with the SeaTunnel stand-in's HTTP Basic user and password. It
 * reports its version ({@code stubs.seatunnel.version}) and the jobs the SeaTunnel stand-in holds: they run when
 * submitted, so none is running or pending and every slot (one per processor) is free.
 */
@RestController
public class SeaTunnelNodeStandIn {
    private final SeaTunnelStandIn engine;
    private final String version;

    public SeaTunnelNodeStandIn(SeaTunnelStandIn engine, @Value("${stubs.seatunnel.version:2.3.13}") String version) {
        this.engine = engine;
        this.version = version;
    }

    @GetMapping("/overview")
    public ResponseEntity<Map<String, Object>> overview(
            @RequestHeader(value = "Authorization", required = false) String auth) {
        if (!engine.authorized(auth)) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        Map<String, Long> jobs = engine.jobCounts();
        int slots = Runtime.getRuntime().availableProcessors();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("projectVersion", version);
        body.put("gitCommitAbbrev", "stand-in");
        body.put("totalSlot", Integer.toString(slots));
        body.put("unassignedSlot", Integer.toString(slots));
        body.put("runningJobs", "0");
        body.put("finishedJobs", Long.toString(jobs.getOrDefault("FINISHED", 0L)));
        body.put("failedJobs", Long.toString(jobs.getOrDefault("FAILED", 0L)));
        body.put("pendingJobs", "0");
        body.put("cancelledJobs", "0");
        body.put("workers", "1");
        return ResponseEntity.ok(body);
    }
}
