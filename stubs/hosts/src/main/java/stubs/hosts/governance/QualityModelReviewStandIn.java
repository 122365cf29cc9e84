// Stand-in provider of the governance quality-model review directory, answering from the seeded dimensions and checking a proposal as the metric's save would.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.qualitymodel.QualityModelReviewDirectory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class QualityModelReviewStandIn implements QualityModelReviewDirectory {
    record DimensionRow(long id, String name, String status, List<MetricRow> metrics) {}

    record MetricRow(String metricId, long version, String name, String status, String weight,
                     String calculationDefinition, String thresholdOperator, String thresholdValue,
                     String thresholdUpperValue, String targetValue, String objectGroup, String standardGroup) {}

    private final GovernanceSeed seed;

    public QualityModelReviewStandIn(GovernanceSeed seed) { this.seed = seed; }

    /** Every definition of the dimension (M keys in its order) and, per status, the sum of the declared weights. */
    @Override
    public Context current(Selection selection) {
        DimensionRow d = seed.one("/qualityDimensions", "id", selection.dimensionId(), DimensionRow.class);
        List<Metric> metrics = new ArrayList<>();
        Map<String, BigDecimal> sums = new TreeMap<>();
        for (MetricRow m : d.metrics()) {
            metrics.add(new Metric("M" + (metrics.size() + 1), m.metricId(), m.version(), m.name(), m.status(),
                    m.weight(), m.calculationDefinition(), m.thresholdOperator(), m.thresholdValue(),
                    m.thresholdUpperValue(), m.targetValue(), m.objectGroup(), m.standardGroup()));
            sums.merge(m.status(), new BigDecimal(m.weight()), BigDecimal::add);
        }
        Map<String, String> weights = new TreeMap<>();
        sums.forEach((status, sum) -> weights.put(status, sum.toPlainString()));
        return new Context(selection, d.name(), d.status(), List.copyOf(metrics), Map.copyOf(weights),
                GovernanceSeed.sha256(selection, d.name(), d.status(), metrics, weights));
    }

    /** A weight from 0 to 100 and a calculation definition for a DRAFT metric of an ENABLED dimension. */
    @Override
    public Proposal validate(Adoption adoption) {
        Context context = current(adoption.binding().selection());
        Proposal p = adoption.proposal();
        Metric metric = context.metrics().stream().filter(m -> m.metricId().equals(p.metricId())
                && m.version() == p.metricVersion()).findFirst().orElse(null);
        BigDecimal weight = p.weight() == null || !p.weight().matches("\\d{1,3}(\\.\\d{1,4})?") ? null : new BigDecimal(p.weight());
        if (!context.fingerprint().equals(adoption.binding().fingerprint()) || metric == null
                || !adoption.binding().selection().metrics().contains(new Reference(p.metricId(), p.metricVersion()))
                || !"DRAFT".equals(metric.status()) || !"ENABLED".equals(context.dimensionStatus())
                || weight == null || weight.compareTo(BigDecimal.valueOf(100)) > 0
                || p.calculationDefinition() == null || p.calculationDefinition().strip().length() < 4) {
            throw GovernanceSeed.refused("metric proposal");
        }
        return new Proposal(p.metricId(), p.metricVersion(), weight.toPlainString(), p.calculationDefinition().strip());
    }
}
