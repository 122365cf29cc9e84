/*
 * Drives the code-development services through Dubbo proxies against a live Doris database and a
 * Hive host. Before each test the debug service proxy is fetched and a Doris database named after
 * the shared database with a _code suffix is seeded with a two-row customer table. The command
 * helper names that table as the only allowed table. The tests cover SQL analysis and its refusal
 * codes, previews and runs under a one-row cap and their guards, the actor slot a running query
 * holds until its owner cancels it, and materializing a parameterised query into a new Doris table
 * that is then read back over JDBC.
 */
package cn.bririro.datagov.integration.codedevelopment;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.AllowedTable;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.CancelCommand;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.ConnectionProfile;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.DebugCommand;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.DebugResult;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.EngineType;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.ParameterBinding;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.QueryNamespace;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.SqlAnalysisCommand;
import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService.State;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService.Column;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService.ExecutionCommand;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService.PreflightCommand;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService.SourceColumn;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService.SourceTable;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService.Target;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService.TargetMode;

import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Code development over Dubbo as the other modules call it: SQL analysis (CD1), read-only debug runs on the Doris
 * stand-in and the Hive host with their guards and cancel (CD2), and result materialization into a Doris table (CD3).
 */
class CodeDevelopmentJobsTest extends IntegrationTestSupport {
    /**
     * Doris database the tests read and write, reset before each test; commands qualify the table
     * with it as internal.<db>.customer.
     */
    String db;
    /**
     * Dubbo proxy for analysis, preview, execute and cancel, fetched again before each test.
     */
    CodeDevelopmentIntegrationService debug;

    @BeforeEach
    void customers() throws Exception {
        debug = dubbo(CodeDevelopmentIntegrationService.class, null, null);
        db = database + "_code";
        // Each statement can be rerun. The database and table are created only if missing, Alice
        // is inserted only while the table is empty, and Bob only while it holds exactly one row,
        // so after any run the table holds ids 1 and 2 and no more.
        doris("CREATE DATABASE IF NOT EXISTS " + db,
                "CREATE TABLE IF NOT EXISTS internal." + db + ".customer (id BIGINT NOT NULL COMMENT '编号',"
                        + " name VARCHAR(64) COMMENT '名称') DUPLICATE KEY(id) DISTRIBUTED BY HASH(id) BUCKETS 1"
                        + " PROPERTIES (\"replication_num\" = \"1\")",
                "INSERT INTO " + db + ".customer SELECT 1, 'Alice' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM " + db
                        + ".customer)",
                "INSERT INTO " + db + ".customer SELECT 2, 'Bob' FROM DUAL WHERE (SELECT COUNT(*) FROM " + db
                        + ".customer) = 1");
    }

    /**
     * Chooses the Doris port for DORIS and the Hive port for any other engine; tests vary only the
     * read-only flag.
     */
    ConnectionProfile profile(EngineType engine, boolean readOnly) {
        return new ConnectionProfile(engine, "127.0.0.1", engine == EngineType.DORIS ? dorisPort : hivePort,
                "datagov", secretRef(), false, readOnly, List.of());
    }

    DebugCommand command(long actor, EngineType engine, String sql, List<ParameterBinding> parameters) {
        // Every debug command allows only the seeded customer table and carries the SQL's SHA-256
        // as digest. It caps the run at 1 row, 4096 bytes and a timeout of 5, and the one-row cap
        // is why a preview over both customers comes back truncated.
        return new DebugCommand(requestId(), actor, profile(engine, true), sql, sha256(sql), parameters,
                List.of(new AllowedTable(1, "internal", db, "customer")), 1, 4096, 5);
    }

    @Test
    void analyzesSelectsAndJoinsAndRefusesWritesAndUnsafeStatements() {
        // The namespace fills in what a name omits: orders becomes internal.dw.orders, while
        // crm.customer keeps its own database and gains only the internal catalog.
        var namespace = new QueryNamespace("internal", "dw");
        var join = debug.analyze(new SqlAnalysisCommand(
                "SELECT o.id, c.name FROM orders o JOIN crm.customer c ON o.customer_id = c.id", namespace));
        assertThat(join.errorCode()).isNull();
        assertThat(join.tables()).extracting(CodeDevelopmentIntegrationService.QueryTable::qualifiedName)
                .containsExactly("internal.dw.orders", "internal.crm.customer");
        // The normalized SQL rewrites each table reference to its backquoted three-part name.
        assertThat(join.normalizedSql()).contains("`internal`.`dw`.`orders`", "`internal`.`crm`.`customer`");
        // t resolves to the CTE, not to a table, so orders is the only table reported.
        var cte = debug.analyze(new SqlAnalysisCommand("WITH t AS (SELECT id FROM orders) SELECT * FROM t", namespace));
        assertThat(cte.tables()).extracting(CodeDevelopmentIntegrationService.QueryTable::objectName).containsExactly("orders");

        // Over Dubbo a refusal arrives as an errorCode with an empty table list, not as an
        // exception: a write, a locking select, and two statements joined by a semicolon.
        Map.of("INSERT INTO orders VALUES (1)", "SQL_SELECT_ONLY",
                        "SELECT * FROM orders FOR UPDATE", "SQL_UNSAFE_SELECT_REJECTED",
                        "SELECT 1; DROP TABLE orders", "SQL_SINGLE_STATEMENT_REQUIRED")
                .forEach((sql, code) -> {
                    var refused = debug.analyze(new SqlAnalysisCommand(sql, namespace));
                    assertThat(refused.errorCode()).isEqualTo(code);
                    assertThat(refused.tables()).isEmpty();
                });
    }

    @Test
    void runsReadOnlyQueriesOnDorisAndHive() {
        // The named parameter :first is bound from the LONG binding below; ids 1 and 2 both
        // satisfy id >= 1.
        String sql = "SELECT id, name FROM internal." + db + ".customer WHERE id >= :first ORDER BY id";
        var command = command(101, EngineType.DORIS, sql, List.of(new ParameterBinding("first", "LONG", "1")));
        DebugResult preview = debug.preview(command);
        assertThat(preview.state()).isEqualTo(State.SUCCEEDED);
        assertThat(preview.columns()).containsExactly("id", "name");
        // Both rows match, but the one-row cap keeps only the first by id, and every value comes
        // back as a string.
        assertThat(preview.rows()).containsExactly(Map.of("id", "1", "name", "Alice"));
        // Two rows matched and one was returned, so truncated is true.
        assertThat(preview.truncated()).isTrue();
        // A join that selects id from both tables keeps both values.
        String join = "SELECT a.id, b.id FROM internal." + db + ".customer a JOIN internal." + db
                + ".customer b ON b.id = a.id + 1";
        // Pairing each row with the one whose id is one higher leaves only (1, 2). The duplicated
        // label id comes back as id and id1, so neither value is lost.
        DebugResult both = debug.preview(command(101, EngineType.DORIS, join, List.of()));
        assertThat(both.columns()).containsExactly("id", "id1");
        assertThat(both.rows()).containsExactly(Map.of("id", "1", "id1", "2"));

        // Writes never reach the engine, and only a profile marked read-only is used.
        assertThat(debug.execute(command(101, EngineType.DORIS, "DELETE FROM internal." + db + ".customer", List.of()))
                .errorCode()).isEqualTo("SQL_SELECT_ONLY");
        // The profile here is not read-only and no allowed tables are listed; the command is
        // refused as invalid before it runs.
        assertThat(debug.execute(new DebugCommand(requestId(), 101, profile(EngineType.DORIS, false), sql, sha256(sql),
                List.of(), List.of(), 1, 4096, 5)).errorCode()).isEqualTo("SQL_DEBUG_COMMAND_INVALID");

        // The Hive query reads only its CTE, so the allowed Doris table plays no part, and the
        // number 2 comes back as the string 2.
        String hiveSql = "WITH t AS (SELECT 'hive' AS engine, 2 AS answer) SELECT engine, answer FROM t";
        DebugResult hive = debug.execute(command(102, EngineType.HIVE, hiveSql, List.of()));
        assertThat(hive.state()).isEqualTo(State.SUCCEEDED);
        assertThat(hive.rows()).containsExactly(Map.of("engine", "hive", "answer", "2"));
    }

    @Test
    void aRunningQueryHoldsTheActorsSlotUntilItsOwnerCancelsIt() throws Exception {
        long actor = 103;
        // Cross-joining three copies of a 1000-row recursive CTE gives 1000^3 = 1,000,000,000
        // combinations to count, which keeps the query running while the slot and cancel are
        // probed.
        String slow = "WITH RECURSIVE r(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM r WHERE n < 1000)"
                + " SELECT COUNT(*) AS c FROM r a, r b, r c WHERE a.n + b.n + c.n > 0";
        var running = command(actor, EngineType.DORIS, slow, List.of());
        // Runs the slow query on another thread so this one can probe the slot and cancel
        // meanwhile; its result is checked only at the end.
        var result = CompletableFuture.supplyAsync(() -> debug.execute(running));
        // Gives the async call time to reach the service and take the actor's slot.
        Thread.sleep(1000);
        // While the first query runs, a second query by the same actor is refused.
        assertThat(debug.execute(command(actor, EngineType.DORIS, "SELECT 1 AS one", List.of())).errorCode())
                .isEqualTo("SQL_DEBUG_ACTOR_CONCURRENCY_LIMIT");
        // Another actor's run under the same requestId is refused and leaves the owner's cancel in place.
        String one = "SELECT 1 AS one";
        // Actor 105 reusing the running request's id must be refused and must not replace the
        // owner's entry, or the owner's cancel below would not find its query.
        assertThat(debug.execute(new DebugCommand(running.requestId(), 105, profile(EngineType.DORIS, true), one,
                sha256(one), List.of(), running.allowedTables(), 1, 4096, 5)).errorCode())
                .isEqualTo("SQL_DEBUG_REQUEST_ALREADY_ACTIVE");
        // Another actor can not cancel the query; its owner can.
        assertThat(debug.cancel(new CancelCommand(running.requestId(), 104)).state()).isEqualTo(State.UNKNOWN);
        // The owner's cancel may come before the query is cancellable, so it is retried every 50
        // ms up to 40 more times, about two seconds, until canceled() is true.
        var canceled = debug.cancel(new CancelCommand(running.requestId(), actor));
        for (int i = 0; i < 40 && !canceled.canceled(); i++) {
            Thread.sleep(50);
            canceled = debug.cancel(new CancelCommand(running.requestId(), actor));
        }
        assertThat(canceled.state()).isEqualTo(State.CANCELED);
        // Any end state except success is accepted for the canceled run.
        assertThat(result.get().state()).isNotEqualTo(State.SUCCEEDED);
        // Cancelling released the actor's slot, so a new query by the same actor succeeds.
        assertThat(debug.execute(command(actor, EngineType.DORIS, "SELECT 1 AS one", List.of())).state())
                .isEqualTo(State.SUCCEEDED);
    }

    @Test
    void materializesAQueryResultIntoANewDorisTable() throws Exception {
        // A NEW_TABLE preflight refuses an existing target, so the copy left by an earlier run is
        // dropped first.
        doris("DROP TABLE IF EXISTS " + db + ".customer_copy");
        var materialization = dubbo(CodeResultMaterializationIntegrationService.class,
                "aixun-datagov-code-materialization", "1.0.0");
        // One profile for the Doris port serves as both connection arguments of the preflight and
        // as the single one of the execution.
        var connection = new CodeResultMaterializationIntegrationService.ConnectionProfile("127.0.0.1", dorisPort,
                sha256("doris-local"), "datagov", secretRef(), 1, false);
        String sql = "SELECT id, name AS 客户名称 FROM internal." + db + ".customer WHERE id >= :first";
        var sources = List.of(new SourceTable(1, "internal", db, "customer",
                List.of(new SourceColumn("id", "编号"), new SourceColumn("name", "名称"))));
        var target = new Target(TargetMode.NEW_TABLE, "internal", db, "customer_copy", "客户副本", null, null, 7L, 0L,
                List.of());
        var parameters = List.of(new CodeResultMaterializationIntegrationService.ParameterBinding("first", "LONG", "1"));
        String request = requestId();

        var preflight = materialization.preflight(new PreflightCommand(request, 1, connection, connection, sql,
                sha256(sql), parameters, sources, target, 5));
        assertThat(preflight.errorCode()).isNull();
        // Names and comments come from the query: id keeps its source column's comment, and the
        // non-ASCII alias becomes the column khmc with the alias as its comment.
        assertThat(preflight.outputColumns()).extracting(Column::name, Column::comment)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("id", "编号"),
                        org.assertj.core.groups.Tuple.tuple("khmc", "客户名称"));

        // Execution repeats the preflight's request id, SQL, digest and parameters, and takes the
        // column list and evidence digest that preflight returned.
        var executed = materialization.execute(new ExecutionCommand(request, 1, connection, sql, sha256(sql), parameters,
                sources, target, preflight.outputColumns(), preflight.evidenceSha256(), null, 10));
        assertThat(executed.errorCode()).isNull();
        assertThat(executed.state()).isEqualTo(CodeResultMaterializationIntegrationService.State.SUCCEEDED);
        // Both seeded rows satisfy id >= 1, so two rows are written.
        assertThat(executed.affectedRows()).isEqualTo(2);
        assertThat(executed.externalObjectId()).isEqualTo("`internal`.`" + db + "`.`customer_copy`");
        // Reads the new table back over a separate JDBC connection on port 3306; GROUP_CONCAT
        // ordered by id joins the khmc values as Alice,Bob.
        try (var c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db, "datagov", "datagov");
             var rows = c.createStatement().executeQuery("SELECT GROUP_CONCAT(khmc ORDER BY id) FROM customer_copy")) {
            rows.next();
            assertThat(rows.getString(1)).isEqualTo("Alice,Bob");
        }
        // The same target again: it exists now, so preflight refuses it.
        assertThat(materialization.preflight(new PreflightCommand(requestId(), 1, connection, connection, sql,
                sha256(sql), parameters, sources, target, 5)).errorCode()).isEqualTo("MATERIALIZATION_TARGET_EXISTS");
    }
}
