package cn.bririro.datagov.integration.secret;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;

/**
 * A reference to secret material, never the material itself: {@code env://AIXUN_DATAGOV_SECRET_*} or a
 * versioned {@code file:///path?version=...}. The constructor refuses anything else with an
 * IllegalArgumentException, so plaintext can not pass for a reference.
 */
public record SecretRef(String value) {

    private static final Pattern VERSION = Pattern.compile("version=([A-Za-z0-9._-]{1,64})");

    public SecretRef {
        if (value == null || value.isBlank() || value.length() > 1024) {
            throw new IllegalArgumentException("Secret reference is invalid");
        }
        URI uri = parse(value);
        if (uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Secret reference is invalid");
        }
        if ("env".equals(uri.getScheme())) {
            if (uri.getRawAuthority() == null || !uri.getRawPath().isEmpty() || uri.getRawQuery() != null) {
                throw new IllegalArgumentException("Secret reference is invalid");
            }
        } else if ("file".equals(uri.getScheme())) {
            if (uri.getRawAuthority() != null || uri.getPath() == null || uri.getPath().length() < 2
                    || uri.getRawQuery() == null || !VERSION.matcher(uri.getRawQuery()).matches()) {
                throw new IllegalArgumentException("Secret reference is invalid");
            }
        } else {
            throw new IllegalArgumentException("Secret reference is invalid");
        }
    }

    public URI uri() { return parse(value); }

    public String scheme() { return uri().getScheme(); }

    /** The version of a file reference; an environment reference has none. */
    public String version() {
        String query = uri().getRawQuery();
        return query == null ? null : query.substring("version=".length());
    }

    /** SHA-256 of the reference text, lower-case hex: names the reference without exposing it. */
    public String fingerprint() {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public String toString() { return "SecretRef[" + fingerprint() + "]"; }

    private static URI parse(String value) {
        try {
            return new URI(value);
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("Secret reference is invalid");
        }
    }
}
