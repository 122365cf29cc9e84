/*
 * These tests cover rules shared by the governance assistants, run through GovernanceAssistRuns
 * with an admin token. A model reply with an extra property or a non-object draft yields no
 * candidates. A context hash that changes while the model call is running yields UNKNOWN, and a
 * hash that is already stale is refused before the model. A user without the purpose or permission
 * is refused and the model is never called. ready rebuilds the runs helper before each test.
 */
package cn.bririro.datagov.integration.aiassistant;

import static cn.bririro.datagov.integration.aiassistant.GovernanceAssistRuns.body;
import static cn.bririro.datagov.integration.aiassistant.GovernanceAssistRuns.reply;
import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.governance.api.assetcatalog.AssetCatalogAssistDirectory;
import cn.bririro.datagov.governance.api.dataprofile.ProfileEvidenceDirectory;
import cn.bririro.datagov.governance.api.qualityissue.QualityIssueAssistDirectory;
import cn.bririro.datagov.integration.IntegrationTestSupport;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import stubs.hosts.governance.AssetCatalogAssistStandIn;
import stubs.hosts.governance.ProfileEvidenceStandIn;
import stubs.hosts.governance.QualityIssueAssistStandIn;
import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;

/** The rules the governance assistants rest on: the reply's schema, the context's hash and the purpose check. */
class GovernanceAssistRulesTest extends IntegrationTestSupport {
    /**
     * This is a valid asset-catalog reply. It is reused by the context-change test, once for the
     * call that races the change and once for the fresh call.
     */
    static final String CATALOG_REPLY = reply("{'candidates':[{'parentKey':'N1','catalogName':'客户等级',"
            + "'description':'','reason':'属于客户域','nodeKeys':['N1']}]}");

    @Autowired AssetCatalogAssistStandIn catalogs;
    @Autowired ProfileEvidenceStandIn profiles;
    @Autowired QualityIssueAssistStandIn issues;

    GovernanceAssistRuns runs;

    @BeforeEach
    void ready(@Autowired ApplicationContext context) {
        runs = new GovernanceAssistRuns(context, this::call, login("admin", "admin123"));
    }

    /**
     * Only the selection and hash vary between catalog requests; the name, description and prompt
     * stay fixed.
     */
    private String catalogBody(AssetCatalogAssistDirectory.Selection selection, String sha) {
        return body("selection", selection, "contextSha256", sha, "catalogName", "客户等级", "description", "",
                "prompt", "建议父目录");
    }

    @Test
    void aReplyOutsideTheDraftSchemaGivesNoCandidates() {
        var selection = new ProfileEvidenceDirectory.Selection(181, List.of("customer_name"));
        String body = body("selection", selection, "contextSha256", profiles.current(selection).contextSha256(),
                "prompt", "解释");
        // A finding with the extra "rule" property gives AI_RESPONSE_SCHEMA_INVALID and no
        // findings.
        JsonNode extra = runs.post("profile-evidence", body, reply("{'findings':[{'columnKey':'C1','explanation':'空值少',"
                + "'reviewHint':'核对','rule':'NOT NULL'}]}"));
        assertThat(extra.path("code").asString()).isEqualTo("AI_RESPONSE_SCHEMA_INVALID");
        assertThat(extra.path("findings")).isEmpty();
        // A bare JSON string instead of an object fails with a separate code,
        // AI_RESPONSE_DRAFT_SCHEMA_INVALID.
        JsonNode notObject = runs.post("profile-evidence", body, reply("'空值少'"));
        assertThat(notObject.path("state").asString()).isEqualTo("FAILED");
        assertThat(notObject.path("code").asString()).isEqualTo("AI_RESPONSE_DRAFT_SCHEMA_INVALID");
    }

    @Test
    void aContextThatChangedBeforeOrDuringTheCallIsNotAnswered() throws Exception {
        var selection = new AssetCatalogAssistDirectory.Selection("CREATE", List.of(11L, 12L));
        String seen = catalogs.current(selection).contextSha256();
        runs.model.queue(new ModelProviderStandIn.Reply(CATALOG_REPLY, 200, null, 1500));
        CompletableFuture<Response> running = CompletableFuture.supplyAsync(
                () -> runs.call("asset-catalog", runs.admin, catalogBody(selection, seen)));
        for (int i = 0; i < 100 && runs.model.received().isEmpty(); i++) Thread.sleep(50);
        // Renaming the first catalog node changes the context, so its contextSha256 no longer
        // matches the one that was seen.
        runs.seed.set("/catalog/nodes/0/name", "客户主题域");
        JsonNode changed = running.get().body().path("data");
        assertThat(changed.path("state").asString()).isEqualTo("UNKNOWN");
        assertThat(changed.path("code").asString()).isEqualTo("CATALOG_CONTEXT_CHANGED");
        assertThat(changed.path("candidates")).isEmpty();

        // Resending the old hash is now refused with 400. The model count below, 2, shows that
        // this call never reached the model: only the raced call and the fresh call did.
        Response stale = runs.call("asset-catalog", runs.admin, catalogBody(selection, seen));
        assertThat(stale.status()).isEqualTo(400);
        String fresh = catalogs.current(selection).contextSha256();
        assertThat(fresh).isNotEqualTo(seen);
        assertThat(runs.post("asset-catalog", catalogBody(selection, fresh), CATALOG_REPLY).path("state").asString())
                .isEqualTo("DRAFT");
        assertThat(runs.model.received()).hasSize(2);
    }

    @Test
    void aUserWithoutThePurposeIsRefusedBeforeTheModelIsAsked() {
        String guest = login("guest", "guest123");
        var selection = new QualityIssueAssistDirectory.Selection(161, List.of(1L));
        // The guest is refused for lacking the purpose on the quality-issue route, which uses a
        // fingerprint, and for lacking the permission on the catalog route, which uses a
        // contextSha256.
        Response purpose = runs.call("quality-issue/candidates", guest, body("selection", selection,
                "fingerprint", issues.current(selection).fingerprint(), "prompt", "起草问题单"));
        assertThat(purpose.status()).isEqualTo(403);
        var catalog = new AssetCatalogAssistDirectory.Selection("CREATE", List.of(11L));
        Response permission = runs.call("asset-catalog", guest,
                catalogBody(catalog, catalogs.current(catalog).contextSha256()));
        assertThat(permission.status()).isEqualTo(403);
        // An empty received list shows that both refusals happened before any model call.
        assertThat(runs.model.received()).isEmpty();
    }
}
