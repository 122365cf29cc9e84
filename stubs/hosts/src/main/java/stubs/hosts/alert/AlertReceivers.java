// Stand-in for the external alert receivers: an HTTPS webhook and an SMTPS (implicit TLS) mail server on this machine that check what the delivery code sends (HMAC signature, SMTP login) and record it.
package stubs.hosts.alert;

import static java.nio.charset.StandardCharsets.UTF_8;

import cn.bririro.datagov.integration.notification.AlertDeliveryProperties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import tools.jackson.databind.json.JsonMapper;

import stubs.hosts.LocalSecrets;
import stubs.hosts.tls.DefaultTlsContext;

/**
 * Serves the configured alert channels whose allowed host is this machine's address (DATAGOV_ALERT_ADDRESS) and
 * whose secret is a file: at start it writes each one's secret below the secret root, with a fresh signing key or
 * mail password, and listens on the ports the delivery code connects to, 443 and 465. Both receivers use one
 * certificate made with the JDK's keytool into the local folder; the JVM's trust store (javax.net.ssl.trustStore and
 * the default SSL context) is the one in force plus that certificate.
 */
@Component
public class AlertReceivers {
    private static final Logger log = LoggerFactory.getLogger(AlertReceivers.class);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String DOMAIN = "alerts.datagov.test";

    /** One delivery received: WEBHOOK or SMTP, the URL path or the recipients, whether the signature or the login checked out, the body or the whole message. */
    public record Received(String type, String target, boolean verified, String content) {}

    private final AlertDeliveryProperties properties;
    private final String address;
    private final Path secretRoot;
    private final Path localDir;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> signingKeys = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private HttpsServer webhook;
    private ServerSocket smtp;

    public AlertReceivers(AlertDeliveryProperties properties, @Value("${DATAGOV_ALERT_ADDRESS:}") String address,
                          @Value("${datagov.m2.secret-root}") Path secretRoot, @Value("${datagov.local-dir}") Path localDir) {
        this.properties = properties;
        this.address = address;
        this.secretRoot = secretRoot;
        this.localDir = localDir;
    }

    public List<Received> received() { return List.copyOf(received); }

    @PostConstruct
    void start() throws Exception {
        var local = properties.getChannels().stream().filter(c -> !address.isBlank() && address.equals(c.getAllowedHost())
                && c.getSecretRef() != null && c.getSecretRef().startsWith("file:")).toList();
        if (local.isEmpty()) {
            log.warn("No alert channel on this machine's address '{}': the alert receivers stay off", address);
            return;
        }
        for (var channel : local) writeSecret(channel);
        SSLContext tls = DefaultTlsContext.serverContext(localDir.resolve("alert-tls"), "receivers", address);
        try {
            webhook = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            webhook.setHttpsConfigurator(new HttpsConfigurator(tls));
            webhook.createContext("/hooks/", this::hook);
            webhook.start();
            smtp = tls.getServerSocketFactory().createServerSocket(465, 50, InetAddress.getByName(address));
            Thread.ofPlatform().daemon().name("alert-smtp-stand-in").start(this::acceptMail);
        } catch (IOException busy) {
            log.warn("The alert receivers can not listen on {} ports 443 and 465: {}", address, busy.toString());
        }
    }

    @PreDestroy
    void stop() throws IOException {
        if (webhook != null) webhook.stop(0);
        if (smtp != null) smtp.close();
    }

    private void writeSecret(AlertDeliveryProperties.Channel channel) throws IOException {
        String secret = HexFormat.of().formatHex(random(24));
        Map<String, String> targets = new LinkedHashMap<>();
        Map<String, Object> json = new LinkedHashMap<>();
        if ("WEBHOOK".equals(channel.getType())) {
            channel.getTargets().keySet().forEach(k -> targets.put(k, "https://" + address + "/hooks/" + channel.getId() + "/" + k));
            json.put("signingKey", secret);
            signingKeys.put(channel.getId(), secret);
        } else {
            channel.getTargets().keySet().forEach(k -> targets.put(k, k + "@" + DOMAIN));
            json.put("username", channel.getId());
            json.put("password", secret);
            json.put("from", "datagov@" + DOMAIN);
            passwords.put(channel.getId(), secret);
        }
        json.put("targets", targets);
        LocalSecrets.write(secretRoot, channel.getSecretRef(), JsonMapper.builder().build().writeValueAsString(json));
    }

    /** POST /hooks/{channel}/{target}: the signature must be v1= HMAC-SHA256 of "timestamp\nkey\nbody" with the channel's key. */
    private void hook(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            String key = parts.length == 4 ? signingKeys.get(parts[2]) : null;
            var headers = exchange.getRequestHeaders();
            boolean verified = key != null && "POST".equals(exchange.getRequestMethod())
                    && sign(key, headers.getFirst("X-Aixun-Timestamp"), headers.getFirst("Idempotency-Key"), body)
                    .equals(headers.getFirst("X-Aixun-Signature"));
            received.add(new Received("WEBHOOK", path, verified, body));
            exchange.sendResponseHeaders(verified ? 202 : 401, -1);
        } finally {
            exchange.close();
        }
    }

    private static String sign(String key, String timestamp, String idempotencyKey, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
            return "v1=" + HexFormat.of().formatHex(mac.doFinal((timestamp + "\n" + idempotencyKey + "\n" + body).getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void acceptMail() {
        while (!smtp.isClosed()) {
            try {
                Socket socket = smtp.accept();
                Thread.ofPlatform().daemon().start(() -> mail(socket));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** One SMTP session: EHLO, AUTH PLAIN against the channels' passwords, MAIL, RCPT, DATA (recorded), QUIT. */
    private void mail(Socket socket) {
        try (socket; var in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
             var out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), UTF_8))) {
            socket.setSoTimeout(10_000);
            reply(out, "220 " + DOMAIN + " ESMTP");
            boolean authenticated = false;
            List<String> recipients = new ArrayList<>();
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.split(" ");
                String answer = switch (words[0].toUpperCase(Locale.ROOT)) {
                    case "EHLO", "HELO" -> "250-" + DOMAIN + "\r\n250 AUTH PLAIN";
                    case "AUTH" -> {
                        String response = words.length > 2 ? words[2] : prompt(in, out);
                        // A repeated AUTH is checked again, and a failed one drops an earlier
                        // login, whereas RFC 4954 has an SMTP server reject any AUTH after a
                        // successful one with 503.
                        authenticated = words.length > 1 && "PLAIN".equalsIgnoreCase(words[1]) && login(response);
                        yield authenticated ? "235 2.7.0 Authentication successful" : "535 5.7.8 Authentication failed";
                    }
                    case "MAIL" -> {
                        recipients.clear();
                        yield authenticated ? "250 OK" : "530 5.7.0 Authentication required";
                    }
                    // RCPT is taken before MAIL and before any login and is always answered 250,
                    // whereas RFC 5321 has a server answer 503 to RCPT without a preceding MAIL;
                    // only DATA below checks the login and that a recipient was given.
                    case "RCPT" -> {
                        recipients.add(line.substring(line.indexOf(':') + 1).trim());
                        yield "250 OK";
                    }
                    case "DATA" -> {
                        if (!authenticated || recipients.isEmpty()) yield "503 5.5.1 Bad sequence of commands";
                        reply(out, "354 End data with <CR><LF>.<CR><LF>");
                        StringBuilder message = new StringBuilder();
                        for (String data; (data = in.readLine()) != null && !data.equals("."); ) {
                            message.append(data.startsWith(".") ? data.substring(1) : data).append("\r\n");
                        }
                        received.add(new Received("SMTP", String.join(",", recipients), true, message.toString()));
                        recipients.clear();
                        yield "250 OK";
                    }
                    case "RSET", "NOOP" -> "250 OK";
                    case "QUIT" -> "221 Bye";
                    // VRFY also lands here with 502, though RFC 5321 lists VRFY among the commands
                    // every SMTP receiver must provide.
                    default -> "502 Command not implemented";
                };
                reply(out, answer);
                if (answer.startsWith("221")) return;
            }
        } catch (IOException | RuntimeException ended) {
            log.debug("SMTP stand-in session ended: {}", ended.toString());
        }
    }

    private static String prompt(BufferedReader in, PrintWriter out) throws IOException {
        reply(out, "334 ");
        return in.readLine();
    }

    /** AUTH PLAIN: base64 of "authzid NUL user NUL password". */
    private boolean login(String response) {
        if (response == null) return false;
        try {
            String[] parts = new String(Base64.getDecoder().decode(response), UTF_8).split("\0", -1);
            String password = parts.length == 3 ? passwords.get(parts[1]) : null;
            return password != null && MessageDigest.isEqual(password.getBytes(UTF_8), parts[2].getBytes(UTF_8));
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    private static void reply(PrintWriter out, String line) {
        out.print(line + "\r\n");
        out.flush();
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
