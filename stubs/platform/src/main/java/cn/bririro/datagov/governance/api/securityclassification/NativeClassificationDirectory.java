// Stand-in for the governance service's native-metadata classification directory API, called members only.
package cn.bririro.datagov.governance.api.securityclassification;

import java.io.Serializable;
import java.util.List;

public interface NativeClassificationDirectory {

    /** The table and its fields, the active classification rules and the rule matches among them. */
    Context current(String tableId);

    /** resourceType: TABLE or COLUMN. */
    record Field(String key, String resourceType, String name, String dataType) implements Serializable {}

    record Rule(String key, String name, String conditionField, String conditionOperator, String expectedValue,
                String classificationName, String levelName) implements Serializable {}

    record Match(String key, String fieldKey, String ruleKey) implements Serializable {}

    record Context(String tableId, List<Field> fields, List<Rule> rules, List<Match> matches, String contextSha256)
            implements Serializable {}
}
