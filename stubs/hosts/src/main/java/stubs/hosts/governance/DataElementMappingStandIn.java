// Stand-in provider of the governance data-element mapping directory, answering from the seeded elements and tables.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.dataelementmapping.DataElementMappingDirectory;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class DataElementMappingStandIn implements DataElementMappingDirectory {
    private final GovernanceSeed seed;

    public DataElementMappingStandIn(GovernanceSeed seed) { this.seed = seed; }

    /** Two structural facts per selected field: its type beside the element's, and its comment. */
    @Override
    public Context current(Selection selection) {
        Element element = seed.one("/elements", "id", selection.elementId(), Element.class);
        GovernanceSeed.Table table = seed.table(selection.tableId());
        List<Field> fields = new ArrayList<>();
        List<Fact> facts = new ArrayList<>();
        for (String name : selection.fieldNames()) {
            GovernanceSeed.Field f = table.fields().stream().filter(x -> x.name().equals(name)).findFirst()
                    .orElseThrow(() -> GovernanceSeed.refused("field " + name));
            fields.add(new Field(f.name(), f.dataType(), f.comment()));
            facts.add(new Fact("F" + (facts.size() + 1), f.name(), "TYPE",
                    "字段类型" + f.dataType() + "，数据元类型" + element.dataType()));
            facts.add(new Fact("F" + (facts.size() + 1), f.name(), "COMMENT",
                    f.comment() == null ? "字段无注释" : "字段注释：" + f.comment()));
        }
        String note = "只含" + table.fqn() + "所选字段的结构，未读取数据值";
        String sha = GovernanceSeed.sha256(selection, element, fields, facts, note);
        return new Context(new Reference(selection, sha), element, List.copyOf(fields), List.copyOf(facts), note);
    }
}
