// Stand-in provider of the dataops service's golden-run stage directory, answering from the operations seed.
package stubs.hosts.operations;

import cn.bririro.datagov.dataops.api.golden.GoldenRunStageDirectory;

import org.apache.dubbo.config.annotation.DubboService;

import tools.jackson.databind.JsonNode;

/** A run's registration as the seed holds it; the fingerprint covers every registered field. */
@DubboService(version = "1.0.0")
public class GoldenRunStageStandIn implements GoldenRunStageDirectory {
    private final OperationsSeed seed;

    public GoldenRunStageStandIn(OperationsSeed seed) { this.seed = seed; }

    @Override
    public Binding current(String runId) { return binding(seed.find("goldenRuns", "runId", runId)); }

    static Binding binding(JsonNode run) {
        String runId = run.path("runId").asString();
        long version = run.path("version").asLong();
        String batchNo = run.path("batchNo").asString();
        String requestId = run.path("requestId").asString();
        String status = run.path("status").asString();
        String runType = run.path("runType").asString();
        String updatedAt = run.path("updatedAt").asString();
        return new Binding(runId, version, batchNo, requestId, status, runType, updatedAt,
                OperationsSeed.hash(runId, version, batchNo, requestId, status, runType, updatedAt));
    }
}
