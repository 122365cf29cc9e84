/*
 * Runs metric calculation end to end: a shared run is submitted once over Dubbo and executed by
 * the DolphinScheduler worker, whose callback aggregates rows of a Doris table. The run is then
 * read back through status, stored evidence, history and alert observation. completedRun()
 * prepares the Doris database, table and four fixed rows, finds or registers the mc-doris-metric
 * data source and requires its connection test to succeed. It then submits SUM(amount) by region
 * over PAID rows, polls until the run ends, and keeps command, submitted and succeeded in static
 * fields that every test reads. The conflict and limit tests build further runs with submit(),
 * using fresh or reused run ids and keys.
 */
package cn.bririro.datagov.integration.metriccalculation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.metriccalculation.MetricAlertObservationDirectory;
import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService;
import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService.FormulaNode;
import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService.Limits;
import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService.Outcome;
import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService.State;
import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService.StatusCommand;
import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService.SubmitCommand;
import cn.bririro.datagov.integration.api.metriccalculation.MetricHistoryResultDirectory;
import stubs.hosts.dolphinscheduler.DolphinSchedulerStandIn;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Metric calculation over Dubbo (MC1) through the DolphinScheduler stand-in, whose worker posts the callback (MC2)
 * that runs the aggregate on a registered Doris source (the Doris stand-in before MariaDB; table
 * mc_doris_metric.orders made through it in Doris form, fixed rows), then history (MC3) and alert observation (MC4)
 * of that run. One run is made per class and shared.
 */
class MetricCalculationJobsTest extends IntegrationTestSupport {
    /**
     * The source reference is qualified with Doris's internal catalog before database and table.
     */
    static final String TABLE = "internal.mc_doris_metric.orders";
    static final String EXECUTE = "/internal/integration/v1/metric-calculations/execute";
    /**
     * ORG doubles as the department id in every submit command.
     */
    static final long ACTOR = 1, ORG = 100;
    /**
     * These three fields hold the shared run; they are static because JUnit creates a new instance
     * per test.
     */
    static SubmitCommand command;
    static Outcome submitted;
    static Outcome succeeded;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    DolphinSchedulerStandIn dolphinScheduler;

    @Value("${DATAGOV_DORIS_PORT:9030}")
    int dorisPort;

    @Value("${stubs.callback-token}")
    String callbackToken;

    @BeforeEach
    void completedRun() throws Exception {
        // @BeforeEach runs before every test, but after the first successful submit this returns
        // at once, so only one run is made per class.
        if (command != null) return;
        // Connects over the MySQL protocol to the Doris port, which defaults to 9030 when
        // DATAGOV_DORIS_PORT is unset.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + dorisPort + "/", "datagov",
                "datagov"); Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS mc_doris_metric");
            s.execute("CREATE TABLE IF NOT EXISTS mc_doris_metric.orders (order_id BIGINT, region VARCHAR(32), "
                    + "status VARCHAR(16), amount DECIMAL(18,2)) UNIQUE KEY(order_id) DISTRIBUTED BY HASH(order_id) "
                    + "BUCKETS 1 PROPERTIES (\"replication_num\" = \"1\")");
            // Worked values: PAID rows sum to 10.50 + 20.00 + 5.25 = 35.75 over 3 rows (EAST
            // 30.50, WEST 5.25); the REFUND row is excluded by the filter.
            s.execute("INSERT INTO mc_doris_metric.orders VALUES (1,'EAST','PAID',10.50),(2,'EAST','PAID',20.00),"
                    + "(3,'WEST','PAID',5.25),(4,'WEST','REFUND',100.00)");
        }
        String admin = login("admin", "admin123");
        String sources = "/api/integration/v1/data-sources";
        // One Doris source of this database in the organisation: made once, tested at each start.
        String id = call("GET", sources, admin, null).body().path("data").findParents("name").stream()
                .filter(s -> "mc-doris-metric".equals(s.path("name").asText())).map(s -> s.path("id").asText())
                .findFirst().orElseGet(() -> call("POST", sources, admin, """
                        {"name":"mc-doris-metric","type":"DORIS","host":"127.0.0.1","port":%d,
                         "databaseName":"mc_doris_metric","userName":"datagov","password":"datagov"}"""
                        .formatted(dorisPort), "Idempotency-Key", key(), "X-Forwarded-Proto", "https")
                        .body().path("data").path("id").asText());
        // The connection test runs at each start and must report SUCCEEDED, since the callback can
        // only query a tested source.
        assertThat(call("POST", sources + "/" + id + "/connection-tests", admin, "{\"reason\":\"check\"}",
                "Idempotency-Key", key()).body().path("data").path("status").asText()).isEqualTo("SUCCEEDED");

        SubmitCommand first = submit(newRun(), key(), "PAID", 10);
        submitted = service().submit(first);
        // command is set only after submit returns, so a failure in setup or submission makes the
        // next test try again.
        command = first;
        succeeded = awaitStatus(first, submitted);
    }

    static String key() {
        return "mc-test-" + UUID.randomUUID();
    }

    static long newRun() {
        // Random ids in [1, Long.MAX_VALUE) keep each run distinct from runs stored by earlier
        // executions.
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }

    static String sha(long seed) {
        // Renders the seed as 64 zero-padded lowercase hex digits, a well-formed digest value that
        // differs for each seed.
        return "%064x".formatted(seed);
    }

    /** SUM(amount) of one status by region, at most {@code slices} slices. */
    static SubmitCommand submit(long runId, String key, String status, int slices, FormulaNode... more) {
        // revenue is the metric root; total sums amount under it, and the region dimension and the
        // status equality filter both hang off total. Extra nodes from more are appended after
        // these four.
        List<FormulaNode> nodes = new ArrayList<>(List.of(
                new FormulaNode("revenue", "METRIC", null, null, List.of(), List.of()),
                new FormulaNode("total", "AGGREGATE", "amount", "SUM", List.of(), List.of("revenue")),
                new FormulaNode("by_region", "DIMENSION", "region", null, List.of(), List.of("total")),
                new FormulaNode("only_status", "FILTER", "status", "EQ", List.of(status), List.of("total"))));
        nodes.addAll(List.of(more));
        // The request digest mixes runId, the status's hashCode and the slice count, so
        // resubmitting the same run with REFUND changes it and is seen as another payload. The
        // calculation id runId % 1_000_000 + 1 lies in 1 to 1,000,000. The 7 is the same value the
        // history and alert requests and the callback's referenceId carry.
        return new SubmitCommand(runId, ACTOR, ORG, ORG, key, sha(runId + status.hashCode() + slices), 7, 1,
                runId % 1_000_000 + 1, sha(1), sha(2), 8, 1, sha(3), 9, 1, sha(4),
                List.of(new MetricCalculationIntegrationService.SourceReference(TABLE)), nodes,
                new Limits(slices, 4096, 10));
    }

    MetricCalculationIntegrationService service() {
        return dubbo(MetricCalculationIntegrationService.class, "aixun-datagov-metric-calculation", "1.0.0");
    }

    /** Reads the run's status until the scheduler's instance has ended. */
    Outcome awaitStatus(SubmitCommand c, Outcome external) throws InterruptedException {
        // The status command repeats the run's identity from the submit command and the scheduler
        // codes from the submit outcome.
        var status = new StatusCommand(c.runId(), c.actorId(), c.organizationId(), c.departmentId(),
                c.calculationId(), c.snapshotId(), c.requestSha256(), external.externalProjectCode(),
                external.externalDefinitionCode(), external.externalInstanceId());
        Outcome outcome = service().status(status);
        // Polls every 200 ms while the state is SUBMITTED or RUNNING, giving up after 150 retries
        // (about 30 seconds) and returning whatever state was last read.
        for (int i = 0; i < 150 && List.of(State.SUBMITTED, State.RUNNING).contains(outcome.state()); i++) {
            Thread.sleep(200);
            outcome = service().status(status);
        }
        return outcome;
    }

    // MC1

    @Test
    void submitRunsOnceOnTheSchedulerAndStatusReportsTheVerifiedResult() {
        // submitted is the outcome of the submit call itself, so it stays SUBMITTED even though
        // the scheduler's instance has since ended with SUCCESS.
        assertThat(submitted.state()).isEqualTo(State.SUBMITTED);
        assertThat(submitted.externalInstanceId()).isNotBlank();
        assertThat(dolphinScheduler.instanceState(submitted.externalInstanceId())).isEqualTo("SUCCESS");

        assertThat(succeeded.state()).isEqualTo(State.SUCCEEDED);
        assertThat(succeeded.resultSummary().metricValue()).isEqualByComparingTo("35.75");
        assertThat(succeeded.resultSummary().observedRows()).isEqualTo(3);
        // stripTrailingZeros turns 30.50 into 30.5 so the slice strings compare independently of
        // scale.
        assertThat(succeeded.resultSummary().dimensionSlices()).extracting(s -> s.dimensions().getFirst().value()
                + "=" + s.metricValue().stripTrailingZeros().toPlainString()).containsExactlyInAnyOrder("EAST=30.5",
                "WEST=5.25");
        assertThat(succeeded.physicalSources()).singleElement().extracting(p -> p.reference()).isEqualTo(TABLE);

        // The same submission again answers the same run and starts nothing.
        Outcome again = service().submit(command);
        assertThat(again.externalInstanceId()).isEqualTo(submitted.externalInstanceId());
        assertThat(again.externalDefinitionCode()).isEqualTo(submitted.externalDefinitionCode());
    }

    // The rules MC1 rests on: idempotency, plan limits

    @Test
    void anotherPayloadUnderTheRunOrTheKeyIsAConflict() {
        // Same run and key with status REFUND changes the request digest, so the run id's stored
        // payload conflicts.
        Outcome otherPayload = service().submit(submit(command.runId(), command.idempotencyKey(), "REFUND", 10));
        assertThat(otherPayload.state()).isEqualTo(State.FAILED);
        assertThat(otherPayload.errorCode()).isEqualTo("METRIC_RUN_PAYLOAD_CONFLICT");

        // A fresh run id under the shared run's idempotency key is a key conflict instead.
        Outcome otherRun = service().submit(submit(newRun(), command.idempotencyKey(), "PAID", 10));
        assertThat(otherRun.state()).isEqualTo(State.FAILED);
        assertThat(otherRun.errorCode()).isEqualTo("METRIC_IDEMPOTENCY_CONFLICT");
    }

    @Test
    void aPlanBeyondItsLimitsIsRefusedAndAResultBeyondThemFailsTheRun() throws InterruptedException {
        // 101 slices exceeds the plan limit, so the run is UNSUPPORTED before anything reaches the
        // scheduler.
        Outcome tooManySlices = service().submit(submit(newRun(), key(), "PAID", 101));
        assertThat(tooManySlices.state()).isEqualTo(State.UNSUPPORTED);
        assertThat(tooManySlices.errorCode()).isEqualTo("METRIC_PLAN_LIMIT_INVALID");

        // A second AGGREGATE node, MAX(amount), makes the plan shape invalid; the zero count below
        // shows no request evidence row is written for a refused plan.
        SubmitCommand twoAggregates = submit(newRun(), key(), "PAID", 10,
                new FormulaNode("biggest", "AGGREGATE", "amount", "MAX", List.of(), List.of()));
        Outcome refused = service().submit(twoAggregates);
        assertThat(refused.errorCode()).isEqualTo("METRIC_PLAN_SHAPE_INVALID");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM dg_metric_calculation_request_evidence WHERE run_id=?",
                Integer.class, twoAggregates.runId())).isZero();

        // Two regions where one slice is allowed: the callback fails, and so does the run.
        SubmitCommand oneSlice = submit(newRun(), key(), "PAID", 1);
        Outcome failed = awaitStatus(oneSlice, service().submit(oneSlice));
        assertThat(failed.state()).isEqualTo(State.FAILED);
        assertThat(jdbc.queryForObject("SELECT error_code FROM dg_metric_calculation_request_evidence WHERE run_id=?",
                String.class, oneSlice.runId())).isEqualTo("METRIC_RESULT_SLICE_LIMIT_EXCEEDED");
    }

    // MC2 and its rule: the callback token

    @Test
    void theSchedulerCallbackStoredTheAggregateEvidenceAndAnswersOnlyWithTheToken() {
        // Reads the evidence row the callback wrote for the shared run; its slice count 2 is the
        // two regions.
        Map<String, Object> result = jdbc.queryForMap("SELECT metric_value, observed_rows, dimension_slice_count, "
                + "evidence_ref, evidence_sha256, business_date FROM dg_metric_calculation_result_evidence WHERE run_id=?",
                command.runId());
        assertThat((BigDecimal) result.get("metric_value")).isEqualByComparingTo("35.75");
        assertThat(result.get("observed_rows")).isEqualTo(3L);
        assertThat(result.get("dimension_slice_count")).isEqualTo(2);
        assertThat(result.get("evidence_ref")).isEqualTo("metric-result://run/" + command.runId());
        assertThat(result.get("evidence_sha256")).isEqualTo(succeeded.evidenceSha256());
        // The stored business date is the current date in Asia/Shanghai, matching the callback's
        // businessDate parameter built below.
        LocalDate businessDate = LocalDate.now(ZoneId.of("Asia/Shanghai"));
        assertThat(result.get("business_date").toString()).isEqualTo(businessDate.toString());

        // Rebuilds the scheduler's callback: snapshotSha256 is the request digest, ownerVersion is
        // sourceId:sourceVersion:structureSha256 of the physical source, and ownerSha256 is the
        // sha(2) given at submit.
        String callback = EXECUTE + "?runId=" + command.runId() + "&scheduleId=9&snapshotId=" + command.snapshotId()
                + "&snapshotSha256=" + command.requestSha256() + "&nodeKey=metric_calculation"
                + "&nodeType=METRIC_CALCULATION&referenceId=7&ownerVersion=" + succeeded.physicalSources().getFirst()
                .sourceId() + ":" + succeeded.physicalSources().getFirst().sourceVersion() + ":"
                + succeeded.physicalSources().getFirst().structureSha256() + "&ownerSha256=" + sha(2)
                + "&businessDate=" + businessDate;
        // Without the token header, or with a wrong value, the callback is refused with 403 before
        // any work.
        assertThat(call("POST", callback, null, null).status()).isEqualTo(403);
        assertThat(call("POST", callback, null, null, "X-Aixun-Callback-Token", "wrong").status()).isEqualTo(403);
        // The same callback again answers the stored result; another business date is another payload.
        assertThat(call("POST", callback, null, null, "X-Aixun-Callback-Token", callbackToken).status())
                .isEqualTo(200);
        // Only the business date differs, so the stored result does not answer it and the route
        // responds 503.
        assertThat(call("POST", callback.replace("businessDate=" + businessDate, "businessDate=2020-01-01"), null,
                null, "X-Aixun-Callback-Token", callbackToken).status()).isEqualTo(503);
    }

    // MC3

    @Test
    void historyAnswersTheStoredResultToTheOrganisationOnly() {
        var history = dubbo(MetricHistoryResultDirectory.class, "aixun-datagov-metric-history-result", "1.0.0");
        // History is read as the shared run's actor and organisation, with its stored evidence and
        // summary digests.
        var read = history.read(new MetricHistoryResultDirectory.Request(ACTOR, ORG, 7, command.runId(),
                command.snapshotId(), succeeded.evidenceSha256(), succeeded.resultSummarySha256(), "READ"));
        assertThat(read.fields()).extracting(MetricHistoryResultDirectory.Field::name)
                .containsExactly("row_kind", "business_date", "metric_value", "dimension.region");
        assertThat(read.summary().metricValue()).isEqualByComparingTo("35.75");
        // The policy fingerprint must be exactly 64 lowercase hex characters.
        assertThat(read.policyFingerprint()).matches("[0-9a-f]{64}");

        // Actor 4 of organisation 200 asks for the same run and is answered as unavailable, not
        // shown the result.
        assertThatThrownBy(() -> history.read(new MetricHistoryResultDirectory.Request(4, 200, 7, command.runId(),
                command.snapshotId(), succeeded.evidenceSha256(), succeeded.resultSummarySha256(), "READ")))
                .hasMessageContaining("METRIC_HISTORY_RESULT_UNAVAILABLE");
    }

    // MC4

    @Test
    void alertObservationAnswersTheVerifiedValueOfTheBoundRun() {
        var alerts = dubbo(MetricAlertObservationDirectory.class, "aixun-datagov-metric-alert-observation", "1.0.0");
        // The alert request binds the run's formula digest; sha(5) below does not match it and is
        // refused the same way history refuses a foreign organisation.
        var observation = alerts.require(alertRequest(command.formulaSha256()));
        assertThat(new BigDecimal(observation.metricValue())).isEqualByComparingTo("35.75");
        assertThat(observation.evidenceSha256()).isEqualTo(succeeded.evidenceSha256());
        // The shared run's observation comes back with window state WINDOW_UNCONFIRMED.
        assertThat(observation.windowState()).isEqualTo("WINDOW_UNCONFIRMED");

        assertThatThrownBy(() -> alerts.require(alertRequest(sha(5))))
                .hasMessageContaining("METRIC_HISTORY_RESULT_UNAVAILABLE");
    }

    /**
     * Assembles the request from the submit command and the succeeded outcome, varying only the
     * formula digest.
     */
    private MetricAlertObservationDirectory.Request alertRequest(String formulaSha256) {
        return new MetricAlertObservationDirectory.Request(ACTOR, ORG, 7, command.runId(), command.snapshotId(),
                succeeded.evidenceSha256(), succeeded.resultSummarySha256(), command.definitionSha256(),
                formulaSha256, succeeded.externalProjectCode(), succeeded.externalDefinitionCode(),
                succeeded.externalInstanceId());
    }
}
