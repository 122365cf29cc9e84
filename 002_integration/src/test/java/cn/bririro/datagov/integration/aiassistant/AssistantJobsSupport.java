package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;

/** Runs an assistant route the three ways every assistant answers: a valid model reply, a rejected one, provider off. */
abstract class AssistantJobsSupport extends IntegrationTestSupport {
    @Autowired ModelProviderStandIn model;
    @Value("${datagov.ai-network.private-endpoints[0].endpoint}") String endpoint;
    @Value("${stubs.model.api-key}") String apiKey;
    private AiProviderApi providers;

    record Answers(JsonNode valid, JsonNode rejected, JsonNode disabled) {}

    /** Saves the provider on (with the stand-in's endpoint and key) or off, over Dubbo. */
    void provider(boolean enabled) {
        if (providers == null) providers = dubbo(AiProviderApi.class, null, null);
        providers.save(1L, new AiProviderApi.ProviderCommand(enabled, null, "test-model", endpoint, 5,
                enabled ? apiKey.toCharArray() : null, false, providers.current(1L).version()));
    }

    /** The data of a 200 answer to the admin's POST. */
    JsonNode post(String path, String body) {
        var response = call("POST", path, login("admin", "admin123"), body);
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.body().path("data");
    }

    /** Posts the body once per way; the provider is on again afterwards, and only the first two reached the model. */
    Answers threeWays(String path, String body, String valid, String rejected) {
        model.reset();
        provider(true);
        model.queue(ModelProviderStandIn.Reply.content(valid));
        JsonNode ok = post(path, body);
        model.queue(ModelProviderStandIn.Reply.content(rejected));
        JsonNode refused = post(path, body);
        provider(false);
        try {
            JsonNode off = post(path, body);
            assertThat(off.path("state").asString()).isEqualTo("DISABLED");
            assertThat(off.path("code").asString()).isEqualTo("AI_DISABLED");
            assertThat(model.received()).hasSize(2);
            return new Answers(ok, refused, off);
        } finally {
            provider(true);
        }
    }

    /** What the assistant sent the model as data in its first request. */
    String sentInput() {
        return JSON.readTree(model.received().getFirst()).path("messages").get(1).path("content").asString();
    }

    static void assertSchemaRejected(JsonNode answer) {
        assertThat(answer.path("state").asString()).isEqualTo("FAILED");
        assertThat(answer.path("code").asString()).isEqualTo("AI_RESPONSE_SCHEMA_INVALID");
    }
}
