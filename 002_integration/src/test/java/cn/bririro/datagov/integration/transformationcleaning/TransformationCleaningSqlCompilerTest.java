/*
 * Compiles one phone-replacement rule against contexts that differ only in engine and column name.
 * It checks either the generated write SQL and its parameters or the refusal message.
 */
package cn.bririro.datagov.integration.transformationcleaning;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.Column;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.ConnectionProfile;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.ExecutionContext;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.RuleSnapshot;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.StandardizationOperation;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.StandardizationRule;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.TableReference;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The cleaning compiler's SQL: quoted names, each engine's table names, and the rules Hive is limited to. */
class TransformationCleaningSqlCompilerTest {
    final TransformationCleaningSqlCompiler compiler = new TransformationCleaningSqlCompiler();

    /**
     * Source dw.raw with id 1 and target dw.clean with id 2, in catalog internal, each with the
     * single given nullable STRING column.
     */
    static ExecutionContext context(String engine, String column) {
        var columns = List.of(new Column(column, "STRING", null, true));
        return new ExecutionContext(engine, new ConnectionProfile("engine", 1, "writer", "env://AIXUN_DATAGOV_SECRET_X",
                false), new TableReference(1, "internal", "dw", "raw", columns),
                new TableReference(2, "internal", "dw", "clean", columns));
    }

    /**
     * A TEXT_REPLACE rule on phone with replacement *** and two 64-character hash parameters.
     */
    static RuleSnapshot replace() {
        return new RuleSnapshot(List.of(new StandardizationRule("phone", "phone", StandardizationOperation.TEXT_REPLACE,
                Map.of("replacement", "***", "policySha256", "a".repeat(64), "bindingSha256", "b".repeat(64)))),
                List.of(), List.of(), List.of());
    }

    @Test
    void eachEngineGetsItsOwnTableNamesAndValuesStayParameters() {
        var doris = compiler.compile(context("DORIS", "phone"), replace(), 1);
        // The inner select computes each output column twice: once under an __aixun_before_ alias
        // as a hidden placeholder for the old value, and once as the new value. In both, NULL
        // stays NULL.
        assertThat(doris.writeSql()).startsWith("INSERT OVERWRITE TABLE `internal`.`dw`.`clean` (`phone`) SELECT `phone`"
                + " FROM (SELECT CASE WHEN `phone` IS NULL THEN NULL ELSE '[已隐藏]' END AS `__aixun_before_0`,"
                + " CASE WHEN `phone` IS NULL THEN NULL ELSE ? END AS `phone` FROM `internal`.`dw`.`raw`)");
        // The replacement text is the only parameter and fills the single placeholder, so it never
        // appears in the SQL text.
        assertThat(doris.parameters()).containsExactly("***");
        // Hive gets a two-part table name and no column list after the target table.
        assertThat(compiler.compile(context("HIVE", "phone"), replace(), 1).writeSql())
                .startsWith("INSERT OVERWRITE TABLE `dw`.`clean` SELECT `phone` FROM").contains("FROM `dw`.`raw`)");
    }

    @Test
    void badNamesEnginesAndNonMaskingHivePlansAreRefused() {
        // A backtick in a column name is refused.
        assertThatThrownBy(() -> compiler.compile(context("DORIS", "a`b"), replace(), 1))
                .hasMessage("TRANSFORMATION_COLUMN_INVALID");
        // MYSQL is not an engine the compiler accepts.
        assertThatThrownBy(() -> compiler.compile(context("MYSQL", "phone"), replace(), 1))
                .hasMessage("TRANSFORMATION_ENGINE_UNSUPPORTED");
        var trim = new RuleSnapshot(List.of(new StandardizationRule("phone", "phone", StandardizationOperation.TEXT_TRIM,
                Map.of())), List.of(), List.of(), List.of());
        // On Hive a trim-only plan is refused, with UnsupportedOperationException rather than the
        // argument error.
        assertThatThrownBy(() -> compiler.compile(context("HIVE", "phone"), trim, 1))
                .isInstanceOf(UnsupportedOperationException.class).hasMessage("HIVE_MASKING_ONLY_UNSUPPORTED");
    }
}
