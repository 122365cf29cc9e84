// Stand-in for the governance service's quality-model review directory API, called members only.
package cn.bririro.datagov.governance.api.qualitymodel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface QualityModelReviewDirectory {

    /** The complete metric definitions of one dimension, with the selected ones named in the selection. */
    Context current(Selection selection);

    /** The proposal as the metric's own save would accept it for the bound context; refuses any other. */
    Proposal validate(Adoption adoption);

    record Reference(String metricId, long version) implements Serializable {}

    record Selection(long dimensionId, List<Reference> metrics) implements Serializable {}

    record Binding(Selection selection, String fingerprint) implements Serializable {}

    record Metric(String key, String metricId, long version, String name, String status, String weight,
                  String calculationDefinition, String thresholdOperator, String thresholdValue,
                  String thresholdUpperValue, String targetValue, String objectGroup, String standardGroup)
            implements Serializable {}

    /** weights: per metric status, the sum of the declared weights. */
    record Context(Selection selection, String dimensionName, String dimensionStatus, List<Metric> metrics,
                   Map<String, String> weights, String fingerprint) implements Serializable {}

    record Proposal(String metricId, long metricVersion, String weight, String calculationDefinition)
            implements Serializable {}

    record Adoption(Binding binding, Proposal proposal) implements Serializable {}
}
