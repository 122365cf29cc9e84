// Stand-in for the governance service's quality-model assist directory API, called members only.
package cn.bririro.datagov.governance.api.qualitymodel;

import java.io.Serializable;
import java.util.List;

public interface QualityModelAssistDirectory {

    /** One quality dimension with its declared metrics and, when an object is chosen, its fields. */
    Context current(Selection selection);

    /** objectId: the checked table, null when none is chosen yet; fields: the chosen field names. */
    record Selection(long dimensionId, String objectId, List<String> fields) implements Serializable {}

    record Dimension(String name, String description) implements Serializable {}

    record Metric(String name, String weight, String status) implements Serializable {}

    record Field(String name, String dataType) implements Serializable {}

    record Scope(String reference, List<Field> fields) implements Serializable {}

    record Context(Selection selection, Dimension dimension, List<Metric> metrics, Scope scope, String fingerprint)
            implements Serializable {}
}
