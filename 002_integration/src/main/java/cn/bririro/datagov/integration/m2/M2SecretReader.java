/*
 * Reads secret values from files under the configured secret root and returns them as strings.
 * Each call wraps the reference in a SecretRef and resolves it with a context that allows only
 * that reference's own fingerprint. It then copies the characters, strips trailing whitespace such
 * as a final newline, and zero-fills the temporary char array.
 */
package cn.bririro.datagov.integration.m2;

import cn.bririro.datagov.integration.secret.ReadOnlyFileSecretResolver;
import cn.bririro.datagov.integration.secret.SecretMaterial;
import cn.bririro.datagov.integration.secret.SecretRef;
import cn.bririro.datagov.integration.secret.SecretResolveContext;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public final class M2SecretReader {
    private final ReadOnlyFileSecretResolver resolver;

    public M2SecretReader(M2IntegrationProperties properties) {
        this.resolver = new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot()));
    }

    public String resolve(String reference) {
        SecretRef secretRef = new SecretRef(reference);
        // try-with-resources closes the secret material even when copying or building the string
        // throws.
        try (SecretMaterial material = resolver.resolve(
                secretRef, new SecretResolveContext(0L, Set.of(secretRef.fingerprint())))) {
            char[] copy = material.copy();
            try {
                return new String(copy).stripTrailing();
            } finally {
                Arrays.fill(copy, '\0');
            }
        }
    }
}
