/*
 * Unit checks of QualityRuleSqlPolicy.query without a database: exact statement text for each
 * template and kind, and the message raised for each refused combination. Built-in rules compile
 * into a single COUNT over a backquoted catalog, database and table name. Custom SQL is accepted
 * only as one read-only SELECT, which is wrapped in an outer count.
 */
package cn.bririro.datagov.integration.qualityrule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService.Command;
import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService.RuleDefinition;
import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService.RuleKind;
import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService.Target;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** The quality-rule SQL policy: one bounded count per rule, custom SQL read-only, identifiers quoted. */
class QualityRuleSqlPolicyTest {
    final QualityRuleSqlPolicy policy = new QualityRuleSqlPolicy();

    static Command command(String template, RuleKind kind, String column, String customSql, BigDecimal... range) {
        // None of the fixed ids or the hash appear in the asserted statements; only template,
        // kind, column, custom SQL and bounds shape them.
        return new Command("0".repeat(32), 1, 1, 1, 1, 1, 1, "f".repeat(64), template,
                new RuleDefinition(1, kind, range.length > 0 ? range[0] : null, range.length > 0 ? range[1] : null),
                new Target("internal", "dw", "orders", column), customSql);
    }

    @Test
    void templatesCompileToQuotedCounts() {
        // The bound 1.50 is printed as 1.5, nulls are excluded from the range check, and observed
        // and violation counts share one COUNT(*).
        assertThat(policy.query(command("FIELD", RuleKind.RANGE, "amount", null, new BigDecimal("1.50"),
                new BigDecimal("100"))).statement()).isEqualTo("SELECT COUNT(*) AS observed_value, COUNT(*) AS"
                + " violation_count FROM `internal`.`dw`.`orders` WHERE `amount` IS NOT NULL AND (`amount` < 1.5"
                + " OR `amount` > 100)");
        var rows = policy.query(command("TIME_SERIES", RuleKind.ROW_COUNT, null, null));
        assertThat(rows.statement()).isEqualTo("SELECT COUNT(*) AS observed_value FROM `internal`.`dw`.`orders`");
        // Row counts have no violation column, so the result says it does not provide one.
        assertThat(rows.providesViolationCount()).isFalse();
        // A backquote inside a column name is refused rather than escaped.
        assertThatThrownBy(() -> policy.query(command("FIELD", RuleKind.NOT_NULL, "a`b", null)))
                .hasMessage("QUALITY_RULE_IDENTIFIER_INVALID");
        // ROW_COUNT belongs to TIME_SERIES, so pairing it with FIELD is refused.
        assertThatThrownBy(() -> policy.query(command("FIELD", RuleKind.ROW_COUNT, null, null)))
                .hasMessage("QUALITY_RULE_TEMPLATE_KIND_MISMATCH");
        // A minimum above the maximum (10 over 1) is refused.
        assertThatThrownBy(() -> policy.query(command("FIELD", RuleKind.RANGE, "amount", null, BigDecimal.TEN,
                BigDecimal.ONE))).hasMessage("QUALITY_RULE_RANGE_INVALID");
        // Custom SQL is refused on any template other than CUSTOM_SQL.
        assertThatThrownBy(() -> policy.query(command("FIELD", RuleKind.NOT_NULL, "amount", "SELECT 1")))
                .hasMessage("QUALITY_RULE_SQL_NOT_ALLOWED");
    }

    @Test
    void customSqlIsOneReadOnlySelectWrappedInACount() {
        // Surrounding spaces are trimmed before the query is wrapped as a derived table; every row
        // it returns counts as both observed and violating.
        var custom = policy.query(command("CUSTOM_SQL", RuleKind.CUSTOM_SQL, null, " SELECT id FROM dw.orders "));
        assertThat(custom.statement()).isEqualTo("SELECT COUNT(*) AS observed_value, COUNT(*) AS violation_count"
                + " FROM (SELECT id FROM dw.orders) aixun_quality_validation");
        // Covers a write, a second statement, a trailing comment, a file export, a locking clause
        // and a non-SELECT statement.
        for (String refused : new String[] {"DELETE FROM dw.orders", "SELECT 1; DROP TABLE dw.orders",
                "SELECT id FROM dw.orders -- x", "SELECT id INTO OUTFILE '/tmp/x' FROM dw.orders",
                "WITH t AS (SELECT 1) SELECT * FROM t FOR UPDATE LOCK", "SHOW TABLES"}) {
            // The sample is used as the description so a failure names the statement that got
            // through.
            assertThatThrownBy(() -> policy.query(command("CUSTOM_SQL", RuleKind.CUSTOM_SQL, null, refused)))
                    .as(refused).hasMessage("QUALITY_RULE_SQL_REJECTED");
        }
    }
}
