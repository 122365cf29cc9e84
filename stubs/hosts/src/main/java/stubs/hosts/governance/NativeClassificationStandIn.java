// Stand-in provider of the governance native-metadata classification directory, matching the seeded active rules against a seeded table.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.securityclassification.NativeClassificationDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class NativeClassificationStandIn implements NativeClassificationDirectory {
    record ClassificationRule(String name, String conditionField, String conditionOperator, String expectedValue,
                              String classificationName, String levelName, boolean active) {}

    private final GovernanceSeed seed;

    public NativeClassificationStandIn(GovernanceSeed seed) { this.seed = seed; }

    /** F1 is the table itself, F2… its fields; each active rule is matched on the field's name, comment or type. */
    @Override
    public Context current(String tableId) {
        GovernanceSeed.Table table = seed.table(tableId);
        List<Field> fields = new ArrayList<>();
        List<String> comments = new ArrayList<>();
        fields.add(new Field("F1", "TABLE", table.name(), "TABLE"));
        comments.add(table.displayName());
        for (GovernanceSeed.Field f : table.fields()) {
            fields.add(new Field("F" + (fields.size() + 1), "COLUMN", f.name(), f.dataType()));
            comments.add(f.comment());
        }
        List<Rule> rules = new ArrayList<>();
        List<ClassificationRule> active = seed.list("/classification/rules", ClassificationRule.class).stream()
                .filter(ClassificationRule::active).toList();
        for (ClassificationRule r : active) {
            rules.add(new Rule("R" + (rules.size() + 1), r.name(), r.conditionField(), r.conditionOperator(),
                    r.expectedValue(), r.classificationName(), r.levelName()));
        }
        List<Match> matches = new ArrayList<>();
        for (int f = 0; f < fields.size(); f++) {
            for (int r = 0; r < active.size(); r++) {
                ClassificationRule rule = active.get(r);
                String value = switch (rule.conditionField()) {
                    case "name" -> fields.get(f).name();
                    case "comment" -> comments.get(f);
                    case "dataType" -> fields.get(f).dataType();
                    default -> null;
                };
                if (matches(value, rule)) matches.add(new Match("M" + (matches.size() + 1), fields.get(f).key(), rules.get(r).key()));
            }
        }
        return new Context(tableId, List.copyOf(fields), List.copyOf(rules), List.copyOf(matches),
                GovernanceSeed.sha256(tableId, fields, comments, rules, matches));
    }

    private static boolean matches(String value, ClassificationRule rule) {
        if (value == null) return false;
        String v = value.toLowerCase(Locale.ROOT);
        String expected = rule.expectedValue().toLowerCase(Locale.ROOT);
        return switch (rule.conditionOperator()) {
            case "EQUALS" -> v.equals(expected);
            case "CONTAINS" -> v.contains(expected);
            case "PREFIX" -> v.startsWith(expected);
            default -> false;
        };
    }
}
