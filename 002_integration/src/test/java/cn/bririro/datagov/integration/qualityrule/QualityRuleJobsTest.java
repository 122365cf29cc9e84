/*
 * Runs quality-rule validation over Dubbo against live sources that are first registered and
 * connection-tested through the HTTP data-source routes. source() performs that setup and returns
 * the id, and validate() wraps each rule in a Command. Each test seeds a small table with known
 * rows, then checks the counts the adapter returns for field, row-count and custom-SQL rules.
 */
package cn.bririro.datagov.integration.qualityrule;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService;
import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService.Command;
import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService.Result;
import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService.RuleDefinition;
import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService.RuleKind;
import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService.State;
import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService.Target;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Quality-rule validation over Dubbo (QR1) on sources registered and tested through the data-source routes: the
 * Doris stand-in and the Hive host.
 */
class QualityRuleJobsTest extends IntegrationTestSupport {

    /** Registers a source over HTTPS as admin and runs its saved-source connection test; answers its id. */
    long source(String type, int port, String databaseName) {
        // Registration and the connection test both run as admin with the same token.
        String admin = login("admin", "admin123");
        // Random name and Idempotency-Key keep repeated runs from colliding with or replaying
        // earlier registrations; the forwarded-proto header makes the request count as HTTPS.
        var created = call("POST", "/api/integration/v1/data-sources", admin, """
                {"name":"%s","type":"%s","host":"127.0.0.1","port":%d,"databaseName":"%s","userName":"datagov",
                 "password":"datagov"}""".formatted("quality-" + UUID.randomUUID(), type, port, databaseName),
                "Idempotency-Key", "test-" + UUID.randomUUID(), "X-Forwarded-Proto", "https").body().path("data");
        long id = created.path("id").asLong();
        var test = call("POST", "/api/integration/v1/data-sources/" + id + "/connection-tests", admin,
                "{\"reason\":\"check\"}", "Idempotency-Key", "test-" + UUID.randomUUID()).body().path("data");
        // The whole response is attached as the description, so a failed connection test shows its
        // reason.
        assertThat(test.path("status").asText()).as(test.toString()).isEqualTo("SUCCEEDED");
        return id;
    }

    Result validate(long source, String template, RuleKind kind, Target target, String customSql, BigDecimal... range) {
        // Callers pass either no bounds or exactly two, minimum then maximum; without bounds both
        // are null.
        var definition = new RuleDefinition(1, kind, range.length > 0 ? range[0] : null, range.length > 0 ? range[1] : null);
        return dubbo(QualityRuleValidationAdapterService.class, "aixun-datagov-quality-rule-validation", "1.0.0")
                .validate(new Command(requestId(), 3, 1, 100, source, 11, 12, sha256(template + kind), template,
                        definition, target, customSql));
    }

    @Test
    void validatesFieldRowCountAndCustomRulesOnDoris() throws Exception {
        String db = database + "_quality";
        // The insert is guarded by NOT EXISTS, so a rerun on the same database keeps exactly four
        // rows: (1,'A',5.00), (2,'A',50.00), (3,NULL,500.00), (4,'B',NULL).
        doris("CREATE DATABASE IF NOT EXISTS " + db,
                "CREATE TABLE IF NOT EXISTS " + db + ".orders (id INT, code VARCHAR(8), amount DECIMAL(10,2))",
                "INSERT INTO " + db + ".orders SELECT * FROM (SELECT 1, 'A', 5.00 UNION ALL SELECT 2, 'A', 50.00"
                        + " UNION ALL SELECT 3, NULL, 500.00 UNION ALL SELECT 4, 'B', NULL) t"
                        + " WHERE NOT EXISTS (SELECT 1 FROM " + db + ".orders)");
        long source = source("DORIS", dorisPort, db);
        var code = new Target("internal", db, "orders", "code");
        var amount = new Target("internal", db, "orders", "amount");

        var notNull = validate(source, "FIELD", RuleKind.NOT_NULL, code, null);
        assertThat(notNull.state()).isEqualTo(State.SUCCEEDED);
        // Only row 3 has a null code.
        assertThat(notNull.violationCount()).isEqualTo(1);
        assertThat(notNull.evidenceRef()).isEqualTo("quality-rule://11/snapshot/12/attempt/3/semantics/v1");
        // Code 'A' appears on rows 1 and 2, reported as one violation.
        assertThat(validate(source, "FIELD", RuleKind.UNIQUE, code, null).violationCount()).isEqualTo(1);
        // With bounds 1 to 100, 5.00 and 50.00 pass and 500.00 fails; the null amount on row 4 is
        // not counted.
        assertThat(validate(source, "FIELD", RuleKind.RANGE, amount, null, BigDecimal.ONE, new BigDecimal("100"))
                .violationCount()).isEqualTo(1);
        // ROW_COUNT pairs with the TIME_SERIES template and counts all rows, nulls included.
        var rows = validate(source, "TIME_SERIES", RuleKind.ROW_COUNT, amount, null);
        assertThat(rows.observedValue()).isEqualByComparingTo("4");
        // A row-count rule reports only an observed value, so violationCount is null.
        assertThat(rows.violationCount()).isNull();
        var custom = validate(source, "CUSTOM_SQL", RuleKind.CUSTOM_SQL, amount,
                "SELECT id FROM " + db + ".orders WHERE amount > 10");
        // amount > 10 selects rows 2 and 3, and each selected row counts as a violation.
        assertThat(custom.violationCount()).isEqualTo(2);
        // A rule on a column the table lacks is a definite rejection by the engine.
        var missing = validate(source, "FIELD", RuleKind.NOT_NULL, new Target("internal", db, "orders", "absent"), null);
        // The run still completes with state FAILED and an error code instead of throwing over
        // Dubbo.
        assertThat(missing.state()).isEqualTo(State.FAILED);
        assertThat(missing.errorCode()).isEqualTo("QUALITY_RULE_READ_REJECTED");
    }

    @Test
    void validatesCustomRulesOnHive() throws Exception {
        // hiveTable answers the database holding the new table; one of the two rows has a null
        // code.
        String lake = hiveTable("quality_orders", "SELECT 1 AS id, 'A' AS code UNION ALL SELECT 2, CAST(NULL AS STRING)");
        long source = source("HIVE", hivePort, lake);
        var custom = validate(source, "CUSTOM_SQL", RuleKind.CUSTOM_SQL, new Target("hive", lake, "quality_orders", null),
                "SELECT id FROM " + lake + ".quality_orders WHERE code IS NULL");
        assertThat(custom.state()).as(custom.toString()).isEqualTo(State.SUCCEEDED);
        assertThat(custom.violationCount()).isEqualTo(1);
    }
}
