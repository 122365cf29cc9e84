/*
 * Runs the AI schedule HTTP routes end to end as admin: creating, listing, previewing, updating
 * and deleting plans, manual and due runs, cancellation, misfire handling, token and run limits,
 * idempotent creation and the Dubbo schedule context. Requests go through send, which serializes
 * the body and can add an Idempotency-Key; create and act wrap it and return the response data
 * without checking status. Background work is watched by polling with await, and tests needing the
 * model enable the provider and queue replies first. Plan writes carry the version last read, so a
 * plan node must be re-read after any change before acting on it.
 */
package cn.bririro.datagov.integration.aischedule;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.aiassistant.AiProviderOn;
import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleContext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;

class ScheduleJobsTest extends IntegrationTestSupport {
    private static final String BASE = "/api/integration/v1/ai/schedules";
    /**
     * A single METRIC input, id 301; the schedule context below grants this id and refuses 302.
     */
    private static final List<Map<String, String>> METRIC = List.of(Map.of("kind", "METRIC", "id", "301"));

    @Autowired ModelProviderStandIn model;
    @Autowired ApplicationContext context;
    @Autowired JdbcTemplate jdbc;
    String admin;

    /**
     * Resetting clears replies and recorded requests from earlier tests, so received starts empty.
     */
    @BeforeEach
    void signIn() {
        admin = login("admin", "admin123");
        model.reset();
    }

    /**
     * The UUID in the name lets a keyword search match this plan alone; the template's ${date}
     * placeholder is filled when a run renders it.
     */
    private static Map<String, Object> definition(String mode, String trigger, int maximumRuns, long budget) {
        var d = new LinkedHashMap<String, Object>();
        d.put("name", "订单日报-" + UUID.randomUUID());
        d.put("mode", mode);
        d.put("trigger", trigger);
        d.put("timezone", "Asia/Shanghai");
        d.put("misfirePolicy", "RUN_ONCE");
        d.put("promptTemplate", "汇总${date}的订单情况");
        d.put("maxTokens", 256);
        d.put("totalTokenBudget", budget);
        d.put("maximumRuns", maximumRuns);
        d.put("timeoutSeconds", 10);
        return d;
    }

    /**
     * The key header is added only when a key is given; a null key sends the call without it.
     */
    private Response send(String method, String path, Object body, String key) {
        return key == null ? call(method, BASE + path, admin, JSON.writeValueAsString(body))
                : call(method, BASE + path, admin, JSON.writeValueAsString(body), "Idempotency-Key", key);
    }

    /**
     * A fresh plan id and idempotency key each time, so repeated calls make distinct plans.
     */
    private JsonNode create(Map<String, Object> definition) {
        var body = Map.of("id", UUID.randomUUID().toString(), "definition", definition);
        return send("POST", "", body, UUID.randomUUID().toString()).body().path("data");
    }

    /**
     * Sends the version held by the given node, so that node must reflect the plan's current
     * version.
     */
    private JsonNode act(JsonNode plan, String action) {
        return send("POST", "/" + plan.path("id").asString() + "/" + action, Map.of("version", plan.path("version").asLong()),
                UUID.randomUUID().toString()).body().path("data");
    }

    /**
     * Always names version 0 with a fresh requestId and no idempotency key, so it fits plans never
     * updated since creation.
     */
    private Response runNow(String planId) {
        return send("POST", "/" + planId + "/runs", Map.of("version", 0, "requestId", UUID.randomUUID().toString()), null);
    }

    private JsonNode read(String path) { return call("GET", BASE + path, admin, null).body().path("data"); }

    /**
     * Polls every 200 ms and returns the first value done accepts; after 40 s the assertion fails
     * and reports the last value seen.
     */
    private static <T> T await(Supplier<T> read, Predicate<T> done) throws InterruptedException {
        Instant end = Instant.now().plusSeconds(40);
        T value = read.get();
        while (!done.test(value)) {
            assertThat(Instant.now()).as("waiting, last seen %s", value).isBefore(end);
            Thread.sleep(200);
            value = read.get();
        }
        return value;
    }

    /** A manual MODEL run of a plan with an input, held RUNNING while the model stand-in takes 4 s to answer. */
    private JsonNode runningRun() throws InterruptedException {
        // The provider is switched on because this run calls the model.
        AiProviderOn.enable(context);
        // Delayed 4000 ms, the reply keeps the run in progress while the test acts on it.
        model.queue(new ModelProviderStandIn.Reply("{\"title\":\"迟到\",\"summary\":\"迟到的结果\"}", 200, null, 4000));
        var d = definition("MODEL", "MANUAL", 5, 100_000);
        d.put("inputs", METRIC);
        var run = runNow(create(d).path("id").asString()).body().path("data");
        // Returns once the model has the request, so the run is mid-call; the node returned is
        // still the runNow response.
        await(model::received, r -> r.size() == 1);
        return run;
    }

    @Test
    void plansAreCreatedListedReadPreviewedUpdatedActivatedPausedAndDeleted() {
        // Quality-rule inputs matching the keyword come back as id 101 alone.
        var inputs = read("/inputs?kind=QUALITY_RULE&keyword=" + URLEncoder.encode("订单", StandardCharsets.UTF_8));
        assertThat(inputs.findValuesAsString("id")).containsExactly("101");
        var d = definition("TEMPLATE", "CALENDAR", 10, 1000);
        d.put("cadence", Map.of("period", "DAILY", "time", "09:00"));
        d.put("inputs", METRIC);
        var plan = create(d);
        String id = plan.path("id").asString();
        // A new plan starts PAUSED even with a cadence.
        assertThat(plan.path("status").asString()).isEqualTo("PAUSED");
        var page = read("?keyword=" + URLEncoder.encode(d.get("name").toString(), StandardCharsets.UTF_8));
        assertThat(page.path("total").asLong()).isEqualTo(1);
        assertThat(page.path("rows").get(0).path("id").asString()).isEqualTo(id);
        assertThat(read("/" + id).path("definition").path("inputs").get(0).path("id").asString()).isEqualTo("301");

        // Preview returns five fire times without saving; the first lands at 09:00 Shanghai time
        // and the next one day later.
        var preview = send("POST", "/preview", Map.of("definition", d), null).body().path("data");
        assertThat(preview).hasSize(5);
        Instant first = Instant.parse(preview.get(0).asString());
        assertThat(first.atZone(java.time.ZoneId.of("Asia/Shanghai")).toLocalTime()).hasToString("09:00");
        assertThat(Duration.between(first, Instant.parse(preview.get(1).asString()))).isEqualTo(Duration.ofDays(1));

        d.put("description", "改为含说明");
        // Updating at version 0 bumps it to 1 and pauses the plan with CONFIGURATION_CHANGED.
        var updated = send("PUT", "/" + id, Map.of("version", 0, "definition", d), UUID.randomUUID().toString()).body().path("data");
        assertThat(updated.path("version").asLong()).isEqualTo(1);
        assertThat(updated.path("pauseReason").asString()).isEqualTo("CONFIGURATION_CHANGED");
        var active = act(updated, "activate");
        assertThat(active.path("status").asString()).isEqualTo("ACTIVE");
        // Activation sets nextRunAt to the first previewed time, which holds while 09:00 in
        // Shanghai doesn't pass between preview and activation.
        assertThat(Instant.parse(active.path("nextRunAt").asString())).isEqualTo(first);
        assertThat(act(active, "pause").path("pauseReason").asString()).isEqualTo("USER_PAUSED");
        // Delete uses a fresh read because pause changed the version; afterwards reading the plan
        // gives 403.
        assertThat(act(read("/" + id), "delete").path("status").asString()).isEqualTo("DELETED");
        assertThat(call("GET", BASE + "/" + id, admin, null).status()).isEqualTo(403);
    }

    @Test
    void manualRunsAreCancelledAndListed() throws InterruptedException {
        var run = runningRun();
        String runId = run.path("id").asString(), planId = run.path("scheduleId").asString();
        // The runNow response shows QUEUED although the model call has begun.
        assertThat(run.path("state").asString()).isEqualTo("QUEUED");
        // Cancelling at run version 0 yields CANCEL_REQUESTED rather than a final state while the
        // model call is still pending.
        var cancelled = send("POST", "/" + planId + "/runs/" + runId + "/cancel", Map.of("version", 0), null).body().path("data");
        assertThat(cancelled.path("state").asString()).isEqualTo("CANCEL_REQUESTED");
        var history = read("/runs?scheduleId=" + planId);
        assertThat(history.path("total").asLong()).isEqualTo(1);
        assertThat(history.path("rows").get(0).path("id").asString()).isEqualTo(runId);
        // The run's code already reads USER_CANCELLED.
        assertThat(read("/runs/" + runId).path("code").asString()).isEqualTo("USER_CANCELLED");
    }

    @Test
    void theWorkerTurnsADuePlanIntoADraftThroughTheModel() throws InterruptedException {
        AiProviderOn.enable(context);
        model.queue(ModelProviderStandIn.Reply.content("{\"title\":\"订单日报\",\"summary\":\"日订单量12840单，环比+3.2%\"}"));
        // A ONCE plan due 3 seconds ahead; after activation the background worker picks it up.
        var d = definition("MODEL", "ONCE", 5, 100_000);
        d.put("onceAt", Instant.now().plusSeconds(3).toString());
        d.put("inputs", METRIC);
        String id = act(create(d), "activate").path("id").asString();
        // Waits for the single run to leave QUEUED and RUNNING.
        var run = await(() -> read("/runs?scheduleId=" + id).path("rows"), r -> r.size() == 1
                && !List.of("QUEUED", "RUNNING").contains(r.get(0).path("state").asString())).get(0);
        var draft = read("/runs/" + run.path("id").asString());
        assertThat(draft.path("state").asString()).isEqualTo("DRAFT");
        assertThat(draft.path("title").asString()).isEqualTo("订单日报");
        // The run records the model name that AiProviderOn configured.
        assertThat(draft.path("model").asString()).isEqualTo("test-model");
        assertThat(draft.path("inputSnapshots").get(0).path("name").asString()).isEqualTo("日订单量");
        // The request sent to the model contains 12840.
        assertThat(model.received().getFirst()).contains("12840");
        // With its one slot used, the ONCE plan pauses for lack of a future trigger.
        assertThat(read("/" + id).path("pauseReason").asString()).isEqualTo("NO_FUTURE_TRIGGER");
    }

    @Test
    void theScheduleContextAnswersTheOwnerOfARunningSchedule() throws InterruptedException {
        var run = runningRun();
        var schedules = dubbo(AssistantScheduleContext.class, null, "1.0.0");
        // While the run is in progress, input METRIC 301 is allowed and reports owner 1,
        // department 100 and the plan's time zone.
        var scope = schedules.objectScope(run.path("scheduleId").asString(), run.path("id").asString(), "METRIC", "301");
        assertThat(scope.allowed()).isTrue();
        assertThat(List.of(scope.ownerId(), scope.departmentId())).containsExactly(1L, 100L);
        assertThat(scope.timezone()).isEqualTo("Asia/Shanghai");
        // METRIC 302 isn't among the plan's inputs, so access is refused and the owner reads 0.
        var other = schedules.objectScope(run.path("scheduleId").asString(), run.path("id").asString(), "METRIC", "302");
        assertThat(other.allowed()).isFalse();
        assertThat(other.ownerId()).isZero();
    }

    @Test
    void aLateSlotIsSkippedOrRunOnceByItsMisfirePolicy() throws InterruptedException {
        var ids = new java.util.ArrayList<String>();
        for (String policy : List.of("SKIP", "RUN_ONCE")) {
            var d = definition("TEMPLATE", "INTERVAL", 10, 1000);
            d.put("misfirePolicy", policy);
            // Hourly slots anchored at a whole hour in 2024.
            d.put("cadence", Map.of("intervalMinutes", 60, "anchorAt", "2024-01-01T00:00:00Z"));
            String id = act(create(d), "activate").path("id").asString();
            // Setting next_run_at two minutes back in the table makes the current slot late
            // without waiting.
            jdbc.update("UPDATE dg_assistant_schedule SET next_run_at=? WHERE schedule_id=?",
                    Timestamp.from(Instant.now().minusSeconds(120)), id);
            ids.add(id);
        }
        // SKIP records a run with code MISFIRE_SKIPPED instead of executing it.
        var skipped = await(() -> read("/runs?scheduleId=" + ids.get(0)).path("rows"), r -> r.size() == 1).get(0);
        assertThat(skipped.path("code").asString()).isEqualTo("MISFIRE_SKIPPED");
        // RUN_ONCE executes the late slot; this TEMPLATE plan's summary starts with the rendered
        // template text.
        var late = await(() -> read("/runs?scheduleId=" + ids.get(1)).path("rows"), r -> r.size() == 1
                && r.get(0).path("state").asString().equals("DRAFT")).get(0);
        assertThat(late.path("summary").asString()).startsWith("汇总");
        var plan = read("/" + ids.get(0));
        // The skipped plan moves to a future slot, and the skipped slot still counts in runCount.
        assertThat(Instant.parse(plan.path("nextRunAt").asString())).isAfter(Instant.now());
        assertThat(plan.path("runCount").asInt()).isEqualTo(1);
        // Both plans are deleted so their hourly slots stop firing during later tests.
        ids.forEach(id -> act(read("/" + id), "delete"));
    }

    @Test
    void theTokenBudgetAndTheMaximumRunsStopAPlan() throws InterruptedException {
        AiProviderOn.enable(context);
        // A budget of 100 tokens, below the 256 maxTokens of a single request.
        String poor = create(definition("MODEL", "MANUAL", 5, 100)).path("id").asString();
        runNow(poor);
        var run = await(() -> read("/runs?scheduleId=" + poor).path("rows").path(0),
                r -> r.path("state").asString().equals("SKIPPED"));
        assertThat(run.path("code").asString()).isEqualTo("BUDGET_EXHAUSTED");
        assertThat(read("/" + poor).path("pauseReason").asString()).isEqualTo("BUDGET_EXHAUSTED");
        // The skip happens without any request reaching the model.
        assertThat(model.received()).isEmpty();

        // With maximumRuns 1, the first manual run is accepted and the second gets 409.
        String once = create(definition("TEMPLATE", "MANUAL", 1, 1000)).path("id").asString();
        assertThat(runNow(once).status()).isEqualTo(200);
        assertThat(runNow(once).status()).isEqualTo(409);
    }

    @Test
    void aRepeatedCreateReplaysThePlanAndAReusedKeyIsRefused() {
        var body = Map.of("id", UUID.randomUUID().toString(), "definition", definition("TEMPLATE", "MANUAL", 1, 1000));
        String key = UUID.randomUUID().toString();
        var first = send("POST", "", body, key).body().path("data");
        // The same body under the same key replays the first plan's data instead of creating
        // another.
        assertThat(send("POST", "", body, key).body().path("data")).isEqualTo(first);
        var other = Map.of("id", UUID.randomUUID().toString(), "definition", definition("TEMPLATE", "MANUAL", 1, 1000));
        // The same key with a different body is refused with 409.
        assertThat(send("POST", "", other, key).status()).isEqualTo(409);
    }
}
