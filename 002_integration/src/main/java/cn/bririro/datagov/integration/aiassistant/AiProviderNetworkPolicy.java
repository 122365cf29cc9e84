/*
 * Decides which HTTPS endpoints AI provider calls may reach and which resolved addresses they may
 * connect to. Every path first runs canonical, which normalizes the URL and rejects risky forms.
 * validateEndpoint then either matches a configured private endpoint, whose pinned addresses are
 * checked, or accepts a public host when public endpoints are allowed. At connection time the
 * resolver re-checks the addresses DNS actually returns: a private endpoint may resolve only to
 * its pinned addresses, and a public endpoint only to non-private, non-forbidden ones.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.DnsResolver;
import org.springframework.stereotype.Component;

@Component
public final class AiProviderNetworkPolicy {

  private final AiProviderNetworkProperties properties;

  public AiProviderNetworkPolicy(final AiProviderNetworkProperties properties) {
    this.properties = properties;
  }

  /**
   * Default properties allow public endpoints and configure no private endpoints, so every private
   * destination is refused.
   */
  static AiProviderNetworkPolicy publicOnly() {
    return new AiProviderNetworkPolicy(new AiProviderNetworkProperties());
  }

  public record NetworkView(boolean publicEndpointsAllowed, List<String> privateEndpoints, boolean httpsRequired) {}

  public NetworkView view() {
    return new NetworkView(properties.isAllowPublicEndpoints(), configured().stream()
        .map(value -> canonical(value.getEndpoint()).toString())
        .toList(), true);
  }

  /**
   * Hex SHA-256 over the public flag and each endpoint's canonical URI with its sorted addresses.
   * The lines are sorted, so reordering the configuration leaves the value unchanged, while
   * adding, removing or changing an entry alters it.
   */
  String evidenceFingerprint() {
    final String value = properties.isAllowPublicEndpoints() + "\n" + configured().stream()
        .map(item -> canonical(item.getEndpoint()) + "\n" + privateAddresses(item).stream().sorted().collect(Collectors.joining(",")))
        .sorted().collect(Collectors.joining("\n"));
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (final NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  URI validateEndpoint(final String value) {
    final URI uri = canonical(value);
    final var match = configured().stream().filter(item -> canonical(item.getEndpoint()).equals(uri)).findFirst().orElse(null);
    if (match != null) {
      privateAddresses(match);
      return uri;
    }
    // A public hostname passes here even if it resolves to a private address; the resolver refuses
    // that case later, because it has no pinned list to apply.
    if (properties.isAllowPublicEndpoints() && !isPrivateLiteral(uri.getHost())) {
      return uri;
    }
    throw rejected();
  }

  URI completionUri(final String endpoint) {
    final URI base = validateEndpoint(endpoint);
    return URI.create(base.toString().endsWith("/chat/completions") ? base.toString() : base + "/chat/completions");
  }

  DnsResolver resolver(final String endpoint) {
    final URI base = validateEndpoint(endpoint);
    final var match = configured().stream().filter(item -> canonical(item.getEndpoint()).equals(base)).findFirst().orElse(null);
    final Set<String> allowed = match == null ? Set.of() : privateAddresses(match);
    final String expectedHost = host(base.getHost());
    return new DnsResolver() {
      @Override public InetAddress[] resolve(final String requestedHost) throws UnknownHostException {
        // Any host other than the validated one is refused, so this resolver cannot lead to a
        // different destination.
        if (!expectedHost.equals(host(requestedHost))) {
          throw new UnknownHostException("AI_PROVIDER_DESTINATION_REJECTED");
        }
        final InetAddress[] resolved = InetAddress.getAllByName(expectedHost);
        validateResolved(resolved, allowed);
        return resolved;
      }

      @Override public String resolveCanonicalHostname(final String requestedHost) throws UnknownHostException {
        if (!expectedHost.equals(host(requestedHost))) {
          throw new UnknownHostException("AI_PROVIDER_DESTINATION_REJECTED");
        }
        return expectedHost;
      }
    };
  }

  static void validateResolved(final InetAddress[] addresses, final Set<String> allowed) {
    if (addresses == null || addresses.length == 0) {
      throw rejected();
    }
    for (InetAddress address : addresses) {
      if (forbidden(address) || (allowed.isEmpty()
          ? privateAddress(address)
          : !allowed.contains(address.getHostAddress()) || !privateAddress(address))) {
        throw rejected();
      }
    }
  }

  private List<AiProviderNetworkProperties.PrivateEndpoint> configured() {
    return properties.getPrivateEndpoints() == null ? List.of() : List.copyOf(properties.getPrivateEndpoints());
  }

  private static Set<String> privateAddresses(final AiProviderNetworkProperties.PrivateEndpoint endpoint) {
    final List<String> values = endpoint.getAddresses();
    // Each private endpoint needs between 1 and 16 addresses, and each must be a private,
    // non-forbidden literal.
    if (values == null || values.isEmpty() || values.size() > 16) {
      throw rejected();
    }
    final Set<String> addresses = values.stream().map(AiProviderNetworkPolicy::literal).map(address -> {
      if (forbidden(address) || !privateAddress(address)) {
        throw rejected();
      }
      // Stored in InetAddress's normalized text, the same form validateResolved compares against,
      // so differently written IPv6 literals still match.
      return address.getHostAddress();
    }).collect(Collectors.toUnmodifiableSet());
    final URI uri = canonical(endpoint.getEndpoint());
    // An endpoint written as an IP literal must list that same address among its pins.
    if (isLiteral(uri.getHost()) && !addresses.contains(literal(uri.getHost()).getHostAddress())) {
      throw rejected();
    }
    return addresses;
  }

  static URI canonical(final String value) {
    try {
      final URI uri = URI.create(value == null ? "" : value.trim());
      final String name = uri.getHost() == null ? "" : host(uri.getHost());
      final String path = uri.getRawPath() == null ? "" : uri.getRawPath();
      final int port = uri.getPort();
      // The length check runs on the untrimmed input.
      if (value == null || value.length() > 512 || !"https".equalsIgnoreCase(uri.getScheme()) || name.isBlank()
          || uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
          || port == 0 || port > 65535 || path.contains("%") || path.contains("//")
          || Arrays.asList(path.split("/")).contains("..")
          || Arrays.asList(path.split("/")).contains(".")
          || forbiddenHost(name)) {
        // rejected() is not an IllegalArgumentException, so it passes through the catch below
        // unchanged; only URI syntax errors get the generic message.
        throw rejected();
      }
      if (isLiteral(name) && forbidden(literal(name))) {
        throw rejected();
      }
      final String authority = name.contains(":") ? "[" + name + "]" : name;
      final String defaulted = port == -1 || port == 443 ? authority : authority + ":" + port;
      return URI.create("https://" + defaulted + path.replaceAll("/+$", ""));
    } catch (final IllegalArgumentException exception) {
      throw AiProviderDomainException.invalid("模型端点必须是允许访问且无凭据、无查询参数的HTTPS地址");
    }
  }

  private static String host(final String value) {
    final String name = value.toLowerCase(Locale.ROOT);
    return name.startsWith("[") && name.endsWith("]") ? name.substring(1, name.length() - 1) : name;
  }

  private static boolean forbiddenHost(final String value) {
    return value.endsWith(".") || value.contains("%") || value.equals("localhost") || value.endsWith(".localhost")
        || value.equals("metadata.google.internal") || value.endsWith(".metadata.google.internal")
        || value.equals("metadata.goog") || value.endsWith(".metadata.goog")
        || value.equals("instance-data") || value.equals("metadata.azure.internal");
  }

  private static boolean isLiteral(final String value) {
    final String name = host(value);
    // Anything numeric-looking counts as a literal, including "127.1" or "0x7f000001"; literal()
    // refuses these forms, so they never reach DNS.
    return name.contains(":") || name.matches("[0-9.]+") || name.matches("(?i)0x[0-9a-f]+");
  }

  private static boolean isPrivateLiteral(final String value) {
    return isLiteral(value) && privateAddress(literal(value));
  }

  private static InetAddress literal(final String value) {
    final String name = host(value);
    if (!name.contains(":") && !name.matches("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}")) {
      throw rejected();
    }
    if (name.contains("%")) {
      throw rejected();
    }
    try {
      return InetAddress.getByName(name);
    } catch (final UnknownHostException exception) {
      throw rejected();
    }
  }

  private static boolean privateAddress(final InetAddress value) {
    final byte[] bytes = value.getAddress();
    // Site-local covers the IPv4 private ranges, and the byte test adds IPv6 fc00::/7.
    return value.isSiteLocalAddress() || (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc);
  }

  private static boolean forbidden(final InetAddress value) {
    final byte[] bytes = value.getAddress();
    if (value.isAnyLocalAddress() || value.isLoopbackAddress() || value.isLinkLocalAddress() || value.isMulticastAddress()) {
      return true;
    }
    if (bytes.length == 4) {
      final int first = bytes[0] & 0xff;
      final int second = bytes[1] & 0xff;
      return first == 0 || first >= 224 || (first == 100 && second >= 64 && second <= 127)
          || (first == 168 && second == 63 && (bytes[2] & 0xff) == 129 && (bytes[3] & 0xff) == 16);
    }
    // Refused even though it lies in the unique-local range that is otherwise accepted below.
    if ("fd00:ec2:0:0:0:0:0:254".equals(value.getHostAddress())) {
      return true;
    }
    // IPv6: unique-local is allowed; otherwise only global unicast (2000::/3) outside 2002::/16 and 2001:0::/32
    return (bytes[0] & 0xfe) != 0xfc && ((bytes[0] & 0xe0) != 0x20
        || (bytes[0] == 0x20 && bytes[1] == 0x02)
        || (bytes[0] == 0x20 && bytes[1] == 0x01 && bytes[2] == 0 && bytes[3] == 0));
  }

  /**
   * Every policy rejection shares this 400 exception and message, so callers cannot tell which
   * check failed.
   */
  private static AiProviderDomainException rejected() {
    return AiProviderDomainException.invalid("AI_PROVIDER_DESTINATION_REJECTED: 模型地址不符合HTTPS网络策略");
  }
}
