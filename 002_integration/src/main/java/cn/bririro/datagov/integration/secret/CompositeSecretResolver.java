package cn.bririro.datagov.integration.secret;

import java.util.List;

/**
 * Resolver facade that delegates to the first supporting resolver. An
 * unsupported reference is a typed {@link SecretResolutionException}; no
 * plaintext fallback is consulted, and diagnostics never include secret values
 * or full URIs.
 */
public final class CompositeSecretResolver implements SecretResolver {

    /**
     * Delegate order matters, because resolve uses the first delegate that supports the reference.
     */
    private final List<SecretResolver> delegates;

    public CompositeSecretResolver(List<SecretResolver> delegates) {
        // Takes a snapshot, so later changes to the caller's list have no effect. A null list or
        // element throws. An empty list rejects every reference.
        this.delegates = List.copyOf(delegates);
    }

    @Override
    public boolean supports(SecretRef secretRef) {
        return delegates.stream().anyMatch(delegate -> delegate.supports(secretRef));
    }

    @Override
    public SecretMaterial resolve(SecretRef secretRef, SecretResolveContext context) {
        return delegates.stream()
                .filter(delegate -> delegate.supports(secretRef))
                .findFirst()
                .orElseThrow(() -> new SecretResolutionException("SECRET_BACKEND_UNSUPPORTED",
                        "Secret backend is not approved"))
                .resolve(secretRef, context);
    }
}
