/*
 * Drives the data-source HTTP API end to end against a running service and real MariaDB and
 * PostgreSQL source databases. The @BeforeAll method builds the source schema and its two fixed
 * customer rows once. Tests that need a saved source then register their own under a random name,
 * so they share the databases but not each other's registrations. Writes carry a fresh
 * Idempotency-Key, and when the body holds a password they also carry the forwarded-HTTPS header.
 * Assertions read HTTP responses, the service's own tables through JdbcTemplate, and the managed
 * secret files under the configured secret root.
 */
package cn.bririro.datagov.integration.datasource;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.datasource.DataSourceDirectoryService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

/**
 * The data-source registry (M3), saved-source connection test and health through the SeaTunnel stand-in (M4),
 * object browse and preview (M5), the transient connection test (D1) and the directory over Dubbo (D2), on real
 * source databases: MariaDB (as a MySQL source) and PostgreSQL over TLS, created idempotently with fixed rows.
 */
class DataSourceJobsTest extends IntegrationTestSupport {
    /**
     * Package-visible with HTTPS, key, source and unique, because NativeSourceJobsTest imports
     * them statically to build its own sources.
     */
    static final String SOURCES = "/api/integration/v1/data-sources";
    static final String TRANSIENT = SOURCES + "/connection-tests/transient";
    /** Credential input is accepted over HTTPS, which a proxy in front of the service announces so. */
    static final String[] HTTPS = {"X-Forwarded-Proto", "https"};

    /**
     * Reads the service's tables (secret bindings, data sources) and writes the reference row that
     * blocks a delete.
     */
    @Autowired
    JdbcTemplate jdbc;

    @Value("${datagov.m2.secret-root}")
    Path secretRoot;

    /**
     * Runs once per class, and NativeSourceJobsTest calls it directly. Every statement tolerates
     * earlier runs (IF NOT EXISTS, INSERT IGNORE, ON CONFLICT DO NOTHING), so customer keeps
     * exactly ids 1 and 2, which the preview assertions expect.
     */
    @BeforeAll
    static void sourceDatabases() throws SQLException {
        // Connects without a database because datagov_source may not exist yet.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "datagov", "datagov");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS datagov_source");
            s.execute("CREATE TABLE IF NOT EXISTS datagov_source.customer (id INT PRIMARY KEY, name VARCHAR(64), "
                    + "phone VARCHAR(32), amount DECIMAL(10,2))");
            s.execute("INSERT IGNORE INTO datagov_source.customer VALUES (1,'Alice','13800000001',10.50),"
                    + "(2,'Bob','13800000002',20.00)");
        }
        // PostgreSQL has no CREATE DATABASE IF NOT EXISTS, so the statement runs against the
        // postgres database and the duplicate-database state is tolerated below.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "datagov", "datagov");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE datagov_source");
        } catch (SQLException exception) {
            // Any other SQL state is rethrown, so a real setup failure still stops the class.
            if (!"42P04".equals(exception.getSQLState())) throw exception; // already there
        }
        // A PostgreSQL connection is bound to one database, so the schema and table need a new
        // connection to datagov_source.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/datagov_source", "datagov",
                "datagov"); Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS shop");
            s.execute("CREATE TABLE IF NOT EXISTS shop.customer (id INT PRIMARY KEY, name VARCHAR(64), "
                    + "phone VARCHAR(32), amount DECIMAL(10,2))");
            s.execute("INSERT INTO shop.customer VALUES (1,'Alice','13800000001',10.50),(2,'Bob','13800000002',20.00) "
                    + "ON CONFLICT DO NOTHING");
        }
    }

    /**
     * Each write gets its own random key, so unrelated requests never replay one another's stored
     * result. Only the replay test reuses a key on purpose.
     */
    static String key() {
        return "test-" + UUID.randomUUID();
    }

    /** A source body: the MariaDB server as a MYSQL or MARIADB source, or PostgreSQL over TLS. */
    static String source(String name, String type, String password) {
        // Only POSTGRESQL gets port 5432 and useSsl=true. Every other type, DORIS and HIVE
        // included, gets 3306 with no connectionParameters, and NativeSourceJobsTest replaces that
        // "3306" with its own ports.
        boolean postgres = "POSTGRESQL".equals(type);
        // Callers edit this text: replaceFirst("\\{", ...) puts extra fields first, and
        // replace("\"true\"", "\"false\"") turns TLS off. The password goes in as given, and an
        // empty one in an update keeps the stored credential.
        return """
                {"name":"%s","type":"%s","host":"127.0.0.1","port":%d,"databaseName":"datagov_source",
                 "userName":"datagov","password":"%s"%s}""".formatted(name, type, postgres ? 5432 : 3306, password,
                postgres ? ",\"connectionParameters\":{\"useSsl\":\"true\"}" : "");
    }

    /**
     * Eight characters of a random UUID, for example "maria-1a2b3c4d". This keeps names apart from
     * sources left by earlier runs against the same service.
     */
    static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Registers a source over HTTPS and answers its id. */
    long register(String token, String body) {
        // Fails with the server's body on any non-200 answer. Otherwise path("id").asLong() on a
        // missing node would quietly return 0.
        var created = call("POST", SOURCES, token, body, "Idempotency-Key", key(), HTTPS[0], HTTPS[1]);
        if (created.status() != 200) throw new IllegalStateException(created.body().toString());
        return created.body().path("data").path("id").asLong();
    }

    /** Runs the saved-source connection test and answers the test view. */
    JsonNode test(String token, long id) {
        // No HTTPS header is sent because this body carries no credential. The data node is
        // returned whatever the status, so callers check status themselves.
        return call("POST", SOURCES + "/" + id + "/connection-tests", token, "{\"reason\":\"check\"}",
                "Idempotency-Key", key()).body().path("data");
    }

    // M3 and the registry's rules

    @Test
    void registersListsReadsUpdatesAndDeletesMariaDbAndPostgreSqlSources() throws Exception {
        String admin = login("admin", "admin123");
        String key = key();
        // A new source reports credentialConfigured true and status UNKNOWN until a connection
        // test runs.
        var created = call("POST", SOURCES, admin, source(unique("maria"), "MARIADB", "datagov"),
                "Idempotency-Key", key, HTTPS[0], HTTPS[1]).body().path("data");
        long maria = created.path("id").asLong();
        assertThat(created.path("credentialConfigured").asBoolean()).isTrue();
        assertThat(created.path("status").asText()).isEqualTo("UNKNOWN");
        // The password became a managed credential: a file below the secret root with one active binding.
        String ref = jdbc.queryForObject("SELECT secret_ref FROM dg_secret_binding WHERE owner_object_type='data-source'"
                + " AND owner_object_id=? AND binding_status='ACTIVE'", String.class, maria);
        assertThat(ref).startsWith("file:///managed/data-source/");
        assertThat(Files.readString(secretRoot.resolve(ref.substring(8, ref.indexOf('?'))))).isEqualTo("datagov");
        String domain = unique("DOMAIN");
        // The random domain code goes in as the first JSON field, so the filtered list below can
        // hold only this source.
        long postgres = register(admin, source(unique("pg"), "POSTGRESQL", "datagov")
                .replaceFirst("\\{", "{\"dataDomainCode\":\"" + domain + "\","));

        // findValuesAsString collects every "id" field in the list, however deep. Other sources
        // may also be present, hence contains.
        assertThat(call("GET", SOURCES, admin, null).body().path("data").findValuesAsString("id"))
                .contains(Long.toString(maria), Long.toString(postgres));
        assertThat(call("GET", SOURCES + "?dataDomainCode=" + domain, admin, null).body().path("data")
                .findValuesAsString("id")).containsExactly(Long.toString(postgres));
        assertThat(call("GET", SOURCES + "/" + postgres, admin, null).body().path("data").path("type").asText())
                .isEqualTo("POSTGRESQL");

        String renamed = unique("maria-renamed");
        // Version 0 is the version the source was created at. The empty password leaves the secret
        // reference unchanged, and the update raises the version to 1.
        var updated = call("PUT", SOURCES + "/" + maria, admin,
                source(renamed, "MARIADB", "").replaceFirst("\\{", "{\"version\":0,"), "Idempotency-Key", key(),
                HTTPS[0], HTTPS[1]).body().path("data");
        assertThat(updated.path("name").asText()).isEqualTo(renamed);
        assertThat(updated.path("version").asLong()).isEqualTo(1);
        // No new password: the credential stays.
        assertThat(jdbc.queryForObject("SELECT secret_ref FROM dg_data_source WHERE data_source_id=?", String.class, maria))
                .isEqualTo(ref);

        // Delete must name the current version, 1 after the update. The deleted source then
        // answers 403, the same as a source the caller may not see.
        assertThat(call("DELETE", SOURCES + "/" + maria + "?version=1", admin, null, "Idempotency-Key", key())
                .status()).isEqualTo(200);
        assertThat(call("GET", SOURCES + "/" + maria, admin, null).status()).isEqualTo(403);
    }

    @Test
    void repeatedKeyAnswersTheFirstResultAndStaleOrForeignRequestsAreRefused() {
        String admin = login("admin", "admin123");
        String key = key();
        String body = source(unique("replay"), "MYSQL", "datagov");
        // The same key and the same body give back the first result, the same id and requestId,
        // instead of creating a second source.
        var first = call("POST", SOURCES, admin, body, "Idempotency-Key", key, HTTPS[0], HTTPS[1]).body().path("data");
        var again = call("POST", SOURCES, admin, body, "Idempotency-Key", key, HTTPS[0], HTTPS[1]).body().path("data");
        assertThat(again.path("id").asLong()).isEqualTo(first.path("id").asLong());
        assertThat(again.path("requestId").asText()).isEqualTo(first.path("requestId").asText());

        // The same key with a different body (another random name) is refused with 409 rather than
        // replayed.
        var otherPayload = call("POST", SOURCES, admin, source(unique("replay"), "MYSQL", "datagov"),
                "Idempotency-Key", key, HTTPS[0], HTTPS[1]);
        assertThat(otherPayload.status()).isEqualTo(409);

        long id = first.path("id").asLong();
        // Version 5 is ahead of the stored 0, so the update is refused. The response reports
        // currentVersion 0 so a client can retry.
        var stale = call("PUT", SOURCES + "/" + id, admin, body.replaceFirst("\\{", "{\"version\":5,"),
                "Idempotency-Key", key(), HTTPS[0], HTTPS[1]);
        assertThat(stale.status()).isEqualTo(409);
        assertThat(stale.body().path("data").path("currentVersion").asLong()).isZero();
        // Another department's operator does not see the source.
        assertThat(call("GET", SOURCES + "/" + id, login("operator", "operator123"), null).status()).isEqualTo(403);
    }

    @Test
    void deleteIsRefusedWhileAnotherModuleReferencesTheSource() {
        String admin = login("admin", "admin123");
        long id = register(admin, source(unique("referenced"), "MYSQL", "datagov"));
        // The source id also serves as the row id, so the cleanup below can delete the row by the
        // same value.
        jdbc.update("INSERT INTO dev_project_data_source(id, data_source_id) VALUES (?, ?)", id, id);
        try {
            var refused = call("DELETE", SOURCES + "/" + id + "?version=0", admin, null, "Idempotency-Key", key());
            assertThat(refused.status()).isEqualTo(409);
            assertThat(call("GET", SOURCES + "/" + id, admin, null).status()).isEqualTo(200);
        } finally {
            // Runs even when an assertion fails, so the reference cannot block the delete below or
            // later runs.
            jdbc.update("DELETE FROM dev_project_data_source WHERE id=?", id);
        }
        // The refused delete left the version at 0, so the same version now succeeds.
        assertThat(call("DELETE", SOURCES + "/" + id + "?version=0", admin, null, "Idempotency-Key", key()).status())
                .isEqualTo(200);
    }

    @Test
    void credentialsOverPlainHttpAndPostgreSqlWithoutTlsAreRefused() {
        String admin = login("admin", "admin123");
        String name = unique("plain");
        // Without the forwarded-proto header the request counts as plain HTTP, and a body with a
        // password is refused.
        var plain = call("POST", SOURCES, admin, source(name, "MYSQL", "datagov"), "Idempotency-Key", key());
        assertThat(plain.status()).isEqualTo(400);
        assertThat(call("GET", SOURCES, admin, null).body().path("data").findValuesAsString("name")).doesNotContain(name);
        // The transient test enforces the same HTTPS rule even though it stores nothing.
        assertThat(call("POST", SOURCES + "/connection-tests/transient", admin, source(name, "MYSQL", "datagov"))
                .status()).isEqualTo(400);
        // Flips useSsl to "false"; a PostgreSQL source without TLS is refused even over HTTPS.
        String noTls = source(unique("pg-plain"), "POSTGRESQL", "datagov").replace("\"true\"", "\"false\"");
        assertThat(call("POST", SOURCES, admin, noTls, "Idempotency-Key", key(), HTTPS[0], HTTPS[1]).status())
                .isEqualTo(400);
    }

    // M4, D1, D2

    @Test
    void savedSourceTestRecordsEachDimensionAndHealthShowsIt() {
        String admin = login("admin", "admin123");
        long good = register(admin, source(unique("st-good"), "MYSQL", "datagov"));
        var passed = test(admin, good);
        assertThat(passed.path("status").asText()).isEqualTo("SUCCEEDED");
        assertThat(passed.path("connectivityStatus").asText()).isEqualTo("VERIFIED");
        assertThat(passed.path("accountPermissionStatus").asText()).isEqualTo("VERIFIED");
        var health = call("GET", SOURCES + "/" + good + "/health", admin, null).body().path("data");
        assertThat(health.path("status").asText()).isEqualTo("SUCCEEDED");
        // recentTests is expected newest first, so element 0 is the test just run.
        assertThat(health.path("recentTests").get(0).path("testId").asLong()).isEqualTo(passed.path("testId").asLong());

        // Wrong password on a saved source. Note the error code differs from the transient test's
        // SOURCE_AUTH_REJECTED.
        long wrong = register(admin, source(unique("st-wrong"), "POSTGRESQL", "not-the-password"));
        var failed = test(admin, wrong);
        assertThat(failed.path("status").asText()).isEqualTo("FAILED");
        assertThat(failed.path("accountPermissionStatus").asText()).isEqualTo("FAILED");
        assertThat(failed.path("errorCode").asText()).isEqualTo("DATA_SOURCE_ACCOUNT_REJECTED");
        assertThat(call("GET", SOURCES + "/" + wrong + "/health", admin, null).body().path("data")
                .path("accountPermissionStatus").asText()).isEqualTo("FAILED");
    }

    @Test
    void transientTestReportsSuccessWrongPasswordAndWrongHost() {
        String admin = login("admin", "admin123");
        // The name "probe" can repeat because a transient test saves no source.
        for (String type : List.of("MYSQL", "POSTGRESQL")) {
            assertThat(transientTest(admin, source("probe", type, "datagov")).path("status").asText())
                    .isEqualTo("SUCCEEDED");
        }
        var rejected = transientTest(admin, source("probe", "MYSQL", "not-the-password"));
        assertThat(rejected.path("errorCode").asText()).isEqualTo("SOURCE_AUTH_REJECTED");
        assertThat(rejected.path("accountPermissionStatus").asText()).isEqualTo("FAILED");
        // Replacing "5432" changes only the port, to 1, which is expected to give
        // CONNECTION_UNREACHABLE rather than an authentication error.
        var unreachable = transientTest(admin, source("probe", "POSTGRESQL", "datagov").replace("5432", "1"));
        assertThat(unreachable.path("errorCode").asText()).isEqualTo("CONNECTION_UNREACHABLE");
    }

    @Test
    void directoryAnswersTheOrganisationsSourcesOverDubbo() {
        String admin = login("admin", "admin123");
        long id = register(admin, source(unique("dir"), "MYSQL", "datagov"));
        // Runs the connection test before the directory is asked about the source.
        test(admin, id);
        // No group or version is passed, unlike the named Dubbo services in NativeSourceJobsTest.
        var directory = dubbo(DataSourceDirectoryService.class, null, null);

        var found = directory.query(1, 100, List.of(id), null, 10);
        assertThat(found.status()).isEqualTo("AVAILABLE");
        assertThat(found.entries()).singleElement().satisfies(entry -> {
            assertThat(entry.type()).isEqualTo("MYSQL");
            assertThat(entry.previewEligible()).isTrue();
        });
        // The same source id asked with other first two arguments answers DENIED instead of an
        // empty entry list.
        assertThat(directory.query(4, 200, List.of(id), null, 10).status()).isEqualTo("DENIED");
    }

    private JsonNode transientTest(String token, String body) {
        // Sends the HTTPS header because the body carries a password, but no Idempotency-Key,
        // since nothing is stored.
        return call("POST", TRANSIENT, token, body, HTTPS[0], HTTPS[1]).body().path("data");
    }

    // M5

    @Test
    void browsesAndPreviewsTheMariaDbAndPostgreSqlSources() {
        String admin = login("admin", "admin123");
        for (String type : List.of("MYSQL", "POSTGRESQL")) {
            long id = register(admin, source(unique("objects"), type, "datagov"));
            // Objects are read only from a source whose connection test succeeded.
            assertThat(browse(admin, id, "{\"level\":\"CATALOG\"}").status()).isEqualTo(400);
            assertThat(test(admin, id).path("status").asText()).isEqualTo("SUCCEEDED");

            // CATALOG lists only the registered database, not every database on the server.
            assertThat(names(browse(admin, id, "{\"level\":\"CATALOG\"}"))).containsExactly("datagov_source");
            // The MySQL-type source has no schema level, so the schema fragment is empty. For
            // PostgreSQL it adds "shop" to every later body, and the SCHEMA level is checked as
            // well.
            String schema = "MYSQL".equals(type) ? "" : ",\"schema\":\"shop\"";
            if (!schema.isEmpty()) {
                assertThat(names(browse(admin, id, "{\"level\":\"SCHEMA\",\"catalog\":\"datagov_source\"}")))
                        .contains("shop");
            }
            assertThat(names(browse(admin, id, "{\"level\":\"TABLE\",\"catalog\":\"datagov_source\"" + schema + "}")))
                    .contains("customer");
            var columns = browse(admin, id, "{\"level\":\"COLUMN\",\"catalog\":\"datagov_source\"" + schema
                    + ",\"table\":\"customer\"}").body().path("data");
            // Column rows follow the table's declared column order.
            assertThat(columns.path("rows").findValuesAsString("name")).containsExactly("id", "name", "phone", "amount");
            assertThat(columns.path("sourceTable").path("name").asText()).isEqualTo("customer");

            var preview = call("POST", SOURCES + "/" + id + "/objects/preview", admin,
                    "{\"catalog\":\"datagov_source\"" + schema + ",\"table\":\"customer\",\"limit\":1}")
                    .body().path("data");
            // All values come back as strings, amounts keep two decimals, and phone is shown as
            // "***".
            assertThat(preview.path("rows").get(0).toString()).isEqualTo("[\"1\",\"Alice\",\"***\",\"10.50\"]");
            // hasNext is true because row 2 exists beyond the limit of 1.
            assertThat(preview.path("hasNext").asBoolean()).isTrue();
            // The second page skips the first row.
            var second = call("POST", SOURCES + "/" + id + "/objects/preview", admin,
                    "{\"catalog\":\"datagov_source\"" + schema + ",\"table\":\"customer\",\"limit\":1,\"pageNum\":2}")
                    .body().path("data");
            assertThat(second.path("rows").get(0).toString()).isEqualTo("[\"2\",\"Bob\",\"***\",\"20.00\"]");
        }
    }

    private Response browse(String token, long id, String body) {
        return call("POST", SOURCES + "/" + id + "/objects/browse", token, body);
    }

    /**
     * Takes the "name" fields from the browse rows.
     */
    private static List<String> names(Response response) {
        return response.body().path("data").path("rows").findValuesAsString("name");
    }
}
