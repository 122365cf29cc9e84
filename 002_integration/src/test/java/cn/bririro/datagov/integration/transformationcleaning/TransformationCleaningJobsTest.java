/*
 * Each test first makes sure the Doris customer tables exist and the raw table holds two rows. It
 * then drives the cleaning service through validation and preview, or through writeback,
 * compensation and observation, and reads the target table back over JDBC to see what was written.
 * One rule snapshot trims name, maps city codes through a dictionary and masks phone, so preview
 * differences, written rows and the dictionary count can all be checked against the two known
 * rows. The Hive test builds its own source and target tables and checks the receipt a writeback
 * leaves.
 */
package cn.bririro.datagov.integration.transformationcleaning;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.Column;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.CompensationCommand;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.CompletionOperation;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.CompletionRule;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.ConnectionProfile;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.ExecutionContext;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.ExecutionObservation;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.FieldDifference;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.PreviewCommand;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.RuleSnapshot;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.StandardizationOperation;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.StandardizationRule;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.State;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.TableReference;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.ValidationCommand;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.WritebackCommand;

import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Transformation cleaning over Dubbo: validation and preview of a cleaning plan (TC1), and writeback, compensation
 * and observation (TC2) on the Doris stand-in and, for masking with its receipts, on the Hive host.
 */
class TransformationCleaningJobsTest extends IntegrationTestSupport {
    /**
     * A 64-character value reused for every digest field here: the plan digest and the masking
     * policy and binding hashes.
     */
    static final String DIGEST = "a".repeat(64);
    /**
     * The four columns of both customer tables, matching the DDL in customers(); id alone is
     * non-null.
     */
    static final List<Column> CUSTOMER = List.of(new Column("id", "INT", null, false),
            new Column("name", "VARCHAR", 32, true), new Column("city", "VARCHAR", 32, true),
            new Column("phone", "VARCHAR", 20, true));

    TransformationCleaningIntegrationService cleaning;
    String db;

    @BeforeEach
    void customers() throws Exception {
        cleaning = dubbo(TransformationCleaningIntegrationService.class, null, null);
        db = database + "_clean";
        String columns = " (id INT NOT NULL, name VARCHAR(32), city VARCHAR(32), phone VARCHAR(20))";
        // IF NOT EXISTS and the NOT EXISTS guard on the insert make setup repeatable: the two raw
        // rows go in only while customer_raw is empty, so each test sees exactly two source rows.
        doris("CREATE DATABASE IF NOT EXISTS " + db,
                "CREATE TABLE IF NOT EXISTS " + db + ".customer_raw" + columns,
                "CREATE TABLE IF NOT EXISTS " + db + ".customer_clean" + columns,
                "INSERT INTO " + db + ".customer_raw SELECT * FROM (SELECT 1, '  alice ', 'bj', '13800000001'"
                        + " UNION ALL SELECT 2, 'bob', 'sh', NULL) t WHERE NOT EXISTS (SELECT 1 FROM " + db
                        + ".customer_raw)");
    }

    /**
     * Reads from table 21, customer_raw, and writes to table 22, customer_clean, in catalog
     * internal. Only the output columns vary, which lets a test add a column no rule fills.
     */
    ExecutionContext doris(List<Column> output) {
        return new ExecutionContext("DORIS", new ConnectionProfile("127.0.0.1", dorisPort, "datagov", secretRef(), false),
                new TableReference(21, "internal", db, "customer_raw", CUSTOMER),
                new TableReference(22, "internal", db, "customer_clean", output));
    }

    /**
     * A rule whose output field has the same name as its input field.
     */
    static StandardizationRule rule(String field, StandardizationOperation operation, Map<String, String> parameters) {
        return new StandardizationRule(field, field, operation, parameters);
    }

    /** Trims names, maps city codes to names by a dictionary and masks phone numbers. */
    static RuleSnapshot cleaningRules() {
        // Masking keeps three leading and two trailing characters, so the 11-character 13800000001
        // becomes 138******01 with six stars. The dictionary maps only bj and sh.
        return new RuleSnapshot(List.of(rule("name", StandardizationOperation.TEXT_TRIM, Map.of()),
                rule("phone", StandardizationOperation.TEXT_MASK, Map.of("prefixKeep", "3", "suffixKeep", "2",
                        "maskCharacter", "*", "policySha256", DIGEST, "bindingSha256", DIGEST))),
                List.of(new CompletionRule("city", CompletionOperation.DICTIONARY_REPLACE, null,
                        Map.of("bj", "北京", "sh", "上海"), null, null, null, null, null, null)), List.of(), List.of());
    }

    @Test
    void validatesAndPreviewsACleaningPlanOnDoris() {
        assertThat(cleaning.validate(new ValidationCommand(doris(CUSTOMER), cleaningRules())).state())
                .isEqualTo(State.SUCCEEDED);
        // Adding an email column to the output with nothing behind it fails validation, and the
        // error summary names that column.
        var extra = new java.util.ArrayList<>(CUSTOMER);
        extra.add(new Column("email", "VARCHAR", 64, true));
        var unmapped = cleaning.validate(new ValidationCommand(doris(extra), cleaningRules()));
        assertThat(unmapped.errorCode()).isEqualTo("TRANSFORMATION_OUTPUT_SCHEMA_UNMAPPED");
        assertThat(unmapped.errorSummary()).contains("email");

        // The three numbers after the rules are the preview's limits.
        var preview = cleaning.preview(new PreviewCommand(requestId(), 1, 21, 22, DIGEST, doris(CUSTOMER),
                cleaningRules(), 10, 65536, 5));
        assertThat(preview.state()).as(preview.toString()).isEqualTo(State.SUCCEEDED);
        assertThat(preview.rowCount()).isEqualTo(2);
        // The first row lists each changed field with its old and new value. The phone's old value
        // comes back as the hidden placeholder rather than the raw number, and the unchanged id
        // has no entry.
        assertThat(preview.rows().getFirst().differences()).containsExactly(
                new FieldDifference("name", "  alice ", "alice"), new FieldDifference("city", "bj", "北京"),
                new FieldDifference("phone", "[已隐藏]", "138******01"));
        // The city codes of both rows hit the dictionary, giving 2.
        assertThat(preview.dictionaryMatched()).isEqualTo(2);
    }

    @Test
    void writesBackOnDorisAndCompensationPointsAtTheBackup() throws Exception {
        String request = requestId();
        // The writeback's external id is doris-writeback: followed by the request id, and
        // compensation passes it back below.
        var written = cleaning.writeback(new WritebackCommand(request, 1, 100, 21, 22, 5, DIGEST, doris(CUSTOMER),
                cleaningRules()));
        assertThat(written.state()).as(written.toString()).isEqualTo(State.SUCCEEDED);
        assertThat(written.externalRequestId()).isEqualTo("doris-writeback:" + request);
        assertThat(written.facts().writtenRows()).isEqualTo(2);
        // Reads the target through the MariaDB driver on port 3306 and joins each row as
        // name/city/phone in id order. CONCAT_WS skips the second row's null phone, which is why
        // that entry ends at the city.
        try (var c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db, "datagov", "datagov");
             var rows = c.createStatement().executeQuery(
                     "SELECT GROUP_CONCAT(CONCAT_WS('/', name, city, phone) ORDER BY id) FROM customer_clean")) {
            rows.next();
            assertThat(rows.getString(1)).isEqualTo("alice/北京/138******01,bob/上海");
        }

        // Compensation is blocked at RECOVERY_BLOCKED but still reports the same backup table the
        // writeback made.
        var compensated = cleaning.compensate(new CompensationCommand(requestId(), 21, 22, written.externalRequestId(),
                written.evidenceRef(), DIGEST, doris(CUSTOMER), cleaningRules()));
        assertThat(compensated.errorCode()).isEqualTo("TRANSFORMATION_RECOVERY_EXCLUSION_UNPROVEN");
        assertThat(compensated.facts().stage()).isEqualTo("RECOVERY_BLOCKED");
        assertThat(compensated.facts().backupObject()).isEqualTo(written.facts().backupObject());
        // The test drops the backup table the writeback left.
        doris("DROP TABLE " + db + "." + written.facts().backupObject());
    }

    @Test
    void masksOnHiveKeepsAReceiptAndLeavesRecoveryToAnAdministrator() throws Exception {
        // Hive columns are nullable STRINGs; the source holds one phone number and one null phone.
        List<Column> columns = List.of(new Column("id", "STRING", null, true), new Column("phone", "STRING", null, true));
        // hiveTable's result is used as the database name for both tables.
        String lake = hiveTable("mask_src", "SELECT '1' AS id, '13800000001' AS phone UNION ALL SELECT '2', CAST(NULL AS STRING)");
        hiveTable("mask_out", "SELECT CAST(NULL AS STRING) AS id, CAST(NULL AS STRING) AS phone");
        var hive = new ExecutionContext("HIVE", new ConnectionProfile("127.0.0.1", hivePort, "datagov", secretRef(), false),
                new TableReference(31, "hive", lake, "mask_src", columns),
                new TableReference(32, "hive", lake, "mask_out", columns));
        // Replaces phone with fixed text. A null phone stays null, so only one of the two written
        // rows holds the replacement, which the count below checks.
        var rules = new RuleSnapshot(List.of(rule("phone", StandardizationOperation.TEXT_REPLACE, Map.of(
                "replacement", "已脱敏", "policySha256", DIGEST, "bindingSha256", DIGEST))), List.of(), List.of(), List.of());
        var command = new WritebackCommand(requestId(), 1, 100, 31, 32, 6, DIGEST, hive, rules);

        var written = cleaning.writeback(command);
        assertThat(written.state()).as(written.toString()).isEqualTo(State.SUCCEEDED);
        assertThat(written.facts().writtenRows()).isEqualTo(2);
        try (var c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + hivePort + "/default", "datagov", "");
             var rows = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + lake + ".mask_out WHERE phone = '已脱敏'")) {
            rows.next();
            assertThat(rows.getLong(1)).isEqualTo(1);
        }
        // An observation with the writeback's request id finds the receipt and returns the same
        // evidence reference.
        var observation = new ExecutionObservation(command.requestId(), 1, 100, 32, 6, DIGEST);
        assertThat(cleaning.observeWriteback(observation).evidenceRef()).isEqualTo(written.evidenceRef());
        // The same request again answers the receipt and does not write twice.
        assertThat(cleaning.writeback(command).evidenceRef()).isEqualTo(written.evidenceRef());
        // A fresh request id has no receipt, so observing it is unconfirmed.
        assertThat(cleaning.observeWriteback(new ExecutionObservation(requestId(), 1, 100, 32, 6, DIGEST)).errorCode())
                .isEqualTo("HIVE_MASKING_RECEIPT_UNCONFIRMED");

        // Compensation on Hive is refused with a manual-recovery code, so the test drops the
        // backup table itself.
        assertThat(cleaning.compensate(new CompensationCommand(requestId(), 31, 32, written.externalRequestId(),
                written.evidenceRef(), DIGEST, hive, rules)).errorCode()).isEqualTo("HIVE_MASKING_MANUAL_RECOVERY_REQUIRED");
        hive("DROP TABLE " + lake + "." + written.facts().backupObject());
    }
}
