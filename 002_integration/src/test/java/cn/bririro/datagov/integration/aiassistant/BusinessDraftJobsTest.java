/*
 * Exercises the workbench's business-term drafts over HTTP as the admin. A draft is created in a
 * session, edited, forked, taken through a save intent to a saved object, traced back by its
 * origin and revised; model turns on it are generated and stopped. Every write sends the draft
 * version it expects, and most accepted writes raise that version by one, so the literal versions
 * in the bodies trace the chain of calls. A stale version gets 409.
 */
package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;

/** Business drafts (A8), their generated candidates (A9), save intent and reference (A10) and origins (A14). */
class BusinessDraftJobsTest extends WorkbenchTestSupport {
    private static final String ART = WB + "/artifacts/";

    /**
     * Turn ids are the request ids. Returning a missing node instead of null lets callers chain
     * path() while the turn is not there yet.
     */
    private static JsonNode turn(JsonNode draft, String requestId) {
        for (JsonNode turn : draft.path("turns")) if (turn.path("id").asString().equals(requestId)) return turn;
        return JSON.missingNode();
    }

    @Test
    void draftIsCreatedEditedForkedSavedLinkedAndRevisedFromItsOriginal() {
        String s = session();
        String d = term(s, "VALID_ORDER");
        assertThat(ok("GET", ART + d, admin, null).path("type").asString()).isEqualTo("BUSINESS_TERM");
        assertThat(ok("GET", WB + "/sessions/" + s + "/artifacts", admin, null).get(0).path("id").asString()).isEqualTo(d);
        String edit = "{\"version\":0,\"title\":\"有效订单术语\",\"content\":{\"termCode\":\"VALID_ORDER\",\"termName\":\"有效订单\","
                + "\"definition\":\"状态为已支付且未全额退款的订单\"}}";
        JsonNode edited = ok("PUT", ART + d, admin, edit);
        assertThat(edited.path("version").asLong()).isEqualTo(1);
        assertThat(edited.path("revisions")).hasSize(1);
        // Resending the edit with version 0, after the draft moved to 1, is a conflict.
        assertThat(call("PUT", ART + d, admin, edit).status()).isEqualTo(409);
        var other = call("GET", ART + d, login("operator", "operator123"), null);
        // Another user gets the same message as for a missing draft.
        assertThat(other.body().path("msg").asString()).isEqualTo("草稿不存在或无访问权限");

        String fork = id(), target = id();
        // Forking into a new target session id creates that session with the given title. The
        // original draft stays at version 1.
        JsonNode forked = ok("POST", ART + d + "/fork", admin, "{\"id\":\"" + fork + "\",\"version\":1,\"title\":\"分支术语\","
                + "\"targetSessionId\":\"" + target + "\",\"newSessionTitle\":\"术语复核\"}");
        assertThat(forked.path("branchSource").path("draftId").asString()).isEqualTo(d);
        assertThat(ok("GET", WB + "/sessions/" + target, admin, null).path("title").asString()).isEqualTo("术语复核");

        // Each step raises the version by one: save-intent at 1 makes 2, release at 2 makes 3, a
        // new intent at 3 makes 4 and claim at 4 makes 5. The reference then makes 6, which
        // revise-original sends.
        String first = ok("POST", ART + d + "/save-intent", admin, "{\"version\":1}").path("intent").path("id").asString();
        assertThat(ok("POST", ART + d + "/save-intent/release", admin, "{\"version\":2,\"intentId\":\"" + first + "\"}")
                .path("intent").isNull()).isTrue();
        String intent = ok("POST", ART + d + "/save-intent", admin, "{\"version\":3}").path("intent").path("id").asString();
        assertThat(ok("POST", ART + d + "/save-intent/claim", admin, "{\"version\":4,\"intentId\":\"" + intent + "\"}")
                .path("intent").path("phase").asString()).isEqualTo("SUBMITTED");
        JsonNode linked = ok("POST", ART + d + "/reference", admin,
                "{\"intentId\":\"" + intent + "\",\"objectId\":\"1001\",\"objectVersion\":5}");
        assertThat(linked.path("reference").path("objectId").asString()).isEqualTo("1001");
        // Looking up origins by object type and id leads back to this draft.
        assertThat(ok("GET", WB + "/origins?type=BUSINESS_TERM&objectId=1001", admin, null).get(0).path("draftId").asString())
                .isEqualTo(d);

        String revision = id();
        JsonNode revised = ok("POST", ART + d + "/revise-original", admin,
                "{\"id\":\"" + revision + "\",\"version\":6,\"title\":\"修订有效订单\"}");
        // The revision targets the stored object and takes its content from it; businessDefinition
        // is a field this draft never had.
        assertThat(revised.path("updateTarget").path("objectVersion").asLong()).isEqualTo(4);
        assertThat(revised.path("content").path("businessDefinition").asString()).isEqualTo("用于订单量统计。");

        // A draft whose term code breaks the published rule is refused when its save intent is
        // asked for, with the rule's own message.
        var unfit = call("POST", ART + term(s, "bad_code") + "/save-intent", admin, "{\"version\":0}");
        assertThat(unfit.status()).isEqualTo(400);
        assertThat(unfit.body().path("msg").asString()).contains("术语编码须以大写字母开头");
    }

    @Test
    void draftCandidateIsGeneratedAndStopped() {
        String s = session();
        String d = term(s, "PAID_ORDER");
        String r = id();
        // The generating turn takes the draft from version 0 to 1, and stopping it takes it from 1
        // to 2.
        model.queue(termReply("PAID_ORDER", "已支付的订单"));
        JsonNode done = ok("POST", ART + d + "/turns", admin,
                "{\"requestId\":\"" + r + "\",\"version\":0,\"prompt\":\"补充定义\",\"context\":\"\"}");
        assertThat(turn(done, r).path("state").asString()).isEqualTo("DRAFT");
        assertThat(turn(done, r).path("content").path("definition").asString()).isEqualTo("已支付的订单");
        // The published constraints are sent to the model along with the prompt.
        assertThat(model.received().getFirst()).contains("publishedConstraints").contains("术语编码须以大写字母开头");
        assertThat(ok("POST", ART + d + "/turns/" + r + "/stop", admin, null).path("version").asLong()).isEqualTo(2);

        String late = id();
        // This reply is queued with further settings. The call runs on another thread, so the test
        // can wait for the turn to show as pending and stop it meanwhile.
        model.queue(new ModelProviderStandIn.Reply(termReply("PAID_ORDER", "晚到").content(), 200, null, 1500));
        CompletableFuture<Response> running = CompletableFuture.supplyAsync(() -> call("POST", ART + d + "/turns", admin,
                "{\"requestId\":\"" + late + "\",\"version\":2,\"prompt\":\"再补充\",\"context\":\"\"}"));
        awaitPending(() -> turn(ok("GET", ART + d, admin, null), late));
        assertThat(turn(ok("POST", ART + d + "/turns/" + late + "/stop", admin, null), late).path("state").asString())
                .isEqualTo("STOPPED");
        // When the running call finally answers, the stopped turn holds no content, so the reply
        // that came after the stop was not kept.
        assertThat(turn(running.join().body().path("data"), late).path("content").isNull()).isTrue();
    }
}
