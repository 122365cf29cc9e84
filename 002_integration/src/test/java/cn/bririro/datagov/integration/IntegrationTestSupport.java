package cn.bririro.datagov.integration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The running program as the local start wires it: the local profile, the stand-ins of stubs/hosts, real MariaDB
 * and Redis, HTTP and Dubbo on the local profile's ports. Every test class extends this one so that all of them
 * share one application context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ActiveProfiles("local")
public abstract class IntegrationTestSupport {
    protected static final JsonMapper JSON = JsonMapper.builder().build();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Value("${local.server.port}")
    protected int port;

    @Value("${dubbo.protocol.port}")
    protected int dubboPort;

    public record Response(int status, JsonNode body) {}

    /** A consumer of one of this service's Dubbo exports over the dubbo protocol on 127.0.0.1, as another service calls it. */
    protected <T> T dubbo(Class<T> type, String group, String version) {
        var reference = new org.apache.dubbo.config.ReferenceConfig<T>();
        reference.setInterface(type);
        reference.setUrl("dubbo://127.0.0.1:" + dubboPort);
        reference.setGroup(group);
        reference.setVersion(version);
        reference.setTimeout(60_000);
        reference.setRetries(0);
        return reference.get();
    }

    /**
     * Runs Dubbo calls as the signed-in caller of {@code token}, the way a route of another service makes them: the
     * caller's token is in its Sa-Token context, and the Sa-Token Dubbo filter carries it to the provider.
     */
    protected <T> T as(String token, java.util.function.Supplier<T> calls) {
        return cn.dev33.satoken.context.mock.SaTokenContextMockUtil.setMockContext(() -> {
            cn.dev33.satoken.stp.StpUtil.setTokenValueToStorage(token);
            return calls.get();
        });
    }

    /** Signs a seeded user in through the sign-in stand-in and answers the bearer token. */
    protected String login(String username, String password) {
        return call("POST", "/auth/login", null, "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}")
                .body().path("data").path("token").asText();
    }

    /** Calls a route of the program; {@code headers} are extra name, value pairs. */
    protected Response call(String method, String path, String token, String jsonBody, String... headers) {
        try {
            var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                    .header("Content-Type", "application/json")
                    .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(jsonBody));
            if (token != null) request.header("Authorization", "Bearer " + token);
            for (int i = 0; i + 1 < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Response(response.statusCode(),
                    response.body().isEmpty() ? JSON.missingNode() : JSON.readTree(response.body()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    // Connection profiles of the Doris stand-in and the Hive host on this machine: their ports, a password file below
    // the secret root, and per-copy database names (several checkouts share both hosts).

    /** The password file written by {@link #secretRef()}; the Hive host takes any password. */
    protected static final String SECRET_REF = "file:///engines/datagov?version=1";

    @Value("${stubs.doris.port}")
    protected int dorisPort;

    @Value("${stubs.hive.port}")
    protected int hivePort;

    @Value("${datagov.m2.secret-root}")
    private Path engineSecretRoot;

    /** This copy's database name ({@code DATAGOV_DB}), the stem of its Doris and Hive test databases. */
    @Value("${DATAGOV_DB:datagov}")
    protected String database;

    protected String secretRef() {
        try {
            stubs.hosts.LocalSecrets.write(engineSecretRoot, SECRET_REF, "datagov");
            return SECRET_REF;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs statements on the Doris stand-in as the datagov account. */
    protected void doris(String... statements) throws SQLException {
        run("jdbc:mysql://127.0.0.1:" + dorisPort + "/?useSSL=false&allowPublicKeyRetrieval=true", statements);
    }

    /** Runs statements on the Hive host. */
    protected void hive(String... statements) throws SQLException {
        run("jdbc:hive2://127.0.0.1:" + hivePort + "/default", statements);
    }

    /**
     * This copy's Hive database, on the host's {@code hdfs://datagov/warehouse} mount (the masking path accepts
     * only distributed-storage locations), with {@code table} made once from {@code select} as an ORC table.
     */
    protected String hiveTable(String table, String select) throws SQLException {
        String db = database + "_lake";
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + hivePort + "/default", "datagov", "");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS " + db + " LOCATION 'hdfs://datagov/warehouse/" + db
                    + ".db' MANAGEDLOCATION 'hdfs://datagov/warehouse/" + db + ".managed'");
            try (var tables = s.executeQuery("SHOW TABLES IN " + db + " LIKE '" + table + "'")) {
                if (tables.next()) return db;
            }
            s.execute("CREATE TABLE " + db + "." + table + " STORED AS ORC AS " + select);
        }
        return db;
    }

    private static void run(String url, String... statements) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, "datagov", "datagov"); Statement s = c.createStatement()) {
            for (String statement : statements) s.execute(statement);
        }
    }

    /** A request id as the code takes it: 32 lower-case hex characters. */
    protected static String requestId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    protected static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
