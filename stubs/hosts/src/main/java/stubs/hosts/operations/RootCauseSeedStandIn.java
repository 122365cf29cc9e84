// Stand-in provider of the governance service's root-cause seed directory, answering from the operations seed.
package stubs.hosts.operations;

import cn.bririro.datagov.governance.api.rootcause.RootCauseSeedDirectory;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

import tools.jackson.databind.JsonNode;

/**
 * Facts: one per upstream lineage edge, then one per scan difference of an upstream node. Candidates: the upstream
 * nodes with at least one scan difference, citing their edge and their differences.
 */
@DubboService(version = "1.0.0")
public class RootCauseSeedStandIn implements RootCauseSeedDirectory {
    private final OperationsSeed seed;

    public RootCauseSeedStandIn(OperationsSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        JsonNode issue = seed.find("rootCauseIssues", "issueId", Long.toString(selection.issueId()));
        List<Fact> facts = new ArrayList<>();
        List<Candidate> candidates = new ArrayList<>();
        List<JsonNode> diffs = OperationsSeed.items(issue.path("scanDiffs"));
        for (JsonNode edge : OperationsSeed.items(issue.path("lineage"))) {
            String node = edge.path("node").asString();
            facts.add(new Fact("F" + (facts.size() + 1), "LINEAGE", node,
                    "上游距离" + edge.path("distance").asInt() + "，指向" + issue.path("node").asString()));
        }
        for (JsonNode edge : OperationsSeed.items(issue.path("lineage"))) {
            String node = edge.path("node").asString();
            List<String> keys = new ArrayList<>();
            facts.stream().filter(f -> "LINEAGE".equals(f.kind()) && f.subject().equals(node)).forEach(f -> keys.add(f.key()));
            for (JsonNode diff : diffs) {
                if (!diff.path("node").asString().equals(node)) continue;
                Fact fact = new Fact("F" + (facts.size() + 1), "SCAN_DIFF", node, diff.path("change").asString() + "："
                        + diff.path("detail").asString() + "（扫描于" + diff.path("observedAt").asString() + "）");
                facts.add(fact);
                keys.add(fact.key());
            }
            if (keys.size() > 1) {
                candidates.add(new Candidate("C" + (candidates.size() + 1), node, edge.path("distance").asInt(), List.copyOf(keys)));
            }
        }
        String scope = issue.path("node").asString() + "的已登记上游血缘与同来源成功扫描间的结构差异";
        return new Context(selection, OperationsSeed.hash(selection, facts, candidates, scope), List.copyOf(facts),
                List.copyOf(candidates), scope);
    }
}
