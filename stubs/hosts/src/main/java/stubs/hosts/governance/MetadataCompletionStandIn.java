// Stand-in provider of the governance metadata-completion directory, answering from the seeded tables and glossary.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.metadataquality.MetadataCompletionDirectory;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class MetadataCompletionStandIn implements MetadataCompletionDirectory {
    record GlossaryTerm(long id, String name) {}

    private final GovernanceSeed seed;

    public MetadataCompletionStandIn(GovernanceSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        List<Item> items = new ArrayList<>();
        for (String id : selection.tableIds()) {
            GovernanceSeed.Table t = seed.table(id);
            List<String> missing = new ArrayList<>();
            if (blank(t.displayName())) missing.add("displayName");
            if (blank(t.description())) missing.add("description");
            if (t.glossaryTerms() == null || t.glossaryTerms().isEmpty()) missing.add("glossaryTerms");
            items.add(new Item("O" + (items.size() + 1), new Target("TABLE", t.fqn()), t.name(), List.copyOf(missing),
                    t.fields().stream().map(f -> new Field(f.name(), f.dataType())).toList()));
        }
        List<Term> terms = new ArrayList<>();
        for (long id : selection.termIds()) {
            terms.add(new Term("G" + (terms.size() + 1), seed.one("/glossary", "id", id, GlossaryTerm.class).name()));
        }
        String note = "完整度只看属性是否存在，不评判已有内容";
        return new Context(selection, List.copyOf(items), List.copyOf(terms), note,
                GovernanceSeed.sha256(selection, items, terms, note));
    }

    private static boolean blank(String value) { return value == null || value.isBlank(); }
}
