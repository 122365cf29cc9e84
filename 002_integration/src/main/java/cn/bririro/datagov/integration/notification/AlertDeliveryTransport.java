/*
 * Builds and sends one alert notification, either as a signed HTTPS webhook POST or as an SMTP
 * message over port 465. prepare resolves the channel secret, checks the configured host, optional
 * address allow-list, destination and credentials, and packs a JSON body plus credentials into a
 * Prepared; send then delivers it. Both transports route their name resolution through
 * resolveAllowed and validateAddress, so a connection only reaches the configured host at an
 * address that passes those checks. Preparation failures all surface as one
 * IllegalArgumentException code, while delivery failures become an UNKNOWN result rather than an
 * exception.
 */
package cn.bririro.datagov.integration.notification;

import cn.bririro.datagov.integration.api.notification.ExternalAlertDeliveryService;
import cn.bririro.datagov.integration.m2.M2IntegrationProperties;
import cn.bririro.datagov.integration.secret.EnvironmentSecretResolver;
import cn.bririro.datagov.integration.secret.ReadOnlyFileSecretResolver;
import cn.bririro.datagov.integration.secret.SecretMaterial;
import cn.bririro.datagov.integration.secret.SecretRef;
import cn.bririro.datagov.integration.secret.SecretResolveContext;
import cn.bririro.datagov.integration.secret.SecretResolver;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;

import org.apache.hc.client5.http.DnsResolver;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.Timeout;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

@Component
class AlertDeliveryTransport {
    private final M2IntegrationProperties properties;
    private final ObjectMapper json;

    AlertDeliveryTransport(M2IntegrationProperties properties, ObjectMapper json) { this.properties = properties; this.json = json; }

    /**
     * state is ACCEPTED or UNKNOWN and code names the path that produced it; nothing here returns
     * a definite failure.
     */
    record Result(String state, String code) {}
    /**
     * Holds everything one delivery needs after validation. The password slot carries the SMTP
     * password or, for webhooks, the HMAC signing key, and close zeroes it, so callers should
     * close only after send returns.
     */
    static final class Prepared implements AutoCloseable {
        final String type;
        final String destination;
        final String host;
        final String username;
        final String from;
        final String body;
        final String key;
        final char[] password;
        final Set<String> allowedAddresses;
        /**
         * For webhooks username and from arrive as empty strings; the password String is copied
         * into a char array so close can wipe the copy held here.
         */
        Prepared(String type, String destination, String host, String username, String password, String from, String body, String key, Set<String> addresses) {
            this.type = type; this.destination = destination; this.host = host; this.username = username; this.password = password.toCharArray(); this.from = from; this.body = body; this.key = key; this.allowedAddresses = addresses;
        }
        @Override public void close() { Arrays.fill(password, '\0'); }
        @Override public String toString() { return "AlertDeliveryPrepared[REDACTED]"; }
    }

    /**
     * Any RuntimeException or MessagingException, including the IllegalArgumentExceptions raised
     * inside, is replaced by a fresh invalid(), so callers see only ALERT_CHANNEL_NOT_READY and no
     * secret-bearing message.
     */
    Prepared prepare(AlertDeliveryProperties.Channel channel, ExternalAlertDeliveryService.Command command) {
        try {
            SecretRef ref = new SecretRef(channel.getSecretRef());
            // An env: reference reads the environment; every other scheme is read from files under
            // the configured secret root.
            SecretResolver resolver = "env".equals(ref.scheme()) ? new EnvironmentSecretResolver() : new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot()));
            JsonNode secret;
            try (SecretMaterial material = resolver.resolve(ref, new SecretResolveContext(command.scope().actorId(), Set.of(ref.fingerprint())))) {
                char[] chars = material.copy();
                // The copied characters are wiped in finally even when the JSON parse throws.
                try { secret = json.readTree(new String(chars)); } finally { Arrays.fill(chars, '\0'); }
            }
            String host = channel.getAllowedHost();
            // Accepts only letters, digits, dots and hyphens, 1 to 253 characters, starting and
            // ending alphanumeric; "mail.example.org" passes, while "localhost", "a.localhost" and
            // "_x" are rejected.
            if (host == null || !host.matches("(?i)[a-z0-9](?:[a-z0-9.-]{0,251}[a-z0-9])?")
                    || host.equalsIgnoreCase("localhost") || host.toLowerCase(Locale.ROOT).endsWith(".localhost")) throw invalid();
            Set<String> addresses = allowed(channel.getAllowedAddresses());
            // The destination is looked up in the secret's targets object under the command's
            // target key, not taken from the command itself.
            String destination = field(secret.path("targets"), command.targetKey(), 1024);
            ObjectNode payload = json.createObjectNode();
            // The body carries event metadata only, with ids and versions written as strings.
            payload.put("schemaVersion", 1); payload.put("requestKey", command.requestKey());
            payload.put("eventId", Long.toString(command.eventId())); payload.put("eventVersion", Long.toString(command.eventVersion()));
            payload.put("source", command.source()); payload.put("severity", command.severity());
            payload.put("state", command.eventStatus()); payload.put("path", "/alert-events");
            String user = "", password = "", from = "";
            if ("WEBHOOK".equals(channel.getType())) {
                URI uri = URI.create(destination);
                if (!"https".equals(uri.getScheme()) || !host.equalsIgnoreCase(uri.getHost())
                        || uri.getPort() != -1 && uri.getPort() != 443 || uri.getRawUserInfo() != null
                        || uri.getRawFragment() != null || uri.getRawQuery() != null || uri.getRawPath().contains("%")) throw invalid();
                // A signing key shorter than 32 characters is refused.
                password = field(secret, "signingKey", 4096); if (password.length() < 32) throw invalid();
            } else if ("SMTP".equals(channel.getType())) {
                // Both recipient and sender must be bare addresses according to email().
                email(destination); from = field(secret, "from", 254); email(from);
                user = field(secret, "username", 254); password = field(secret, "password", 4096);
            } else throw invalid();
            return new Prepared(channel.getType(), destination, host, user, password, from, json.writeValueAsString(payload), command.requestKey(), addresses);
        } catch (RuntimeException | MessagingException unavailable) { throw invalid(); }
    }

    /**
     * Any exception, whether thrown before, during or after the network exchange, maps to UNKNOWN,
     * because the remote side may already have accepted the alert.
     */
    Result send(Prepared prepared) {
        try {
            return "WEBHOOK".equals(prepared.type) ? webhook(prepared) : smtp(prepared);
        } catch (Exception uncertain) {
            // Restores the interrupt flag that catching InterruptedException would otherwise
            // clear.
            if (uncertain instanceof InterruptedException) Thread.currentThread().interrupt();
            return new Result("UNKNOWN", "DELIVERY_RESULT_UNKNOWN");
        }
    }

    /**
     * Builds a fresh client per call, with retries and redirects disabled and 5 second connect,
     * socket and response timeouts, so a request is attempted once and never follows a Location
     * header.
     */
    private Result webhook(Prepared p) throws Exception {
        // DNS resolution is pinned to the configured host and its allowed addresses
        PoolingHttpClientConnectionManager connection = PoolingHttpClientConnectionManagerBuilder.create()
                .setDnsResolver(new DnsResolver() {
                    // The resolver answers only for the configured host name and returns only
                    // addresses that pass validateAddress.
                    @Override public InetAddress[] resolve(String host) throws UnknownHostException { return resolveAllowed(p.host, host, p.allowedAddresses); }
                    @Override public String resolveCanonicalHostname(String host) throws UnknownHostException { if (!p.host.equalsIgnoreCase(host)) throw new UnknownHostException("DESTINATION_REJECTED"); return host; }
                })
                .setDefaultConnectionConfig(ConnectionConfig.custom().setConnectTimeout(Timeout.ofSeconds(5)).setSocketTimeout(Timeout.ofSeconds(5)).build()).build();
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(connection).disableAutomaticRetries().disableRedirectHandling()
                    .setDefaultRequestConfig(RequestConfig.custom().setResponseTimeout(Timeout.ofSeconds(5)).build()).build()) {
            // Epoch seconds, also fed into the signature so the receiver can bind it to the body.
            String timestamp = Long.toString(Instant.now().getEpochSecond());
            HttpPost request = new HttpPost(p.destination);
            request.setHeader("Idempotency-Key", p.key); request.setHeader("X-Aixun-Timestamp", timestamp);
            request.setHeader("X-Aixun-Signature", signature(new String(p.password), timestamp, p.key, p.body));
            request.setEntity(new StringEntity(p.body, ContentType.APPLICATION_JSON));
            int status;
            // Only the status code is read; the body is never consumed.
            try (ClassicHttpResponse response = client.executeOpen(null, request, null)) { status = response.getCode(); request.cancel(); }
            // A non-2xx reply is reported as not acknowledged (UNKNOWN) rather than as a definite
            // failure.
            return status >= 200 && status < 300 ? new Result("ACCEPTED", "WEBHOOK_ACCEPTED") : new Result("UNKNOWN", "WEBHOOK_NOT_ACKNOWLEDGED");
        }
    }

    private Result smtp(Prepared p) throws Exception {
        Session session = Session.getInstance(smtpProperties(p));
        MimeMessage message = new MimeMessage(session);
        message.setFrom(email(p.from));
        message.setRecipient(Message.RecipientType.TO, email(p.destination));
        message.setSubject("DataGov 告警事件通知", "UTF-8");
        message.setText(p.body, "UTF-8");
        message.setSentDate(new Date());
        // saveChanges writes a generated Message-ID, so the key-based ID is set afterwards to
        // survive; sendMessage does not call saveChanges again.
        message.saveChanges();
        // Deriving the Message-ID from the request key gives repeated sends of one request the
        // same ID.
        message.setHeader("Message-ID", "<" + p.key + "@datagov.invalid>");
        try (Transport transport = session.getTransport("smtp")) {
            // Implicit TLS on port 465 to the configured host, with the resolved credentials.
            transport.connect(p.host, 465, p.username, new String(p.password));
            transport.sendMessage(message, message.getAllRecipients());
        }
        return new Result("ACCEPTED", "SMTP_ACCEPTED");
    }

    /**
     * Implicit SSL with server identity checks and 5000 ms connect, read and write timeouts; the
     * PinnedTcp instance under socketFactory makes the connection, and fallback false rules out a
     * retry through another factory.
     */
    static Properties smtpProperties(Prepared p) {
        Properties config = new Properties();
        config.setProperty("mail.smtp.host", p.host);
        config.setProperty("mail.smtp.port", "465");
        config.setProperty("mail.smtp.auth", "true");
        config.setProperty("mail.smtp.ssl.enable", "true");
        config.setProperty("mail.smtp.ssl.checkserveridentity", "true");
        config.setProperty("mail.smtp.socketFactory.fallback", "false");
        config.setProperty("mail.smtp.connectiontimeout", "5000");
        config.setProperty("mail.smtp.timeout", "5000");
        config.setProperty("mail.smtp.writetimeout", "5000");
        config.put("mail.smtp.socketFactory", new PinnedTcp(p));
        return config;
    }

    /**
     * HMAC-SHA256 over timestamp, newline, request key, newline, body, hex-encoded and prefixed
     * with "v1="; for example time 1700 and key k sign the bytes "1700\nk\n" followed by the body.
     */
    static String signature(String secret, String time, String key, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return "v1=" + HexFormat.of().formatHex(mac.doFinal((time + "\n" + key + "\n" + body).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A name other than the expected one is rejected before any lookup, and one bad address
     * rejects the whole answer rather than being filtered out.
     */
    static InetAddress[] resolveAllowed(String expected, String host, Set<String> allowed) throws UnknownHostException {
        if (!expected.equalsIgnoreCase(host)) throw new UnknownHostException("DESTINATION_REJECTED");
        InetAddress[] addresses = InetAddress.getAllByName(host);
        for (InetAddress address : addresses) validateAddress(address, allowed);
        if (addresses.length == 0) throw new UnknownHostException("DESTINATION_REJECTED");
        return addresses;
    }

    static void validateAddress(InetAddress address, Set<String> allowed) throws UnknownHostException {
        byte[] bytes = address.getAddress();
        // site-local IPv4 or IPv6 unique local (fc00::/7)
        boolean local = address.isSiteLocalAddress() || bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isMulticastAddress() || (allowed.isEmpty() ? local : !allowed.contains(address.getHostAddress())))
            throw new UnknownHostException("DESTINATION_REJECTED");
    }

    /**
     * At most 16 literal IPv4 or IPv6 addresses. Each is normalized by getHostAddress, so
     * differing spellings of one IPv6 address compare equal against resolved addresses.
     */
    private static Set<String> allowed(List<String> values) {
        if (values == null || values.isEmpty()) return Set.of();
        if (values.size() > 16) throw invalid();
        Set<String> result = new HashSet<>();
        for (String value : values) {
            // The regex keeps entries to IP-literal characters so getByName parses them as
            // literals rather than resolving names; dotted entries need exactly four numeric
            // groups.
            if (value == null || !value.matches("[0-9a-fA-F:.]{2,64}") || !(value.contains(":") || value.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")))
                throw invalid();
            try { result.add(InetAddress.getByName(value).getHostAddress()); }
            catch (UnknownHostException invalid) { throw invalid(); }
        }
        return Set.copyOf(result);
    }

    private static String field(JsonNode value, String name, int max) {
        // path yields a missing node for absent keys, which fails the string check below instead
        // of throwing.
        JsonNode child = value.path(name);
        // Rejects non-strings, blank values, values longer than max and any CR or LF, which would
        // otherwise allow header injection.
        if (!child.isString() || child.asString().isBlank() || child.asString().length() > max
                || child.asString().contains("\r") || child.asString().contains("\n")) throw invalid();
        return child.asString();
    }

    private static InternetAddress email(String value) throws AddressException {
        InternetAddress address = new InternetAddress(value, true);
        address.validate();
        if (!value.equals(address.getAddress()) || address.getPersonal() != null || value.contains(",")
                || value.contains("\r") || value.contains("\n")) throw invalid();
        return address;
    }

    /**
     * One shared message hides which check failed.
     */
    private static IllegalArgumentException invalid() { return new IllegalArgumentException("ALERT_CHANNEL_NOT_READY"); }

    // Connects only to the configured SMTP host on port 465, using a validated address
    private static final class PinnedTcp extends SocketFactory {
        private final Prepared p;
        PinnedTcp(Prepared p) { this.p = p; }
        /**
         * The unconnected socket bypasses any system proxy and validates every connect request
         * before opening TCP.
         */
        @Override public Socket createSocket() {
            return new Socket(Proxy.NO_PROXY) {
                @Override public void connect(SocketAddress endpoint) throws IOException { connect(endpoint, 5000); }
                @Override public void connect(SocketAddress endpoint, int timeout) throws IOException {
                    // Only an InetSocketAddress for the configured host name on port 465 is
                    // accepted; an already-resolved IP literal fails because its host string
                    // differs from the name.
                    if (!(endpoint instanceof InetSocketAddress target) || target.getPort() != 465
                            || !p.host.equalsIgnoreCase(target.getHostString()))
                        throw new IOException("DESTINATION_REJECTED");
                    InetAddress[] addresses = resolveAllowed(p.host, target.getHostString(), p.allowedAddresses);
                    // Connects to the first validated address, capping the timeout at 5000 ms;
                    // 30000 becomes 5000, 2000 stays 2000, and 0 or negative becomes 5000.
                    super.connect(new InetSocketAddress(addresses[0], 465), timeout > 0 ? Math.min(timeout, 5000) : 5000);
                }
            };
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            Socket raw = createSocket();
            // The address is created unresolved so getHostString returns the name for the check
            // above, and the socket is closed if connecting fails.
            try { raw.connect(InetSocketAddress.createUnresolved(host, port), 5000); return raw; }
            catch (IOException failure) { raw.close(); throw failure; }
        }
        /**
         * The local bind address and port are ignored.
         */
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return createSocket(host, port); }
        /**
         * Requests that carry only an InetAddress are refused, since there is no host name to
         * compare against the configured one.
         */
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { throw new IOException("DESTINATION_REJECTED"); }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { throw new IOException("DESTINATION_REJECTED"); }
    }
}
