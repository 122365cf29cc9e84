/*
 * Drives the golden chain end to end against local services. Each test draws a fresh run id,
 * starts or queries the chain over Dubbo, and checks both the returned view and the stage rows or
 * target tables. Stage callbacks are also posted directly over HTTP, with and without the callback
 * token, to check their guard and their order. The source rows are seeded before every test with
 * inserts that skip existing keys, so the database can be reused across runs.
 */
package cn.bririro.datagov.integration.m2;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.GoldenChainCommand;
import cn.bririro.datagov.integration.api.GoldenChainExecutionService;
import cn.bririro.datagov.integration.api.GoldenChainExecutionView;
import cn.bririro.datagov.integration.api.GoldenChainExecutionView.StageView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The golden chain (M1) over Dubbo through the DolphinScheduler stand-in, whose worker calls the stage routes back
 * (M2): SeaTunnel from the MySQL golden source into its stage table, Hive, Doris and OpenMetadata on their local
 * hosts. The golden source (database aixun_m2_source of the local MariaDB) is created idempotently with fixed rows.
 */
class GoldenChainTest extends IntegrationTestSupport {
    static final String BATCH = "M2-GOLDEN-0001";
    static final String STAGES = "/internal/integration/v1/m2/stages/";

    @Autowired
    GoldenStageRepository repository;

    @Autowired
    JdbcTemplate jdbc;

    @Value("${stubs.callback-token}")
    String callbackToken;

    @BeforeEach
    void goldenSource() {
        jdbc.execute("CREATE DATABASE IF NOT EXISTS aixun_m2_source");
        for (String table : new String[] {"m2_orders_source", "m2_orders_stage"}) {
            jdbc.execute("CREATE TABLE IF NOT EXISTS aixun_m2_source." + table + " (record_id BIGINT PRIMARY KEY, "
                    + "order_no VARCHAR(64), customer_code VARCHAR(64), amount DECIMAL(18,2), event_time DATETIME, "
                    + "quality_flag VARCHAR(16), batch_no VARCHAR(64))");
        }
        // Inserts three rows, two VALID and one INVALID. INSERT IGNORE skips rows whose record_id
        // already exists, so repeated runs leave the same three.
        jdbc.execute("INSERT IGNORE INTO aixun_m2_source.m2_orders_source VALUES "
                + "(1,'ORD-0001','C001',10.50,'2024-01-01 08:00:00','VALID','" + BATCH + "'),"
                + "(2,'ORD-0002','C002',20.00,'2024-01-01 09:00:00','VALID','" + BATCH + "'),"
                + "(3,'ORD-0003','C003',-1.00,'2024-01-01 10:00:00','INVALID','" + BATCH + "')");
    }

    static long newRun() {
        // A random positive id of at least 1, so each test's run rows are new even in a database
        // kept from earlier runs.
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }

    static GoldenChainCommand command(long runId, boolean failHiveOnce) {
        // A fresh UUID without dashes is made each time, so a second start for the same run id
        // still differs in this field.
        return new GoldenChainCommand(runId, 1L, BATCH, UUID.randomUUID().toString().replace("-", ""), "a".repeat(64),
                "NORMAL", null, failHiveOnce, false);
    }

    GoldenChainExecutionService service() {
        return dubbo(GoldenChainExecutionService.class, null, null);
    }

    // M1

    @Test
    void startRunsTheWorkflowThroughTheStageCallbacksAndAgainReusesIt() {
        long runId = newRun();
        GoldenChainExecutionView view = service().start(command(runId, false));

        assertThat(view.status()).isEqualTo(NormalizedExternalStatus.SUCCEEDED);
        assertThat(view.sourceStatus()).isEqualTo("SUCCESS");
        assertThat(view.stages()).extracting(StageView::stage)
                .containsExactly("SEATUNNEL", "HIVE", "DORIS", "OPENMETADATA", "FINALIZE");
        assertThat(view.stages()).extracting(StageView::status).containsOnly(NormalizedExternalStatus.SUCCEEDED);
        // The Hive stage's object is the valid table's partition for this batch.
        assertThat(view.stages().get(1).externalObjectId()).isEqualTo("aixun_m2.m2_orders_valid/batch_no=" + BATCH);
        // The valid rows went from the source through Hive into Doris.
        assertThat(jdbc.queryForList("SELECT order_no FROM aixun_m2.m2_orders WHERE batch_no=? ORDER BY record_id",
                String.class, BATCH)).containsExactly("ORD-0001", "ORD-0002");

        // Starting again with the same run id answers with the existing workflow instance instead
        // of launching another.
        GoldenChainExecutionView again = service().start(command(runId, false));
        assertThat(again.instanceId()).isEqualTo(view.instanceId());
        assertThat(again.definitionCode()).isEqualTo(view.definitionCode());
        assertThat(service().status(runId, false).status()).isEqualTo(NormalizedExternalStatus.SUCCEEDED);
    }

    // The rules M1 rests on: a failed stage stops the chain; status reconciliation

    @Test
    void aFailedStageFailsTheInstanceAndTheLaterStagesNeverRun() {
        long runId = newRun();
        // failHiveOnce makes the Hive stage fail with a controlled error. SeaTunnel has already
        // succeeded by then, and the three later stages stay PENDING.
        GoldenChainExecutionView view = service().start(command(runId, true));

        assertThat(view.status()).isEqualTo(NormalizedExternalStatus.FAILED);
        assertThat(view.errorCode()).isEqualTo("M2_CONTROLLED_HIVE_DEPENDENCY_FAILURE");
        assertThat(view.stages()).extracting(StageView::status).containsExactly(NormalizedExternalStatus.SUCCEEDED,
                NormalizedExternalStatus.FAILED, NormalizedExternalStatus.PENDING, NormalizedExternalStatus.PENDING,
                NormalizedExternalStatus.PENDING);
        assertThat(service().status(runId, false).status()).isEqualTo(NormalizedExternalStatus.FAILED);
    }

    @Test
    void statusWithoutARunOrThroughTheShortProbeIsUnknown() {
        // This run id is never started, so there is no run context at all.
        GoldenChainExecutionView missing = service().status(newRun(), false);
        assertThat(missing.status()).isEqualTo(NormalizedExternalStatus.UNKNOWN);
        assertThat(missing.sourceStatus()).isEqualTo("RUN_CONTEXT_MISSING");

        long runId = newRun();
        repository.ensureStages(command(runId, false));
        // Stage rows exist at this point, but no scheduler instance is mapped yet.
        assertThat(service().status(runId, false).sourceStatus()).isEqualTo("INSTANCE_ID_MISSING");
        // Maps a pending workflow instance, so that only the probe choice differs in the next
        // call.
        repository.upsertMapping(runId, "DOLPHINSCHEDULER", "WORKFLOW_INSTANCE", "1", "aixun_m2_run_" + runId,
                "SUBMITTED_SUCCESS", NormalizedExternalStatus.PENDING, null, null);
        // The second argument true selects the short probe, which still answers UNKNOWN.
        assertThat(service().status(runId, true).status()).isEqualTo(NormalizedExternalStatus.UNKNOWN);
    }

    // M2 and its rules: callback token, stage order

    @Test
    void aStageCallbackRunsItsStageOnlyWithTheCallbackTokenAndInOrder() {
        long runId = newRun();
        repository.ensureStages(command(runId, false));
        String seaTunnel = STAGES + "SEATUNNEL?runId=" + runId;

        // A missing or wrong callback token both get 403, and neither attempt touches the stage
        // row.
        assertThat(call("POST", seaTunnel, null, null).status()).isEqualTo(403);
        assertThat(call("POST", seaTunnel, null, null, "X-Aixun-Callback-Token", "wrong").status()).isEqualTo(403);
        assertThat(repository.stage(runId, "SEATUNNEL").status()).isEqualTo(NormalizedExternalStatus.PENDING);

        // Metadata and the final stage are refused before the data stages, and say so on their rows.
        assertThat(callback("OPENMETADATA", runId)).isEqualTo(502);
        assertThat(callback("FINALIZE", runId)).isEqualTo(502);
        assertThat(repository.stage(runId, "OPENMETADATA").errorCode()).isEqualTo("OPENMETADATA_FAILED");
        assertThat(callback("SEATUNNEL", runId)).isEqualTo(200);
        var stage = repository.stage(runId, "SEATUNNEL");
        assertThat(stage.status()).isEqualTo(NormalizedExternalStatus.SUCCEEDED);
        // The stage table receives all three source rows, the INVALID one included, although only
        // the valid rows reach Doris later.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM aixun_m2_source.m2_orders_stage WHERE batch_no=?",
                Integer.class, BATCH)).isEqualTo(3);
        // A stage that succeeded is not run again.
        assertThat(callback("SEATUNNEL", runId)).isEqualTo(200);
        // An unchanged attempt number shows that the second callback did not start another
        // attempt.
        assertThat(repository.stage(runId, "SEATUNNEL").attemptNo()).isEqualTo(stage.attemptNo());
    }

    /**
     * Posts a stage callback with the configured token and returns only the HTTP status.
     */
    private int callback(String stage, long runId) {
        return call("POST", STAGES + stage + "?runId=" + runId, null, null, "X-Aixun-Callback-Token", callbackToken)
                .status();
    }
}
