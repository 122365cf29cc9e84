// Stand-in provider of the governance quality-model assist directory, answering from the seeded dimensions and tables.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.qualitymodel.QualityModelAssistDirectory;

import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class QualityModelAssistStandIn implements QualityModelAssistDirectory {
    record DimensionRow(long id, String name, String description, List<MetricRow> metrics) {}

    record MetricRow(String name, String weight, String status) {}

    private final GovernanceSeed seed;

    public QualityModelAssistStandIn(GovernanceSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        DimensionRow d = seed.one("/qualityDimensions", "id", selection.dimensionId(), DimensionRow.class);
        Scope scope = null;
        if (selection.objectId() != null) {
            GovernanceSeed.Table table = seed.table(selection.objectId());
            scope = new Scope(table.fqn(), table.fields().stream().map(f -> new Field(f.name(), f.dataType())).toList());
        }
        List<Metric> metrics = d.metrics().stream().map(m -> new Metric(m.name(), m.weight(), m.status())).toList();
        Dimension dimension = new Dimension(d.name(), d.description());
        return new Context(selection, dimension, metrics, scope, GovernanceSeed.sha256(selection, dimension, metrics, scope));
    }
}
