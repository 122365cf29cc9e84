package cn.bririro.datagov.integration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;

/**
 * Tests that hand the code connection profiles of the Doris stand-in and the Hive host on this machine: their ports,
 * a password file below the secret root, and per-copy database names (several checkouts share both hosts).
 */
public abstract class EngineTestSupport extends IntegrationTestSupport {
    /** The password file written by {@link #secretRef()}; the Hive host takes any password. */
    protected static final String SECRET_REF = "file:///engines/datagov?version=1";

    @Value("${stubs.doris.port}")
    protected int dorisPort;

    @Value("${stubs.hive.port}")
    protected int hivePort;

    @Value("${datagov.m2.secret-root}")
    Path secretRoot;

    /** This copy's database name ({@code DATAGOV_DB}), the stem of its Doris and Hive test databases. */
    @Value("${DATAGOV_DB:datagov}")
    protected String database;

    protected String secretRef() {
        try {
            Files.createDirectories(secretRoot.resolve("engines"));
            Files.writeString(secretRoot.resolve("engines/datagov"), "datagov");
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
            return HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
