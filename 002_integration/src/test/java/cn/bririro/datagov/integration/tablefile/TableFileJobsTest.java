/*
 * Drives the table-file service and related Dubbo interfaces against live Doris, HiveServer2 and
 * MariaDB instances. The shared Doris table is created once per class over JDBC. Before each test,
 * password files are written under the secret root and a new service client is obtained. DDL tests
 * each work on a table with a random name, which onNewTable drops afterwards. Read and analytics
 * tests use the shared tf_orders table or a MariaDB table registered through the HTTP API. Results
 * are checked through their state or error code fields.
 */
package cn.bririro.datagov.integration.tablefile;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.datasource.DataSourceBiQueryApi;
import cn.bririro.datagov.integration.api.profilephysical.ProfilePhysicalDirectory;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.Column;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.ColumnType;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.ConnectionProfile;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.CreateCommand;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.DirectoryCommand;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.EngineType;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.Index;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.ObjectType;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.PartitionSpec;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.PolicyCommand;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.PreviewCommand;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.SchemaChangeType;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.SchemaCommand;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.State;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService.StorageFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/**
 * The table-file jobs over Dubbo as the other modules call them, on the Doris stand-in and the real HiveServer2:
 * DDL (TF1), browse and structure (TF2), preview (TF3), analytics (TF4), and the Doris physical structure directory
 * (PP1) of a registered Doris source. The Doris data is made through the front, in Doris form, idempotently.
 */
class TableFileJobsTest extends IntegrationTestSupport {
    /**
     * Read from environment variables when set, otherwise 9030 for Doris and 10000 for Hive.
     */
    static final int DORIS_PORT = Integer.parseInt(System.getenv().getOrDefault("DATAGOV_DORIS_PORT", "9030"));
    static final int HIVE_PORT = Integer.parseInt(System.getenv().getOrDefault("DATAGOV_HIVE_PORT", "10000"));
    /**
     * The Doris URL uses the MySQL JDBC protocol and names no database, so every statement
     * qualifies tables with DB.
     */
    static final String DORIS_URL = "jdbc:mysql://127.0.0.1:" + DORIS_PORT + "/";
    static final String HIVE_URL = "jdbc:hive2://127.0.0.1:" + HIVE_PORT + "/default";
    static final String DB = "datagov_tablefile";
    /**
     * Both profiles log in as datagov and point at the password files that secrets() writes under
     * tablefile/.
     */
    static final ConnectionProfile DORIS = new ConnectionProfile(EngineType.DORIS, "127.0.0.1", DORIS_PORT, "datagov",
            "file:///tablefile/doris?version=1", false);
    static final ConnectionProfile HIVE = new ConnectionProfile(EngineType.HIVE, "127.0.0.1", HIVE_PORT, "datagov",
            "file:///tablefile/hive?version=1", false);

    @Value("${datagov.m2.secret-root}")
    Path secretRoot;

    TableFileIntegrationService tables;

    /**
     * Runs once for the class. Database and table creation are guarded by IF NOT EXISTS. The
     * INSERT is not, but under UNIQUE KEY(id) Doris replaces rows that share an id, so a rerun
     * leaves the same five rows. Row 5 has a NULL region and row 4 the only amount below 2, which
     * the analytics test relies on.
     */
    @BeforeAll
    static void dorisData() throws SQLException {
        try (Connection c = DriverManager.getConnection(DORIS_URL, "datagov", "datagov");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS " + DB);
            s.execute("CREATE TABLE IF NOT EXISTS " + DB + ".tf_orders (id BIGINT NOT NULL, region VARCHAR(16),"
                    + " amount DECIMAL(10,2), order_date DATE) UNIQUE KEY(id) DISTRIBUTED BY HASH(id) BUCKETS 1"
                    + " PROPERTIES (\"replication_num\" = \"1\")");
            s.execute("INSERT INTO " + DB + ".tf_orders VALUES (1,'east',10.00,'2024-01-05'),(2,'east',20.00,'2024-02-10'),"
                    + "(3,'west',5.00,'2024-02-11'),(4,'north',1.50,'2024-03-01'),(5,NULL,2.50,'2024-03-02')");
        }
    }

    /**
     * The two files hold the passwords the DORIS and HIVE references point at, and they are
     * rewritten before every test.
     */
    @BeforeEach
    void secrets() throws Exception {
        Files.createDirectories(secretRoot.resolve("tablefile"));
        Files.writeString(secretRoot.resolve("tablefile/doris"), "datagov");
        Files.writeString(secretRoot.resolve("tablefile/hive"), "hive");
        tables = dubbo(TableFileIntegrationService.class, null, null);
    }

    static String unique() {
        // A UUID string starts with eight hex digits, so names look like tf_3f2a9c1b and contain
        // only letters, digits and underscores.
        return "tf_" + UUID.randomUUID().toString().substring(0, 8);
    }

    // TF1

    @Test
    void createsEvolvesAndIndexesADorisTable() throws SQLException {
        onNewTable(DORIS_URL, this::createEvolveAndIndex);
    }

    private void createEvolveAndIndex(String table) {
        // Actor 11 creates a two-column Doris table with an inverted index on name and gets back a
        // catalog.database.table id, here internal.datagov_tablefile.<table>.
        var created = tables.create(new CreateCommand(11, requestId(), DORIS, ObjectType.TABLE, StorageFormat.DORIS_NATIVE,
                "internal", DB, table, List.of(new Column("id", ColumnType.BIGINT, null, null, false, "编号"),
                new Column("name", ColumnType.VARCHAR, 16, null, true, null)),
                new PartitionSpec(List.of(), List.of(), null, null, null, false,
                        List.of(new Index("idx_name", "INVERTED", List.of("name")))), null, "订单", null));
        assertThat(created.state()).as(created.toString()).isEqualTo(State.CONFIRMED);
        assertThat(created.externalObjectId()).isEqualTo("internal." + DB + "." + table);

        // The order matters. note is added as VARCHAR(32), then name is widened from 16 to 64,
        // then note is renamed to remark. The rename needs the add before it, and the structure
        // check expects name varchar(64) and remark varchar(32).
        assertThat(schema(table, SchemaChangeType.ADD_NULLABLE_COLUMN, "note", null, ColumnType.VARCHAR, 32).state())
                .isEqualTo(State.CONFIRMED);
        assertThat(schema(table, SchemaChangeType.WIDEN_TYPE, "name", null, ColumnType.VARCHAR, 64).state())
                .isEqualTo(State.CONFIRMED);
        assertThat(schema(table, SchemaChangeType.RENAME_COLUMN, "note", "remark", null, null).state())
                .isEqualTo(State.CONFIRMED);
        // Must come after the rename because the new index covers remark; the list repeats
        // idx_name beside it.
        var policy = tables.updatePolicy(new PolicyCommand(11, requestId(), DORIS, "internal", DB, table,
                new PartitionSpec(List.of(), List.of(), null, null, null, false, List.of(
                        new Index("idx_name", "INVERTED", List.of("name")),
                        new Index("idx_remark", "INVERTED", List.of("remark"))))));
        assertThat(policy.state()).as(policy.toString()).isEqualTo(State.CONFIRMED);

        var structure = tables.structure(new DirectoryCommand(11, DORIS, DB, table, null, 1, 1), null);
        assertThat(structure.state()).isEqualTo(State.CONFIRMED);
        // Types appear as the engine reports them, so BIGINT shows as bigint(20).
        assertThat(structure.columns()).extracting(c -> c.name() + " " + c.nativeType())
                .containsExactly("id bigint(20)", "name varchar(64)", "remark varchar(32)");
        assertThat(structure.invertedAnnIndexes()).extracting(i -> i.name() + i.columns())
                .containsExactly("idx_name[name]", "idx_remark[remark]");
    }

    /**
     * Wraps evolveSchema for actor 11 with a fresh request id on the DORIS profile; callers pass
     * null for the name, type or precision a change does not use.
     */
    private TableFileIntegrationService.MutationResult schema(String table, SchemaChangeType change, String column,
                                                              String newName, ColumnType type, Integer precision) {
        return tables.evolveSchema(new SchemaCommand(11, requestId(), DORIS, ObjectType.TABLE, "internal", DB, table,
                change, column, newName, type, precision, null));
    }

    /** Runs a DDL test on a table of its own, so that runs side by side do not meet, and drops it at the end. */
    static void onNewTable(String url, Consumer<String> test) throws SQLException {
        String table = unique();
        // The drop is in finally, so the table goes even when an assertion fails; IF EXISTS covers
        // a create that never made it.
        try {
            test.accept(table);
        } finally {
            try (Connection c = DriverManager.getConnection(url, "datagov", "datagov"); Statement s = c.createStatement()) {
                s.execute("DROP TABLE IF EXISTS " + DB + "." + table);
            }
        }
    }

    @Test
    void createsEvolvesAndPreviewsAHiveTable() throws Exception {
        // Hive takes an empty password here, and the database must exist before the create command
        // runs.
        try (Connection c = DriverManager.getConnection(HIVE_URL, "datagov", ""); Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS " + DB);
        }
        onNewTable(HIVE_URL, this::createEvolveAndPreviewHive);
    }

    private void createEvolveAndPreviewHive(String table) {
        // dt is named in the PartitionSpec as the partition column.
        var created = tables.create(new CreateCommand(1, requestId(), HIVE, ObjectType.TABLE, StorageFormat.PARQUET,
                "hive", DB, table, List.of(new Column("id", ColumnType.BIGINT, null, null, true, "编号"),
                new Column("amount", ColumnType.DECIMAL, 10, 2, true, null),
                new Column("dt", ColumnType.STRING, null, null, false, null)),
                new PartitionSpec(List.of("dt"), List.of(), null, null, null, false, List.of()), null, null, null));
        assertThat(created.state()).as(created.toString()).isEqualTo(State.CONFIRMED);
        var added = tables.evolveSchema(new SchemaCommand(1, requestId(), HIVE, ObjectType.TABLE, "hive", DB, table,
                SchemaChangeType.ADD_NULLABLE_COLUMN, "note", null, ColumnType.STRING, null, null));
        assertThat(added.state()).as(added.toString()).isEqualTo(State.CONFIRMED);

        var columns = tables.browse(new DirectoryCommand(1, HIVE, DB, table, null, 1, 10));
        assertThat(columns.state()).as(columns.toString()).isEqualTo(State.CONFIRMED);
        // Hive lists partition columns after the data columns, so the added note comes before dt:
        // id, amount, note, dt.
        assertThat(columns.columns()).extracting(c -> c.name() + " " + c.nativeType())
                .containsExactly("id BIGINT", "amount DECIMAL", "note STRING", "dt STRING");
        // Only the column names are checked, since nothing was inserted into the table.
        var preview = tables.preview(new PreviewCommand(13, HIVE, "hive", DB, table, List.of("id", "note"), 5, 1024, 5));
        assertThat(preview.state()).as(preview.toString()).isEqualTo(State.CONFIRMED);
        assertThat(preview.columns()).containsExactly("id", "note");
    }

    // TF2, TF3

    @Test
    void browsesReadsTheStructureAndPreviewsADorisTable() {
        // The upper-case ORDERS argument still lists tf_orders.
        var listed = tables.browse(new DirectoryCommand(12, DORIS, DB, null, "ORDERS", 1, 10));
        assertThat(listed.state()).as(listed.toString()).isEqualTo(State.CONFIRMED);
        assertThat(listed.tables()).contains("tf_orders");
        var columns = tables.browse(new DirectoryCommand(12, DORIS, DB, "tf_orders", null, 1, 10));
        // Precision and scale of each column: BIGINT gives 20,0, VARCHAR(16) 16,0, DECIMAL(10,2)
        // 10,2 and DATE 0,0.
        assertThat(columns.columns()).extracting(c -> c.name() + " " + c.precision() + "," + c.scale())
                .containsExactly("id 20,0", "region 16,0", "amount 10,2", "order_date 0,0");

        var structure = tables.structure(new DirectoryCommand(12, DORIS, DB, "tf_orders", null, 1, 1), null);
        assertThat(structure.state()).isEqualTo(State.CONFIRMED);
        // The first column, id, is the UNIQUE KEY, so its key marker is YES.
        assertThat(structure.columns().getFirst().keyMarker()).isEqualTo("YES");
        // Passing the digest from the previous read returns the same digest. An expected digest
        // that is not the current one gives UNKNOWN instead of CONFIRMED.
        assertThat(tables.structure(new DirectoryCommand(12, DORIS, DB, "tf_orders", null, 1, 1),
                structure.structureSha256()).structureSha256()).isEqualTo(structure.structureSha256());
        assertThat(tables.structure(new DirectoryCommand(12, DORIS, DB, "tf_orders", null, 1, 1), "0".repeat(64))
                .state()).isEqualTo(State.UNKNOWN);

        // With 2 as the row argument, two of the five rows come back and truncated is set.
        var preview = tables.preview(new PreviewCommand(12, DORIS, "internal", DB, "tf_orders", List.of("id", "region"),
                2, 1024, 5));
        assertThat(preview.state()).as(preview.toString()).isEqualTo(State.CONFIRMED);
        assertThat(preview.rows()).hasSize(2);
        assertThat(preview.truncated()).isTrue();
        // A repeated column is reported through an error code, not an exception.
        assertThat(tables.preview(new PreviewCommand(12, DORIS, "internal", DB, "tf_orders", List.of("id", "id"),
                2, 1024, 5)).errorCode()).isEqualTo("PREVIEW_COLUMN_DUPLICATE");
    }

    // TF4

    static final List<String> ORDER_COLUMNS = List.of("id", "region", "amount", "order_date");

    @Test
    void analyticsOnDorisAggregatesAndFoldsTheRemainderForTheCallersLogin() {
        // Trace: amount ≥ 2 drops only row 4 (1.50), leaving east 10+20 = 30.00, west 5.00 and a
        // null region 2.50. With one category kept, east stays at level 0. The others come back as
        // 7.50 (5.00 + 2.50) at level 1, followed by a level-2 row of 2.50.
        var plan = new AnalyticsQuery.Plan(List.of(), List.of("region"),
                List.of(new AnalyticsQuery.Measure("amount", "SUM", "total")),
                List.of(new AnalyticsQuery.Filter("amount", "GTE", List.of("2"))), List.of(), 5, false,
                new AnalyticsQuery.CategoryRemainder(1), null);
        var command = new AnalyticsQuery.Command(1, DORIS, "internal", DB, "tf_orders", ORDER_COLUMNS, plan);
        // The admin login is attached to this one call only; the next call runs without it.
        var result = as(login("admin", "admin123"), () -> tables.analytics(command));
        assertThat(result.state()).as(result.toString()).isEqualTo("SUCCEEDED");
        assertThat(result.rows()).extracting(r -> r.get("region") + "=" + r.get("total") + "@"
                + r.get("__aixun_category_level")).containsExactly("east=30.00@0", "null=7.50@1", "null=2.50@2");
        // Nothing runs without the caller's login, for a login of another actor, or without both permissions.
        assertThat(tables.analytics(command).code()).isEqualTo("ANALYTICS_QUERY_UNAVAILABLE");
        String viewer = login("viewer", "viewer123");
        assertThat(as(viewer, () -> tables.analytics(command)).code()).isEqualTo("ANALYTICS_QUERY_UNAVAILABLE");
        var own = new AnalyticsQuery.Command(2, DORIS, "internal", DB, "tf_orders", ORDER_COLUMNS, plan);
        assertThat(as(viewer, () -> tables.analytics(own)).code()).isEqualTo("ANALYTICS_QUERY_UNAVAILABLE");
    }

    @Test
    void analyticsOnARegisteredMariaDbSourceBucketsComparesYearsKeepsTheWindowAndFoldsTheRemainder() throws SQLException {
        // MariaDB source data; REPLACE INTO overwrites by primary key, so reruns keep seven rows.
        // Rows 6 and 7 are dated today and ten days ago (UTC) for the window plan.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "datagov", "datagov");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS datagov_source");
            s.execute("CREATE TABLE IF NOT EXISTS datagov_source.tf_sales (id INT PRIMARY KEY, region VARCHAR(16),"
                    + " amount DECIMAL(10,2), sold_on DATE)");
            s.execute("REPLACE INTO datagov_source.tf_sales VALUES (1,'east',10,'2023-01-15'),(2,'east',20,'2024-01-20'),"
                    + "(3,'west',5,'2024-02-03'),(4,'west',7,'2023-02-10'),(5,'north',1,'2024-02-28'),"
                    + "(6,'east',3,UTC_DATE()),(7,'west',4,UTC_DATE() - INTERVAL 10 DAY)");
        }
        long source = registeredSource("MARIADB", 3306, "datagov_source");
        // The governance stand-in registers the table for BI (native BI query, D3) and answers its id.
        String table = call("POST", "/stubs/governance/bi-tables", null, """
                {"actorId":1,"orgId":100,"sourceId":%d,"table":"tf_sales"}""".formatted(source)).body()
                .path("tableId").asText();
        var bi = dubbo(DataSourceBiQueryApi.class, "aixun-datagov-native-bi-query", "1.0.0");
        List<String> allowed = List.of("region", "amount", "sold_on");
        var measures = List.of(new AnalyticsQuery.Measure("amount", "SUM", "total"));
        // Each plan runs as actor 1 in org 100 against the registered table, with region, amount
        // and sold_on allowed, and must report SUCCEEDED.
        Function<AnalyticsQuery.Plan, List<Map<String, String>>> rows = plan -> {
            var result = bi.query(new DataSourceBiQueryApi.Query(1, 100, table, "SELECT", plan, allowed, null));
            assertThat(result.state()).as(result.toString()).isEqualTo("SUCCEEDED");
            return result.rows();
        };

        // Trace: January and February 2024 are bucketed by month and compared with the same months
        // of 2023. January has 20 against 10, rate (20 − 10) / 10 = 1.000000. February has 5 + 1 =
        // 6 against 7, rate (6 − 7) / 7 ≈ −0.142857. The rows dated relative to today fall outside
        // this range.
        var yoy = new AnalyticsQuery.Plan(List.of(), List.of("sold_on"), measures, List.of(), List.of(), 10, false,
                null, new AnalyticsQuery.TimeBucket("sold_on", "MONTH", null), new AnalyticsQuery.PeriodComparison(
                "PREVIOUS_YEAR", "2024-01-01", "2024-03-01",
                List.of(new AnalyticsQuery.ComparisonOutput("total", "last_year", "change", "rate"))), null, null);
        assertThat(rows.apply(yoy)).extracting(r -> r.get("sold_on") + " " + r.get("total") + " " + r.get("last_year")
                + " " + r.get("rate")).containsExactly("2024-01-01 20.00 10.00 1.000000", "2024-02-01 6.00 7.00 -0.142857");

        // The window's end is tomorrow in UTC and its start seven days earlier. Row 6 (east, 3,
        // today) falls inside; row 7 (west, 4, ten days ago) does not. So the result is a single
        // east=3.00 row.
        LocalDate end = LocalDate.now(ZoneOffset.UTC).plusDays(1);
        var window = new AnalyticsQuery.Plan(List.of(), List.of("region"), measures, List.of(), List.of(), 10, false,
                null, null, null, new AnalyticsQuery.RelativeWindow("sold_on", "DAY", 7, "UTC",
                end.minusDays(7).toString(), end.toString()), 3);
        assertThat(rows.apply(window)).containsExactly(Map.of("region", "east", "total", "3.00"));

        // Trace with no filter: east 10 + 20 + 3 = 33.00 is kept. West 5 + 7 + 4 = 16.00 and north
        // 1.00 fold into 17.00, followed by a further 1.00 row.
        var remainder = new AnalyticsQuery.Plan(List.of(), List.of("region"), measures, List.of(), List.of(), 5, false,
                new AnalyticsQuery.CategoryRemainder(1), null);
        assertThat(rows.apply(remainder)).extracting(r -> r.get("region") + "=" + r.get("total"))
                .containsExactly("east=33.00", "null=17.00", "null=1.00");
    }

    /** Registers a source of the admin's department over HTTPS and runs its connection test, which must pass. */
    long registeredSource(String type, int port, String database) {
        // The admin's login decides the department the source is registered under.
        String admin = login("admin", "admin123");
        // A fresh Idempotency-Key makes every call a new registration, and the unique name keeps
        // runs apart. The forwarded-proto header presents the request as HTTPS.
        var created = call("POST", "/api/integration/v1/data-sources", admin, """
                {"name":"%s","type":"%s","host":"127.0.0.1","port":%d,"databaseName":"%s","userName":"datagov",
                 "password":"datagov"}""".formatted(unique(), type, port, database),
                "Idempotency-Key", "test-" + UUID.randomUUID(), "X-Forwarded-Proto", "https");
        assertThat(created.status()).as(created.body().toString()).isEqualTo(200);
        long id = created.body().path("data").path("id").asLong();
        // The connection test must report SUCCEEDED, so a source the service cannot reach fails
        // the test here.
        var tested = call("POST", "/api/integration/v1/data-sources/" + id + "/connection-tests", admin,
                "{\"reason\":\"check\"}", "Idempotency-Key", "test-" + UUID.randomUUID()).body().path("data");
        assertThat(tested.path("status").asText()).as(tested.toString()).isEqualTo("SUCCEEDED");
        return id;
    }

    // PP1

    @Test
    void physicalDirectoryReadsTheStructureOfARegisteredDorisSource() {
        long id = registeredSource("DORIS", DORIS_PORT, DB);
        // The source's current version is read so the directory call can be checked against it.
        long version = call("GET", "/api/integration/v1/data-sources/" + id, login("admin", "admin123"), null).body()
                .path("data").path("version").asLong();

        var directory = dubbo(ProfilePhysicalDirectory.class, null, null);
        // The object id has the form catalog.database.table, the same form the DDL test gets back
        // from create.
        var structure = directory.structure(1, 100, 100, id, "internal." + DB + ".tf_orders", version, null);
        assertThat(structure.state()).as(structure.toString()).isEqualTo(ProfilePhysicalDirectory.State.CONFIRMED);
        assertThat(structure.target().fields()).extracting(ProfilePhysicalDirectory.StructureField::name)
                .containsExactly("id", "region", "amount", "order_date");
        // A database that does not hold the table gives NOT_FOUND.
        assertThat(directory.structure(1, 100, 100, id, "internal.other.tf_orders", version, null).state())
                .isEqualTo(ProfilePhysicalDirectory.State.NOT_FOUND);
        // A version that differs from the current one gives PROFILE_SOURCE_CHANGED.
        assertThat(directory.structure(1, 100, 100, id, "internal." + DB + ".tf_orders", version + 1, null).errorCode())
                .isEqualTo("PROFILE_SOURCE_CHANGED");
    }
}
