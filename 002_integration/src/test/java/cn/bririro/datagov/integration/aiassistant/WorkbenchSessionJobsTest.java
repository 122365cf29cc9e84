/*
 * Drives the AI workbench's HTTP routes and two Dubbo services end to end as signed-in users,
 * covering sessions, SQL turns, save intents, tools, memories, object contexts and attachment
 * scope. Each test queues model replies before the call that consumes them, then checks both the
 * HTTP result and the requests the model received. Session writes carry the version the caller
 * expects, so every hard-coded version in a test counts the writes made before it; adding or
 * removing a step shifts all later numbers. Before each test the inherited setup resets the model,
 * switches the provider on and signs admin in.
 */
package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.integration.api.aiassistant.WorkbenchAttachmentSessionScope;
import cn.bririro.datagov.integration.api.aiassistant.WorkbenchToolDirectory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;

/** SQL sessions (A5–A7), tools (A11), knowledge (A12), memories (A13), object contexts (A15), session scope (A16). */
class WorkbenchSessionJobsTest extends WorkbenchTestSupport {

    /**
     * Wraps the SQL in the JSON answer a turn expects, with a fixed answer and name; the SQL is
     * spliced in unescaped, so it must hold no double quote or backslash.
     */
    private static ModelProviderStandIn.Reply sql(String sql) {
        return ModelProviderStandIn.Reply.content("{\"answer\":\"按月汇总\",\"name\":\"月度订单\",\"sql\":\"" + sql + "\"}");
    }

    /**
     * Picks the turn whose id equals the request id; when none matches, a missing node comes back,
     * so chained path calls give empty values and the assertions fail on content rather than with
     * an exception.
     */
    private JsonNode turn(JsonNode session, String requestId) {
        for (JsonNode turn : session.path("turns")) if (turn.path("id").asString().equals(requestId)) return turn;
        return JSON.missingNode();
    }

    @Test
    void sessionsAreCreatedListedReadSetForkedAndDrafted() {
        assertThat(ok("GET", WB + "/capability", admin, null).path("enabled").asBoolean()).isTrue();
        String s = session();
        // A new session starts at version 0; the settings update below passes 0 and moves it to 1.
        assertThat(ok("POST", WB + "/sessions", admin, "{\"id\":\"" + s + "\",\"title\":\"订单分析\"}").path("version").asLong()).isZero();
        assertThat(ok("GET", WB + "/sessions?scenario=SQL", admin, null).findValuesAsString("id")).contains(s);
        JsonNode set = ok("PUT", WB + "/sessions/" + s + "/settings", admin,
                "{\"version\":0,\"title\":\"订单月报\",\"scenario\":\"ANALYSIS\",\"status\":\"ACTIVE\"}");
        assertThat(set.path("scenario").asString()).isEqualTo("ANALYSIS");
        // Written at version 1, the draft moves the session to 2; sending the same body again
        // still names 1, so the stale version gets 409.
        String draft = "{\"version\":1,\"name\":\"月度订单\",\"sql\":\"SELECT order_month FROM dwd.orders\"}";
        assertThat(ok("PUT", WB + "/sessions/" + s + "/draft", admin, draft).path("version").asLong()).isEqualTo(2);
        assertThat(call("PUT", WB + "/sessions/" + s + "/draft", admin, draft).status()).isEqualTo(409);
        assertThat(ok("GET", WB + "/sessions/" + s, admin, null).path("name").asString()).isEqualTo("月度订单");
        // Forking names the parent's version 2 and yields a new session at version 0 that carries
        // the parent's SQL.
        String fork = id();
        JsonNode forked = ok("POST", WB + "/sessions/" + s + "/fork", admin,
                "{\"version\":2,\"id\":\"" + fork + "\",\"title\":\"订单月报分支\"}");
        assertThat(forked.path("version").asLong()).isZero();
        assertThat(forked.path("sql").asString()).isEqualTo("SELECT order_month FROM dwd.orders");

        // Another user's session behaves as absent; the permission and then the purpose are checked.
        var other = call("GET", WB + "/sessions/" + s, login("operator", "operator123"), null);
        assertThat(other.status()).isEqualTo(400);
        assertThat(other.body().path("msg").asString()).isEqualTo("会话不存在或无访问权限");
        assertThat(call("GET", WB + "/sessions", login("guest", "guest123"), null).status()).isEqualTo(403);
        String analyst = login("analyst", "analyst123");
        // The analyst may list (200) but gets 403 on create, so listing and creating are granted
        // separately.
        assertThat(call("GET", WB + "/sessions", analyst, null).status()).isEqualTo(200);
        assertThat(call("POST", WB + "/sessions", analyst, "{\"id\":\"" + id() + "\",\"title\":\"x\"}").status()).isEqualTo(403);
    }

    @Test
    void sqlCandidateIsGeneratedFromKnowledgeAndRulesRatedAndStopped() {
        String s = session();
        // The Chinese query is URL-encoded; the first hit's id, version, fragmentId and hash form
        // the reference the turn cites.
        JsonNode fragment = ok("GET", WB + "/knowledge?q=" + URLEncoder.encode("有效订单", StandardCharsets.UTF_8), admin, null).get(0);
        assertThat(fragment.path("text").asString()).startsWith("有效订单指");
        String ref = "{\"id\":\"" + fragment.path("id").asString() + "\",\"version\":" + fragment.path("version").asLong()
                + ",\"fragmentId\":" + fragment.path("fragmentId").asInt() + ",\"hash\":\"" + fragment.path("hash").asString() + "\"}";
        String r = id();
        // Queued before the turn so the model call inside the POST consumes this reply.
        model.queue(sql("SELECT order_month, COUNT(*) FROM dwd.orders GROUP BY order_month"));
        // Posted at version 0, the turn leaves the session at 2, which is why the feedback below
        // sends 2.
        JsonNode done = ok("POST", WB + "/sessions/" + s + "/turns", admin,
                "{\"requestId\":\"" + r + "\",\"version\":0,\"prompt\":\"按月统计有效订单数\",\"knowledgeRefs\":[" + ref + "]}");
        assertThat(turn(done, r).path("state").asString()).isEqualTo("DRAFT");
        assertThat(turn(done, r).path("sql").asString()).startsWith("SELECT order_month");
        assertThat(turn(done, r).path("ruleRefs")).isNotEmpty();
        // The second message of the request the model got must carry both the cited fragment's
        // text and the organization rule, so knowledge and rules both reach the prompt.
        String sent = JSON.readTree(model.received().getFirst()).path("messages").get(1).path("content").asString();
        assertThat(sent).contains("有效订单指状态为已支付").contains("禁止使用 SELECT *");

        // Feedback is stored under the turn's request id and moves the session from 2 to 3.
        JsonNode rated = ok("POST", WB + "/sessions/" + s + "/turns/" + r + "/feedback", admin,
                "{\"version\":2,\"rating\":\"USEFUL\",\"category\":\"准确\",\"comment\":\"可用\"}");
        assertThat(rated.path("feedback").path(r).path("rating").asString()).isEqualTo("USEFUL");

        String broken = id();
        // A reply with SELECT * breaks the rule sent in the prompt; the POST still succeeds but
        // the turn records the violation code, and the session ends at 5.
        model.queue(sql("SELECT * FROM dwd.orders"));
        JsonNode refused = ok("POST", WB + "/sessions/" + s + "/turns", admin,
                "{\"requestId\":\"" + broken + "\",\"version\":3,\"prompt\":\"列出订单\"}");
        assertThat(turn(refused, broken).path("code").asString()).isEqualTo("ORGANIZATION_RULE_VIOLATION");

        // A stopped turn drops the answer that arrives later; stopping a finished turn changes nothing.
        String late = id();
        // The reply is delayed 1500 ms so the turn is still PENDING when the stop arrives.
        model.queue(new ModelProviderStandIn.Reply("{\"answer\":\"晚到\",\"name\":null,\"sql\":null}", 200, null, 1500));
        // Runs on another thread because the POST blocks until the delayed reply returns.
        CompletableFuture<Response> running = CompletableFuture.supplyAsync(() -> call("POST", WB + "/sessions/" + s + "/turns",
                admin, "{\"requestId\":\"" + late + "\",\"version\":5,\"prompt\":\"再想想\"}"));
        // Polls until the late turn shows PENDING, so the stop acts on a running turn instead of
        // racing its creation.
        awaitPending(() -> turn(ok("GET", WB + "/sessions/" + s, admin, null), late));
        assertThat(turn(ok("POST", WB + "/sessions/" + s + "/turns/" + late + "/stop", admin, null), late).path("state").asString())
                .isEqualTo("STOPPED");
        // When the delayed answer finally arrives, the original POST reports the discarded-result
        // code instead of applying it.
        assertThat(turn(running.join().body().path("data"), late).path("code").asString()).isEqualTo("AI_RESULT_DISCARDED");
        // Stopping the already finished first turn leaves the session at 7, the version the
        // preceding steps left, and the turn stays DRAFT.
        JsonNode again = ok("POST", WB + "/sessions/" + s + "/turns/" + r + "/stop", admin, null);
        assertThat(again.path("version").asLong()).isEqualTo(7);
        assertThat(turn(again, r).path("state").asString()).isEqualTo("DRAFT");
    }

    @Test
    void sqlDraftIsSavedThroughAnIntentThenLinkedToItsCode() {
        String s = session();
        // The draft at version 0 moves the session to 1, the version the first intent names.
        ok("PUT", WB + "/sessions/" + s + "/draft", admin, "{\"version\":0,\"name\":\"月度订单\",\"sql\":\"SELECT order_month FROM dwd.orders\"}");
        // Preparing an intent returns phase READY and a rules binding of 64 lowercase hex
        // characters.
        JsonNode prepared = ok("POST", WB + "/sessions/" + s + "/save-intent", admin, "{\"version\":1}").path("saveIntent");
        assertThat(prepared.path("phase").asString()).isEqualTo("READY");
        assertThat(prepared.path("rulesBinding").asString()).matches("[0-9a-f]{64}");
        // Releasing by intent id at version 2 clears saveIntent to null, so a fresh intent can be
        // prepared at 3.
        String released = "{\"version\":2,\"intentId\":\"" + prepared.path("id").asString() + "\"}";
        assertThat(ok("POST", WB + "/sessions/" + s + "/save-intent/release", admin, released).path("saveIntent").isNull()).isTrue();
        String intent = ok("POST", WB + "/sessions/" + s + "/save-intent", admin, "{\"version\":3}").path("saveIntent").path("id").asString();
        // Claiming at version 4 moves the intent to SUBMITTED before it is linked to a code below.
        assertThat(ok("POST", WB + "/sessions/" + s + "/save-intent/claim", admin, "{\"version\":4,\"intentId\":\"" + intent + "\"}")
                .path("saveIntent").path("phase").asString()).isEqualTo("SUBMITTED");
        // Derived from the clock so each run links a different code id and the origins lookup
        // finds this session alone.
        String code = String.valueOf(System.nanoTime() % 1_000_000_000_000L + 1);
        // The link names intent and code but no session version; the next draft passes 6, so claim
        // and link together took the session from 4 to 6.
        JsonNode linked = ok("POST", WB + "/sessions/" + s + "/code-reference", admin,
                "{\"intentId\":\"" + intent + "\",\"codeId\":\"" + code + "\",\"codeVersion\":1}");
        assertThat(linked.path("codeReference").path("codeId").asString()).isEqualTo(code);
        assertThat(ok("GET", WB + "/origins?type=SQL&objectId=" + code, admin, null).findValuesAsString("sessionId")).containsExactly(s);

        // Lowercase select * passes the draft save but is refused when the intent is prepared,
        // with 400 and the rule text.
        ok("PUT", WB + "/sessions/" + s + "/draft", admin, "{\"version\":6,\"name\":\"全部订单\",\"sql\":\"select * from dwd.orders\"}");
        var refused = call("POST", WB + "/sessions/" + s + "/save-intent", admin, "{\"version\":7}");
        assertThat(refused.status()).isEqualTo(400);
        assertThat(refused.body().path("msg").asString()).contains("禁止使用 SELECT *");
    }

    @Test
    void toolsAreListedOnTheRouteAndOverDubboForTheCallingUser() {
        assertThat(ok("GET", WB + "/tools", admin, null).findValuesAsString("type")).contains("BUSINESS_TERM", "SCHEDULE");
        // Dubbo proxy for service version 1.0.0; as runs the call signed in as the given user.
        WorkbenchToolDirectory directory = dubbo(WorkbenchToolDirectory.class, null, "1.0.0");
        var tools = as(admin, directory::tools);
        // The SQL tool is expected last, with name and sql as its fields in that order.
        WorkbenchToolDirectory.Tool sql = tools.getLast();
        assertThat(sql.type()).isEqualTo("CODE_SQL");
        assertThat(sql.fields()).extracting(WorkbenchToolDirectory.Field::path).containsExactly("name", "sql");
        // Exactly one MODEL_REPOSITORY tool, marked as a business write.
        assertThat(tools).filteredOn(t -> t.type().equals("MODEL_REPOSITORY")).singleElement()
                .satisfies(t -> assertThat(t.risk()).isEqualTo("BUSINESS_WRITE"));
        // The analyst's call fails, surfacing from the proxy as a RuntimeException.
        assertThatThrownBy(() -> as(login("analyst", "analyst123"), directory::tools)).isInstanceOf(RuntimeException.class);
    }

    @Test
    void memoriesAreAddedEditedDeletedAndSwitched() {
        String first = id(), second = id();
        // Each call gets a fresh requestId, while id and version name the memory being changed.
        String body = "{\"requestId\":\"%s\",\"id\":\"%s\",\"version\":%d,\"category\":\"TERM\",\"title\":\"订单口径\",\"content\":\"%s\"}";
        ok("POST", WB + "/memories", admin, body.formatted(id(), first, 0, "订单金额指实付金额"));
        JsonNode two = ok("POST", WB + "/memories", admin, body.formatted(id(), second, 0, "按自然月统计"));
        assertThat(two.findValuesAsString("id")).contains(first, second);
        // Both creates passed 0; editing the first at 0 raises it to 1, which its delete must
        // name, while the unedited second is deleted at 0.
        JsonNode edited = ok("PUT", WB + "/memories/" + first, admin, body.formatted(id(), first, 0, "实付金额不含运费"));
        assertThat(edited.findValuesAsString("content")).contains("实付金额不含运费");
        ok("DELETE", WB + "/memories/" + second, admin, "{\"requestId\":\"" + id() + "\",\"version\":0}");
        JsonNode left = ok("DELETE", WB + "/memories/" + first, admin, "{\"requestId\":\"" + id() + "\",\"version\":1}");
        assertThat(left.findValuesAsString("id")).doesNotContain(first, second);
        // The settings switch reuses the top-level version the last delete returned, separate from
        // the per-memory versions.
        JsonNode on = ok("PUT", WB + "/memories/settings", admin,
                "{\"requestId\":\"" + id() + "\",\"version\":" + left.path("version").asLong() + ",\"enabled\":true}");
        assertThat(on.path("enabled").asBoolean()).isTrue();
    }

    @Test
    void objectContextsOfEachDomainAreReadAndVerified() {
        // A term read may narrow the fields and give a reason; content holds the chosen fields and
        // reference records the object version, here 4.
        JsonNode term = ok("POST", WB + "/object-contexts/read", admin,
                "{\"type\":\"BUSINESS_TERM\",\"objectId\":\"1001\",\"fields\":[\"termName\",\"definition\"],\"reason\":\"口径参考\"}");
        assertThat(term.path("content").path("termName").asString()).isEqualTo("有效订单");
        JsonNode reference = term.path("reference");
        assertThat(reference.path("version").asLong()).isEqualTo(4);
        // Dataset fields arrive under content.
        assertThat(ok("POST", WB + "/object-contexts/read", admin, "{\"type\":\"DATASET\",\"objectId\":\"2001\"}")
                .path("content").path("datasetCode").asString()).isEqualTo("ORDER_DETAIL");
        // A lakehouse layer's name sits at the top level, not under content.
        assertThat(ok("POST", WB + "/object-contexts/read", admin, "{\"type\":\"LAKEHOUSE_LAYER\",\"objectId\":\"3001\"}")
                .path("name").asString()).isEqualTo("明细层");
        // The copy's version is lowered to 3; the replace relies on the serialized reference
        // holding exactly "version":4.
        String stale = reference.toString().replace("\"version\":4", "\"version\":3");
        // Each reference is answered in request order: the real one CURRENT, the lowered copy
        // STALE.
        JsonNode verified = ok("POST", WB + "/object-contexts/verify", admin, "[" + reference + "," + stale + "]");
        assertThat(verified.findValuesAsString("state")).containsExactly("CURRENT", "STALE");
    }

    @Test
    void attachmentSessionScopeIsConfirmedOverDubboForTheOwnerOnly() throws Exception {
        String s = session();
        WorkbenchAttachmentSessionScope scope = dubbo(WorkbenchAttachmentSessionScope.class, null, "1.0.0");
        // As owner, requiring edit access returns admin's user id 1 and department 100 with
        // editing true.
        var granted = as(admin, () -> scope.require(s, true));
        assertThat(granted.userId()).isEqualTo(1L);
        assertThat(granted.departmentId()).isEqualTo(100L);
        assertThat(granted.editing()).isTrue();
        // Another user is refused even for read-only access.
        assertThatThrownBy(() -> as(login("operator", "operator123"), () -> scope.require(s, false)))
                .isInstanceOf(RuntimeException.class);

        // The governance side asks this scope before it hands out a session attachment; such a session can't be forked.
        String text = "本期报表按自然月统计有效订单数与订单金额。";
        // The text's hash is sent as the reference hash with the SESSION_ATTACHMENT source.
        String hash = sha256(text);
        model.queue(sql("SELECT order_month FROM dwd.orders"));
        ok("POST", WB + "/sessions/" + s + "/turns", admin, "{\"requestId\":\"" + id() + "\",\"version\":0,\"prompt\":\"按附件统计\","
                + "\"knowledgeRefs\":[{\"id\":\"5d2f7a10-8c3e-4b6a-9f21-3e4d5c6b7a81\",\"version\":1,\"fragmentId\":1,\"hash\":\""
                + hash + "\",\"source\":\"SESSION_ATTACHMENT\"}]}");
        // The attachment text appears in the model's request, so the cited attachment was resolved
        // and its content passed on.
        assertThat(model.received().getFirst()).contains(text);
        // Version 2 is current after the turn, so the 409 comes from the attachment, not from a
        // stale version.
        assertThat(call("POST", WB + "/sessions/" + s + "/fork", admin, "{\"version\":2,\"id\":\"" + id() + "\",\"title\":\"分支\"}")
                .status()).isEqualTo(409);
    }
}
