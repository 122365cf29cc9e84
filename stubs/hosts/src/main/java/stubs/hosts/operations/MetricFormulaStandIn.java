// Stand-in provider of the dataproduct service's metric-formula directory, answering from the operations seed.
package stubs.hosts.operations;

import cn.bririro.datagov.dataproduct.api.metricformula.MetricFormulaDirectory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.dubbo.config.annotation.DubboService;

import tools.jackson.databind.JsonNode;

/**
 * The registered definitions of the selected metrics, the dimensions they share out (by name), the selected fields
 * of the source table, and facts: F1 the draft, one per metric compared with the draft's unit and cycle, and one
 * for the source.
 */
@DubboService(version = "1.0.0")
public class MetricFormulaStandIn implements MetricFormulaDirectory {
    private final OperationsSeed seed;

    public MetricFormulaStandIn(OperationsSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        Draft draft = selection.draft();
        List<Metric> metrics = new ArrayList<>();
        Map<String, Dimension> dimensions = new LinkedHashMap<>();
        List<Fact> facts = new ArrayList<>();
        facts.add(new Fact("F1", "draft", "类型" + draft.metricType() + "，单位" + draft.unit() + "，周期" + draft.statisticalCycle()));
        for (long id : selection.metricIds()) {
            JsonNode m = seed.find("metrics", "id", Long.toString(id));
            Metric metric = new Metric(id, m.path("name").asString(), OperationsSeed.text(m, "unit"),
                    m.path("type").asString(), OperationsSeed.text(m, "statisticalCycle"),
                    OperationsSeed.text(m, "constraintsText"), OperationsSeed.text(m, "compiledAtomic"));
            metrics.add(metric);
            OperationsSeed.items(m.path("dimensions")).forEach(d -> dimensions.putIfAbsent(d.path("name").asString(),
                    new Dimension(d.path("name").asString(), d.path("type").asString())));
            facts.add(new Fact("F" + (facts.size() + 1), "M" + metrics.size(), "单位" + metric.unit()
                    + (Objects.equals(metric.unit(), draft.unit()) ? "与草稿相同" : "与草稿不同") + "，周期"
                    + metric.statisticalCycle() + (Objects.equals(metric.statisticalCycle(), draft.statisticalCycle())
                    ? "与草稿相同" : "与草稿不同") + (metric.compiledAtomic() == null ? "，仅登记声明" : "，有固定原子公式")));
        }
        Source source = null;
        if (selection.sourceTable() != null) {
            JsonNode table = seed.find("sourceTables", "table", selection.sourceTable());
            List<Field> fields = new ArrayList<>();
            for (String name : selection.fields()) {
                JsonNode f = OperationsSeed.find(table.path("fields"), "name", name);
                fields.add(new Field(name, f.path("dataType").asString(), f.path("restricted").asBoolean()));
            }
            source = new Source(selection.sourceTable(), List.copyOf(fields));
            facts.add(new Fact("F" + (facts.size() + 1), "source", "选中" + fields.size() + "个字段，其中受限"
                    + fields.stream().filter(Field::restricted).count() + "个；来源结构不代表实测质量"));
        }
        String scope = "仅本次选择的指标定义与来源字段，未计算任何数据";
        List<Dimension> shared = List.copyOf(dimensions.values());
        String hash = OperationsSeed.hash(selection, metrics, shared, source, facts, scope);
        return new Context(new Reference(selection, hash), List.copyOf(metrics), shared, source, List.copyOf(facts), scope);
    }
}
