// Plain stand-in for the OpenAI-compatible model provider: HTTPS /v1/chat/completions with the Bearer key, answering each request with the reply queued for it (no model behind it).
package stubs.hosts.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

import stubs.hosts.tls.DefaultTlsContext;

/**
 * Listens on {@code stubs.model.address:stubs.model.port} with a certificate made at start by the JDK's keytool
 * (in {@code <datagov.local-dir>/model-provider}); the JVM trusts it next to its own CAs through the
 * javax.net.ssl.trustStore properties and the default SSL context. Tests queue replies through this bean, manual
 * checks through {@code POST /stubs/model/replies}; {@code GET /stubs/model/requests} lists what was received.
 */
@RestController
@RequestMapping("/stubs/model")
public class ModelProviderStandIn implements InitializingBean, DisposableBean {

    /** One answer: the model's message content in a completion, or a raw status and body; sent after delayMillis. */
    public record Reply(String content, int status, String raw, long delayMillis) {
        public static Reply content(String content) { return new Reply(content, 200, null, 0); }

        /** The route's body: an absent status or delayMillis reads as 0. */
        @JsonCreator
        static Reply json(@JsonProperty("content") String content, @JsonProperty("status") Integer status,
                          @JsonProperty("raw") String raw, @JsonProperty("delayMillis") Long delayMillis) {
            return new Reply(content, status == null ? 0 : status, raw, delayMillis == null ? 0 : delayMillis);
        }
    }

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private final BlockingQueue<Reply> replies = new LinkedBlockingQueue<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final String address;
    private final int port;
    private final String apiKey;
    private final Path folder;
    private HttpsServer server;
    private ExecutorService workers;

    public ModelProviderStandIn(@Value("${stubs.model.address:}") String address, @Value("${stubs.model.port}") int port,
                                @Value("${stubs.model.api-key}") String apiKey,
                                @Value("${datagov.local-dir}") Path folder) {
        this.address = address;
        this.port = port;
        this.apiKey = apiKey;
        this.folder = folder.resolve("model-provider");
    }

    public void queue(Reply reply) { replies.add(reply); }

    /** The request bodies received so far, oldest first. */
    public List<String> received() { return List.copyOf(received); }

    public void reset() {
        replies.clear();
        received.clear();
    }

    @PostMapping("/replies")
    public void queueRoute(@RequestBody Reply reply) {
        queue(reply.status() == 0 ? Reply.content(reply.content()) : reply);
    }

    @GetMapping("/requests")
    public List<String> requests() { return received(); }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (address.isBlank()) return;
        SSLContext tls = DefaultTlsContext.serverContext(folder, "model", address);
        workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "model-provider-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(workers);
        server.createContext("/v1/chat/completions", this::answer);
        server.start();
    }

    @Override
    public void destroy() {
        if (server != null) server.stop(0);
        if (workers != null) workers.shutdownNow();
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange; InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"error\":{\"message\":\"method not allowed\"}}");
                return;
            }
            if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"error\":{\"message\":\"invalid api key\"}}");
                return;
            }
            received.add(body);
            Reply reply = replies.poll();
            if (reply == null) reply = Reply.content("");
            if (reply.delayMillis() > 0) Thread.sleep(reply.delayMillis());
            send(exchange, reply.status(), reply.raw() != null ? reply.raw() : completion(body, reply.content()));
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (IOException gone) {
            // The client gave up (timeout or oversize cancel) before the answer was written.
        }
    }

    /** A chat completion of the requested model carrying the content as the assistant's message. */
    private static String completion(String request, String content) {
        ObjectNode completion = JSON.createObjectNode().put("id", "chatcmpl-" + UUID.randomUUID())
                .put("object", "chat.completion").put("created", System.currentTimeMillis() / 1000)
                .put("model", JSON.readTree(request).path("model").asString(""));
        completion.putArray("choices").addObject().put("index", 0).put("finish_reason", "stop")
                .putObject("message").put("role", "assistant").put("content", content);
        return JSON.writeValueAsString(completion);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
