// Stand-in provider of the dataops service's batch-job run assist directory, answering from the operations seed.
package stubs.hosts.operations;

import cn.bririro.datagov.dataops.api.batchjob.BatchJobRunAssistDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.dubbo.config.annotation.DubboService;

import tools.jackson.databind.JsonNode;

/**
 * Facts: F1 run status, F2 node status, F3 signal source, F4 node times, F5 snapshot, F6 definition versions,
 * F7 execution entry, F8 node observation. Checks: the conditions these facts raise.
 */
@DubboService(version = "1.0.0")
public class BatchJobRunAssistStandIn implements BatchJobRunAssistDirectory {
    private static final String NOT_RECORDED = "NOT_RECORDED";

    private final OperationsSeed seed;

    public BatchJobRunAssistStandIn(OperationsSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        JsonNode run = seed.find("batchJobRuns", "runId", Long.toString(selection.runId()));
        JsonNode node = OperationsSeed.find(run.path("nodes"), "nodeCode", selection.nodeCode());
        String status = node.path("status").asString();
        String snapshot = OperationsSeed.text(node, "snapshotVersion");
        int executed = node.path("definitionVersion").asInt();
        int current = run.path("currentDefinitionVersion").asInt();
        boolean entry = node.path("entryAvailable").asBoolean();
        List<Fact> facts = List.of(
                new Fact("F1", "RUN_STATUS", run.path("status").asString()),
                new Fact("F2", "NODE_STATUS", status),
                new Fact("F3", "SIGNAL_SOURCE", node.path("signal").asString()),
                new Fact("F4", "NODE_TIMES", Objects.toString(OperationsSeed.text(node, "startedAt"), NOT_RECORDED) + " / "
                        + Objects.toString(OperationsSeed.text(node, "completedAt"), NOT_RECORDED)),
                new Fact("F5", "SNAPSHOT_VERSION", Objects.toString(snapshot, NOT_RECORDED)),
                new Fact("F6", "DEFINITION_VERSION", "executed " + executed + ", current " + current),
                new Fact("F7", "EXECUTION_ENTRY", entry ? "AVAILABLE" : "UNAVAILABLE"),
                new Fact("F8", "NODE_OBSERVATION", Objects.toString(OperationsSeed.text(node, "observation"), NOT_RECORDED)));
        List<String> checks = new ArrayList<>();
        if (status.equals("RUNNING") || status.equals("UNKNOWN")) checks.add("VERIFY_ORIGINAL_REQUEST");
        if (!entry) checks.add("ENTRY_UNAVAILABLE");
        if (snapshot == null) checks.add("SNAPSHOT_NOT_RECORDED");
        if (executed != current) checks.add("DEFINITION_CHANGED_SINCE_RUN");
        String boundary = "SAVED_NODE_OBSERVATIONS_ONLY";
        return new Context(selection, OperationsSeed.hash(selection, facts, checks, boundary), facts, List.copyOf(checks), boundary);
    }
}
