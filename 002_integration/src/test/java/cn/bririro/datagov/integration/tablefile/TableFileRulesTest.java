/*
 * Checks what the table-file SQL builders emit or refuse. TableFileSqlPolicy turns create, schema,
 * preview, index and connection inputs into engine-specific SQL, and AnalyticsSqlCompiler turns a
 * plan into parameterised SQL for each dialect. TableFilePreviewGuard caps previews per actor, and
 * SqlExecutionDeadline cancels a statement that outlives its budget. Most refusals are checked as
 * an IllegalArgumentException whose message is a fixed code, and accepted output is compared as
 * exact SQL text, so any change to spacing, quoting or code names in those classes fails here.
 * Only the deadline test touches a Statement: a proxy driven by a hand-moved clock.
 */
package cn.bririro.datagov.integration.tablefile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery.Filter;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery.Measure;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery.Plan;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery.Sort;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.Column;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.ColumnType;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.ConnectionProfile;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.CreateCommand;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.EngineType;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.Index;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.ObjectType;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.PartitionSpec;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.PreviewCommand;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.SchemaChangeType;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.SchemaCommand;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.StorageFormat;
import cn.bririro.datagov.integration.m2.M2IntegrationProperties;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/** The rules the table-file jobs rest on: identifier quoting, refused statements, limits and the deadline. */
class TableFileRulesTest {
    /**
     * Two profiles that differ in engine, host and port. The engine picks the dialect, which is
     * why the Doris SQL below names catalog, database and table while the Hive SQL names only
     * database and table.
     */
    static final ConnectionProfile DORIS = new ConnectionProfile(EngineType.DORIS, "doris-fe.local", 9030, "svc", "env://X", false);
    static final ConnectionProfile HIVE = new ConnectionProfile(EngineType.HIVE, "hive.local", 10000, "svc", "env://X", false);
    /**
     * The analytics compiler's column allow-list: a filter on any other column, such as secret
     * below, is refused as ANALYTICS_PLAN_INVALID.
     */
    static final List<String> ALLOWED = List.of("region", "amount", "order_date");
    final TableFileSqlPolicy policy = new TableFileSqlPolicy();

    /**
     * Builds a create command for catalog internal and database sales with two columns: a non-null
     * BIGINT id carrying the given comment and a nullable DATE dt. Only engine, object type,
     * format, table name, comment, spec and location vary between cases.
     */
    static CreateCommand create(ConnectionProfile profile, ObjectType type, StorageFormat format, String table,
                                String comment, PartitionSpec spec, String location) {
        return new CreateCommand(1, "0".repeat(32), profile, type, format, "internal", "sales", table,
                List.of(new Column("id", ColumnType.BIGINT, null, null, false, comment),
                        new Column("dt", ColumnType.DATE, null, null, true, null)), spec, null, null, location);
    }

    /**
     * Asserts an IllegalArgumentException whose message is exactly the given code, so refusals are
     * matched by code and not by wording.
     */
    static void refused(Runnable call, String code) {
        assertThatThrownBy(call::run).isInstanceOf(IllegalArgumentException.class).hasMessage(code);
    }

    @Test
    void ddlQuotesEveryIdentifierInTheEnginesFormAndRefusesWhatItCannotWriteSafely() {
        // No partitioning and one inverted index on dt, written in lower case; the Doris output
        // renders it in upper case as USING INVERTED inside the column list.
        PartitionSpec indexed = new PartitionSpec(List.of(), List.of(), null, null, null, false,
                List.of(new Index("idx_dt", "inverted", List.of("dt"))));
        // With no bucket count given, the Doris table gets DUPLICATE KEY and HASH distribution on
        // id, 10 buckets and one replica. The column comment is written as a quoted literal.
        assertThat(policy.create(create(DORIS, ObjectType.TABLE, StorageFormat.DORIS_NATIVE, "orders", "编号", indexed, null)))
                .containsExactly("CREATE TABLE `internal`.`sales`.`orders` (`id` BIGINT NOT NULL COMMENT '编号', "
                        + "`dt` DATE, INDEX `idx_dt` (`dt`) USING INVERTED) DUPLICATE KEY(`id`) DISTRIBUTED BY "
                        + "HASH(`id`) BUCKETS 10 PROPERTIES (\"replication_num\"=\"1\")");
        // Partitioned by dt and clustered by id into 4 buckets: in the Hive output dt leaves the
        // column list for PARTITIONED BY, so the body holds only id.
        PartitionSpec partitioned = new PartitionSpec(List.of("dt"), List.of("id"), 4, null, null, false, List.of());
        assertThat(policy.create(create(HIVE, ObjectType.EXTERNAL_TABLE, StorageFormat.ORC, "orders", null,
                partitioned, "s3a://bucket/orders")))
                .containsExactly("CREATE EXTERNAL TABLE `sales`.`orders` (`id` BIGINT NOT NULL) PARTITIONED BY (`dt` DATE)"
                        + " CLUSTERED BY (`id`) INTO 4 BUCKETS STORED AS ORC LOCATION 's3a://bucket/orders'");

        // A backtick would end a quoted identifier early, so such a name is refused rather than
        // written.
        refused(() -> policy.create(create(DORIS, ObjectType.TABLE, StorageFormat.DORIS_NATIVE, "a`b", null, null, null)),
                "IDENTIFIER_INVALID");
        // A single quote would end the COMMENT literal, so the comment is refused.
        refused(() -> policy.create(create(DORIS, ObjectType.TABLE, StorageFormat.DORIS_NATIVE, "t", "x' OR '1", null, null)),
                "COLUMN_COMMENT_UNSAFE");
        // Doris refuses an external table even with a location given, and Hive refuses the Doris
        // native format.
        refused(() -> policy.create(create(DORIS, ObjectType.EXTERNAL_TABLE, StorageFormat.DORIS_NATIVE, "t", null, null,
                "s3://b/t")), "DORIS_EXTERNAL_TABLE_UNSUPPORTED");
        refused(() -> policy.create(create(HIVE, ObjectType.TABLE, StorageFormat.DORIS_NATIVE, "t", null, null, null)),
                "ENGINE_FORMAT_UNSUPPORTED");
        // An s3a location is accepted above, while a file URL is refused by its scheme.
        refused(() -> policy.create(create(HIVE, ObjectType.EXTERNAL_TABLE, StorageFormat.ORC, "t", null, null,
                "file:///etc")), "LOCATION_SCHEME_INVALID");
        // A Hive column rename with a null type is refused, and so is a schema change on a view.
        refused(() -> policy.schema(new SchemaCommand(1, null, HIVE, ObjectType.TABLE, "hive", "sales", "t",
                SchemaChangeType.RENAME_COLUMN, "a", "b", null, null, null)), "HIVE_RENAME_REQUIRES_TYPE");
        refused(() -> policy.schema(new SchemaCommand(1, null, DORIS, ObjectType.VIEW, "internal", "sales", "v",
                SchemaChangeType.ADD_NULLABLE_COLUMN, "a", null, ColumnType.INT, null, null)), "VIEW_SCHEMA_UNSUPPORTED");
        // The hive catalog is refused for Doris indexes; in catalog internal, BITMAP is refused as
        // an index type.
        refused(() -> policy.dorisIndexes("hive", "sales", "t", List.of(new Index("i", "INVERTED", List.of("a")))),
                "DORIS_CATALOG_UNSUPPORTED");
        refused(() -> policy.dorisIndexes("internal", "sales", "t", List.of(new Index("i", "BITMAP", List.of("a")))),
                "DORIS_INDEX_TYPE_UNSUPPORTED");
        // A semicolon in the host argument is refused when the JDBC URL is built.
        refused(() -> policy.jdbcUrl(EngineType.DORIS, "db;host", 9030, false), "CONNECTION_PROFILE_INVALID");
    }

    @Test
    void previewIsBoundedInRowsBytesTimeAndColumns() {
        // These are the accepted maxima 100, 1,048,576 and 5. Only the row count appears in the
        // SQL, as LIMIT 100, with the single requested column quoted.
        assertThat(policy.preview(new PreviewCommand(1, DORIS, "internal", "sales", "orders", List.of("id"), 100,
                1_048_576, 5))).isEqualTo("SELECT `id` FROM `internal`.`sales`.`orders` LIMIT 100");
        // Each case goes one past a single limit or asks for no columns, and all four share one
        // code.
        for (PreviewCommand bad : List.of(
                new PreviewCommand(1, DORIS, "internal", "sales", "orders", List.of("id"), 101, 10, 5),
                new PreviewCommand(1, DORIS, "internal", "sales", "orders", List.of("id"), 1, 1_048_577, 5),
                new PreviewCommand(1, DORIS, "internal", "sales", "orders", List.of("id"), 1, 10, 6),
                new PreviewCommand(1, DORIS, "internal", "sales", "orders", List.of(), 1, 10, 5))) {
            refused(() -> policy.preview(bad), "PREVIEW_LIMIT_INVALID");
        }
    }

    @Test
    void theGuardLimitsEachActorsRateAndConcurrency() {
        // Default properties allow two concurrent previews per actor, so the third acquire for
        // actor 7 is refused while two are held.
        var guard = new TableFilePreviewGuard(new M2IntegrationProperties());
        var first = guard.acquire(7);
        guard.acquire(7);
        assertThatThrownBy(() -> guard.acquire(7)).hasMessage("PREVIEW_CONCURRENCY_LIMITED");
        // Actor 8 is counted apart from actor 7. Closing first frees one of actor 7's two slots,
        // and the second grant is never closed, so each call in the loop below runs beside it.
        guard.acquire(8).close();
        first.close();
        // Actor 7 already has two granted calls and one refused, so these seven bring it to ten
        // and the next call exceeds the rate.
        for (int i = 0; i < 7; i++) guard.acquire(7).close();
        // ten per minute by default, the refused call counted too
        assertThatThrownBy(() -> guard.acquire(7)).hasMessage("PREVIEW_RATE_LIMITED");
    }

    /**
     * A plan that groups by region with SUM(amount) AS total, sorted by total descending, with the
     * given filters and limit and its first list left empty.
     */
    static Plan aggregate(List<Filter> filters, int limit) {
        return new Plan(List.of(), List.of("region"), List.of(new Measure("amount", "SUM", "total")), filters,
                List.of(new Sort("total", "DESC")), limit);
    }

    @Test
    void theCompilerQuotesAllowedIdentifiersBindsValuesAndCapsRowsInEachDialect() {
        // The IN filter carries one plain value and one holding a quote and an SQL comment marker.
        var compiled = AnalyticsSqlCompiler.compile(new AnalyticsQuery.Command(1, DORIS, "internal", "sales", "orders",
                ALLOWED, aggregate(List.of(new Filter("region", "IN", List.of("east", "x' OR 1=1 --"))), 10)));
        // Limit 10 becomes LIMIT 11 here, and TOP 11 or FETCH FIRST 11 below: each dialect asks
        // for one row more than the plan's limit.
        assertThat(compiled.sql()).isEqualTo("SELECT `region`,SUM(`amount`) AS `total` FROM `internal`.`sales`.`orders`"
                + " WHERE `region` IN (?,?) GROUP BY `region` ORDER BY `total` DESC LIMIT 11");
        // Filter values are bound in order to the two placeholders, so the quote and comment
        // marker in the second value stay data and never enter the SQL text.
        assertThat(compiled.parameters()).containsExactly("east", "x' OR 1=1 --");
        // The compiled command carries a 5-second execution cap.
        assertThat(compiled.maxExecutionSeconds()).isEqualTo(5);
        // SQL Server gets TOP and double-quoted three-part names; Oracle, given a null database,
        // gets a two-part name and FETCH FIRST at the end.
        assertThat(AnalyticsSqlCompiler.compileForSource(aggregate(List.of(), 10), ALLOWED, "SQLSERVER", "shop", "dbo",
                "orders").sql()).startsWith("SELECT TOP 11 \"region\",").contains("FROM \"shop\".\"dbo\".\"orders\"");
        assertThat(AnalyticsSqlCompiler.compileForSource(aggregate(List.of(), 10), ALLOWED, "ORACLE", null, "SHOP",
                "orders").sql()).endsWith("FROM \"SHOP\".\"orders\" GROUP BY \"region\" ORDER BY \"total\" DESC"
                + " FETCH FIRST 11 ROWS ONLY");

        // Each plan breaks one rule: a column outside the allow-list, EQ with two values, an
        // unknown operator, a limit of 1001, region in both first lists, an unknown aggregate, or
        // an alias that reuses a grouped column's name.
        for (Plan bad : List.of(
                aggregate(List.of(new Filter("secret", "EQ", List.of("1"))), 10),
                aggregate(List.of(new Filter("region", "EQ", List.of("a", "b"))), 10),
                aggregate(List.of(new Filter("region", "REGEXP", List.of("a"))), 10),
                aggregate(List.of(), 1001),
                new Plan(List.of("region"), List.of("region"), List.of(), List.of(), List.of(), 10),
                new Plan(List.of(), List.of("region"), List.of(new Measure("amount", "MEDIAN", "m")), List.of(),
                        List.of(), 10),
                new Plan(List.of(), List.of("region"), List.of(new Measure("amount", "SUM", "region")), List.of(),
                        List.of(), 10))) {
            refused(() -> AnalyticsSqlCompiler.compileForSource(bad, ALLOWED, "MYSQL", "shop", null, "orders"),
                    "ANALYTICS_PLAN_INVALID");
        }
        // A month bucket on order_date, refused for Doris and PostgreSQL alike.
        Plan bucketed = new Plan(List.of(), List.of("order_date"), List.of(new Measure("amount", "SUM", "total")),
                List.of(), List.of(), 10, false, null, new AnalyticsQuery.TimeBucket("order_date", "MONTH", null));
        refused(() -> AnalyticsSqlCompiler.compile(new AnalyticsQuery.Command(1, DORIS, "internal", "sales", "orders",
                ALLOWED, bucketed)), "TIME_BUCKET_ENGINE_UNSUPPORTED");
        refused(() -> AnalyticsSqlCompiler.compileForSource(bucketed, ALLOWED, "POSTGRESQL", null, "public", "orders"),
                "TIME_BUCKET_ENGINE_UNSUPPORTED");
        // A 6-second budget is refused.
        refused(() -> SqlExecutionBudget.seconds(6), "QUERY_EXECUTION_BUDGET_INVALID");
    }

    @Test
    void aQueryPastItsBudgetIsCancelledAndReportedAsTheTimeout() throws Exception {
        // The deadline reads time from this counter, which the test moves by hand, so the timeout
        // is reached without sleeping.
        AtomicLong clock = new AtomicLong();
        CountDownLatch cancelled = new CountDownLatch(1);
        // A Statement proxy that answers null to every call and counts down the latch when cancel
        // is called.
        Statement statement = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Statement.class}, (proxy, method, args) -> {
                    if (method.getName().equals("cancel")) cancelled.countDown();
                    return null;
                });
        // Watches the proxy with a 1-second budget and the hand-moved clock; try-with-resources
        // closes the deadline after the checks.
        try (var deadline = SqlExecutionDeadline.watch(statement, 1, clock::get)) {
            deadline.start();
            // Before the clock moves, check passes and a failure is handed back unchanged.
            deadline.check();
            assertThat((Throwable) deadline.failure(new SQLException("syntax"))).hasMessage("syntax");
            // A clock value of 1,000,000,000 counts as past the 1-second budget, so check throws
            // the timeout.
            clock.set(1_000_000_000L);
            assertThatThrownBy(deadline::check).isInstanceOf(SqlExecutionTimeoutException.class)
                    .hasMessage("QUERY_EXECUTION_TIMEOUT");
            // Cancel is awaited for up to two seconds rather than checked at once, since it may be
            // called on another thread.
            assertThat(cancelled.await(2, TimeUnit.SECONDS)).isTrue();
            // Once the deadline has timed out, a later SQL error is reported as the timeout
            // instead of as itself.
            assertThat((Throwable) deadline.failure(new SQLException("cancelled"))).isInstanceOf(SqlExecutionTimeoutException.class);
        }
    }
}
