package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.secret.SecretProvisioner;
import cn.bririro.datagov.integration.secret.SecretRef;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import stubs.hosts.model.ModelProviderStandIn;
import stubs.hosts.model.ModelProviderStandIn.Reply;

/** The client against the provider stand-in: each layer of a reply it refuses, and the calls it never sends. */
class OpenAiCompatibleClientTest extends IntegrationTestSupport {
    @Autowired OpenAiCompatibleClient client;
    @Autowired SecretProvisioner secrets;
    @Autowired AiProviderSecretReferenceFactory references;
    @Autowired ModelProviderStandIn model;
    @Value("${datagov.ai-network.private-endpoints[0].endpoint}") String endpoint;
    @Value("${stubs.model.api-key}") String apiKey;

    SecretRef key;

    @BeforeEach
    void provisionKey() {
        model.reset();
        // Each call to next() yields a new reference. The missing-key test relies on this to get
        // one that was never provisioned.
        key = references.next();
        secrets.provision(key, apiKey.toCharArray());
    }

    @AfterEach
    void revokeKey() {
        secrets.revoke(key);
    }

    private OpenAiCompatibleClient.BusinessCandidate draft(String endpoint, String secretRef, int timeout) {
        // Every call sends the same instruction and a facts payload with an empty facts list. Only
        // the endpoint, the secret reference and the timeout vary between calls.
        return client.completeBusinessDraft(1L, new AiProviderRecord(1L, true, "OPENAI_COMPATIBLE", "test-model",
                endpoint, secretRef, null, timeout, "ENABLED", 1L), "说明所给资料", "{\"facts\":[]}");
    }

    private String code(Reply reply) {
        model.queue(reply);
        return draft(endpoint, key.value(), 5).code();
    }

    @Test
    void replyIsParsedIntoADraftAndEachMalformedLayerHasItsCode() {
        model.queue(Reply.content("{\"answer\":\"已说明\",\"draft\":{\"items\":[]}}"));
        var parsed = draft(endpoint, key.value(), 5);
        assertThat(parsed.state()).isEqualTo("DRAFT");
        assertThat(parsed.code()).isEqualTo("OK");
        assertThat(parsed.answer()).isEqualTo("已说明");
        assertThat(parsed.draft().has("items")).isTrue();

        // Each reply below fails at a different layer, checked from the outside in: a response
        // body that is not JSON, finish_reason length, HTTP 429, message content that is not JSON,
        // a draft that is an array instead of an object, and an answer whose text the output check
        // refuses.
        assertThat(code(new Reply(null, 200, "not json", 0))).isEqualTo("AI_RESPONSE_OUTER_JSON_INVALID");
        assertThat(code(new Reply(null, 200, "{\"choices\":[{\"finish_reason\":\"length\",\"message\":{\"content\":"
                + "\"{}\"}}]}", 0))).isEqualTo("AI_RESPONSE_FINISH_LENGTH");
        assertThat(code(new Reply(null, 429, "{}", 0))).isEqualTo("AI_RATE_LIMITED");
        assertThat(code(Reply.content("plain words"))).isEqualTo("AI_RESPONSE_INNER_JSON_INVALID");
        assertThat(code(Reply.content("{\"draft\":[1]}"))).isEqualTo("AI_RESPONSE_DRAFT_SCHEMA_INVALID");
        assertThat(code(Reply.content("{\"answer\":\"连接 password=hunter2\"}"))).isEqualTo("AI_RESPONSE_OUTPUT_REJECTED");
        // Nothing queued: the stand-in's empty reply.
        assertThat(draft(endpoint, key.value(), 5).code()).isEqualTo("AI_RESPONSE_CONTENT_EMPTY");
    }

    @Test
    void oversizeReplyIsRefused() {
        // The 70,000-character padding makes the body too large. The client refuses it by size
        // before it parses anything.
        assertThat(code(new Reply(null, 200, "{\"pad\":\"" + "x".repeat(70_000) + "\"}", 0)))
                .isEqualTo("AI_RESPONSE_TOO_LARGE");
    }

    @Test
    void slowProviderEndsAsTimeout() {
        // The reply is delayed 3_000 while the record below allows a timeout of 1. The client
        // stops waiting and reports FAILED with AI_PROVIDER_TIMEOUT.
        model.queue(new Reply("{}", 200, null, 3_000));
        var late = draft(endpoint, key.value(), 1);
        assertThat(late.state()).isEqualTo("FAILED");
        assertThat(late.code()).isEqualTo("AI_PROVIDER_TIMEOUT");
    }

    @Test
    void missingKeyAndRefusedEndpointNeverReachTheProvider() {
        // This reference was never provisioned. The client gives up before sending anything, so
        // the state is NOT_RUN rather than FAILED.
        var keyless = draft(endpoint, references.next().value(), 5);
        assertThat(keyless.state()).isEqualTo("NOT_RUN");
        assertThat(keyless.code()).isEqualTo("AI_SECRET_MISSING");
        // A private address the network policy does not list.
        assertThat(draft("https://10.255.255.1:8443/v1", key.value(), 5).code()).isEqualTo("AI_PROVIDER_UNAVAILABLE");
        assertThat(model.received()).isEmpty();
    }
}
