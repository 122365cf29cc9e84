package cn.bririro.datagov.integration.batchingestion;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Where an HTTP file intake may read: an https URI without user info or fragment whose host resolves to public
 * addresses only, checked again at every redirect (at most 3), so that the job reads the final URI. The origins of
 * {@code datagov.file-ingestion.trusted-http-origins} (default none) skip the scheme and address rules: the local
 * profile names this machine's own test origin there. A DNS or connection failure leaves the answer unknown.
 */
@Component
public final class M3HttpEndpointPolicy {
    private static final int MAX_REDIRECTS = 3;
    private static volatile List<String> trustedOrigins = List.of();

    M3HttpEndpointPolicy(@Value("${datagov.file-ingestion.trusted-http-origins:}") List<String> origins) {
        trustedOrigins = origins.stream().filter(origin -> !origin.isBlank()).map(String::trim).toList();
    }

    /** {@code finalUri} is set only when accepted; {@code unknown} marks a check that could not be made. */
    record Result(boolean accepted, boolean unknown, String errorCode, URI finalUri) {
        static Result rejected(String code) {
            return new Result(false, false, code, null);
        }
    }

    static Result validate(String endpoint) {
        URI uri;
        try {
            uri = endpoint == null || endpoint.length() > 2048 ? null : new URI(endpoint);
        } catch (java.net.URISyntaxException exception) {
            uri = null;
        }
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(Duration.ofSeconds(5)).build();
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            if (uri == null || !uri.isAbsolute() || uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null) {
                return Result.rejected("FILE_HTTP_ENDPOINT_INVALID");
            }
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            boolean trusted = trustedOrigins.contains(scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                    + (uri.getPort() < 0 ? "" : ":" + uri.getPort()));
            if (!trusted && !"https".equals(scheme)) return Result.rejected("FILE_HTTP_SCHEME_REJECTED");
            try {
                for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
                    if (!trusted && !publicAddress(address)) return Result.rejected("FILE_HTTP_ADDRESS_REJECTED");
                }
                HttpResponse<Void> response = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5))
                        .GET().build(), HttpResponse.BodyHandlers.discarding());
                String location = response.headers().firstValue("Location").orElse(null);
                if (response.statusCode() / 100 != 3 || location == null) return new Result(true, false, null, uri);
                uri = uri.resolve(location);
            } catch (UnknownHostException exception) {
                return new Result(false, true, "FILE_HTTP_DNS_UNAVAILABLE", null);
            } catch (IOException | IllegalArgumentException exception) {
                return new Result(false, true, "FILE_HTTP_CONNECT_UNAVAILABLE", null);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return new Result(false, true, "FILE_HTTP_CONNECT_UNAVAILABLE", null);
            }
        }
        return Result.rejected("FILE_HTTP_REDIRECT_LIMIT");
    }

    /** Not loopback, wildcard, link-local, site-local, multicast, carrier-grade NAT (100.64/10) or unique-local (fc00::/7). */
    static boolean publicAddress(InetAddress address) {
        byte[] raw = address.getAddress();
        return !(address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()
                || raw.length == 4 && (raw[0] & 0xff) == 100 && (raw[1] & 0xc0) == 64
                || raw.length == 16 && (raw[0] & 0xfe) == 0xfc);
    }
}
