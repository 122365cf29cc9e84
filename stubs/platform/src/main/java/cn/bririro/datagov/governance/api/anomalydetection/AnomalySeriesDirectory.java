// Stand-in for the governance service's anomaly-series directory API, called members only.
package cn.bririro.datagov.governance.api.anomalydetection;

import java.io.Serializable;
import java.util.List;

public interface AnomalySeriesDirectory {

    /** The saved row-count samples of the selected detection, with the check computed on them and the threshold options. */
    Context current(Selection selection);

    record Selection(long detectionId) implements Serializable {}

    /** One saved sample: P1..Pn in sampling order. */
    record Point(String key, String sampledAt, long rowCount) implements Serializable {}

    /** The detection's own check of the latest sample against the earlier ones. */
    record Evaluation(String method, double mean, double standardDeviation, double latestScore, double sigma,
                      boolean anomalous) implements Serializable {}

    /** A threshold the server computed: the bounds mean ± multiplier × standard deviation. */
    record ThresholdOption(String key, double multiplier, long lowerBound, long upperBound) implements Serializable {}

    record Context(Selection selection, String fingerprint, List<Point> points, Evaluation evaluation,
                   List<ThresholdOption> thresholdOptions, String observationScope) implements Serializable {}
}
