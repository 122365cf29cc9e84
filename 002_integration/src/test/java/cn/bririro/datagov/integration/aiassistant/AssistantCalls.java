package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.context.ApplicationContext;

import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** What the assistant route tests share: each route is posted with a valid queued reply, a rejected one, the provider off. */
final class AssistantCalls {
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private AssistantCalls() {
    }

    record Answers(JsonNode valid, JsonNode rejected, JsonNode disabled) {}

    /** Posts once per way; the provider is on again afterwards, and only the first two reached the model. */
    static Answers threeWays(ApplicationContext context, ModelProviderStandIn model, Supplier<JsonNode> post,
            String valid, String rejected) {
        model.reset();
        AiProviderOn.save(context, true);
        model.queue(ModelProviderStandIn.Reply.content(valid));
        JsonNode ok = post.get();
        model.queue(ModelProviderStandIn.Reply.content(rejected));
        JsonNode refused = post.get();
        AiProviderOn.save(context, false);
        try {
            JsonNode off = post.get();
            assertThat(off.path("state").asString()).isEqualTo("DISABLED");
            assertThat(off.path("code").asString()).isEqualTo("AI_DISABLED");
            assertThat(model.received()).hasSize(2);
            return new Answers(ok, refused, off);
        } finally {
            AiProviderOn.save(context, true);
        }
    }

    /** What the assistant sent the model as data in its first request. */
    static String sentInput(ModelProviderStandIn model) {
        return JSON.readTree(model.received().getFirst()).path("messages").get(1).path("content").asString();
    }

    static void assertSchemaRejected(JsonNode answer) {
        assertThat(answer.path("state").asString()).isEqualTo("FAILED");
        assertThat(answer.path("code").asString()).isEqualTo("AI_RESPONSE_SCHEMA_INVALID");
    }

    /** The body with a fresh request id; the pages' selections go in as JSON. */
    static String body(Object... pairs) {
        var map = new LinkedHashMap<String, Object>();
        map.put("requestId", UUID.randomUUID().toString());
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return JSON.writeValueAsString(map);
    }

    /** A model reply carrying the draft. */
    static String reply(String draft) { return "{\"answer\":\"说明\",\"draft\":" + draft + "}"; }
}
