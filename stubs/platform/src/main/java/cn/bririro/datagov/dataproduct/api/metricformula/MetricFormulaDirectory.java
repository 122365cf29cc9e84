// Stand-in for the dataproduct service's metric-formula directory API, called members only.
package cn.bririro.datagov.dataproduct.api.metricformula;

import java.io.Serializable;
import java.util.List;

public interface MetricFormulaDirectory {

    /** The registered definitions of the selected metrics and source fields, for the draft being edited. */
    Context current(Selection selection);

    /** The metric form as the user is editing it. */
    record Draft(String metricType, String metricName, String businessDefinition, String applicableScope,
                 String unit, String statisticalCycle, String constraintsText) implements Serializable {}

    /** sourceTable and fields may be null and empty when no source is picked. */
    record Selection(Draft draft, List<Long> metricIds, String sourceTable, List<String> fields)
            implements Serializable {}

    /** A selection with the hash of the context it was shown. */
    record Reference(Selection selection, String contextSha256) implements Serializable {}

    /** compiledAtomic: the fixed atomic formula, null when the metric is a declaration only. */
    record Metric(long id, String name, String unit, String type, String statisticalCycle, String constraintsText,
                  String compiledAtomic) implements Serializable {}

    record Dimension(String name, String type) implements Serializable {}

    record Field(String name, String dataType, boolean restricted) implements Serializable {}

    record Source(String table, List<Field> fields) implements Serializable {}

    record Fact(String key, String subject, String value) implements Serializable {}

    record Context(Reference reference, List<Metric> metrics, List<Dimension> dimensions, Source source,
                   List<Fact> facts, String scopeNote) implements Serializable {}
}
