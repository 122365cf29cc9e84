// Stand-in provider of the governance semantic classification directory, answering from the seeded tables and vocabularies.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.securityclassification.SemanticClassificationDirectory;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class SemanticClassificationStandIn implements SemanticClassificationDirectory {
    private final GovernanceSeed seed;

    public SemanticClassificationStandIn(GovernanceSeed seed) { this.seed = seed; }

    @Override
    public Context current(String tableId) {
        GovernanceSeed.Table table = seed.table(tableId);
        List<Field> fields = new ArrayList<>();
        for (GovernanceSeed.Field f : table.fields()) {
            fields.add(new Field("F" + (fields.size() + 1), f.name(), f.dataType(), f.comment(), f.restricted(), f.labeled()));
        }
        List<Vocabulary> classifications = vocabulary("K", seed.list("/classification/classifications", String.class));
        List<Vocabulary> levels = vocabulary("L", seed.list("/classification/levels", String.class));
        return new Context(tableId, List.copyOf(fields), classifications, levels,
                GovernanceSeed.sha256(tableId, fields, classifications, levels));
    }

    private static List<Vocabulary> vocabulary(String prefix, List<String> names) {
        List<Vocabulary> result = new ArrayList<>();
        for (String name : names) result.add(new Vocabulary(prefix + (result.size() + 1), name));
        return List.copyOf(result);
    }
}
