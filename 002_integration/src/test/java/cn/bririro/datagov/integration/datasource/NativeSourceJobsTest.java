/*
 * Checks the Dubbo services that run work on registered sources: native BI and semantic queries,
 * physical-identity proofs, profile browsing, metadata scans, and Hive browse and preview over
 * HTTP. With the PER_CLASS lifecycle, the non-static @BeforeAll registers four sources (MariaDB,
 * PostgreSQL, Doris, Hive) and connection-tests each one. It also registers five tables with the
 * /stubs/governance endpoint and keeps their ids in fields that the tests only read. Queries go
 * through query(), which fixes organisation 100 and the "SELECT" argument. running() marks a run
 * as RUNNING in Redis, and the BI service checks that flag before and during a tracked query.
 */
package cn.bririro.datagov.integration.datasource;

import static cn.bririro.datagov.integration.datasource.DataSourceJobsTest.HTTPS;
import static cn.bririro.datagov.integration.datasource.DataSourceJobsTest.SOURCES;
import static cn.bririro.datagov.integration.datasource.DataSourceJobsTest.key;
import static cn.bririro.datagov.integration.datasource.DataSourceJobsTest.source;
import static cn.bririro.datagov.integration.datasource.DataSourceJobsTest.unique;
import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.datasource.DataSourceBiQueryApi;
import cn.bririro.datagov.integration.api.datasource.DataSourcePhysicalIdentityApi;
import cn.bririro.datagov.integration.api.datasource.DataSourcePhysicalIdentityApi.FrozenRequest;
import cn.bririro.datagov.integration.api.datasource.DataSourcePhysicalIdentityApi.Request;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService.ObjectQuery;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService.SourceQuery;
import cn.bririro.datagov.integration.api.datasource.DataSourceSemanticQueryApi;
import cn.bririro.datagov.integration.api.metadatascan.MetadataScanService;
import cn.bririro.datagov.integration.api.profilephysical.ProfilePhysicalDirectory;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsExecution;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery.Measure;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery.Plan;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery.Result;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery.Sort;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The jobs other services call on registered sources over Dubbo: the native BI query (D3) and the semantic query
 * (D4) on tables the governance stand-ins (BI directory, query policy) describe, physical identity proofs (D5),
 * profile browsing for a signed-in caller (D6), the native metadata scan (D7), and the Hive profile worker process
 * (D9) behind D6, D7 and object browse (M5). Sources: MariaDB, PostgreSQL over TLS, Doris (the stand-in before
 * MariaDB) and Hive (the real HiveServer2), with the rules the queries rest on: purposes, the source version a table
 * was registered at, row and byte caps, and cancellation through the Redis flag.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NativeSourceJobsTest extends IntegrationTestSupport {
    /**
     * Port overrides come from the environment. A non-numeric value makes parseInt throw when the
     * class loads.
     */
    static final int HIVE = Integer.parseInt(System.getenv().getOrDefault("DATAGOV_HIVE_PORT", "10000"));
    static final int DORIS = Integer.parseInt(System.getenv().getOrDefault("DATAGOV_DORIS_PORT", "9030"));
    /**
     * The allowed-column list passed to most queries; phone is not in it.
     */
    static final List<String> CUSTOMER = List.of("id", "name", "amount");

    @Autowired
    RedissonClient redis;

    /**
     * Created once in setup with an explicit service group and version, and shared by every query.
     */
    DataSourceBiQueryApi bi;
    String admin;
    /**
     * With one instance per class, every source of this class shares this prefix, and profile
     * browsing filters on it.
     */
    String prefix = unique("native");
    long maria, postgres, doris, hive;
    String customer, orders, wide, slow, pgCustomer;

    /** The Hive database and table are only created, with no rows: no MapReduce job runs in the setup. */
    @BeforeAll
    void sources() throws SQLException {
        // Makes sure datagov_source and its customer rows exist before the extra MariaDB tables
        // are added.
        DataSourceJobsTest.sourceDatabases();
        try (var c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/datagov_source", "datagov", "datagov");
             var s = c.createStatement()) {
            // Customer 1 has orders 3.00 and 4.00, and customer 2 has 5.00, which the semantic
            // join later sums.
            s.execute("CREATE TABLE IF NOT EXISTS bi_orders (id INT PRIMARY KEY, customer_id INT, amount DECIMAL(10,2))");
            s.execute("INSERT IGNORE INTO bi_orders VALUES (1,1,3.00),(2,1,4.00),(3,2,5.00)");
            // Three values of 800,000 characters: two stay below the 2,000,000-byte cap, three do not.
            s.execute("CREATE TABLE IF NOT EXISTS bi_wide (id INT PRIMARY KEY, body LONGTEXT)");
            // seq_1_to_3 is MariaDB's Sequence engine table, giving ids 1, 2 and 3.
            s.execute("INSERT IGNORE INTO bi_wide SELECT seq, REPEAT('x', 800000) FROM seq_1_to_3");
            // Each row takes a second to read.
            s.execute("CREATE OR REPLACE VIEW bi_slow_customer AS SELECT id, name FROM customer WHERE SLEEP(1) = 0");
        }
        // Hive is reached as user datagov with an empty password.
        try (var c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + HIVE + "/default", "datagov", "");
             var s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS datagov_profile");
            s.execute("CREATE TABLE IF NOT EXISTS datagov_profile.customer (id INT, name STRING, amount DECIMAL(10,2))");
        }
        bi = dubbo(DataSourceBiQueryApi.class, "aixun-datagov-native-bi-query", "1.0.0");
        admin = login("admin", "admin123");
        maria = ready(source(prefix + "-maria", "MARIADB", "datagov"));
        postgres = ready(source(prefix + "-pg", "POSTGRESQL", "datagov"));
        // The Doris source is reached over its own port instead of the MariaDB one.
        doris = ready(source(prefix + "-doris", "DORIS", "datagov").replace("3306", Integer.toString(DORIS)));
        // Hive also swaps the database to datagov_profile, where the setup created its customer
        // table.
        hive = ready(source(prefix + "-hive", "HIVE", "datagov").replace("3306", Integer.toString(HIVE))
                .replace("datagov_source", "datagov_profile"));
        // A null schema is written as JSON null, the form used for the single-level MariaDB
        // tables.
        customer = table(maria, null, "customer", "");
        orders = table(maria, null, "bi_orders", "");
        wide = table(maria, null, "bi_wide", "");
        slow = table(maria, null, "bi_slow_customer", "");
        // The masking policy keeps one leading character of name and replaces the rest with '*':
        // "Alice" becomes "A****" and "Bob" becomes "B**".
        pgCustomer = table(postgres, "shop", "customer",
                ",\"masks\":[{\"field\":\"name\",\"strategy\":\"MASK\",\"prefixKeep\":1,\"maskCharacter\":\"*\"}]");
    }

    /** Registers a source and runs its connection test, which must pass. */
    long ready(String body) {
        // The source id is read before the test, so a failed registration shows up as a failing
        // connection test on id 0.
        long id = call("POST", SOURCES, admin, body, "Idempotency-Key", key(), HTTPS[0], HTTPS[1]).body().path("data")
                .path("id").asLong();
        // Setup stops here if any source cannot connect, instead of failing later inside unrelated
        // tests.
        assertThat(call("POST", SOURCES + "/" + id + "/connection-tests", admin, "{\"reason\":\"check\"}",
                "Idempotency-Key", key()).body().path("data").path("status").asText()).isEqualTo("SUCCEEDED");
        return id;
    }

    /** Registers a table of a source with the governance stand-in, which scans it, and answers its table id. */
    String table(long sourceId, String schema, String table, String policy) {
        // Sent without a login token. The schema becomes "schema":null or "schema":"shop", and
        // policy is spliced raw after the table name.
        return call("POST", "/stubs/governance/bi-tables", null, """
                {"actorId":1,"orgId":100,"sourceId":%d,"schema":%s,"table":"%s"%s}""".formatted(sourceId,
                schema == null ? null : '"' + schema + '"', table, policy)).body().path("tableId").asText();
    }

    static Plan columns(int limit, String... columns) {
        // Sorting by id ascending makes the rows kept under a limit predictable for the cap tests.
        return new Plan(List.of(columns), List.of(), List.of(), List.of(), List.of(new Sort("id", "ASC")), limit);
    }

    Result query(long actor, String table, Plan plan, List<String> allowed, AnalyticsExecution execution) {
        // Organisation 100 and "SELECT" are fixed. The actor, table id, plan, allowed columns and
        // execution vary.
        return bi.query(new DataSourceBiQueryApi.Query(actor, 100, table, "SELECT", plan, allowed, execution));
    }

    /** A tracked run of the admin whose Redis flag says RUNNING. */
    AnalyticsExecution running() {
        // The flag is set before the execution is returned, so the query finds it RUNNING when it
        // starts.
        var execution = new AnalyticsExecution(unique("run"), 1, 100);
        redis.<String>getBucket(execution.key(), StringCodec.INSTANCE).set("RUNNING");
        return execution;
    }

    // D3, D4 and their rules

    @Test
    void biQueryReadsMariaDbAndPostgreSqlSourcesUnderTheQueryPolicy() {
        // Groups by name and sums amount into "total": one row per customer, sorted by name.
        var totals = query(1, customer, new Plan(List.of(), List.of("name"), List.of(new Measure("amount", "SUM",
                "total")), List.of(), List.of(new Sort("name", "ASC")), 10), CUSTOMER, running());
        assertThat(totals.state()).isEqualTo("SUCCEEDED");
        assertThat(totals.rows()).containsExactly(Map.of("name", "Alice", "total", "10.50"),
                Map.of("name", "Bob", "total", "20.00"));
        // The proof is checked only as 64 lowercase hex characters.
        assertThat(totals.proof()).matches("[0-9a-f]{64}");

        // The policy masks the PostgreSQL table's names.
        var masked = query(1, pgCustomer, columns(10, "id", "name", "amount"), CUSTOMER, null);
        assertThat(masked.rows()).containsExactly(Map.of("id", "1", "name", "A****", "amount", "10.50"),
                Map.of("id", "2", "name", "B**", "amount", "20.00"));
    }

    @Test
    void semanticQueryJoinsTheFactTableToItsDimension() {
        var semantic = dubbo(DataSourceSemanticQueryApi.class, "aixun-datagov-native-semantic-query", "1.0.0");
        // Orders (o) are LEFT joined to customers (c) on o.customer_id = c.id and grouped by
        // customer name: Alice 3.00 + 4.00 = 7.00, Bob 5.00.
        var result = semantic.query(new DataSourceSemanticQueryApi.Query(1, 100,
                List.of(new DataSourceSemanticQueryApi.Table("o", orders, List.of("id", "customer_id", "amount")),
                        new DataSourceSemanticQueryApi.Table("c", customer, List.of("id", "name"))),
                List.of(new DataSourceSemanticQueryApi.Join("c", "LEFT",
                        List.of(new DataSourceSemanticQueryApi.Key("customer_id", "id")))),
                List.of(new DataSourceSemanticQueryApi.Field("o", "amount", "amount"),
                        new DataSourceSemanticQueryApi.Field("c", "name", "customer_name")),
                new Plan(List.of(), List.of("customer_name"), List.of(new Measure("amount", "SUM", "total")),
                        List.of(), List.of(new Sort("customer_name", "ASC")), 10), "SELECT", running()));
        assertThat(result.state()).isEqualTo("SUCCEEDED");
        assertThat(result.rows()).containsExactly(Map.of("customer_name", "Alice", "total", "7.00"),
                Map.of("customer_name", "Bob", "total", "5.00"));
        assertThat(result.proof()).matches("[0-9a-f]{64}");
    }

    @Test
    void queriesWithoutBothPurposesOrOnATableOfAnEarlierSourceVersionAreRefused() {
        // profiler holds BI_QUERY but not BI_NATIVE_QUERY.
        var refused = query(5, customer, columns(10, "id"), CUSTOMER, null);
        assertThat(refused.state()).isEqualTo("UNAVAILABLE");
        assertThat(refused.code()).isEqualTo("QUERY_NOT_AUTHORIZED_OR_UNAVAILABLE");

        String name = unique("native-edited");
        // A separate source, so editing it leaves the shared MariaDB source at version 0.
        long edited = ready(source(name, "MARIADB", "datagov"));
        String before = table(edited, null, "customer", "");
        assertThat(call("PUT", SOURCES + "/" + edited, admin, source(name, "MARIADB", "")
                .replaceFirst("\\{", "{\"version\":0,"), "Idempotency-Key", key(), HTTPS[0], HTTPS[1]).status())
                .isEqualTo(200);
        // The test passes again after the edit, so the refusal below comes from the table being
        // registered at the earlier source version, not from an untested source.
        assertThat(call("POST", SOURCES + "/" + edited + "/connection-tests", admin, "{\"reason\":\"check\"}",
                "Idempotency-Key", key()).body().path("data").path("status").asText()).isEqualTo("SUCCEEDED");
        assertThat(query(1, before, columns(10, "id"), CUSTOMER, null).state()).isEqualTo("UNAVAILABLE");
        // Registering the same table again after the edit ties it to the new version, and the
        // query succeeds.
        assertThat(query(1, table(edited, null, "customer", ""), columns(10, "id"), CUSTOMER, null).state())
                .isEqualTo("SUCCEEDED");
    }

    @Test
    void rowAndByteCapsBoundTheResult() {
        // A limit of 1 on a two-row table keeps id 1 and marks the result truncated.
        var first = query(1, customer, columns(1, "id"), CUSTOMER, null);
        assertThat(first.rows()).containsExactly(Map.of("id", "1"));
        assertThat(first.truncated()).isTrue();

        // Two 800,000-character values come to about 1,600,000 bytes, under the cap. Three come to
        // about 2,400,000, and that query fails as UNAVAILABLE rather than truncating.
        var twoValues = query(1, wide, columns(2, "id", "body"), List.of("id", "body"), null);
        assertThat(twoValues.state()).isEqualTo("SUCCEEDED");
        assertThat(twoValues.rows()).hasSize(2);
        assertThat(query(1, wide, columns(3, "id", "body"), List.of("id", "body"), null).state())
                .isEqualTo("UNAVAILABLE");
    }

    @Test
    void clearingTheRedisFlagCancelsTheQuery() throws Exception {
        var plan = columns(10, "id", "name");
        // Without a RUNNING flag the query does not start.
        assertThat(query(1, slow, plan, List.of("id", "name"), new AnalyticsExecution(unique("idle"), 1, 100))
                .state()).isEqualTo("UNAVAILABLE");
        // With the flag set, both rows come back after about two seconds of SLEEP.
        assertThat(query(1, slow, plan, List.of("id", "name"), running()).rows()).hasSize(2);

        var execution = running();
        long started = System.nanoTime();
        // Runs in the background so the flag can be cleared while the statement is still reading.
        var pending = CompletableFuture.supplyAsync(() -> query(1, slow, plan, List.of("id", "name"), execution));
        // Half a second lets the query start and reach its first SLEEP before the flag disappears.
        Thread.sleep(500);
        redis.getBucket(execution.key(), StringCodec.INSTANCE).delete();
        assertThat(pending.get().state()).isEqualTo("UNAVAILABLE");
        // The statement was stopped before its two seconds of reading.
        assertThat(System.nanoTime() - started).isLessThan(1_800_000_000L);
    }

    // D5, D6, D7, D9

    @Test
    void physicalIdentityProofsMatchOnlyTheRegisteredEndpoint() {
        var identity = dubbo(DataSourcePhysicalIdentityApi.class, "aixun-datagov-source-physical-identity", "1.0.0");
        // Every claim field copies the Doris source's registration at version 0.
        var claim = new Request(1, 100, doris, 0, "DORIS", "127.0.0.1", DORIS, "datagov_source", "datagov", false);
        var proof = identity.match(claim);
        assertThat(proof.matched()).isTrue();
        assertThat(proof.fingerprint()).matches("[0-9a-f]{64}");
        // Changing only the port by one is enough to stop the match.
        assertThat(identity.match(new Request(1, 100, doris, 0, "DORIS", "127.0.0.1", DORIS + 1, "datagov_source",
                "datagov", false)).matched()).isFalse();
        // The same claim also matches for the API, profile and masking purposes.
        assertThat(identity.apiMatch(claim, "API_QUERY").matched()).isTrue();
        assertThat(identity.profileMatch(claim).matched()).isTrue();
        assertThat(identity.maskingMatch(claim).matched()).isTrue();
        var hiveClaim = new Request(1, 100, hive, 0, "HIVE", "127.0.0.1", HIVE, "datagov_profile", "datagov", false);
        assertThat(identity.maskingMatch(hiveClaim).matched()).isTrue();
        // Transformation binding is for Doris alone; its fingerprint stays current while the source is unchanged.
        assertThat(identity.transformationMatch(hiveClaim).matched()).isFalse();
        // The fingerprint from the transformation match is what a later currency check compares
        // against.
        String fingerprint = identity.transformationMatch(claim).fingerprint();
        assertThat(identity.transformationCurrent(new FrozenRequest(1, 100, doris, 0, fingerprint))).isTrue();
        assertThat(identity.transformationCurrent(new FrozenRequest(1, 100, doris, 0, "0".repeat(64)))).isFalse();
    }

    @Test
    void profileBrowsingServesOnlyACallerWhoseLoginCarriesTheThreePermissions() {
        var browse = dubbo(DataSourceProfileBrowseService.class, null, null);
        String profiler = login("profiler", "profiler123");
        // as() runs the call under the profiler's login, which is where the permissions are
        // checked.
        var sources = as(profiler, () -> browse.sources(new SourceQuery(prefix, null, 10)));
        assertThat(sources.state()).isEqualTo(DataSourceProfileBrowseService.State.AVAILABLE);
        // Only the Doris and Hive sources of this prefix are listed; the MariaDB and PostgreSQL
        // ones are left out.
        assertThat(sources.rows()).extracting(DataSourceProfileBrowseService.Source::sourceId)
                .containsExactly(doris, hive);
        // Hive objects are read by the worker process.
        var tables = as(profiler, () -> browse.objects(
                new ObjectQuery(hive, 0, "TABLE", "datagov_profile", null, null, null, 10)));
        assertThat(tables.rows()).extracting(DataSourceProfileBrowseService.SourceObject::name).contains("customer");
        // The Doris object name has three dotted parts, and its fields are the four columns of the
        // customer table created in setup.
        var fields = as(profiler, () -> browse.physicalFields(doris, "internal.datagov_source.customer", 0, null));
        assertThat(fields.state()).isEqualTo(ProfilePhysicalDirectory.State.CONFIRMED);
        assertThat(fields.targets().getFirst().fields()).extracting(ProfilePhysicalDirectory.Field::name)
                .containsExactly("id", "name", "phone", "amount");

        // A login without the permissions, and a call with no login, are refused alike.
        assertThat(as(login("viewer", "viewer123"), () -> browse.sources(new SourceQuery(prefix, null, 10))).state())
                .isEqualTo(DataSourceProfileBrowseService.State.DENIED);
        // Without as() no login travels with the call.
        assertThat(browse.sources(new SourceQuery(prefix, null, 10)).state())
                .isEqualTo(DataSourceProfileBrowseService.State.DENIED);
    }

    @Test
    void metadataScanReadsMariaDbPostgreSqlAndHiveSources() {
        var scan = dubbo(MetadataScanService.class, "aixun-datagov-metadata-scan", "1.0.0");
        for (long id : List.of(maria, postgres, hive)) {
            var source = new MetadataScanService.Source(1, 100, id, 0);
            // Only PostgreSQL has a schema level, and Hive's database is datagov_profile.
            String schema = id == postgres ? "shop" : null, database = id == hive ? "datagov_profile" : "datagov_source";
            assertThat(scan.database(source)).isEqualTo(database);
            assertThat(scan.identity(source).schemaLevel()).isEqualTo(id == postgres);
            // A source with schemas lists the tables of all of them (the system schemas too), page by page.
            var tables = new ArrayList<String>();
            // Pages of up to 100 are read until nextCursor is null, so tables on later pages are
            // found too.
            String cursor = null;
            do {
                var page = scan.tables(new MetadataScanService.ScanQuery(source, cursor, 100));
                page.tables().forEach(table -> tables.add(table.schema() + "." + table.name()));
                cursor = page.nextCursor();
            } while (cursor != null);
            // A null schema concatenates as "null", so MariaDB and Hive expect "null.customer" and
            // PostgreSQL expects "shop.customer".
            assertThat(tables).contains(schema + ".customer");
            var structure = scan.structure(new MetadataScanService.TableQuery(source, database, schema, "customer"));
            assertThat(structure.complete()).isTrue();
            // Only the first two field names are checked, since the sources' customer tables
            // differ after name.
            assertThat(structure.fields()).extracting(MetadataScanService.Field::name).startsWith("id", "name");
            // The primary-key check runs only for the MariaDB source.
            if (id == maria) {
                assertThat(structure.constraints()).singleElement().satisfies(key -> {
                    assertThat(key.type()).isEqualTo("PRIMARY_KEY");
                    assertThat(key.columns()).containsExactly("id");
                });
            }
        }
    }

    @Test
    void hiveObjectsAreBrowsedThroughTheWorkerProcess() {
        var columns = call("POST", SOURCES + "/" + hive + "/objects/browse", admin,
                "{\"level\":\"COLUMN\",\"catalog\":\"datagov_profile\",\"table\":\"customer\"}").body().path("data");
        assertThat(columns.path("rows").findValuesAsString("name")).containsExactly("id", "name", "amount");
        // DECIMAL is reported without its precision and scale.
        assertThat(columns.path("rows").findValuesAsString("nativeType")).containsExactly("INT", "STRING", "DECIMAL");
    }

    /** The worker reads one row beyond the limit to tell whether a further page exists. */
    @Test
    void hivePreviewOfALargerTableAnswersTheLimitAndHasNext() throws Exception {
        // 101 rows in a text file under an external table: no MapReduce job runs.
        Path folder = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "datagov-hive-preview"));
        // Writes "1" to "101", one per line, overwriting any file from an earlier run.
        Files.write(folder.resolve("rows.txt"), IntStream.rangeClosed(1, 101).mapToObj(Integer::toString).toList());
        // IF NOT EXISTS lets reruns reuse the table, which always points at the same folder.
        hive("CREATE EXTERNAL TABLE IF NOT EXISTS datagov_profile.preview_rows (id INT) STORED AS TEXTFILE"
                + " LOCATION 'file://" + folder + "'");
        // Both limits are below the 101 rows, so each preview must report a further page.
        for (int limit : new int[] {1, 100}) {
            var preview = call("POST", SOURCES + "/" + hive + "/objects/preview", admin,
                    "{\"catalog\":\"datagov_profile\",\"table\":\"preview_rows\",\"limit\":" + limit + "}")
                    .body().path("data");
            assertThat(preview.path("rows")).hasSize(limit);
            // The first row is id 1, the first line of the text file.
            assertThat(preview.path("rows").get(0).get(0).asText()).isEqualTo("1");
            assertThat(preview.path("hasNext").asBoolean()).isTrue();
        }
    }
}
