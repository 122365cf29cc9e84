/*
 * Drives task plans through the workbench REST API as admin. Two term drafts become steps s1 and
 * s2, with s2 depending on s1. The plan is created, edited, given a model suggestion, confirmed
 * and claimed at s1, then stopped and resumed. Changes send the plan version and, where key() is
 * passed, an Idempotency-Key header, and reusing a key replays the earlier answer instead of
 * changing the plan again.
 */
package cn.bririro.datagov.integration.workbenchplan;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.aiassistant.WorkbenchTestSupport;

import org.junit.jupiter.api.Test;

import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;

/** Task plans over a session's drafts (P1) and the model's plan suggestions (P2). */
class TaskPlanJobsTest extends WorkbenchTestSupport {

    /**
     * Builds the plan JSON with two steps on drafts a and b at draft version 0, with s2 listing s1
     * in dependsOn. Only the title differs between create and edit.
     */
    private static String definition(String title, String a, String b) {
        String step = "{\"id\":\"%s\",\"title\":\"%s\",\"draftId\":\"%s\",\"draftVersion\":0,\"dependsOn\":%s,"
                + "\"inputSummary\":\"\",\"impactSummary\":\"\",\"budgetTokens\":0}";
        return "{\"title\":\"" + title + "\",\"intent\":\"先定义有效订单，再定义已支付订单\",\"questions\":[],\"steps\":["
                + step.formatted("s1", "有效订单", a, "[]") + "," + step.formatted("s2", "已支付订单", b, "[\"s1\"]")
                + "],\"maxTokens\":512}";
    }

    /**
     * Each call makes a new key, so a request is replayed only when the same array is reused, as
     * create is.
     */
    private static String[] key() { return new String[] {"Idempotency-Key", "plan-" + id()}; }

    @Test
    void planIsCreatedEditedSuggestedConfirmedClaimedStoppedAndResumed() {
        String s = session();
        String a = term(s, "PLAN_A"), b = term(s, "PLAN_B");
        assertThat(ok("GET", WB + "/sessions/" + s + "/plan-artifacts", admin, null).findValuesAsString("draftId")).contains(a, b);
        String plan = id();
        String[] create = key();
        String body = "{\"id\":\"" + plan + "\",\"definition\":" + definition("术语上线", a, b) + "}";
        JsonNode created = ok("POST", WB + "/sessions/" + s + "/plans", admin, body, create);
        // s1 has no dependency and starts READY, while s2 waits on s1.
        assertThat(created.path("steps").findValuesAsString("state")).containsExactly("READY", "WAITING_DEPENDENCY");
        // Posting the same body under the same key answers with version 0 again, so the repeat
        // changed nothing.
        assertThat(ok("POST", WB + "/sessions/" + s + "/plans", admin, body, create).path("plan").path("version").asLong()).isZero();
        String path = WB + "/plans/" + plan;
        assertThat(ok("GET", WB + "/sessions/" + s + "/plans", admin, null).get(0).path("plan").path("id").asString()).isEqualTo(plan);
        String edit = "{\"version\":0,\"definition\":" + definition("术语上线计划", a, b) + "}";
        // The edit at version 0 adds one revision. Sending it again under a new key conflicts
        // because the version has moved on.
        assertThat(ok("PUT", path, admin, edit, key()).path("plan").path("revisions")).hasSize(1);
        assertThat(call("PUT", path, admin, edit, key()).status()).isEqualTo(409);
        assertThat(call("GET", path, login("operator", "operator123"), null).status()).isEqualTo(403);

        String r = id();
        // The reply's summary is JSON inside a JSON string, hence the doubled escapes. It holds
        // the step order, s2 depending on s1, and one optional question, q1.
        model.queue(ModelProviderStandIn.Reply.content("{\"title\":\"补充澄清\",\"summary\":\"{\\\"order\\\":[\\\"s1\\\",\\\"s2\\\"],"
                + "\\\"dependencies\\\":{\\\"s2\\\":[\\\"s1\\\"]},\\\"questions\\\":[{\\\"id\\\":\\\"q1\\\",\\\"fieldPath\\\":"
                + "\\\"definition\\\",\\\"question\\\":\\\"是否扣除退款\\\",\\\"options\\\":[],\\\"required\\\":false}]}\"}"));
        // Suggesting at version 1 only records a generation marked REVIEW_REQUIRED. Applying it by
        // the same request id at version 3 adds question q1 to the definition.
        JsonNode suggested = ok("POST", path + "/suggestions", admin, "{\"version\":1,\"requestId\":\"" + r + "\",\"prompt\":\"检查依赖\"}");
        JsonNode generation = suggested.path("plan").path("generations").get(0);
        assertThat(generation.path("code").asString()).isEqualTo("REVIEW_REQUIRED");
        JsonNode applied = ok("POST", path + "/suggestions/apply", admin, "{\"version\":3,\"requestId\":\"" + r + "\"}", key());
        assertThat(applied.path("plan").path("definition").path("questions").get(0).path("id").asString()).isEqualTo("q1");

        // Confirming s1 returns a READY confirmation, and the claim must quote its id together
        // with the draft and draft version.
        JsonNode confirmation = ok("POST", path + "/steps/s1/confirm", admin, "{\"version\":4}", key());
        assertThat(confirmation.path("phase").asString()).isEqualTo("READY");
        String c = confirmation.path("id").asString();
        assertThat(ok("POST", path + "/steps/s1/claim", admin, "{\"confirmationId\":\"" + c + "\",\"draftId\":\"" + a
                + "\",\"draftVersion\":0}").path("phase").asString()).isEqualTo("SUBMITTED");
        // After the claim, the draft's intent carries the confirmation id.
        assertThat(ok("GET", WB + "/artifacts/" + a, admin, null).path("intent").path("id").asString()).isEqualTo(c);
        // Confirm and claim moved the plan from version 4 to 6; stop moves it to 7, and resume is
        // sent at 7.
        assertThat(ok("POST", path + "/stop", admin, "{\"version\":6}", key()).path("plan").path("status").asString()).isEqualTo("STOPPED");
        JsonNode resumed = ok("POST", path + "/resume", admin, "{\"version\":7}", key());
        // Resume returns the plan to DRAFT, with s1 waiting on its outcome and s2 still waiting on
        // s1.
        assertThat(resumed.path("plan").path("status").asString()).isEqualTo("DRAFT");
        assertThat(resumed.path("steps").findValuesAsString("state")).containsExactly("OUTCOME_PENDING", "WAITING_DEPENDENCY");
    }
}
