/*
 * Exercises the collection service end to end: it seeds a MariaDB table, registers it once as a
 * MYSQL data source, then submits, observes, checkpoints, resumes and validates batch copies into
 * Doris and Hive, reading the targets back over JDBC to check each row. The file tests drop CSV
 * files under the controlled root or read the local HTTP API, then assert on the Doris rows, the
 * file evidence and the quarantine and retransmit actions. Helpers build storage profiles whose
 * secret refs name files written under the secret root, and snapshots whose field mappings come
 * from the service's own schema read. Two pieces of static state are shared across tests: the
 * source id cached by source() and IDS, which hands out task, run and job ids.
 */
package cn.bririro.datagov.integration.batchingestion;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.DataCollectionIntegrationService;
import cn.bririro.datagov.integration.api.DataCollectionIntegrationService.*;
import cn.bririro.datagov.integration.api.datasource.BatchTargetExistenceService;
import cn.bririro.datagov.integration.api.scheduling.BatchJobExecutionService;
import cn.bririro.datagov.integration.api.tablefile.UnifiedIngestionSourceService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The batch and file collection jobs over Dubbo, as the ingestion module calls them (B1-B8): a MariaDB table copied
 * through the SeaTunnel stand-in into the Doris stand-in and into the real HiveServer2, controlled local files and
 * an HTTP JSON source into Doris. Source and target tables are created idempotently; each run uses fresh run ids.
 */
class BatchIngestionJobsTest extends IntegrationTestSupport {
    static final String SOURCE_DB = "datagov_source";
    static final String TARGET_DB = "batch_target";
    static final String HIVE_DB = "batch_hive";
    static final String TOKEN = TestFileApi.TOKEN;
    /**
     * Seeded with the start time in milliseconds, so ids handed out in one test run generally do
     * not repeat ids from earlier runs against the same databases and registry.
     */
    static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    /**
     * Static because JUnit builds a new instance for each test method by default; null until the
     * first source() call registers the source, then reused by every later test.
     */
    static Long mysqlSource;

    @Autowired
    JdbcTemplate jdbc;

    /**
     * secret() writes plaintext secret files under batch/ here, and the refs it returns name the
     * same relative path.
     */
    @Value("${datagov.m2.secret-root}")
    Path secretRoot;

    /**
     * Root of the controlled file store: the file test writes inbound files under
     * inbound/orders-feed and creates blocking directories under runs/.
     */
    @Value("${datagov.controlled-files.root}")
    Path controlledRoot;


    /**
     * Falls back to 10000 when the property or environment variable is absent.
     */
    @Value("${DATAGOV_HIVE_PORT:10000}")
    int hivePort;

    @BeforeAll
    static void sourceTable() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "datagov", "datagov");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS " + SOURCE_DB);
            s.execute("CREATE TABLE IF NOT EXISTS " + SOURCE_DB + ".batch_orders (id INT PRIMARY KEY, name VARCHAR(32)"
                    + " NOT NULL, amount DECIMAL(10,2), created DATETIME, payload BLOB) CHARSET utf8mb4");
            s.execute("INSERT IGNORE INTO " + SOURCE_DB + ".batch_orders VALUES (1,'Ann',1.50,'2024-01-01 10:00:00',"
                    + "X'0A0B'),(2,'Bo',2.00,'2024-01-02 10:00:00',X'FF'),(3,'Cy',3.25,'2024-01-03 10:00:00',NULL)");
        }
    }

    DataCollectionIntegrationService service() {
        return dubbo(DataCollectionIntegrationService.class, null, null);
    }

    /** The MariaDB server as a MYSQL source, registered and tested once. */
    long source() {
        // The name and idempotency key are random, so each JVM registers a fresh source instead of
        // colliding with one left by an earlier run.
        if (mysqlSource == null) {
            String admin = login("admin", "admin123");
            var created = call("POST", "/api/integration/v1/data-sources", admin, """
                    {"name":"batch-%s","type":"MYSQL","host":"127.0.0.1","port":3306,"databaseName":"%s",
                     "userName":"datagov","password":"datagov"}""".formatted(UUID.randomUUID(), SOURCE_DB),
                    "Idempotency-Key", "batch-" + UUID.randomUUID(), "X-Forwarded-Proto", "https");
            long id = created.body().path("data").path("id").asLong();
            var tested = call("POST", "/api/integration/v1/data-sources/" + id + "/connection-tests", admin,
                    "{\"reason\":\"batch\"}", "Idempotency-Key", "batch-" + UUID.randomUUID());
            assertThat(tested.body().path("data").path("status").asText()).isEqualTo("SUCCEEDED");
            // Cached only after the connection test passes; if the assertion throws, the field
            // stays null and the next caller registers again.
            mysqlSource = id;
        }
        return mysqlSource;
    }

    /** A table of the Doris stand-in, emptied. */
    void dorisTable(String table, String columns) throws SQLException {
        // Runs the three statements in order, so the final DELETE clears rows left by earlier
        // runs. Because of IF NOT EXISTS, a changed column list does not alter a table that
        // already exists.
        doris("CREATE DATABASE IF NOT EXISTS " + TARGET_DB, "CREATE TABLE IF NOT EXISTS " + TARGET_DB + "." + table
                + " (" + columns + ")", "DELETE FROM " + TARGET_DB + "." + table);
    }

    /**
     * Joins the first three columns with '|', so every query must select at least three columns.
     * The job test pads COUNT(*) with two zeros for this reason. A SQL NULL comes out as the text
     * "null".
     */
    List<String> dorisRows(String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + dorisPort + "/?useSSL=false",
                "datagov", "datagov"); ResultSet rows = c.createStatement().executeQuery(sql)) {
            List<String> result = new ArrayList<>();
            while (rows.next()) result.add(rows.getString(1) + "|" + rows.getString(2) + "|" + rows.getString(3));
            return result;
        }
    }

    /**
     * Writing the same name again overwrites the file; the returned ref always carries version 1.
     */
    String secret(String name, String value) throws Exception {
        Files.createDirectories(secretRoot.resolve("batch"));
        Files.writeString(secretRoot.resolve("batch").resolve(name), value);
        return "file:///batch/" + name + "?version=1";
    }

    /**
     * Storage ids 501/601 match the ones passed beside this profile in the requests. The password
     * file holds the same login that dorisRows uses directly.
     */
    StorageExecutionProfile doris() throws Exception {
        return new StorageExecutionProfile(501, 601L, "DORIS", TARGET_DB, "internal", null, "127.0.0.1", dorisPort,
                false, "datagov", secret("doris-password", "datagov"), null);
    }

    /**
     * Ids 502/602 and the metastore URI set this profile apart from the Doris one.
     */
    StorageExecutionProfile hive() throws Exception {
        return new StorageExecutionProfile(502, 602L, "HIVE", HIVE_DB, "hive", null, "127.0.0.1", hivePort, false,
                "datagov", secret("hive-password", "unused"), "thrift://127.0.0.1:9083");
    }

    /** The source table's columns as the source schema read gives them, each to the same-named target field. */
    BatchExecutionSnapshot snapshot(String target, boolean checkpoint, String... targetTypes) {
        var columns = service().sourceSchema(new SourceSchemaRequest(1, 100, source(), SOURCE_DB, "batch_orders"));
        List<BatchFieldExecution> mappings = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            var c = columns.get(i);
            mappings.add(new BatchFieldExecution(c.name(), c.type(), c.nativeType(), c.precision(), c.scale(),
                    c.octetLength(), c.ordinal(), c.name(), targetTypes[i], "name".equals(c.name()) ? "UPPER" : "NONE",
                    null, null, null));
        }
        return new BatchExecutionSnapshot(SOURCE_DB + ".batch_orders", target, "FULL", null, null, 1, checkpoint,
                checkpoint ? 60 : null, mappings);
    }

    /**
     * Concatenates two request ids to get a value unique to each call; tests pass that same value
     * to every later call on the run.
     */
    static String sha() {
        return requestId() + requestId();
    }

    // B1, idempotent submit, checkpoint mismatch

    @Test
    void batchCollectionCopiesIntoDorisAndResumesFromTheCheckpoint() throws Exception {
        // The primary key on id is what lets a pre-inserted row 2 stop the copy partway.
        dorisTable("orders_copy", "id INT NOT NULL PRIMARY KEY, name VARCHAR(128), amount DECIMAL(10,2), "
                + "created DATETIME, payload TEXT");
        var svc = service();
        var snapshot = snapshot(TARGET_DB + ".orders_copy", true, "INT", "VARCHAR(128)", "DECIMAL(10,2)", "DATETIME",
                "STRING");
        var profile = doris();
        // Three ids: the task, the run that fails, and the run that carries the resume.
        long task = IDS.incrementAndGet(), run = IDS.incrementAndGet(), resumed = IDS.incrementAndGet();
        // Both keys embed the task id and the same 3 that is passed after the run id in the
        // requests.
        String sha = sha(), key = "batch:" + task + ":3:submit", resumeKey = "batch:" + task + ":3:resume";
        // Checked with the same key, snapshot and profile that the submission uses, and every
        // dimension must be SUPPORTED.
        var capability = svc.checkBatchCapabilities(new BatchCapabilityRequest(1, 100, task, source(), 501, "MYSQL",
                "DORIS", key, snapshot, profile));
        assertThat(List.of(capability.source(), capability.data(), capability.target()))
                .containsOnly("SUPPORTED");

        // A target row in the way: the job writes row 1, takes its checkpoint and fails on row 2.
        doris("INSERT INTO " + TARGET_DB + ".orders_copy (id, name) VALUES (2, 'in the way')");
        // Built once so the repeat submission below is the identical request.
        var submit = new BatchSubmissionRequest(1, 100, task, run, 3, sha, requestId(), key, "B-1", source(), 501, "MYSQL",
                "DORIS", snapshot, profile);
        var failed = svc.submitBatch(submit);
        assertThat(failed.status()).isEqualTo("FAILED");
        assertThat(failed.evidence()).isEqualTo(SubmissionEvidence.UNCONFIRMED);
        // The same request again finds the same job and runs nothing.
        assertThat(svc.submitBatch(submit).externalJobId()).isEqualTo(failed.externalJobId());
        // After the failure, row 1 is copied with the uppercased name and the payload as hex text,
        // and the blocking row 2 is untouched.
        assertThat(dorisRows("SELECT id, name, payload FROM " + TARGET_DB + ".orders_copy ORDER BY id"))
                .containsExactly("1|ANN|0A0B", "2|in the way|null");

        // Asked for the failed run, the checkpoint is complete at id "1". The same job asked under
        // the resumed run's id is refused as a mismatch.
        var checkpoint = svc.batchCheckpoint(new BatchCheckpointRequest(task, run, 3, failed.externalJobId(), key));
        assertThat(checkpoint.completed()).isTrue();
        assertThat(checkpoint.checkpointId()).isEqualTo("1");
        assertThat(svc.batchCheckpoint(new BatchCheckpointRequest(task, resumed, 3, failed.externalJobId(), key))
                .errorCode()).isEqualTo("BATCH_CHECKPOINT_JOB_MISMATCH");
        // "7" is not the recorded checkpoint "1", so the resume is refused before anything runs.
        var wrongCheckpoint = svc.resumeBatch(resume(task, run, resumed, sha, resumeKey, failed.externalJobId(), "7",
                snapshot, profile));
        assertThat(wrongCheckpoint.errorCode()).isEqualTo("BATCH_RESUME_CHECKPOINT_MISMATCH");

        // The blocker must go before the real resume, or row 2 would fail again.
        doris("DELETE FROM " + TARGET_DB + ".orders_copy WHERE id = 2");
        var done = svc.resumeBatch(resume(task, run, resumed, sha, resumeKey, failed.externalJobId(), "1", snapshot,
                profile));
        assertThat(done.status()).isEqualTo("SUCCEEDED");
        // The observation names the resumed run and the job id that the resume returned.
        assertThat(svc.observeBatch(new BatchObservationRequest(1, 100, source(), task, resumed, 3, sha, "RETRY",
                done.externalJobId())).status()).isEqualTo("SUCCEEDED");
        var arrival = svc.validateBatchArrival(new BatchArrivalRequest(task, resumed, 3, done.externalJobId(),
                resumeKey, "B-1"));
        // Both counts are 2 although the table ends with 3 rows, matching rows 2 and 3, the part
        // copied after checkpoint 1.
        assertThat(arrival.sourceCount()).isEqualTo(2);
        assertThat(arrival.targetCount()).isEqualTo(2);
        assertThat(dorisRows("SELECT id, name, payload FROM " + TARGET_DB + ".orders_copy ORDER BY id"))
                .containsExactly("1|ANN|0A0B", "2|BO|FF", "3|CY|null");
    }

    /**
     * parent is the failed run and resumed is the new run. Each call takes a fresh request id,
     * while both resume attempts share the same key.
     */
    BatchResumeRequest resume(long task, long parent, long resumed, String sha, String key, String jobId,
                              String checkpointId, BatchExecutionSnapshot snapshot, StorageExecutionProfile profile) {
        return new BatchResumeRequest(1, 100, task, parent, resumed, 3, sha, requestId(), key, "B-1", jobId, checkpointId,
                source(), 501, "MYSQL", "DORIS", snapshot, profile);
    }

    // B1 into Hive, B7

    @Test
    void batchCollectionWritesIntoHiveAndTargetExistenceSeesBothEngines() throws Exception {
        // Talks to HiveServer2 directly with no credentials. TRUNCATE clears rows from earlier
        // runs, so the exact-row assertion below holds.
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + hivePort + "/default");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS " + HIVE_DB);
            s.execute("CREATE TABLE IF NOT EXISTS " + HIVE_DB + ".orders_copy (id INT, name VARCHAR(64), "
                    + "amount DECIMAL(10,2), created TIMESTAMP, payload STRING)");
            s.execute("TRUNCATE TABLE " + HIVE_DB + ".orders_copy");
            // A table whose name differs only where the target has an underscore does not lend its columns.
            s.execute("CREATE TABLE IF NOT EXISTS " + HIVE_DB + ".ordersxcopy (id INT)");
        }
        // The Doris table is set up here as well so the existence check can find it.
        dorisTable("orders_copy", "id INT NOT NULL PRIMARY KEY, name VARCHAR(128), amount DECIMAL(10,2), "
                + "created DATETIME, payload TEXT");
        var snapshot = snapshot(HIVE_DB + ".orders_copy", false, "INT", "VARCHAR(32)", "DECIMAL(10,2)", "TIMESTAMP",
                "STRING");
        long task = IDS.incrementAndGet();
        // Goes to storage 502 with the Hive profile; checkpointing is off in this snapshot.
        var done = service().submitBatch(new BatchSubmissionRequest(1, 100, task, IDS.incrementAndGet(), 3, sha(),
                requestId(), "batch:" + task + ":3:submit", "B-2", source(), 502, "MYSQL", "HIVE", snapshot, hive()));
        assertThat(done.status()).isEqualTo("SUCCEEDED");
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + hivePort + "/default");
             ResultSet rows = c.createStatement().executeQuery("SELECT id, name, payload FROM " + HIVE_DB
                     + ".orders_copy ORDER BY id")) {
            List<String> found = new ArrayList<>();
            while (rows.next()) found.add(rows.getInt(1) + "|" + rows.getString(2) + "|" + rows.getString(3));
            assertThat(found).containsExactly("1|ANN|0A0B", "2|BO|FF", "3|CY|null");
        }

        // Looked up with an explicit group and version string, unlike the main service.
        var existence = dubbo(BatchTargetExistenceService.class, "datagov-batch-target-existence", "1.0.0");
        // Items come back in request order: the copied table EXISTS, the made-up one is MISSING.
        assertThat(existence.check(new BatchTargetExistenceService.Request(1, 100, doris(),
                List.of(TARGET_DB + ".orders_copy", TARGET_DB + ".no_such_table"))).items())
                .extracting(BatchTargetExistenceService.Item::state)
                .containsExactly(BatchTargetExistenceService.State.EXISTS, BatchTargetExistenceService.State.MISSING);
        assertThat(existence.check(new BatchTargetExistenceService.Request(1, 100, hive(),
                List.of(HIVE_DB + ".orders_copy"))).items()).singleElement()
                .extracting(BatchTargetExistenceService.Item::state).isEqualTo(BatchTargetExistenceService.State.EXISTS);
    }

    // The pilot allow-list

    @Test
    void pilotAllowListOpensOnlyTheListedKingbaseSource() throws Exception {
        dorisTable("pilot_copy", "id INT NOT NULL, name VARCHAR(128)");
        String secretRef = secret("kingbase-password", "unused");
        // Writes two KINGBASE sources straight into the registry, marked SUCCEEDED. ON DUPLICATE
        // KEY resets status and del_flag on reruns. The host sits under the reserved .invalid
        // domain, which never resolves.
        for (long id : new long[]{9001, 9002}) {
            jdbc.update("""
                    INSERT INTO dg_data_source (data_source_id, data_source_name, source_type, host_name, port_no,
                        database_name, user_name, secret_ref, source_status, org_scope_id, connector_type, auth_type,
                        connection_params_json, del_flag, version)
                    VALUES (?, ?, 'KINGBASE', 'kingbase.invalid', 54321, 'pilot', 'pilot', ?, 'SUCCEEDED', 100, 'JDBC',
                        'BASIC', '{"useSsl":"true"}', '0', 0)
                    ON DUPLICATE KEY UPDATE source_status = 'SUCCEEDED', del_flag = '0'""", id, "pilot-" + id, secretRef);
        }
        // Built by hand, since no schema read can reach a KINGBASE server here.
        var mappings = List.of(
                new BatchFieldExecution("id", "INTEGER", "KINGBASE:INT4", 10, 0, null, 1, "id", "INT", "NONE", null,
                        null, null),
                new BatchFieldExecution("name", "VARCHAR", "KINGBASE:VARCHAR", 32, 0, null, 2, "name", "VARCHAR(128)",
                        "NONE", null, null, null));
        var snapshot = new BatchExecutionSnapshot("pilot.public.orders", TARGET_DB + ".pilot_copy", "FULL", null, null,
                1, false, null, mappings);
        var svc = service();
        // 9001 and 9002 differ only in id and name, so the refusal of 9002 below comes down to
        // which id is listed.
        var listed = svc.checkBatchCapabilities(new BatchCapabilityRequest(1, 100, 1, 9001, 501, "JDBC", "DORIS",
                "batch:1:1:submit", snapshot, doris()));
        assertThat(List.of(listed.source(), listed.data(), listed.target())).containsOnly("SUPPORTED");
        var closed = svc.checkBatchCapabilities(new BatchCapabilityRequest(1, 100, 1, 9002, 501, "JDBC", "DORIS",
                "batch:1:1:submit", snapshot, doris()));
        assertThat(closed.errorCode()).isEqualTo("BATCH_SOURCE_NOT_VERIFIED");
    }

    // B2, file outside the controlled store

    FileExecutionSnapshot localFiles(String relativePath) {
        // Reads orders-*.csv from relativePath, with 501/601 as the storage ids and file_orders as
        // the target.
        return new FileExecutionSnapshot("SHARED_DIRECTORY", "orders-feed", null, null, null, null, null, null, null,
                null, null, null, relativePath, "orders-*.csv", 1_048_576L, null, List.of("CSV"), 501L, 601L,
                TARGET_DB + ".file_orders", fileSchema());
    }

    /**
     * The types line up with the id, name and amount columns of both file_orders and http_orders.
     */
    static List<FileSchemaField> fileSchema() {
        return List.of(new FileSchemaField("id", "id", "INT", false, 1),
                new FileSchemaField("name", "name", "STRING", false, 2),
                new FileSchemaField("amount", "amount", "DOUBLE", false, 3));
    }

    @Test
    void fileIngestionTakesControlledFilesThenQuarantinesAndRetransmitsOne() throws Exception {
        dorisTable("file_orders", "id INT, name VARCHAR(64), amount DOUBLE");
        var svc = service();
        String path = "daily/" + IDS.incrementAndGet();
        // Each run gets its own daily/<id> folder, so files from earlier runs do not join it.
        Path inbound = Files.createDirectories(controlledRoot.resolve("inbound/orders-feed").resolve(path));
        // The second record quotes a field that contains a comma; it must arrive as "Di, Jr".
        Files.writeString(inbound.resolve("orders-1.csv"), "id,name,amount\n10,Cy,3.5\n11,\"Di, Jr\",4.5\n");
        var snapshot = localFiles(path);
        var capability = svc.checkFileCapability(new FileCapabilityRequest(1, 100, snapshot, doris()));
        assertThat(List.of(capability.connector(), capability.source(), capability.network())).containsOnly("SUPPORTED");

        long intake = IDS.incrementAndGet(), run = IDS.incrementAndGet();
        String sha = sha();
        var submitted = svc.submitFile(new FileSubmissionRequest(1, 100, intake, run, 4, sha, requestId(),
                "file:" + run + ":submit", snapshot, doris()));
        assertThat(submitted.status()).isEqualTo("SUCCEEDED");
        assertThat(dorisRows("SELECT id, name, amount FROM " + TARGET_DB + ".file_orders ORDER BY id"))
                .containsExactly("10|Cy|3.5", "11|Di, Jr|4.5");
        var batches = svc.observeFileBatches(new FileBatchRequest(intake, run, 4, submitted.externalJobId(), "file:" + run));
        var file = batches.files().getFirst();
        assertThat(file.fileName()).isEqualTo("orders-1.csv");
        assertThat(file.sha256()).isEqualTo(sha256("id,name,amount\n10,Cy,3.5\n11,\"Di, Jr\",4.5\n"));
        // A successful run leaves the inbound folder empty, because it takes every file it loads.
        assertThat(Files.list(inbound)).isEmpty();

        // Carries the file name and hash exactly as the run's evidence reported them.
        var action = new FileActionRequest(1, 100, intake, run, 4, submitted.externalJobId(), file.fileName(),
                file.sha256());
        // An action whose manifest can't be written leaves the file in place, so it can be taken again.
        Path busy = Files.createDirectories(controlledRoot.resolve("runs/" + run + "/manifest.json.tmp/busy"));
        assertThat(svc.quarantineFile(action).errorCode()).isEqualTo("FILE_STORE_UNAVAILABLE");
        // The child goes first, because Files.delete refuses a non-empty directory.
        Files.delete(busy);
        Files.delete(busy.getParent());
        assertThat(svc.quarantineFile(action).sourceStatus()).isEqualTo("QUARANTINED");
        // A second quarantine of the same file no longer matches the evidence and is refused.
        assertThat(svc.quarantineFile(action).errorCode()).isEqualTo("FILE_ACTION_EVIDENCE_MISMATCH");
        assertThat(svc.retransmitFile(action).sourceStatus()).isEqualTo("RETRANSMITTED");
        // Retransmission puts the file back into the inbound folder.
        assertThat(inbound.resolve("orders-1.csv")).exists();

        // A folder that leads out of the store is refused before any job.
        Path outside = Files.createTempDirectory("outside-store");
        Files.writeString(outside.resolve("orders-2.csv"), "id,name,amount\n12,Ev,1.0\n");
        String escape = "escape-" + IDS.incrementAndGet();
        // A symlink inside the inbound folder that points at a temp directory outside the store.
        Files.createSymbolicLink(controlledRoot.resolve("inbound/orders-feed").resolve(escape), outside);
        assertThat(svc.checkFileCapability(new FileCapabilityRequest(1, 100, localFiles(escape), doris())).errorCode())
                .isEqualTo("FILE_OUTSIDE_CONTROLLED_STORE");
        // A new run id, so the refusal is not mistaken for a repeat of the earlier submission.
        long other = IDS.incrementAndGet();
        var refused = svc.submitFile(new FileSubmissionRequest(1, 100, intake, other, 4, sha, requestId(),
                "file:" + other + ":submit", localFiles(escape), doris()));
        assertThat(refused.status()).isEqualTo("FAILED");
        assertThat(refused.errorCode()).isEqualTo("FILE_OUTSIDE_CONTROLLED_STORE");

        // A run that can't take every file hands back to the inbound folder the ones it took.
        Files.writeString(inbound.resolve("orders-3.csv"), "id,name,amount\n13,Fa,2.0\n");
        long blocked = IDS.incrementAndGet();
        // Creates a directory at the run's files/orders-3.csv path before the run starts.
        Files.createDirectories(controlledRoot.resolve("runs/" + blocked + "/files/orders-3.csv/taken"));
        var failed = svc.submitFile(new FileSubmissionRequest(1, 100, intake, blocked, 4, sha, requestId(),
                "file:" + blocked + ":submit", snapshot, doris()));
        assertThat(failed.errorCode()).isEqualTo("FILE_STORE_UNAVAILABLE");
        // orders-1.csv was retransmitted back into inbound earlier, and it is there again after
        // the failed run.
        assertThat(inbound.resolve("orders-1.csv")).exists();
    }

    @Test
    void httpFileIngestionReadsTheApiTheEndpointPolicyAccepts() throws Exception {
        dorisTable("http_orders", "id INT, name VARCHAR(64), amount DOUBLE");
        // Points at TestFileApi on this application's own port.
        String endpoint = "http://127.0.0.1:" + port + "/test-file-api/orders";
        var svc = service();
        var snapshot = http(endpoint);
        var capability = svc.checkFileCapability(new FileCapabilityRequest(1, 100, snapshot, doris()));
        assertThat(List.of(capability.connector(), capability.source(), capability.network())).containsOnly("SUPPORTED");
        long run = IDS.incrementAndGet();
        var submitted = svc.submitFile(new FileSubmissionRequest(1, 100, IDS.incrementAndGet(), run, 5, sha(), requestId(),
                "file:" + run + ":submit", snapshot, doris()));
        assertThat(submitted.status()).isEqualTo("SUCCEEDED");
        // The single record comes from the first page TestFileApi serves.
        assertThat(dorisRows("SELECT id, name, amount FROM " + TARGET_DB + ".http_orders")).containsExactly("20|Ed|5.5");
        // Plain http to an origin the policy does not trust is refused.
        var untrusted = svc.checkFileCapability(new FileCapabilityRequest(1, 100,
                http(endpoint.replace("127.0.0.1", "localhost")), doris()));
        assertThat(untrusted.network()).isEqualTo("UNSUPPORTED");
        assertThat(untrusted.errorCode()).isEqualTo("FILE_HTTP_SCHEME_REJECTED");
    }

    /**
     * TestFileApi answers only page "1" and the bearer token held in the secret file. $.data[*]
     * selects each record in its data array.
     */
    FileExecutionSnapshot http(String endpoint) throws Exception {
        return new FileExecutionSnapshot("API_SAAS", "saas/orders", "GENERIC_HTTPS_JSON", endpoint, "BEARER",
                secret("file-api-token", TOKEN), "PAGE_SIZE", "page", null, 1, 60, null, null, null, null, "$.data[*]",
                List.of("JSON"), 501L, 601L, TARGET_DB + ".http_orders", fileSchema());
    }

    // B3, B8

    @Test
    void sourceSchemaAndUnifiedIngestionDirectoryReadTheRegisteredSource() {
        var columns = service().sourceSchema(new SourceSchemaRequest(1, 100, source(), SOURCE_DB, "batch_orders"));
        // The native types are the service's own readings of the five batch_orders columns.
        assertThat(columns).extracting(c -> c.name() + ":" + c.nativeType())
                .containsExactly("id:INT", "name:VARCHAR", "amount:DECIMAL", "created:DATETIME", "payload:BLOB");
        var unified = dubbo(UnifiedIngestionSourceService.class, "datagov-unified-ingestion-source", "1.0.0");
        var tables = unified.tables(1, 100, source(), SOURCE_DB, "batch", 1, 10);
        assertThat(tables.status()).isEqualTo("AVAILABLE");
        assertThat(tables.tables()).extracting(t -> t.name()).contains("batch_orders");
        var schema = unified.schema(1, 100, source(), SOURCE_DB, "batch_orders");
        assertThat(schema.columns()).hasSize(5);
        // Same source and table, but a database other than the one registered, so it is
        // UNAVAILABLE.
        assertThat(unified.schema(1, 100, source(), "other_db", "batch_orders").status()).isEqualTo("UNAVAILABLE");
        // The caller pair is 4, 200 instead of the 1, 100 used everywhere else, and the result is
        // also UNAVAILABLE.
        assertThat(unified.schema(4, 200, source(), SOURCE_DB, "batch_orders").status()).isEqualTo("UNAVAILABLE");
    }

    // B4

    @Test
    void visualReferencesAndPreviewOfTheMySqlSource() {
        var svc = service();
        assertThat(svc.validateVisualReferences(new VisualReferenceRequest(1, 100, List.of(source()), 501, 601))
                .status()).isEqualTo("AUTHORIZED");
        // Listing the same source twice makes the reference list invalid.
        assertThat(svc.validateVisualReferences(new VisualReferenceRequest(1, 100, List.of(source(), source()), 501,
                601)).errorCode()).isEqualTo("VISUAL_REFERENCE_INVALID");
        assertThat(svc.validateVisualReferences(new VisualReferenceRequest(4, 200, List.of(source()), 501, 601))
                .status()).isEqualTo("OUTSIDE_SCOPE");
        // Rows come back in the requested column order, name then id. The limit of 2 is below the
        // table's 3 rows, so the preview is truncated.
        var preview = svc.previewVisual(new VisualPreviewRequest(1, 100, source(), SOURCE_DB, "batch_orders",
                List.of("name", "id"), 2));
        assertThat(preview.status()).isEqualTo("AVAILABLE");
        assertThat(preview.rows()).containsExactly(List.of("Ann", "1"), List.of("Bo", "2"));
        assertThat(preview.truncated()).isTrue();
    }

    // B5

    @Test
    void lakehouseDirectoryIsConfirmedOnHiveAndDorisAndRefusedWhenMissing() throws Exception {
        String location;
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + hivePort + "/default");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS " + HIVE_DB);
            // Reads the location Hive recorded for the database, so the profile and request carry
            // the real directory.
            try (ResultSet rows = s.executeQuery("DESCRIBE DATABASE EXTENDED " + HIVE_DB)) {
                rows.next();
                location = rows.getString("location");
            }
        }
        doris("CREATE DATABASE IF NOT EXISTS " + TARGET_DB);
        var svc = service();
        var hive = hive();
        // The same Hive profile, except that it now carries the location.
        var hiveProfile = new StorageExecutionProfile(502, 602L, "HIVE", HIVE_DB, "hive", location, "127.0.0.1",
                hivePort, false, "datagov", hive.secretRef(), hive.metastoreUri());
        assertThat(svc.validateLakehouseDirectory(new LakehouseDirectoryRequest(1, 100, "hive." + HIVE_DB, "HIVE",
                "hive", HIVE_DB, location, "ORC", 502, 602, hiveProfile)).status()).isEqualTo("CONFIRMED");
        assertThat(svc.validateLakehouseDirectory(new LakehouseDirectoryRequest(1, 100, null, "DORIS", "internal",
                TARGET_DB, null, "DORIS_NATIVE", 501, 601, doris())).status()).isEqualTo("CONFIRMED");
        // Differs from doris() only in the database name, which does not exist.
        var missing = new StorageExecutionProfile(501, 601L, "DORIS", "no_such_db", "internal", null, "127.0.0.1",
                dorisPort, false, "datagov", doris().secretRef(), null);
        var refused = svc.validateLakehouseDirectory(new LakehouseDirectoryRequest(1, 100, null, "DORIS", "internal",
                "no_such_db", null, "DORIS_NATIVE", 501, 601, missing));
        assertThat(refused.status()).isEqualTo("REJECTED");
        assertThat(refused.errorCode()).isEqualTo("LAKEHOUSE_DIRECTORY_DATABASE_NOT_FOUND");
    }

    // B6

    @Test
    void scheduledBatchJobIsSubmittedAndObserved() throws Exception {
        dorisTable("job_orders", "id INT NOT NULL, name VARCHAR(128), amount DECIMAL(10,2), created DATETIME, "
                + "payload TEXT");
        var jobs = dubbo(BatchJobExecutionService.class, null, null);
        var snapshot = snapshot(TARGET_DB + ".job_orders", false, "INT", "VARCHAR(128)", "DECIMAL(10,2)", "DATETIME",
                "STRING");
        // The registry's current version of the source; submitting with version + 1 below is
        // refused as a source change.
        long version = jdbc.queryForObject("SELECT version FROM dg_data_source WHERE data_source_id=?", Long.class,
                source());
        long job = IDS.incrementAndGet(), execution = IDS.incrementAndGet();
        String request = requestId(), sha = sha();
        var submitted = jobs.submit(new BatchJobExecutionService.Command(1, 100, job, execution, request, sha,
                source(), version, doris(), snapshot));
        assertThat(submitted.status()).isEqualTo("SUCCEEDED");
        // A single row: the count of the three source rows, padded to three columns for dorisRows.
        assertThat(dorisRows("SELECT COUNT(*), 0, 0 FROM " + TARGET_DB + ".job_orders")).containsExactly("3|0|0");
        var observed = jobs.observe(new BatchJobExecutionService.Observation(1, 100, job, execution, request, sha,
                source(), submitted.externalJobId()));
        assertThat(observed.status()).isEqualTo("SUCCEEDED");
        assertThat(jobs.submit(new BatchJobExecutionService.Command(1, 100, job, execution + 1, requestId(), sha, source(),
                version + 1, doris(), snapshot)).errorCode()).isEqualTo("BATCH_JOB_SOURCE_CHANGED");
        // Viewer holds no BATCH_JOB purpose.
        assertThat(jobs.observe(new BatchJobExecutionService.Observation(2, 100, job, execution, request, sha,
                source(), submitted.externalJobId())).status()).isEqualTo("UNKNOWN");
    }
}
