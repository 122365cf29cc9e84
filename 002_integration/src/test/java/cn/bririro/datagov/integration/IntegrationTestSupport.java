package cn.bririro.datagov.integration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The running program as the local start wires it: the local profile, the stand-ins of stubs/hosts, real MariaDB
 * and Redis, HTTP and Dubbo on the local profile's ports. Every test class extends this one so that all of them
 * share one application context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ActiveProfiles("local")
public abstract class IntegrationTestSupport {
    protected static final JsonMapper JSON = JsonMapper.builder().build();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Value("${local.server.port}")
    protected int port;

    @Value("${dubbo.protocol.port}")
    protected int dubboPort;

    public record Response(int status, JsonNode body) {}

    /** A consumer of one of this service's Dubbo exports over the dubbo protocol on 127.0.0.1, as another service calls it. */
    protected <T> T dubbo(Class<T> type, String group, String version) {
        var reference = new org.apache.dubbo.config.ReferenceConfig<T>();
        reference.setInterface(type);
        reference.setUrl("dubbo://127.0.0.1:" + dubboPort);
        reference.setGroup(group);
        reference.setVersion(version);
        reference.setTimeout(60_000);
        reference.setRetries(0);
        return reference.get();
    }

    /**
     * Runs Dubbo calls as the signed-in caller of {@code token}, the way a route of another service makes them: the
     * caller's token is in its Sa-Token context, and the Sa-Token Dubbo filter carries it to the provider.
     */
    protected <T> T as(String token, java.util.function.Supplier<T> calls) {
        return cn.dev33.satoken.context.mock.SaTokenContextMockUtil.setMockContext(() -> {
            cn.dev33.satoken.stp.StpUtil.setTokenValueToStorage(token);
            return calls.get();
        });
    }

    /** Signs a seeded user in through the sign-in stand-in and answers the bearer token. */
    protected String login(String username, String password) {
        return call("POST", "/auth/login", null, "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}")
                .body().path("data").path("token").asText();
    }

    /** Calls a route of the program; {@code headers} are extra name, value pairs. */
    protected Response call(String method, String path, String token, String jsonBody, String... headers) {
        try {
            var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                    .header("Content-Type", "application/json")
                    .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(jsonBody));
            if (token != null) request.header("Authorization", "Bearer " + token);
            for (int i = 0; i + 1 < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Response(response.statusCode(),
                    response.body().isEmpty() ? JSON.missingNode() : JSON.readTree(response.body()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
