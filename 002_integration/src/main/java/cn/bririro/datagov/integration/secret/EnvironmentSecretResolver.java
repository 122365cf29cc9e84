package cn.bririro.datagov.integration.secret;

import java.util.Map;

/**
 * Resolver for system environment variables named by a {@code env://}
 * reference; only variables prefixed {@code AIXUN_DATAGOV_SECRET_} are accepted.
 */
public final class EnvironmentSecretResolver implements SecretResolver {

    /**
     * This is a snapshot made with Map.copyOf, so environment changes after construction are not
     * seen.
     */
    private final Map<String, String> environment;

    public EnvironmentSecretResolver() {
        this(System.getenv());
    }

    EnvironmentSecretResolver(Map<String, String> environment) {
        this.environment = Map.copyOf(environment);
    }

    @Override
    public boolean supports(SecretRef secretRef) {
        return "env".equals(secretRef.scheme());
    }

    @Override
    public SecretMaterial resolve(SecretRef secretRef, SecretResolveContext context) {
        authorize(secretRef, context);
        String variableName = secretRef.uri().getRawAuthority();
        // The pattern requires at least one character after the prefix, and only uppercase
        // letters, digits and underscores; a lowercase name is invalid.
        if (variableName == null || !variableName.matches("AIXUN_DATAGOV_SECRET_[A-Z0-9_]+")) {
            throw new SecretResolutionException("SECRET_REF_INVALID",
                    "Environment secret reference is invalid");
        }
        String value = environment.get(variableName);
        // An empty value counts as missing.
        if (value == null || value.isEmpty()) {
            throw new SecretResolutionException("SECRET_REF_MISSING",
                    "Secret material is unavailable");
        }
        return new SecretMaterial(value.toCharArray());
    }

    private void authorize(SecretRef secretRef, SecretResolveContext context) {
        if (!context.canRead(secretRef)) {
            throw new SecretResolutionException("SECRET_REF_FORBIDDEN",
                    "Secret material is not authorized");
        }
    }
}
