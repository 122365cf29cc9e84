/*
 * Drives the AI assistant endpoints through HTTP as the admin and checks what each one returns,
 * what reaches the model and what is refused. The page assistant reads a page context and returns
 * an explanation bound to that reading's contextSha256. The form, structured-form, engineering and
 * standard-system assistants each get a reply the test expects accepted and one it expects
 * refused. Other tests check refusals for unknown pages and objects, callers without the purpose,
 * and a context that changed after it was read; the model bean is reset before each test so its
 * received list reflects only that test.
 */
package cn.bririro.datagov.integration.aiassistant;

import static cn.bririro.datagov.integration.aiassistant.AssistantCalls.assertSchemaRejected;
import static cn.bririro.datagov.integration.aiassistant.AssistantCalls.body;
import static cn.bririro.datagov.integration.aiassistant.AssistantCalls.reply;
import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.governance.api.standardsystem.StandardSystemAssistDirectory;
import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.collectionnode.CollectionNodeJobsTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import stubs.hosts.governance.StandardSystemAssistStandIn;
import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;

/**
 * A17: the page assistant on this service's own pages (P01 a registered source, P02 a collection node, P03 an
 * external entry, read through the program's own contexts) and on a page of each other group (their directories'
 * stand-ins), with its rules: unknown page or object, purpose refused, context changed between read and answer.
 * A18 form assistant, A19 structured form assistant, A20 engineering assistance, A21 engineering context inspect and
 * validate (the dataops directory's stand-in), A34 standard-system structure assistant (the governance directory's).
 */
class PageFormEngineeringAssistJobsTest extends IntegrationTestSupport {
    private static final String AI = "/api/integration/v1/ai/";
    private static final String PAGES = AI + "page-assist/";
    private static final String SOURCES = "/api/integration/v1/data-sources";
    /**
     * Model reply with an answer and a null draft, used wherever a page explanation should be
     * accepted.
     */
    private static final String EXPLANATION = "{\"answer\":\"尚无可引用的连接测试，请在原页面发起测试\",\"draft\":null}";

    /** A data test (7201) on two table files: 7101 the test may use, 7102 restricted. */
    private static final String SELECTION = """
            {"type":"DATA_TEST","editedObject":{"kind":"DATA_TEST","id":"7201","executionOptions":{}},
             "references":[{"kind":"TABLE_FILE","id":"7101","executionOptions":{}},
                           {"kind":"TABLE_FILE","id":"7102","executionOptions":{}}]}""";

    @Autowired ModelProviderStandIn model;
    @Autowired ApplicationContext context;
    @Autowired StandardSystemAssistStandIn standardSystems;
    String admin;

    @BeforeEach
    void signIn() {
        // Clears queued replies and received inputs from earlier tests; the
        // model.received().isEmpty() checks rely on this.
        model.reset();
        AiProviderOn.enable(context);
        admin = login("admin", "admin123");
    }

    /**
     * Sends as the admin and fails with the response body as description unless the status is 200,
     * then returns the "data" node; path yields a missing node rather than null when data is
     * absent.
     */
    private JsonNode ok(String method, String path, String body, String... headers) {
        Response response = call(method, path, admin, body, headers);
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.body().path("data");
    }

    /**
     * Hands AssistantCalls.threeWays a supplier that posts body to AI + path through ok, so every
     * call it makes must answer 200, plus the reply to accept and the reply to refuse.
     */
    private AssistantCalls.Answers threeWays(String path, String body, String valid, String rejected) {
        return AssistantCalls.threeWays(context, model, () -> ok("POST", AI + path, body), valid, rejected);
    }

    /** A data-test configuration with one schema assertion on a field of the target table file. */
    private static String test(String target, String field, String valueType) {
        return """
                {"configuration":{"name":"订单结构测试","target":{"ownerType":"TABLE_FILE","targetId":"%s"},
                 "assertions":[{"type":"SCHEMA","schema":{"fields":[{"name":"%s","valueType":"%s","nullable":true}]}}]}}"""
                .formatted(target, field, valueType);
    }

    /**
     * Carries the selection node and contextSha256 of an engineering-context reading; the same map
     * serves as engineeringContext in assistance and as binding in validate.
     */
    private Map<String, Object> binding(JsonNode context) {
        return Map.of("selection", context.path("selection"), "contextSha256", context.path("contextSha256").asString());
    }

    private static String source(String name) {
        return """
                {"name":"%s","type":"MARIADB","host":"127.0.0.1","port":3306,"databaseName":"datagov_source",
                 "userName":"datagov","password":"datagov"}""".formatted(name);
    }

    /** A MariaDB source the admin registers; its id. */
    private String registeredSource() {
        // A fresh UUID name per call, so each call registers a distinct source; the
        // Idempotency-Key and the HTTPS header pair come from CollectionNodeJobsTest.
        return ok("POST", SOURCES, source("page-" + UUID.randomUUID()), "Idempotency-Key", CollectionNodeJobsTest.key(),
                CollectionNodeJobsTest.HTTPS[0], CollectionNodeJobsTest.HTTPS[1]).path("id").asString();
    }

    private JsonNode context(String page, String reference) {
        return ok("POST", PAGES + page + "/context", "{\"reference\":\"" + reference + "\"}");
    }

    /**
     * Sends one fact key with an empty value and the contextSha256 of the given reading, so the
     * answer is tied to that reading and not to whatever the page holds now.
     */
    private JsonNode explain(String page, String reference, JsonNode evidence, String key) {
        return ok("POST", PAGES + page + "/explanations", body("reference", reference, "facts", Map.of(key, ""),
                "contextSha256", evidence.path("contextSha256").asString()));
    }

    @Test
    void explainsTheIntegrationPagesFromThisServicesOwnData() {
        String source = registeredSource();
        String name = "page-" + UUID.randomUUID().toString().substring(0, 8);
        String node = ok("POST", "/api/integration/v1/collection-nodes", CollectionNodeJobsTest.body(name,
                        "http://" + name + ".invalid", "secret"),
                "Idempotency-Key", CollectionNodeJobsTest.key(), CollectionNodeJobsTest.HTTPS[0],
                CollectionNodeJobsTest.HTTPS[1]).path("id").asString();
        assertThat(ok("GET", PAGES + "P01/schema", null).path("enabled").asBoolean()).isTrue();

        // A newly registered source has no connection test yet, so testEvidence is NO_TEST and
        // sourceVersion is "0:NONE"; after one update the same page reads "1:NONE", so the number
        // before the colon follows the source's version.
        JsonNode p01 = context("P01", source);
        assertThat(p01.path("origin").asString()).isEqualTo("OWNER_READ");
        assertThat(p01.at("/facts/testEvidence").asString()).isEqualTo("NO_TEST");
        assertThat(p01.path("sourceVersion").asString()).isEqualTo("0:NONE");
        JsonNode p02 = context("P02", node);
        assertThat(p02.at("/facts/declaredRole").asString()).isEqualTo("MASTER");
        // For a collection node the page's sourceVersion is the node's own version fact.
        assertThat(p02.path("sourceVersion").asString()).isEqualTo(p02.at("/facts/version").asString());
        assertThat(context("P03", "seatunnel").at("/facts/availabilityStatus").asString()).isEqualTo("PLATFORM_ONLY");

        // The rejected reply has only a status field and no answer, and assertSchemaRejected
        // expects it refused.
        var answers = AssistantCalls.threeWays(context, model, () -> explain("P01", source, p01, "testEvidence"),
                EXPLANATION, reply("{\"status\":\"VERIFIED\"}"));
        assertThat(answers.valid().path("state").asString()).isEqualTo("EXPLAINED");
        assertThat(answers.valid().at("/evidence/facts/testEvidence").asString()).isEqualTo("NO_TEST");
        // The model input carries the fact value and the reference in the form "P01/" + source id.
        assertThat(AssistantCalls.sentInput(model)).contains("NO_TEST").contains("P01/" + source);
        assertSchemaRejected(answers.rejected());
    }

    @Test
    void explainsAPageOfEachOtherGroupFromItsOwner() {
        // Each row gives page id, object reference and the sourceVersion the test expects that
        // page to report.
        for (String[] page : new String[][] {{"P09", "9101", "4"}, {"P33", "3301", "2"}, {"P70", "7001", "5"}}) {
            assertThat(ok("GET", PAGES + page[0] + "/schema", null).at("/page/id").asString()).isEqualTo(page[0]);
            JsonNode evidence = context(page[0], page[1]);
            assertThat(evidence.path("sourceVersion").asString()).isEqualTo(page[2]);
            // The loop calls explain directly, not threeWays, so exactly one reply is queued
            // before each call.
            model.queue(ModelProviderStandIn.Reply.content(EXPLANATION));
            JsonNode answer = explain(page[0], page[1], evidence, "status");
            assertThat(answer.path("state").asString()).as(page[0]).isEqualTo("EXPLAINED");
            // The answer's evidence repeats the status fact of the reading it was bound to.
            assertThat(answer.at("/evidence/facts/status")).isEqualTo(evidence.at("/facts/status"));
        }
    }

    @Test
    void refusesUnknownPagesAndObjectsAndCallersWithoutThePagePurpose() {
        // An unknown page answers 400 with code 116401, and unknown objects on a known page also
        // answer 400.
        Response unknownPage = call("GET", PAGES + "P99/schema", admin, null);
        assertThat(unknownPage.status()).isEqualTo(400);
        assertThat(unknownPage.body().path("code").asInt()).isEqualTo(116401);
        assertThat(call("POST", PAGES + "P09/context", admin, "{\"reference\":\"9999\"}").status()).isEqualTo(400);
        assertThat(call("POST", PAGES + "P01/context", admin, "{\"reference\":\"999999999\"}").status()).isEqualTo(400);

        // The guest gets 403 with code 116403; none of these refusals reaches the model.
        String guest = login("guest", "guest123");
        Response refused = call("POST", PAGES + "P33/context", guest, "{\"reference\":\"3301\"}");
        assertThat(refused.status()).isEqualTo(403);
        assertThat(refused.body().path("code").asInt()).isEqualTo(116403);
        assertThat(model.received()).isEmpty();
    }

    @Test
    void noAnswerIsGivenOnAContextThatChangedSinceItWasRead() {
        String source = registeredSource();
        JsonNode read = context("P01", source);
        // Rewrites the source with a new name and an empty password, inserting "version":0 at the
        // start of the JSON; after this the source reads as version 1.
        ok("PUT", SOURCES + "/" + source, source("page-" + UUID.randomUUID()).replace("\"datagov\"}", "\"\"}")
                        .replaceFirst("\\{", "{\"version\":0,"), "Idempotency-Key", CollectionNodeJobsTest.key(),
                CollectionNodeJobsTest.HTTPS[0], CollectionNodeJobsTest.HTTPS[1]);

        // The explanation still carries the hash of the reading taken before the update, so the
        // answer is UNKNOWN with AI_CONTEXT_CHANGED, the evidence shows the current "1:NONE", and
        // the model is never called.
        JsonNode answer = explain("P01", source, read, "version");
        assertThat(answer.path("state").asString()).isEqualTo("UNKNOWN");
        assertThat(answer.path("code").asString()).isEqualTo("AI_CONTEXT_CHANGED");
        assertThat(answer.path("evidence").path("sourceVersion").asString()).isEqualTo("1:NONE");
        assertThat(model.received()).isEmpty();
    }

    @Test
    void formAssistantDraftsOnlyTheFieldsOfTheForm() {
        // Form P36 lists systemName as its first field; the valid reply fills definition, while
        // the rejected one sets systemCode.
        assertThat(ok("GET", AI + "form-assistance/P36", null).at("/page/fields/0/key").asString()).isEqualTo("systemName");
        var answers = threeWays("form-assistance/P36", body("prompt", "补充体系定义", "values",
                        Map.of("systemName", "企业数据标准体系")),
                reply("{\"definition\":\"覆盖客户与订单数据的企业级标准分类\"}"), reply("{\"systemCode\":\"STD\"}"));
        assertThat(answers.valid().at("/candidate/definition").asString()).startsWith("覆盖");
        assertThat(AssistantCalls.sentInput(model)).contains("企业数据标准体系");
        assertSchemaRejected(answers.rejected());
    }

    @Test
    void structuredFormAssistantChecksCandidatesAgainstTheForm() {
        // The schema of P44_SOURCE reports pageId P44; the valid reply gives method, unit and
        // interval, while the rejected one gives only collectionMethod FTP.
        assertThat(ok("GET", AI + "structured-form-assist/P44_SOURCE/schema", null).at("/form/pageId").asString())
                .isEqualTo("P44");
        var answers = threeWays("structured-form-assist/P44_SOURCE/candidates", body("prompt", "建议采集频率",
                        "values", Map.of("sourceName", "CRM客户")),
                reply("{\"collectionMethod\":\"API\",\"frequencyUnit\":\"HOURS\",\"frequencyInterval\":1}"),
                reply("{\"collectionMethod\":\"FTP\"}"));
        assertThat(answers.valid().at("/candidate/frequencyInterval").asInt()).isEqualTo(1);
        assertSchemaRejected(answers.rejected());
    }

    @Test
    void engineeringAssistantDraftsADataTestOnTheVerifiedContext() {
        // Verifies SELECTION first; its binding goes into the request as engineeringContext.
        JsonNode verified = ok("POST", AI + "engineering-context", SELECTION);
        var answers = threeWays("engineering-assistance/DATA_TEST", body("prompt", "校验订单表结构",
                        "configuration", Map.of("name", "订单结构测试"), "engineeringContext", binding(verified)),
                reply(test("7101", "amount", "DECIMAL")), reply(test("7101", "discount", "DECIMAL")));
        assertThat(answers.valid().at("/candidate/configuration/assertions/0/schema/fields/0/name").asString())
                .isEqualTo("amount");
        // The model input includes the verified context under verifiedEngineeringContext, together
        // with the structure text "customer".
        assertThat(AssistantCalls.sentInput(model)).contains("verifiedEngineeringContext").contains("customer");
        assertSchemaRejected(answers.rejected());
    }

    @Test
    void engineeringContextIsInspectedAndCandidatesValidatedAgainstIt() {
        JsonNode verified = ok("POST", AI + "engineering-context", SELECTION);
        // The hash is 64 lowercase hex characters; the three states come in document order, and
        // the last, RESTRICTED, belongs to 7102 per the SELECTION note.
        assertThat(verified.path("contextSha256").asString()).matches("[0-9a-f]{64}");
        assertThat(verified.path("facts").findValuesAsString("state")).containsExactly("AUTHORIZED", "AUTHORIZED", "RESTRICTED");
        String baseline = "{\"configuration\":{\"name\":\"订单结构测试\"}}";
        // A candidate that keeps the baseline name and targets 7101 with amount DECIMAL passes,
        // and the validated configuration is returned.
        JsonNode valid = ok("POST", AI + "engineering-context/validate", "{\"binding\":" + JSON.writeValueAsString(binding(verified))
                + ",\"baseline\":" + baseline + ",\"candidate\":" + test("7101", "amount", "DECIMAL") + "}");
        assertThat(valid.at("/configuration/target/targetId").asString()).isEqualTo("7101");

        // A field type the structure does not have, and a restricted table file, are refused.
        assertThat(call("POST", AI + "engineering-context/validate", admin, "{\"binding\":" + JSON.writeValueAsString(binding(verified))
                + ",\"baseline\":" + baseline + ",\"candidate\":" + test("7101", "amount", "STRING") + "}").status()).isEqualTo(400);
        // Same binding and baseline, but the target is table file 7102.
        assertThat(call("POST", AI + "engineering-context/validate", admin, "{\"binding\":" + JSON.writeValueAsString(binding(verified))
                + ",\"baseline\":" + baseline + ",\"candidate\":" + test("7102", "amount", "DECIMAL") + "}").status()).isEqualTo(400);
        // A binding of another reading of the context is no proof of the current one.
        Response changed = call("POST", AI + "engineering-context/validate", admin, "{\"binding\":{\"selection\":" + SELECTION
                + ",\"contextSha256\":\"" + "0".repeat(64) + "\"},\"baseline\":" + baseline + ",\"candidate\":" + baseline + "}");
        // 409 here, not the 400 of a refused candidate.
        assertThat(changed.status()).isEqualTo(409);
    }

    @Test
    void standardSystemStructureCandidatesFitTheSavedStructureAndTheDraft() {
        // Selection(201, 2) is only passed through to the request and to standardSystems.current.
        var selection = new StandardSystemAssistDirectory.Selection(201, 2);
        // Three categories in the draft; BASIC_TERM sits under BASIC, so BASIC is BASIC_TERM's
        // parent.
        JsonNode draft = JSON.readTree("""
                {"categories":[{"code":"BASIC","name":"基础标准","parentCode":null},
                 {"code":"BASIC_TERM","name":"术语标准","parentCode":"BASIC"},
                 {"code":"DATA_ELEMENT","name":"数据元标准","parentCode":null}]}""");
        // Candidate template with operation, code, name, parentCode, reason and two evidence keys.
        String candidate = "{\"operation\":\"%s\",\"code\":\"%s\",\"name\":\"%s\",\"parentCode\":\"%s\",\"reason\":\"%s\","
                + "\"evidenceKeys\":[\"SYSTEM\",\"C1\"]}";
        // The contextSha256 is taken from standardSystems.current for the same selection, tying
        // the request to that reading.
        var answers = threeWays("standard-system-structure", body("selection", selection,
                        "contextSha256", standardSystems.current(selection).contextSha256(), "draft", draft, "prompt", "补充分类"),
                reply("{\"candidates\":[" + candidate.formatted("ADD", "BASIC_CODE", "代码标准", "BASIC", "基础标准缺代码类")
                        + "," + candidate.formatted("UPDATE", "DATA_ELEMENT", "数据元标准", "BASIC", "归入基础标准") + "]}"),
                reply("{\"candidates\":[" + candidate.formatted("UPDATE", "BASIC", "基础标准", "BASIC_TERM", "成环") + "]}"));
        JsonNode candidates = answers.valid().path("candidates");
        assertThat(candidates.findValuesAsString("code")).containsExactly("BASIC_CODE", "DATA_ELEMENT");
        // The second accepted candidate, moving DATA_ELEMENT under BASIC, comes back with two
        // warnings.
        assertThat(candidates.get(1).path("warnings")).hasSize(2);
        // That system name is in neither the draft nor the prompt, so it reached the model through
        // the context read for the selection.
        assertThat(AssistantCalls.sentInput(model)).contains("企业数据标准体系");
        assertSchemaRejected(answers.rejected());
    }

    @Test
    void callersWithoutTheAssistantsPurposeAreRefused() {
        // The analyst is refused 403 by all four assistants, and none of these calls reaches the
        // model.
        String analyst = login("analyst", "analyst123");
        assertThat(call("GET", AI + "form-assistance/P36", analyst, null).status()).isEqualTo(403);
        assertThat(call("GET", AI + "structured-form-assist/P44_SOURCE/schema", analyst, null).status()).isEqualTo(403);
        assertThat(call("POST", AI + "engineering-assistance/DATA_TEST", analyst, body("prompt", "校验")).status())
                .isEqualTo(403);
        assertThat(call("POST", AI + "standard-system-structure", analyst, body("selection",
                new StandardSystemAssistDirectory.Selection(201, 2), "contextSha256", "a".repeat(64),
                "draft", Map.of("categories", List.of()), "prompt", "补充")).status()).isEqualTo(403);
        assertThat(model.received()).isEmpty();
    }
}
