package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

import stubs.hosts.governance.GovernanceSeed;
import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The governance assistants' runs in a test of the shared context: the provider on the model stand-in, the seeded
 * governance objects, admin's token. A helper object, not a base class: another level of test classes would give
 * Spring another context key, and a second context can not start beside the first.
 */
final class GovernanceAssistRuns {
    static final String AI = "/api/integration/v1/ai/";
    private static final JsonMapper JSON = JsonMapper.builder().build();

    interface Caller {
        IntegrationTestSupport.Response call(String method, String path, String token, String body, String... headers);
    }

    final ModelProviderStandIn model;
    final GovernanceSeed seed;
    final String admin;
    private final AiProviderService providers;
    private final Caller caller;
    private final String endpoint;
    private final String apiKey;

    /** Reloads the seed, clears the model stand-in and switches the provider on when it is off. */
    GovernanceAssistRuns(ApplicationContext context, Caller caller, String admin) {
        model = context.getBean(ModelProviderStandIn.class);
        seed = context.getBean(GovernanceSeed.class);
        providers = context.getBean(AiProviderService.class);
        Environment env = context.getEnvironment();
        endpoint = env.getRequiredProperty("datagov.ai-network.private-endpoints[0].endpoint");
        apiKey = env.getRequiredProperty("stubs.model.api-key");
        this.caller = caller;
        this.admin = admin;
        seed.reset();
        model.reset();
        AiProviderApi.ProviderView view = providers.current(1L);
        if (!view.enabled() || !view.secretConfigured()) provider(true);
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

    /** The user content of the model request received first. */
    String firstPrompt() {
        return JSON.readTree(model.received().getFirst()).at("/messages/1/content").asString();
    }

    IntegrationTestSupport.Response call(String path, String token, String body) {
        return caller.call("POST", AI + path, token, body);
    }

    JsonNode post(String path, String body, String reply) {
        if (reply != null) model.queue(ModelProviderStandIn.Reply.content(reply));
        IntegrationTestSupport.Response response = call(path, admin, body);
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
