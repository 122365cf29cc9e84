/*
 * Drives the workbench REST API as admin through one suggestion batch over two term drafts. The
 * first item is generated from a queued model reply and adopted into its draft, then the batch is
 * stopped and resumed. Each change sends the version the previous call left: generating at 0
 * leaves 2, adopting leaves 3, and stopping leaves 4.
 */
package cn.bririro.datagov.integration.workbenchbatch;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.aiassistant.WorkbenchTestSupport;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/** Per-item suggestion batches over a session's business drafts. */
class WorkbenchBatchJobsTest extends WorkbenchTestSupport {

    @Test
    void batchItemIsGeneratedAndAdoptedThenTheBatchStopsAndResumes() {
        String s = session();
        String a = term(s, "ORDER_A"), b = term(s, "ORDER_B");
        // The candidate list holds both new drafts, which the batch then takes as items at draft
        // version 0.
        assertThat(ok("GET", WB + "/sessions/" + s + "/batch-candidates", admin, null).findValuesAsString("id")).contains(a, b);
        String batch = id();
        JsonNode created = ok("POST", WB + "/sessions/" + s + "/suggestion-batches", admin, "{\"id\":\"" + batch
                + "\",\"title\":\"术语定义\",\"prompt\":\"补充定义\",\"items\":[{\"draftId\":\"" + a + "\",\"draftVersion\":0},"
                + "{\"draftId\":\"" + b + "\",\"draftVersion\":0}]}").path("batch");
        // The batch starts ACTIVE with both items QUEUED; the batch's own state comes first in the
        // collected values.
        assertThat(created.findValuesAsString("state")).containsExactly("ACTIVE", "QUEUED", "QUEUED");
        assertThat(ok("GET", WB + "/sessions/" + s + "/suggestion-batches", admin, null).get(0).path("id").asString()).isEqualTo(batch);
        String item = created.path("items").get(0).path("id").asString();
        String path = WB + "/suggestion-batches/" + batch;

        // The generate call consumes the queued reply, which supplies the definition checked after
        // adoption.
        model.queue(termReply("ORDER_A", "A类订单"));
        JsonNode generated = ok("POST", path + "/items/" + item + "/generate", admin, "{\"version\":0}").path("batch");
        assertThat(generated.path("items").get(0).path("state").asString()).isEqualTo("DRAFT");
        assertThat(generated.path("items").get(0).path("candidateVersion").asLong()).isEqualTo(2);
        // Adoption records draft version 3, and the artifact's definition now holds the generated
        // text.
        JsonNode adopted = ok("POST", path + "/items/" + item + "/adopt", admin, "{\"version\":2,\"draftVersion\":2}").path("batch");
        assertThat(adopted.path("items").get(0).path("adoptedVersion").asLong()).isEqualTo(3);
        assertThat(ok("GET", WB + "/artifacts/" + a, admin, null).path("content").path("definition").asString()).isEqualTo("A类订单");

        assertThat(ok("POST", path + "/stop", admin, "{\"version\":3}").path("batch").path("state").asString()).isEqualTo("STOPPED");
        String second = created.path("items").get(1).path("id").asString();
        // While the batch is stopped, generating the second item answers 409 even at the current
        // version 4, which resume accepts next.
        assertThat(call("POST", path + "/items/" + second + "/generate", admin, "{\"version\":4}").status()).isEqualTo(409);
        assertThat(ok("POST", path + "/resume", admin, "{\"version\":4}").path("batch").path("state").asString()).isEqualTo("ACTIVE");
        // After resume, the adopted item stays ADOPTED_DRAFT, and an operator login is refused
        // access to the batch.
        assertThat(ok("GET", path, admin, null).path("items").get(0).path("state").asString()).isEqualTo("ADOPTED_DRAFT");
        assertThat(call("GET", path, login("operator", "operator123"), null).status()).isEqualTo(403);
    }
}
