/*
 * Calls the SQL policy, the materialization SQL policy and the execution guard directly, with no
 * running service. A static helper builds a Doris debug command whose digest is computed from its
 * SQL. refusal turns a prepare call into the message it throws, or null when the SQL passes. The
 * tests pin the refusal codes for statements, tables, limits, digests, JDBC URLs, parameters and
 * identifiers, the exact DDL for a new result table, and the guard's rate and concurrency limits
 * under a clock the test moves by hand.
 */
package cn.bririro.datagov.integration.codedevelopment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.AllowedTable;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.ConnectionProfile;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.DebugCommand;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.EngineType;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.ParameterBinding;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.QueryNamespace;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.SqlAnalysisCommand;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService.Column;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService.Target;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService.TargetMode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/** The rules of the SQL policies and the execution guard that the code-development jobs rest on. */
class CodeDevelopmentRulesTest {
    /**
     * The only table a command may read unless a test passes another list.
     */
    static final List<AllowedTable> ALLOWED = List.of(new AllowedTable(1, "internal", "dw", "orders"));
    /**
     * One policy per test instance; prepare and analyze refuse by throwing with the error code as
     * the message.
     */
    final CodeDevelopmentSqlPolicy policy = new CodeDevelopmentSqlPolicy();

    /**
     * rows, bytes and timeout are the command's limits, readOnly is the profile's flag and allowed
     * is its table list. The valid values used throughout are 10, 1024, 5, true and ALLOWED.
     */
    static DebugCommand command(String sql, List<ParameterBinding> parameters, int rows, long bytes, int timeout,
                                boolean readOnly, List<AllowedTable> allowed) throws Exception {
        // Hex SHA-256 of the SQL's UTF-8 bytes, so the digest matches the SQL unless a test alters
        // one afterwards.
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(sql.getBytes(StandardCharsets.UTF_8)));
        return new DebugCommand("0".repeat(32), 1, new ConnectionProfile(EngineType.DORIS, "doris", 9030, "reader",
                "env://AIXUN_DATAGOV_SECRET_DORIS", false, readOnly, List.of()), sql, digest, parameters, allowed,
                rows, bytes, timeout);
    }

    /**
     * Returns null when prepare accepts the SQL under valid limits, or the
     * IllegalArgumentException's message; any other exception escapes and fails the test.
     */
    String refusal(String sql) throws Exception {
        try {
            policy.prepare(command(sql, List.of(), 10, 1024, 5, true, ALLOWED));
            return null;
        } catch (IllegalArgumentException refused) {
            return refused.getMessage();
        }
    }

    @Test
    void onlyOneSideEffectFreeSelectOverAllowedTablesPasses() throws Exception {
        Map.of("UPDATE internal.dw.orders SET id = 1", "SQL_SELECT_ONLY",
                "CREATE TABLE internal.dw.t AS SELECT 1", "SQL_SELECT_ONLY",
                "SELECT id INTO internal.dw.copy FROM internal.dw.orders", "SQL_SELECT_ONLY",
                "SELECT SLEEP (5)", "SQL_UNSAFE_SELECT_REJECTED",
                "SELECT * FROM internal.dw.orders INTO OUTFILE '/tmp/x'", "SQL_UNSAFE_SELECT_REJECTED",
                "SELECT * FROM internal.dw.orders LOCK IN SHARE MODE", "SQL_UNSAFE_SELECT_REJECTED",
                "SELECT 1 /* hidden */", "SQL_SINGLE_STATEMENT_REQUIRED",
                "SELECT 1;;", "SQL_SINGLE_STATEMENT_REQUIRED").forEach((sql, code) -> {
                    // refusal declares a checked exception, which the forEach lambda may not
                    // throw, so it is rethrown as an AssertionError.
                    try {
                        assertThat(refusal(sql)).as(sql).isEqualTo(code);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
        // A well-formed name that is not in ALLOWED.
        assertThat(refusal("SELECT * FROM internal.dw.customer")).isEqualTo("SQL_TABLE_OUTSIDE_SCOPE");
        // Every table is named whole: a two-part name is outside the scope even where its last parts match.
        assertThat(refusal("SELECT * FROM dw.orders")).isEqualTo("SQL_TABLE_OUTSIDE_SCOPE");
        // Subqueries are checked too: internal.ods.orders differs from the allowed table only in
        // its database.
        assertThat(refusal("SELECT * FROM internal.dw.orders o WHERE o.id IN (SELECT id FROM internal.ods.orders)"))
                .isEqualTo("SQL_TABLE_OUTSIDE_SCOPE");
        // A CTE that shadows an allowed table's name is not a table read, and a single trailing
        // semicolon passes where two are refused.
        assertThat(refusal("WITH orders AS (SELECT 1 AS id) SELECT id FROM orders;")).isNull();
        // A table function is refused with its own code even though no table name appears.
        assertThat(refusal("SELECT * FROM generate_series(1, 3)")).isEqualTo("SQL_TABLE_FUNCTION_REJECTED");
    }

    @Test
    void limitsDigestAndReadOnlyProfileAreRequired() throws Exception {
        String sql = "SELECT id FROM internal.dw.orders";
        // Each command differs from a valid one in a single field: 101 rows, 1_048_577 bytes, a
        // timeout of 6, a profile that is not read-only, or 65 copies of the allowed table.
        for (DebugCommand refused : List.of(command(sql, List.of(), 101, 1024, 5, true, ALLOWED),
                command(sql, List.of(), 10, 1_048_577, 5, true, ALLOWED), command(sql, List.of(), 10, 1024, 6, true, ALLOWED),
                command(sql, List.of(), 10, 1024, 5, false, ALLOWED),
                command(sql, List.of(), 10, 1024, 5, true, java.util.Collections.nCopies(65, ALLOWED.getFirst())))) {
            assertThatThrownBy(() -> policy.prepare(refused)).hasMessage("SQL_DEBUG_COMMAND_INVALID");
        }
        var altered = command(sql, List.of(), 10, 1024, 5, true, ALLOWED);
        // An appended space changes the SQL but keeps the old digest, so the digest is checked
        // against the SQL exactly as given, trailing space included.
        var tampered = new DebugCommand(altered.requestId(), 1, altered.connection(), sql + " ", altered.sqlSha256(),
                List.of(), ALLOWED, 10, 1024, 5);
        assertThatThrownBy(() -> policy.prepare(tampered)).hasMessage("SQL_DIGEST_MISMATCH");
        // A host that carries a path and query string is refused instead of being joined into the
        // URL.
        assertThatThrownBy(() -> policy.jdbcUrl(EngineType.DORIS, "doris/?allowLoadLocalInfile=true", 9030, false))
                .hasMessage("CONNECTION_PROFILE_INVALID");
        // The Hive URL names the default database, and true adds ssl=true.
        assertThat(policy.jdbcUrl(EngineType.HIVE, "hive", 10000, true)).isEqualTo("jdbc:hive2://hive:10000/default;ssl=true");
    }

    @Test
    void namedParametersBindInOrderAndPositionalOnesAreRefused() throws Exception {
        var id = new ParameterBinding("id", "LONG", "7");
        var day = new ParameterBinding("day", "DATE", "2024-01-02");
        // :id occurs twice and once more inside a quoted literal; the bindings are supplied as day
        // then id.
        var prepared = policy.prepare(command("SELECT id FROM internal.dw.orders WHERE id = :id AND d = :day OR id = :id"
                + " AND note = ':id'", List.of(day, id), 10, 1024, 5, true, ALLOWED));
        // Each named parameter outside quotes becomes ? in order of appearance, and the quoted
        // ':id' stays text.
        assertThat(prepared.sql()).isEqualTo("SELECT id FROM internal.dw.orders WHERE id = ? AND d = ? OR id = ? AND note = ':id'");
        // Bindings follow the placeholders, not the supplied list, and the id binding repeats for
        // its second use.
        assertThat(prepared.bindings()).containsExactly(id, day, id);
        // A bare ? is refused, so every placeholder in prepared SQL comes from a named parameter.
        assertThatThrownBy(() -> policy.prepare(command("SELECT id FROM internal.dw.orders WHERE id = ?", List.of(),
                10, 1024, 5, true, ALLOWED))).hasMessage("SQL_POSITIONAL_PARAMETER_REJECTED");
        // A binding whose name never appears in the SQL is refused rather than ignored.
        assertThatThrownBy(() -> policy.prepare(command("SELECT id FROM internal.dw.orders", List.of(id),
                10, 1024, 5, true, ALLOWED))).hasMessage("SQL_PARAMETER_UNUSED");
    }

    @Test
    void identifiersAreValidatedAndQuoted() {
        // Double-quoted and backquoted names are both accepted: Orders keeps its case and
        // ods.items keeps its own database.
        var analysis = policy.analyze(new SqlAnalysisCommand("SELECT a.id FROM \"Orders\" a JOIN `ods`.items i ON 1 = 1",
                new QueryNamespace("internal", "dw")));
        assertThat(analysis.normalizedSql()).contains("`internal`.`dw`.`Orders` a", "`internal`.`ods`.`items` i");
        // A hyphen makes a name invalid even inside backquotes.
        assertThatThrownBy(() -> policy.analyze(new SqlAnalysisCommand("SELECT 1 FROM `bad-name`",
                new QueryNamespace("internal", "dw")))).hasMessage("SQL_IDENTIFIER_INVALID");
        assertThatThrownBy(() -> CodeResultMaterializationSqlPolicy.quote("a`b")).hasMessage("MATERIALIZATION_IDENTIFIER_INVALID");

        var target = new Target(TargetMode.NEW_TABLE, "internal", "dw", "result", "结果", null, null, 1L, 0L, List.of());
        // Columns are given name first; the expected DDL lists id first as BIGINT NOT NULL, makes
        // it the duplicate key and hash column, and renders name as VARCHAR(20) NULL.
        var columns = List.of(new Column("name", "名称", "名称", "VARCHAR", true, 20, null),
                new Column("id", "编号", "编号", "BIGINT", false, 19, 0));
        assertThat(CodeResultMaterializationSqlPolicy.createTableDdl(target, columns,
                new CodeResultMaterializationSqlPolicy.ReplicationPolicy("replication_num", "3"))).isEqualTo(
                "CREATE TABLE `internal`.`dw`.`result` (`id` BIGINT NOT NULL COMMENT '编号',`name` VARCHAR(20) NULL"
                        + " COMMENT '名称') DUPLICATE KEY(`id`) COMMENT '结果' DISTRIBUTED BY HASH(`id`) BUCKETS AUTO"
                        + " PROPERTIES (\"replication_num\"=\"3\")");
        // A single quote in the table comment is refused rather than escaped.
        var quoted = new Target(TargetMode.NEW_TABLE, "internal", "dw", "result", "it's", null, null, 1L, 0L, List.of());
        assertThatThrownBy(() -> CodeResultMaterializationSqlPolicy.createTableDdl(quoted, columns,
                new CodeResultMaterializationSqlPolicy.ReplicationPolicy("replication_num", "3")))
                .hasMessage("MATERIALIZATION_TABLE_COMMENT_INVALID");
    }

    @Test
    void guardLimitsRatePerActorAndConcurrencyPerActorAndOverall() {
        // Epoch milliseconds the fake clock reports; the test advances it to leave the rate
        // window.
        AtomicLong now = new AtomicLong();
        var guard = new CodeDevelopmentExecutionGuard(new Clock() {
            public ZoneOffset getZone() { return ZoneOffset.UTC; }
            public Clock withZone(java.time.ZoneId zone) { return this; }
            public Instant instant() { return Instant.ofEpochMilli(now.get()); }
        });
        // Ten runs by actor 1 at the same instant, each released at once, use up its rate
        // allowance without holding a slot.
        for (int i = 0; i < 10; i++) guard.acquire(1, "r" + i).close();
        // The eleventh at that instant hits the rate limit although no run is active.
        assertThatThrownBy(() -> guard.acquire(1, "r10")).hasMessage("SQL_DEBUG_RATE_LIMIT");
        // At 60,000 ms the actor may start again.
        now.set(60_000);
        var held = guard.acquire(1, "r11");
        // With r11 held, a second run by the same actor is refused.
        assertThatThrownBy(() -> guard.acquire(1, "r12")).hasMessage("SQL_DEBUG_ACTOR_CONCURRENCY_LIMIT");
        held.close();
        // Actors 2 to 9 each hold one run, eight in all, none released.
        for (long actor = 2; actor <= 9; actor++) guard.acquire(actor, "a" + actor);
        // With eight runs held, a run by a ninth actor is refused by the global limit.
        assertThatThrownBy(() -> guard.acquire(10, "a10")).hasMessage("SQL_DEBUG_GLOBAL_CONCURRENCY_LIMIT");
    }
}
