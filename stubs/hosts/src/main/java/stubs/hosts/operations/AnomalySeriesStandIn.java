// Stand-in provider of the governance service's anomaly-series directory, answering from the operations seed.
package stubs.hosts.operations;

import cn.bririro.datagov.governance.api.anomalydetection.AnomalySeriesDirectory;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

import tools.jackson.databind.JsonNode;

/** The detection checks the latest sample against the mean and standard deviation of the earlier ones. */
@DubboService(version = "1.0.0")
public class AnomalySeriesStandIn implements AnomalySeriesDirectory {
    private final OperationsSeed seed;

    public AnomalySeriesStandIn(OperationsSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        JsonNode series = seed.find("anomalySeries", "detectionId", Long.toString(selection.detectionId()));
        List<JsonNode> samples = OperationsSeed.items(series.path("samples"));
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < samples.size(); i++) {
            points.add(new Point("P" + (i + 1), samples.get(i).path("sampledAt").asString(),
                    samples.get(i).path("rowCount").asLong()));
        }
        List<Point> history = points.subList(0, points.size() - 1);
        double mean = history.stream().mapToLong(Point::rowCount).average().orElse(0);
        double deviation = Math.sqrt(history.stream().mapToDouble(p -> Math.pow(p.rowCount() - mean, 2)).average().orElse(0));
        long latest = points.getLast().rowCount();
        double sigma = series.path("sigma").asDouble();
        double score = deviation == 0 ? 0 : (latest - mean) / deviation;
        Evaluation evaluation = new Evaluation("ZSCORE_OF_LATEST", round(mean), round(deviation), round(score), sigma,
                deviation == 0 ? latest != mean : Math.abs(score) > sigma);
        List<ThresholdOption> options = new ArrayList<>();
        for (double multiplier : new double[] {2, 3, 4}) {
            options.add(new ThresholdOption("T" + (options.size() + 1), multiplier,
                    Math.max(0, Math.round(mean - multiplier * deviation)), Math.round(mean + multiplier * deviation)));
        }
        String scope = series.path("table").asString() + "：" + points.size() + "次已保存行数采样，"
                + points.getFirst().sampledAt() + "至" + points.getLast().sampledAt();
        return new Context(selection, OperationsSeed.hash(selection, points, evaluation, options, scope),
                List.copyOf(points), evaluation, List.copyOf(options), scope);
    }

    private static double round(double value) { return Math.round(value * 100) / 100.0; }
}
