package cn.bririro.datagov.integration.aiassistant;

import static cn.bririro.datagov.integration.aiassistant.AssistantCalls.assertSchemaRejected;
import static cn.bririro.datagov.integration.aiassistant.AssistantCalls.body;
import static cn.bririro.datagov.integration.aiassistant.AssistantCalls.reply;
import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.dataops.api.chainmetric.ChainStageEvidenceDirectory;
import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.aiassistant.AssistantCalls.Answers;
import cn.bririro.datagov.integration.api.GoldenChainCommand;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.collectionnode.CollectionNodeJobsTest;
import cn.bririro.datagov.integration.m2.GoldenStageRepository;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.hosts.model.ModelProviderStandIn;
import stubs.hosts.operations.ChainStageEvidenceStandIn;
import stubs.hosts.operations.GoldenRunStageStandIn;
import tools.jackson.databind.JsonNode;

/**
 * A52–A55: the chain-stage and golden-stage assistants read the stage rows the golden chain stored for the seed's
 * runs, the observation and node-task assistants the recorded observation and the grants of collection nodes.
 */
class ChainAndNodeAssistantJobsTest extends IntegrationTestSupport {
    /**
     * AI is the prefix of the assistant routes. NODES is the collection-node resource that the
     * observation and node-task tests create and update.
     */
    private static final String AI = "/api/integration/v1/ai/";
    private static final String NODES = "/api/integration/v1/collection-nodes";

    @Autowired ModelProviderStandIn model;
    @Autowired ApplicationContext context;
    @Autowired GoldenStageRepository stages;
    @Autowired GoldenRunStageStandIn goldenRuns;
    @Autowired ChainStageEvidenceStandIn chainStages;
    @Autowired JdbcTemplate jdbc;
    /**
     * This token is sent as X-Aixun-Callback-Token on the internal HIVE callback in storedRun.
     */
    @Value("${stubs.callback-token}") String callbackToken;

    /** The data of a 200 answer to the admin's call. */
    private JsonNode admin(String method, String path, String body, String... headers) {
        // Each call logs in as admin again instead of reusing a token.
        var response = call(method, path, login("admin", "admin123"), body, headers);
        // On a non-200 status the assertion message shows the response body.
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.body().path("data");
    }

    /**
     * The admin call is passed as a supplier, so the same POST can be issued once for each queued
     * reply.
     */
    private Answers threeWays(String path, String body, String valid, String rejected) {
        return AssistantCalls.threeWays(context, model, () -> admin("POST", path, body), valid, rejected);
    }

    /**
     * Run 9001 of the seed as the chain stores it when its workflow starts (its five stage rows) and the worker's
     * HIVE callback fails it on purpose; kept across runs.
     */
    private void storedRun() {
        // This stores the five stage rows of run 9001 for the given command.
        stages.ensureStages(new GoldenChainCommand(9001L, 1L, "M2-GOLDEN-0001", "0".repeat(28) + "9001",
                "a".repeat(64), "NORMAL", null, true, false));
        // The failing callback is sent only while HIVE is still PENDING. On later runs against the
        // same store HIVE is already FAILED, so the callback is skipped and run 9001 stays the
        // same.
        if (stages.stage(9001, "HIVE").status() == NormalizedExternalStatus.PENDING) {
            // The test expects the deliberate HIVE failure to answer 502.
            assertThat(call("POST", "/internal/integration/v1/m2/stages/HIVE?runId=9001", null, null,
                    "X-Aixun-Callback-Token", callbackToken).status()).isEqualTo(502);
        }
    }

    @Test
    void chainStageNotesCiteTheSavedStagesOfTheSelectedRuns() {
        storedRun();
        var references = List.of("9001", "9002").stream().map(id ->
                new ChainStageEvidenceDirectory.Reference(id, goldenRuns.current(id).fingerprint())).toList();
        var selection = new ChainStageEvidenceDirectory.Selection(
                new ChainStageEvidenceDirectory.Scope("2025-06-06T00:00:00", "2025-06-07T00:00:00"), references);
        var binding = new ChainStageEvidenceDirectory.Binding(selection, chainStages.current(selection).fingerprint());
        var evidence = admin("POST", AI + "chain-stages/context", JSON.writeValueAsString(binding));
        // In the first run, the second stage is HIVE, keyed "R1.S2" for run 1, stage 2.
        var hive = evidence.path("runs").get(0).path("stages").get(1);
        assertThat(hive.path("key").asString()).isEqualTo("R1.S2");
        assertThat(hive.path("status").asString()).isEqualTo("FAILED");
        assertThat(hive.path("spanState").asString()).isEqualTo("SAVED_LOCAL_TIME_SPAN");
        // Run 9002 has no stored stages in this test, so every stage of it reads NOT_RECORDED.
        assertThat(evidence.path("runs").get(1).path("stages").findValuesAsString("status")).containsOnly("NOT_RECORDED");

        String note = "{\"stageKeys\":[\"%s\"],\"direction\":\"%s\",\"explanation\":\"按登记核对\",\"checks\":[\"核对阶段记录\"]}";
        String notes = "{\"notes\":[%s],\"watermarkState\":\"NOT_RECORDED\"}";
        // The valid reply puts CHECK_RECORDED_FAILURE on the failed R1.S2 and VERIFY_UNKNOWN on
        // R2.S1. The refused reply puts CHECK_RECORDED_FAILURE on R2.S1, a NOT_RECORDED stage. The
        // evidence fingerprint and consent go in the body.
        var answers = threeWays(AI + "chain-stages/explain", body("binding", binding, "fingerprint",
                evidence.path("fingerprint").asString(), "prompt", "为何失败", "consent", true),
                reply(notes.formatted(note.formatted("R1.S2", "CHECK_RECORDED_FAILURE") + ","
                        + note.formatted("R2.S1", "VERIFY_UNKNOWN"))),
                reply(notes.formatted(note.formatted("R2.S1", "CHECK_RECORDED_FAILURE"))));

        assertThat(answers.valid().path("state").asString()).isEqualTo("DRAFT");
        assertThat(answers.valid().path("candidate").path("notes").size()).isEqualTo(2);
        // The model receives the mapped error code but not the "M2-GOLDEN-0001" text from the
        // chain command.
        assertThat(AssistantCalls.sentInput(model)).contains("CONTROLLED_HIVE_FAILURE").doesNotContain("M2-GOLDEN");
        assertSchemaRejected(answers.rejected());
    }

    @Test
    void goldenStageItemsFitTheStatusOfTheStoredStage() {
        storedRun();
        // Unlike the rules test, all five rows exist here because ensureStages stored them. So the
        // stages that were not failed read PENDING rather than NOT_RECORDED.
        var projection = admin("GET", AI + "golden-stages/9001", null);
        assertThat(projection.path("stages").findValuesAsString("status"))
                .containsExactly("PENDING", "FAILED", "PENDING", "PENDING", "PENDING");
        String items = "{\"items\":[{\"stageKey\":\"S2\",\"direction\":\"%s\",\"explanation\":\"按已保存记录核对\"}],"
                + "\"countsBoundary\":\"NOT_RECORDED\"}";
        // READ_SAVED_STAGE on S2 is accepted and VERIFY_REUSED_STAGE is refused, which matches the
        // unit rules.
        var answers = threeWays(AI + "golden-stages/candidates", body("runId", "9001",
                "fingerprint", projection.path("fingerprint").asString(), "prompt", "为何失败"),
                reply(items.formatted("READ_SAVED_STAGE")), reply(items.formatted("VERIFY_REUSED_STAGE")));

        assertThat(answers.valid().path("candidate").path("items").get(0).path("stageKey").asString()).isEqualTo("S2");
        assertSchemaRejected(answers.rejected());
    }

    @Test
    void componentObservationItemsCiteTheRecordedObservation() {
        // The port is part of the node name, so each server has its own local node. A later run
        // reuses it through the keyword search.
        String name = "local-seatunnel-127.0.0.1-" + port;
        var found = admin("GET", NODES + "?keyword=" + name, null).path("items");
        // A node is created, with an idempotency key and the HTTPS headers, only when the search
        // finds none. Otherwise the first hit is used.
        long id = (found.isEmpty() ? admin("POST", NODES, CollectionNodeJobsTest.body(name, "http://127.0.0.1:" + port,
                "seatunnel-local"), "Idempotency-Key", CollectionNodeJobsTest.key(), CollectionNodeJobsTest.HTTPS[0],
                CollectionNodeJobsTest.HTTPS[1]) : found.get(0)).path("id").asLong();
        // The current version is read first because the observation POST takes it in its body. The
        // version that comes back is the one the selection must name.
        long version = admin("GET", NODES + "/" + id, null).path("node").path("version").asLong();
        version = admin("POST", NODES + "/" + id + "/observations", "{\"version\":" + version + "}",
                "Idempotency-Key", CollectionNodeJobsTest.key()).path("node").path("version").asLong();
        var selection = Map.of("nodeId", Long.toString(id), "nodeVersion", version);
        var observation = admin("POST", "/api/integration/v1/external-component-observations/context",
                JSON.writeValueAsString(selection));
        String draft = "{\"items\":[{\"direction\":\"%s\",\"factKeys\":%s,\"explanation\":\"仅为历史观察\"}],"
                + "\"liveHealth\":\"UNKNOWN\",\"freshness\":\"HISTORICAL_ONLY\"}";
        // HISTORICAL_LIMIT citing F10 and F11 is accepted. VERSION_REVIEW citing F2 and F3, which
        // the unit rules accept for a MISMATCH context, is refused here. So whether a draft is
        // accepted depends on the recorded facts, not on the draft alone.
        var answers = threeWays(AI + "external-component-observations/explain", body("selection", selection,
                "fingerprint", observation.path("fingerprint").asString(), "prompt", "是否可用", "consent", true),
                reply(draft.formatted("HISTORICAL_LIMIT", "[\"F10\",\"F11\"]")),
                reply(draft.formatted("VERSION_REVIEW", "[\"F2\",\"F3\"]")));

        assertThat(answers.valid().path("candidate").path("items").get(0).path("direction").asString())
                .isEqualTo("HISTORICAL_LIMIT");
        assertThat(AssistantCalls.sentInput(model)).contains("2.3.13").contains("MATCH");
        assertSchemaRejected(answers.rejected());
    }

    @Test
    void nodeTaskItemsCiteTheTaskAndTheNodesGrant() {
        // A fresh random name per run keeps each created node apart. The ".invalid" host gives the
        // node an endpoint URL that cannot resolve.
        String name = "node-" + CollectionNodeJobsTest.key().substring(5, 13);
        long id = admin("POST", NODES, CollectionNodeJobsTest.body(name, "http://" + name + ".invalid", "secret-value"),
                "Idempotency-Key", CollectionNodeJobsTest.key(), CollectionNodeJobsTest.HTTPS[0],
                CollectionNodeJobsTest.HTTPS[1]).path("id").asLong();
        // The source row that this node's task needs is prepared directly through JDBC.
        CollectionNodeJobsTest.supportedSource(jdbc, id);
        // This grants role 1 in org scope 100 the USE_FOR_JOB action on batch_source, starting
        // from version 0.
        admin("PUT", NODES + "/" + id + "/authorizations", """
                {"version":0,"roleId":1,"orgScopeId":100,"capabilityKey":"batch_source","actions":["USE_FOR_JOB"],
                 "status":"ENABLED"}""", "Idempotency-Key", CollectionNodeJobsTest.key());
        var selection = Map.of("nodeId", Long.toString(id), "nodeVersion", 1, "taskId", "7001", "taskVersion", 3);
        var facts = admin("POST", "/api/integration/v1/collection-node-task-assist/context",
                JSON.writeValueAsString(selection));
        String draft = "{\"items\":[{\"factKeys\":%s,\"explanation\":\"需人工核对节点能力\"}],\"conclusion\":\"NOT_CONFIRMED\"}";
        // The valid draft cites F1 and F10. The refused draft cites F10 twice.
        var answers = threeWays(AI + "collection-node-tasks/candidates", body("selection", selection,
                "fingerprint", facts.path("fingerprint").asString(), "prompt", "能否运行"),
                reply(draft.formatted("[\"F1\",\"F10\"]")), reply(draft.formatted("[\"F10\",\"F10\"]")));

        assertThat(answers.valid().path("candidate").path("items").get(0).path("factKeys").size()).isEqualTo(2);
        assertThat(AssistantCalls.sentInput(model)).contains("CURRENT_CONDITIONS_MET");
        assertSchemaRejected(answers.rejected());
    }

    /** Each route needs its permission or purpose: the guest holds neither. */
    @Test
    void guestIsRefusedOnEveryRoute() {
        String guest = login("guest", "guest123");
        // The hash is only a placeholder fingerprint in the bodies. Refusal is expected before any
        // fingerprint would be compared.
        String hash = "0".repeat(64);
        // Several bodies are just "{}". The test still expects 403 for them, not a validation
        // error.
        Map<String, String> bodies = Map.of(
                "chain-stages/context", "{}",
                "chain-stages/explain", "{}",
                "golden-stages/candidates", body("runId", "9001", "fingerprint", hash),
                "external-component-observations/explain", "{}",
                "collection-node-tasks/candidates", body("selection", Map.of("nodeVersion", 0, "taskVersion", 0), "fingerprint", hash));
        bodies.forEach((route, body) -> assertThat(call("POST", AI + route, guest, body).status()).as(route).isEqualTo(403));
    }
}
