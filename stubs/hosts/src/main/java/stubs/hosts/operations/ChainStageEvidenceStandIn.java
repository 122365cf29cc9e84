// Stand-in provider of the dataops service's chain-stage evidence directory, answering from the operations seed.
package stubs.hosts.operations;

import cn.bririro.datagov.dataops.api.chainmetric.ChainStageEvidenceDirectory;
import cn.bririro.datagov.dataops.api.golden.GoldenRunStageDirectory;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

import tools.jackson.databind.JsonNode;

/**
 * A reference is selected when its run started inside the window (from inclusive, to exclusive) and its
 * registration still has the referenced fingerprint; the context is AVAILABLE when every reference is, CHANGED
 * otherwise.
 */
@DubboService(version = "1.0.0")
public class ChainStageEvidenceStandIn implements ChainStageEvidenceDirectory {
    private final OperationsSeed seed;

    public ChainStageEvidenceStandIn(OperationsSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        List<Run> selected = new ArrayList<>();
        for (Reference reference : selection.references()) {
            JsonNode run = seed.items("goldenRuns").stream().filter(r -> r.path("runId").asString().equals(reference.runId()))
                    .findFirst().orElse(null);
            if (run == null) continue;
            String startedAt = run.path("startedAt").asString();
            GoldenRunStageDirectory.Binding binding = GoldenRunStageStandIn.binding(run);
            if (startedAt.compareTo(selection.scope().from()) >= 0 && startedAt.compareTo(selection.scope().to()) < 0
                    && binding.fingerprint().equals(reference.fingerprint())) {
                selected.add(new Run("R" + (selected.size() + 1), reference.runId(), binding.fingerprint()));
            }
        }
        String state = selected.size() == selection.references().size() ? "AVAILABLE" : "CHANGED";
        return new Context(state, selection, OperationsSeed.hash(selection, selected), List.copyOf(selected));
    }
}
