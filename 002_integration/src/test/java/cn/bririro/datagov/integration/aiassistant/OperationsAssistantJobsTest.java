package cn.bririro.datagov.integration.aiassistant;

import static cn.bririro.datagov.integration.aiassistant.AssistantCalls.assertSchemaRejected;
import static cn.bririro.datagov.integration.aiassistant.AssistantCalls.body;
import static cn.bririro.datagov.integration.aiassistant.AssistantCalls.reply;
import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.dataops.api.alertevent.AlertOccurrenceEvidenceDirectory;
import cn.bririro.datagov.dataops.api.batchjob.BatchJobRunAssistDirectory;
import cn.bririro.datagov.dataops.api.opsdashboard.OpsDashboardAssistDirectory;
import cn.bririro.datagov.dataops.api.tasklog.TaskLogAssistDirectory;
import cn.bririro.datagov.dataproduct.api.apidevelopment.ApiModelAssistDirectory;
import cn.bririro.datagov.dataproduct.api.metricformula.MetricFormulaDirectory;
import cn.bririro.datagov.governance.api.anomalydetection.AnomalySeriesDirectory;
import cn.bririro.datagov.governance.api.rootcause.RootCauseSeedDirectory;
import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.aiassistant.AssistantCalls.Answers;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import stubs.hosts.model.ModelProviderStandIn;
import stubs.hosts.operations.AnomalySeriesStandIn;
import stubs.hosts.operations.ApiModelAssistStandIn;
import stubs.hosts.operations.BatchJobRunAssistStandIn;
import stubs.hosts.operations.MetricFormulaStandIn;
import stubs.hosts.operations.OpsDashboardAssistStandIn;
import stubs.hosts.operations.RootCauseSeedStandIn;
import stubs.hosts.operations.TaskLogAssistStandIn;
import tools.jackson.databind.JsonNode;

/** A44–A51: each route reads its context from the stand-in directory, asks the model and answers what its code accepts. */
class OperationsAssistantJobsTest extends IntegrationTestSupport {
    private static final String AI = "/api/integration/v1/ai/";

    @Autowired MetricFormulaStandIn metricFormulas;
    @Autowired ApiModelAssistStandIn apiModels;
    @Autowired AnomalySeriesStandIn anomalies;
    @Autowired RootCauseSeedStandIn rootCauses;
    @Autowired OpsDashboardAssistStandIn dashboard;
    @Autowired TaskLogAssistStandIn taskLogs;
    @Autowired BatchJobRunAssistStandIn batchRuns;

    /**
     * context and model are handed to AssistantCalls. The helper uses them to switch the provider
     * and to queue and read replies.
     */
    @Autowired ModelProviderStandIn model;
    @Autowired ApplicationContext context;

    /** The data of a 200 answer to the admin's POST. */
    private JsonNode post(String path, String body) {
        // Logs in as admin on every post. Each of the three runs therefore carries a fresh token.
        var response = call("POST", path, login("admin", "admin123"), body);
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.body().path("data");
    }

    /**
     * The body is captured in a supplier, so the helper can repeat the identical post once for
     * each of its three runs.
     */
    private Answers threeWays(String path, String body, String valid, String rejected) {
        return AssistantCalls.threeWays(context, model, () -> post(path, body), valid, rejected);
    }

    private String sentInput() { return AssistantCalls.sentInput(model); }

    /**
     * keyName picks the citation field, occurrenceKeys or evidenceKeys. keys is inserted as raw
     * JSON.
     */
    private static String findings(String keyName, String keys) {
        return reply("{\"findings\":[{\"" + keyName + "\":" + keys + ",\"explanation\":\"失败均有记录\",\"checks\":[\"核对原运行记录\"]}]}");
    }

    @Test
    void metricFormulaCandidatesMapChoiceKeysToTheSelectedMetrics() {
        var draft = new MetricFormulaDirectory.Draft("DERIVED", "客单价日", "日客单价", "全部地区", "元/单", "DAY", "已支付");
        // The selection names metrics 101 and 102 and the fields amount and buyer_phone. The
        // reference records the context the route will read.
        var reference = metricFormulas.current(new MetricFormulaDirectory.Selection(draft, List.of(101L, 102L),
                "dwd.order_detail", List.of("amount", "buyer_phone"))).reference();
        String row = "{\"field\":\"%s\",\"value\":%s,\"reason\":\"依据登记定义\",\"factKeys\":[\"F2\",\"F3\"]}";
        // The accepted reply gives formulaText M1 / M2 and formulaRefs [M2, M1]. The refused reply
        // gives formulaRefs with M1 alone.
        var answers = threeWays(AI + "metric-formula", body("reference", reference, "prompt", "建议公式"),
                reply("{\"candidates\":[" + row.formatted("formulaText", "\"M1 / M2\"") + ","
                        + row.formatted("formulaRefs", "[\"M2\",\"M1\"]") + "]}"),
                reply("{\"candidates\":[" + row.formatted("formulaRefs", "[\"M1\"]") + "]}"));

        var candidates = answers.valid().path("candidates");
        assertThat(answers.valid().path("state").asString()).isEqualTo("DRAFT");
        // Choice keys are mapped back to ids: M1 to 101 and M2 to 102. So M1 / M2 becomes
        // metric:101 / metric:102, and [M2, M1] becomes ["102","101"] with the order kept.
        assertThat(candidates.get(0).path("value").asString()).isEqualTo("metric:101 / metric:102");
        assertThat(candidates.get(1).path("value").toString()).isEqualTo("[\"102\",\"101\"]");
        // buyer_phone was selected but never reaches the model. amount does reach it.
        assertThat(sentInput()).contains("\"choiceKey\":\"M2\"").contains("amount").doesNotContain("buyer_phone");
        assertSchemaRejected(answers.rejected());
        // Even the disabled run answers with the context hash of the reference it was given.
        assertThat(answers.disabled().path("contextSha256").asString()).isEqualTo(reference.contextSha256());
    }

    @Test
    void apiModelCandidateIsTheDraftTheDirectoryValidated() {
        var selection = new ApiModelAssistDirectory.Selection(1);
        String fingerprint = apiModels.current(selection).fingerprint();
        String body = body("selection", selection, "fingerprint", fingerprint,
                "fields", List.of("orderId", "sku", "quantity"), "prompt", "按订单查询明细");
        // The first placeholder is placed before the paging parameters and the second is the
        // response field name. Tests change one part and keep the rest of the draft fixed.
        String shape = """
                {"requestParameters":[%s{"name":"pageNo","location":"QUERY","valueType":"INTEGER","required":false,"maxLength":6,"description":"页码"},
                  {"name":"pageSize","location":"QUERY","valueType":"INTEGER","required":false,"maxLength":3,"description":"每页条数"}],
                 "responseFields":[{"ordinal":1,"name":"%s","valueType":"STRING","nullable":false,"description":"商品编码"}],
                 "pagination":{"enabled":true,"pageParameter":"pageNo","sizeParameter":"pageSize","defaultPageSize":20,"maxPageSize":100},
                 "errors":[{"code":"ORDER_NOT_FOUND","httpStatus":404,"description":"订单不存在"}]}""";
        String path = "{\"name\":\"orderId\",\"location\":\"PATH\",\"valueType\":\"INTEGER\",\"required\":true,\"maxLength\":20,\"description\":\"订单\"},";
        // The accepted reply returns sku, one of the requested fields. The refused reply returns
        // price, which is not among them.
        var answers = threeWays(AI + "api-model/candidates", body, reply(shape.formatted(path, "sku")),
                reply(shape.formatted(path, "price")));

        assertThat(answers.valid().path("state").asString()).isEqualTo("DRAFT");
        assertThat(answers.valid().path("candidate").path("requestParameters").get(0).path("location").asString()).isEqualTo("PATH");
        assertSchemaRejected(answers.rejected());
        // Accepted by the local policy, refused by the directory: the path parameter is missing.
        model.queue(ModelProviderStandIn.Reply.content(reply(shape.formatted("", "sku"))));
        // A single post outside threeWays. The reply was queued just above.
        var refused = post(AI + "api-model/candidates", body);
        // A refusal by the directory ends as UNKNOWN, not as FAILED.
        assertThat(refused.path("state").asString()).isEqualTo("UNKNOWN");
        assertThat(refused.path("code").asString()).isEqualTo("API_MODEL_VALIDATION_REJECTED");
    }

    @Test
    void anomalyHypothesesCiteSavedSamplesAndAServerThreshold() {
        var selection = new AnomalySeriesDirectory.Selection(1);
        var context = anomalies.current(selection);
        // The hypothesis cites P6 and P5. The accepted reply picks threshold option T2 and the
        // refused reply picks T9.
        String draft = "{\"hypotheses\":[{\"text\":\"最近一次采样明显下降\",\"evidenceKeys\":[\"P6\",\"P5\"]}],"
                + "\"thresholdOptionId\":\"%s\",\"reviewNotes\":\"需人工核对采样\"}";
        var answers = threeWays(AI + "anomaly-detection/candidates", body("selection", selection,
                "fingerprint", context.fingerprint(), "prompt", "为何行数下降"), reply(draft.formatted("T2")),
                reply(draft.formatted("T9")));

        var candidate = answers.valid().path("candidate");
        assertThat(candidate.path("thresholdOptionId").asString()).isEqualTo("T2");
        // The route prefixes the model's text, marking it as a hypothesis still to be verified.
        assertThat(candidate.path("hypotheses").get(0).path("text").asString()).startsWith("待验证假设：");
        assertSchemaRejected(answers.rejected());
    }

    @Test
    void rootCauseHypothesesKeepTheCandidatesWholeEvidence() {
        var selection = new RootCauseSeedDirectory.Selection(1);
        var context = rootCauses.current(selection);
        // Takes the candidate for the node ods.orders from the directory's own context, so its key
        // and evidence are the real ones.
        var candidate = context.candidates().stream().filter(c -> c.node().equals("ods.orders")).findFirst().orElseThrow();
        String draft = "{\"hypotheses\":[{\"candidateKey\":\"" + candidate.key() + "\",\"text\":\"上游字段类型变化\","
                + "\"evidenceKeys\":%s}],\"reviewNotes\":\"需核对变更记录\"}";
        // The accepted reply cites all of the candidate's evidence keys in reverse order. The
        // refused reply cites only the last key. Order is free, but the candidate's evidence must
        // be cited whole.
        var answers = threeWays(AI + "root-cause/candidates", body("selection", selection,
                "fingerprint", context.fingerprint(), "prompt", "可能原因"),
                reply(draft.formatted(JSON.writeValueAsString(candidate.evidenceKeys().reversed()))),
                reply(draft.formatted("[\"" + candidate.evidenceKeys().getLast() + "\"]")));

        assertThat(answers.valid().path("candidate").path("hypotheses").get(0).path("candidateKey").asString())
                .isEqualTo(candidate.key());
        assertSchemaRejected(answers.rejected());
    }

    @Test
    void alertOccurrencesAreExplainedFromTheirFrozenRuns() {
        var selection = new AlertOccurrenceEvidenceDirectory.Selection(List.of(
                new AlertOccurrenceEvidenceDirectory.Reference(1, 11), new AlertOccurrenceEvidenceDirectory.Reference(1, 12)));
        // Two occurrences are selected. The accepted reply cites E1 and E2, and the refused reply
        // cites E3.
        var answers = threeWays(AI + "alert-occurrence-evidence",
                body("selection", selection, "prompt", "解释告警", "consent", true),
                findings("occurrenceKeys", "[\"E1\",\"E2\"]"), findings("occurrenceKeys", "[\"E3\"]"));

        assertThat(answers.valid().path("state").asString()).isEqualTo("DRAFT");
        assertThat(answers.valid().path("findings").get(0).path("occurrenceKeys").size()).isEqualTo(2);
        // The sent input carries aggregated counts, the metric value and the project-filter flag,
        // but not the project code proj-orders.
        assertThat(sentInput()).contains("\"FAILED:OWNER,SAMPLE\":2").contains("\"metricValue\":2.0")
                .contains("\"projectFilterApplied\":true").doesNotContain("proj-orders");
        assertSchemaRejected(answers.rejected());
        // Even the disabled run answers with a 64-character lowercase hex fingerprint.
        assertThat(answers.disabled().path("fingerprint").asString()).matches("[0-9a-f]{64}");
    }

    @Test
    void dashboardRunsAreExplainedWithoutTheirIds() {
        // select builds the selection from the query window and two run ids, and computes its
        // fingerprint.
        var selection = dashboard.select(new OpsDashboardAssistDirectory.Query("BATCH_INGESTION",
                "2025-06-06T00:00:00", "2025-06-07T00:00:00"), List.of("bi-7001", "bi-7003"));
        var answers = threeWays(AI + "operations-run-evidence",
                body("selection", selection, "prompt", "", "consent", true),
                findings("evidenceKeys", "[\"R1\"]"), findings("evidenceKeys", "[\"R9\"]"));

        assertThat(answers.valid().path("findings").get(0).path("evidenceKeys").get(0).asString()).isEqualTo("R1");
        assertThat(answers.valid().path("fingerprint").asString()).isEqualTo(selection.fingerprint());
        // The model sees the error kind and a run total of 3, but not the run id bi-7001.
        assertThat(sentInput()).contains("CONNECTION_REFUSED").contains("\"totalRuns\":3").doesNotContain("bi-7001");
        assertSchemaRejected(answers.rejected());
    }

    @Test
    void taskLogLinesAreSentMaskedAndCited() {
        var selection = new TaskLogAssistDirectory.Selection("ti-3001", List.of(2, 4));
        String hash = taskLogs.current(selection).contextSha256();
        var answers = threeWays(AI + "task-log-assistance",
                body("selection", selection, "contextSha256", hash, "prompt", "为何失败", "consent", true),
                findings("evidenceKeys", "[\"L4\",\"L2\"]"), findings("evidenceKeys", "[\"L1\"]"));

        assertThat(answers.valid().path("findings").get(0).path("evidenceKeys").size()).isEqualTo(2);
        // The log text reaches the model masked: Orders#2025 does not appear in what was sent.
        assertThat(sentInput()).contains("Connection refused").doesNotContain("Orders#2025");
        assertSchemaRejected(answers.rejected());
    }

    @Test
    void batchRunExplanationMustCheckTheExecutionEntry() {
        var selection = new BatchJobRunAssistDirectory.Selection(501, "extract_orders");
        String fingerprint = batchRuns.current(selection).fingerprint();
        String entry = "{\"check\":\"RECORD_ENTRY_UNAVAILABLE\",\"factKeys\":[\"F7\"],\"explanation\":\"执行入口当前不可解析\"}";
        String node = "{\"check\":\"INSPECT_NODE_OBSERVATION\",\"factKeys\":[\"F8\",\"F2\"],\"explanation\":\"节点进程退出\"}";
        // The accepted reply has the entry check citing F7 plus a node check citing F8 and F2. The
        // refused reply has only the node check, so it lacks the entry check.
        var answers = threeWays(AI + "batch-job-runs/candidates", body("selection", selection,
                "fingerprint", fingerprint, "prompt", "解释失败"), reply("{\"items\":[" + entry + "," + node + "]}"),
                reply("{\"items\":[" + node + "]}"));

        assertThat(answers.valid().path("candidate").path("items").size()).isEqualTo(2);
        // The model was given the entry-unavailable fact F7, which the entry check has to cite.
        assertThat(sentInput()).contains("ENTRY_UNAVAILABLE").contains("\"F7\"");
        assertSchemaRejected(answers.rejected());
    }

    /** Each route needs its permission and its purpose: the guest holds neither. */
    @Test
    void guestIsRefusedOnEveryRoute() {
        String guest = login("guest", "guest123");
        // The bodies need only enough shape to reach the permission check. Map.of gives no
        // iteration order, so each assertion is labelled with its route.
        Map<String, String> bodies = Map.of(
                "metric-formula", body("reference", Map.of("selection", Map.of(), "contextSha256", "0".repeat(64))),
                "api-model/candidates", body("selection", Map.of("apiId", 1), "fingerprint", "0".repeat(64)),
                "anomaly-detection/candidates", body("selection", Map.of("detectionId", 1), "fingerprint", "0".repeat(64)),
                "root-cause/candidates", body("selection", Map.of("issueId", 1), "fingerprint", "0".repeat(64)),
                "alert-occurrence-evidence", body("selection", Map.of("references", List.of()), "consent", true),
                "operations-run-evidence", body("selection", Map.of("rows", List.of()), "consent", true),
                "task-log-assistance", body("selection", Map.of("lines", List.of()), "contextSha256", "0".repeat(64), "consent", true),
                "batch-job-runs/candidates", body("selection", Map.of("runId", 501), "fingerprint", "0".repeat(64)));
        bodies.forEach((route, body) -> assertThat(call("POST", AI + route, guest, body).status()).as(route).isEqualTo(403));
    }

    /** A fingerprint the directory no longer answers is refused before the model is asked. */
    @Test
    void staleFingerprintIsRefused() {
        // Cleared first, so an empty received list proves this request never reached the model.
        model.reset();
        var response = call("POST", AI + "anomaly-detection/candidates", login("admin", "admin123"),
                body("selection", Map.of("detectionId", 1), "fingerprint", "0".repeat(64), "prompt", "为何"));
        // The stale fingerprint is refused as a bad request (400), not with a FAILED answer.
        assertThat(response.status()).isEqualTo(400);
        assertThat(model.received()).isEmpty();
    }
}
