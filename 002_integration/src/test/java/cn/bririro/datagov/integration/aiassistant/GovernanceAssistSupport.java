package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import stubs.hosts.governance.GovernanceSeed;
import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;

/** The governance assistants' runs: the provider on the model stand-in, the seeded governance objects, admin's token. */
abstract class GovernanceAssistSupport extends IntegrationTestSupport {
    static final String AI = "/api/integration/v1/ai/";

    @Autowired ModelProviderStandIn model;
    @Autowired GovernanceSeed seed;
    @Autowired AiProviderService providers;
    @Value("${datagov.ai-network.private-endpoints[0].endpoint}") String endpoint;
    @Value("${stubs.model.api-key}") String apiKey;
    String admin;

    @BeforeEach
    void ready() {
        model.reset();
        AiProviderApi.ProviderView view = providers.current(1L);
        if (!view.enabled() || !view.secretConfigured()) provider(true);
        admin = login("admin", "admin123");
    }

    @AfterEach
    void restoreSeed() throws java.io.IOException {
        seed.reset();
    }

    void provider(boolean enabled) {
        providers.save(1L, new AiProviderApi.ProviderCommand(enabled, null, "test-model", endpoint, 5,
                enabled ? apiKey.toCharArray() : null, false, providers.current(1L).version()));
    }

    /** A request body: a fresh requestId and the given name, value pairs (records and dates as JSON). */
    static String body(Object... pairs) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("requestId", UUID.randomUUID().toString());
        for (int i = 0; i + 1 < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        return JSON.writeValueAsString(body);
    }

    /** The model's reply: a short answer and the draft, written with ' for ". */
    static String reply(String draft) {
        return "{\"answer\":\"说明\",\"draft\":" + draft.replace('\'', '"') + "}";
    }

    JsonNode post(String path, String body, String reply) {
        if (reply != null) model.queue(ModelProviderStandIn.Reply.content(reply));
        Response response = call("POST", AI + path, admin, body);
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.body().path("data");
    }

    /**
     * The assistant's three runs on one request: a reply its code takes, one it rejects, and the provider off (the
     * model is not asked). Answers the data of the first.
     */
    JsonNode threeRuns(String path, String body, String valid, String rejected) {
        JsonNode taken = post(path, body, reply(valid));
        assertThat(taken.path("state").asString()).as(taken.toString()).isEqualTo("DRAFT");
        JsonNode refused = post(path, body, reply(rejected));
        assertThat(refused.path("state").asString()).isEqualTo("FAILED");
        assertThat(refused.path("code").asString()).isEqualTo("AI_RESPONSE_SCHEMA_INVALID");
        provider(false);
        try {
            JsonNode off = post(path, body, null);
            assertThat(off.path("state").asString()).isEqualTo("DISABLED");
            assertThat(off.path("code").asString()).isEqualTo("AI_DISABLED");
        } finally {
            provider(true);
        }
        assertThat(model.received()).hasSize(2);
        return taken;
    }
}
