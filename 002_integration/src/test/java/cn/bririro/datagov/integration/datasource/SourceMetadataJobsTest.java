package cn.bririro.datagov.integration.datasource;

import static cn.bririro.datagov.integration.datasource.DataSourceJobsTest.HTTPS;
import static cn.bririro.datagov.integration.datasource.DataSourceJobsTest.SOURCES;
import static cn.bririro.datagov.integration.datasource.DataSourceJobsTest.key;
import static cn.bririro.datagov.integration.datasource.DataSourceJobsTest.source;
import static cn.bririro.datagov.integration.datasource.DataSourceJobsTest.unique;
import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.datasource.DataSourcePhysicalIdentityApi;
import cn.bririro.datagov.integration.api.datasource.DataSourcePhysicalIdentityApi.FrozenRequest;
import cn.bririro.datagov.integration.api.datasource.DataSourcePhysicalIdentityApi.Request;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService.ObjectQuery;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService.SourceQuery;
import cn.bririro.datagov.integration.api.metadatascan.MetadataScanService;
import cn.bririro.datagov.integration.api.profilephysical.ProfilePhysicalDirectory;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * Physical identity proofs (D5), profile browsing for a signed-in caller over Dubbo (D6), the native metadata scan
 * (D7) and the Hive profile worker process (D9) behind D6, D7 and object browse (M5), on registered MariaDB,
 * PostgreSQL, Doris (the stand-in before MariaDB) and Hive (the real HiveServer2) sources.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SourceMetadataJobsTest extends IntegrationTestSupport {
    static final int HIVE = Integer.parseInt(System.getenv().getOrDefault("DATAGOV_HIVE_PORT", "10000"));
    static final int DORIS = Integer.parseInt(System.getenv().getOrDefault("DATAGOV_DORIS_PORT", "9030"));
    String admin;
    String prefix = unique("meta");
    long maria, postgres, doris, hive;

    /** The Hive database and table are only created (no rows), so no MapReduce job runs in the setup. */
    @BeforeAll
    void sources() throws SQLException {
        DataSourceJobsTest.sourceDatabases();
        try (var c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + HIVE + "/default", "datagov", "");
             var s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS datagov_source");
            s.execute("CREATE TABLE IF NOT EXISTS datagov_source.customer (id INT, name STRING, amount DECIMAL(10,2))");
        }
        admin = login("admin", "admin123");
        maria = ready(source(prefix + "-maria", "MARIADB", "datagov"));
        postgres = ready(source(prefix + "-pg", "POSTGRESQL", "datagov"));
        doris = ready(source(prefix + "-doris", "DORIS", "datagov").replace("3306", Integer.toString(DORIS)));
        hive = ready(source(prefix + "-hive", "HIVE", "datagov").replace("3306", Integer.toString(HIVE)));
    }

    /** Registers a source and runs its connection test, which must pass. */
    long ready(String body) {
        long id = call("POST", SOURCES, admin, body, "Idempotency-Key", key(), HTTPS[0], HTTPS[1]).body().path("data")
                .path("id").asLong();
        assertThat(call("POST", SOURCES + "/" + id + "/connection-tests", admin, "{\"reason\":\"check\"}",
                "Idempotency-Key", key()).body().path("data").path("status").asText()).isEqualTo("SUCCEEDED");
        return id;
    }

    @Test
    void physicalIdentityProofsMatchOnlyTheRegisteredEndpoint() {
        var identity = dubbo(DataSourcePhysicalIdentityApi.class, "aixun-datagov-source-physical-identity", "1.0.0");
        var claim = new Request(1, 100, doris, 0, "DORIS", "127.0.0.1", DORIS, "datagov_source", "datagov", false);
        var proof = identity.match(claim);
        assertThat(proof.matched()).isTrue();
        assertThat(proof.fingerprint()).matches("[0-9a-f]{64}");
        assertThat(identity.match(new Request(1, 100, doris, 0, "DORIS", "127.0.0.1", DORIS + 1, "datagov_source",
                "datagov", false)).matched()).isFalse();
        assertThat(identity.apiMatch(claim, "API_QUERY").matched()).isTrue();
        assertThat(identity.profileMatch(claim).matched()).isTrue();
        assertThat(identity.maskingMatch(claim).matched()).isTrue();
        var hiveClaim = new Request(1, 100, hive, 0, "HIVE", "127.0.0.1", HIVE, "datagov_source", "datagov", false);
        assertThat(identity.maskingMatch(hiveClaim).matched()).isTrue();
        // Transformation binding is for Doris alone; its fingerprint stays current while the source is unchanged.
        assertThat(identity.transformationMatch(hiveClaim).matched()).isFalse();
        String fingerprint = identity.transformationMatch(claim).fingerprint();
        assertThat(identity.transformationCurrent(new FrozenRequest(1, 100, doris, 0, fingerprint))).isTrue();
        assertThat(identity.transformationCurrent(new FrozenRequest(1, 100, doris, 0, "0".repeat(64)))).isFalse();
    }

    @Test
    void profileBrowsingServesOnlyACallerWhoseLoginCarriesTheThreePermissions() {
        var browse = dubbo(DataSourceProfileBrowseService.class, null, null);
        var sources = as(login("profiler", "profiler123"), () -> browse.sources(new SourceQuery(prefix, null, 10)));
        assertThat(sources.state()).isEqualTo(DataSourceProfileBrowseService.State.AVAILABLE);
        assertThat(sources.rows()).extracting(DataSourceProfileBrowseService.Source::sourceId)
                .containsExactly(doris, hive);

        var tables = as(login("profiler", "profiler123"), () -> browse.objects(
                new ObjectQuery(hive, 0, "TABLE", "datagov_source", null, null, null, 10)));
        assertThat(tables.rows()).extracting(DataSourceProfileBrowseService.SourceObject::name).contains("customer");
        var fields = as(login("profiler", "profiler123"),
                () -> browse.physicalFields(doris, "internal.datagov_source.customer", 0, null));
        assertThat(fields.state()).isEqualTo(ProfilePhysicalDirectory.State.CONFIRMED);
        assertThat(fields.targets().getFirst().fields()).extracting(ProfilePhysicalDirectory.Field::name)
                .containsExactly("id", "name", "phone", "amount");

        // A login without the permissions, and a call with no login, are refused alike.
        assertThat(as(login("viewer", "viewer123"), () -> browse.sources(new SourceQuery(prefix, null, 10))).state())
                .isEqualTo(DataSourceProfileBrowseService.State.DENIED);
        assertThat(browse.sources(new SourceQuery(prefix, null, 10)).state())
                .isEqualTo(DataSourceProfileBrowseService.State.DENIED);
    }

    @Test
    void metadataScanReadsMariaDbPostgreSqlAndHiveSources() {
        var scan = dubbo(MetadataScanService.class, "aixun-datagov-metadata-scan", "1.0.0");
        for (long id : List.of(maria, postgres, hive)) {
            var source = new MetadataScanService.Source(1, 100, id, 0);
            String schema = id == postgres ? "shop" : null;
            assertThat(scan.database(source)).isEqualTo("datagov_source");
            assertThat(scan.identity(source).schemaLevel()).isEqualTo(id == postgres);
            // A source with schemas lists the tables of all of them (the system schemas too), page by page.
            var tables = new ArrayList<String>();
            String cursor = null;
            do {
                var page = scan.tables(new MetadataScanService.ScanQuery(source, cursor, 100));
                page.tables().forEach(table -> tables.add(table.schema() + "." + table.name()));
                cursor = page.nextCursor();
            } while (cursor != null);
            assertThat(tables).contains(schema + ".customer");
            var structure = scan.structure(new MetadataScanService.TableQuery(source, "datagov_source", schema,
                    "customer"));
            assertThat(structure.complete()).isTrue();
            assertThat(structure.fields()).extracting(MetadataScanService.Field::name).startsWith("id", "name");
        }
        var maria = scan.structure(new MetadataScanService.TableQuery(new MetadataScanService.Source(1, 100,
                this.maria, 0), "datagov_source", null, "customer"));
        assertThat(maria.constraints()).singleElement().satisfies(key -> {
            assertThat(key.type()).isEqualTo("PRIMARY_KEY");
            assertThat(key.columns()).containsExactly("id");
        });
    }

    @Test
    void hiveObjectsAreBrowsedThroughTheWorkerProcess() {
        var columns = call("POST", SOURCES + "/" + hive + "/objects/browse", admin,
                "{\"level\":\"COLUMN\",\"catalog\":\"datagov_source\",\"table\":\"customer\"}").body().path("data");
        assertThat(columns.path("rows").findValuesAsString("name")).containsExactly("id", "name", "amount");
        assertThat(columns.path("rows").findValuesAsString("nativeType")).containsExactly("INT", "STRING", "DECIMAL");
    }
}
