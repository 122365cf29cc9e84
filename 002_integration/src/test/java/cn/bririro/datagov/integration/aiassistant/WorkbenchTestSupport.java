package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;

import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;

/** The workbench routes as a signed-in user calls them, with the model stand-in switched on. */
public abstract class WorkbenchTestSupport extends IntegrationTestSupport {
    protected static final String WB = "/api/integration/v1/ai/workbench";

    @Autowired protected ModelProviderStandIn model;
    @Value("${datagov.ai-network.private-endpoints[0].endpoint}") String endpoint;
    @Value("${stubs.model.api-key}") String apiKey;

    protected String admin;

    @BeforeEach
    void signInWithTheModelOn() {
        model.reset();
        AiProviderApi api = dubbo(AiProviderApi.class, null, null);
        api.save(1L, new AiProviderApi.ProviderCommand(true, null, "test-model", endpoint, 5, apiKey.toCharArray(),
                false, api.current(1L).version()));
        admin = login("admin", "admin123");
    }

    protected static String id() { return UUID.randomUUID().toString(); }

    /** The data of a call that must succeed. */
    protected JsonNode ok(String method, String path, String token, String body, String... headers) {
        Response response = call(method, path, token, body, headers);
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.body().path("data");
    }

    /** A new session of the signed-in admin. */
    protected String session() {
        String session = id();
        ok("POST", WB + "/sessions", admin, "{\"id\":\"" + session + "\",\"title\":\"订单分析\"}");
        return session;
    }

    /** A new business-term draft in the session, at version 0. */
    protected String term(String session, String code) {
        String draft = id();
        ok("POST", WB + "/sessions/" + session + "/artifacts", admin, "{\"id\":\"" + draft + "\",\"type\":\"BUSINESS_TERM\","
                + "\"title\":\"术语" + code + "\",\"content\":{\"termCode\":\"" + code + "\",\"termName\":\"有效订单\","
                + "\"definition\":\"已支付且未全额退款的订单\"}}");
        return draft;
    }

    /** Waits (at most a few seconds) until the turn read by turn is PENDING, its model request under way. */
    protected static void awaitPending(Supplier<JsonNode> turn) {
        for (int i = 0; i < 100 && !turn.get().path("state").asString().equals("PENDING"); i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertThat(turn.get().path("state").asString()).isEqualTo("PENDING");
    }

    /** The model's answer to a business-draft request: a term draft with this definition. */
    protected static ModelProviderStandIn.Reply termReply(String code, String definition) {
        return ModelProviderStandIn.Reply.content("{\"answer\":\"已补充定义\",\"draft\":{\"termCode\":\"" + code
                + "\",\"termName\":\"有效订单\",\"definition\":\"" + definition + "\"}}");
    }
}
