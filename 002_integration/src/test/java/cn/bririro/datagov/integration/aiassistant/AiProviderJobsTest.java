package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;

class AiProviderJobsTest extends IntegrationTestSupport {
    private static final String PROVIDER = "/api/integration/v1/ai/providers/current";
    private static final String EVIDENCE = PROVIDER + "/verification-evidence";
    /**
     * A title-and-summary reply, queued for the verify call and for each probe.
     */
    private static final String VERIFY_REPLY = "{\"title\":\"连接验证\",\"summary\":\"ok\"}";

    @Autowired ModelProviderStandIn model;
    @Autowired JdbcTemplate jdbc;
    /**
     * The first private endpoint in the network settings, so every save uses an address the
     * network policy lists.
     */
    @Value("${datagov.ai-network.private-endpoints[0].endpoint}") String endpoint;
    @Value("${stubs.model.api-key}") String apiKey;
    @Value("${datagov.m2.secret-root}") Path secretRoot;

    AiProviderApi api;

    @BeforeEach
    void connect() {
        api = dubbo(AiProviderApi.class, null, null);
        model.reset();
    }

    /** Saves the provider on, with the stand-in's key, over Dubbo. */
    private AiProviderApi.ProviderView enable() {
        // The save carries the version that current() reports. The view it returns holds the new
        // version, which a later save must send.
        return api.save(1L, new AiProviderApi.ProviderCommand(true, null, "test-model", endpoint, 5,
                apiKey.toCharArray(), false, api.current(1L).version()));
    }

    private String saveBody(long version) {
        // Holds the same fields as enable(), but as an HTTP body. The version must be the one just
        // read by GET, or the save does not match the stored provider.
        return "{\"enabled\":true,\"model\":\"test-model\",\"endpoint\":\"" + endpoint + "\",\"timeoutSeconds\":5,"
                + "\"apiKey\":\"" + apiKey + "\",\"version\":" + version + "}";
    }

    @Test
    void providerIsViewedSavedWithAManagedKeyAndVerified() throws Exception {
        String admin = login("admin", "admin123");
        long version = call("GET", PROVIDER, admin, null).body().path("data").path("version").asLong();

        // The same body is refused with 400 unless X-Forwarded-Proto says https.
        var refused = call("PUT", PROVIDER, admin, saveBody(version));
        assertThat(refused.status()).isEqualTo(400);
        var saved = call("PUT", PROVIDER, admin, saveBody(version), "X-Forwarded-Proto", "https").body().path("data");
        assertThat(saved.path("enabled").asBoolean()).isTrue();
        assertThat(saved.path("secretConfigured").asBoolean()).isTrue();
        assertThat(call("GET", PROVIDER, admin, null).body().path("data")).isEqualTo(saved);
        // Finds the ACTIVE key binding of the single CURRENT config row. Its ref is a file URI
        // under the managed directory.
        String ref = jdbc.queryForObject("SELECT b.secret_ref FROM dg_ai_provider_config p JOIN dg_secret_binding b"
                + " ON b.binding_id=p.secret_binding_id WHERE p.singleton_key='CURRENT' AND b.binding_status='ACTIVE'",
                String.class);
        assertThat(ref).startsWith("file:///managed/data-source/ai-provider/");
        assertThat(Files.readString(secretRoot.resolve(ref.substring(8, ref.indexOf('?'))))).isEqualTo(apiKey);
        // The network policy reports the saved endpoint as its first private endpoint.
        assertThat(call("GET", PROVIDER + "/network-policy", admin, null).body().path("data")
                .path("privateEndpoints").get(0).asString()).isEqualTo(saved.path("endpoint").asString());

        model.queue(ModelProviderStandIn.Reply.content(VERIFY_REPLY));
        var verified = call("POST", PROVIDER + "/verify", admin, null).body().path("data");
        assertThat(verified.path("available").asBoolean()).isTrue();
        assertThat(verified.path("code").asString()).isEqualTo("OK");
        JsonNode sent = JSON.readTree(model.received().getFirst());
        assertThat(sent.path("model").asString()).isEqualTo("test-model");
        assertThat(sent.path("max_tokens").asInt()).isEqualTo(128);
    }

    @Test
    void completionOverDubboRunsThroughTheProviderAndIsDisabledWhenOff() {
        var on = enable();
        model.queue(ModelProviderStandIn.Reply.content("{\"title\":\"周报\",\"summary\":\"本周无异常\"}"));
        var request = new AiProviderApi.CompletionRequest("plan-1", "TASK_PLAN", "生成周报草稿", "本周情况", "无", 256);

        var draft = api.complete(1L, request);
        assertThat(draft.status()).isEqualTo("DRAFT");
        assertThat(draft.title()).isEqualTo("周报");
        assertThat(draft.summary()).isEqualTo("本周无异常");
        assertThat(draft.usage().requestedModel()).isEqualTo("test-model");

        // Switching off sends no key, together with the version that the enabling save returned.
        api.save(1L, new AiProviderApi.ProviderCommand(false, null, "test-model", endpoint, 5, null, false,
                on.version()));
        var off = api.complete(1L, request);
        assertThat(off.status()).isEqualTo("DISABLED");
        assertThat(off.code()).isEqualTo("AI_DISABLED");
        // Only the first completion reached the model; the disabled one was answered without a
        // model request.
        assertThat(model.received()).hasSize(1);
    }

    /** With the provider on, the receipt of a probe the stand-in answers. */
    private JsonNode newReceipt(String admin, String id) {
        // Saves first, so the version that probe() reads is the one after this save.
        enable();
        model.queue(ModelProviderStandIn.Reply.content(VERIFY_REPLY));
        return probe(admin, id);
    }

    private JsonNode probe(String admin, String id) {
        // expectedProviderVersion is read fresh on every call, so a replay with the same id sends
        // the same version when no save came in between.
        String body = "{\"requestId\":\"" + id + "\",\"expectedProviderVersion\":" + api.current(1L).version() + "}";
        return call("POST", EVIDENCE, admin, body).body().path("data");
    }

    @Test
    void probeEvidenceIsCreatedOncePerRequestIdReplayedAndReadBack() {
        String admin = login("admin", "admin123");
        String id = UUID.randomUUID().toString();

        JsonNode receipt = newReceipt(admin, id);
        assertThat(receipt.path("state").asString()).isEqualTo("SUCCEEDED");
        assertThat(receipt.path("fingerprint").asString()).matches("[0-9a-f]{64}");
        // Posting the same request id again returns the identical receipt, and so does reading it
        // by id. The model still saw a single request, so the replay made no second model call.
        assertThat(probe(admin, id)).isEqualTo(receipt);
        assertThat(call("GET", EVIDENCE + "/" + id, admin, null).body().path("data")).isEqualTo(receipt);
        assertThat(model.received()).hasSize(1);
    }

    @Test
    void probeReceiptIsExplainedByTheModel() {
        String admin = login("admin", "admin123");
        String id = UUID.randomUUID().toString();
        String fingerprint = newReceipt(admin, id).path("fingerprint").asString();
        // The explain reply cites F3 and F4. The request below carries the fingerprint from the
        // probe's receipt.
        model.queue(ModelProviderStandIn.Reply.content("{\"answer\":\"说明\",\"draft\":{\"items\":[{\"factKeys\":"
                + "[\"F3\",\"F4\"],\"explanation\":\"本次有限验证按时返回了约定格式。\"}]}}"));

        var explained = call("POST", EVIDENCE + "/" + id + "/candidates", admin,
                "{\"fingerprint\":\"" + fingerprint + "\",\"prompt\":\"这次验证说明了什么\"}").body().path("data");
        assertThat(explained.path("state").asString()).isEqualTo("DRAFT");
        assertThat(explained.path("candidate").path("items").get(0).path("factKeys").toString())
                .isEqualTo("[\"F3\",\"F4\"]");
        // The model's second request, which comes after the probe's, holds the receipt facts in
        // its second message, with F3 mapped to the probe state SUCCEEDED.
        assertThat(JSON.readTree(model.received().get(1)).path("messages").get(1).path("content").asString())
                .contains("\"F3\":\"SUCCEEDED\"");
    }
}
