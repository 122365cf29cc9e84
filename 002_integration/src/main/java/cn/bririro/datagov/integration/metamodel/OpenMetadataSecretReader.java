/*
 * Reads the OpenMetadata token from the file-based secret store rooted at the configured directory
 * and returns it as text with trailing whitespace, such as a final newline, removed.
 */
package cn.bririro.datagov.integration.metamodel;

import cn.bririro.datagov.integration.secret.ReadOnlyFileSecretResolver;
import cn.bririro.datagov.integration.secret.SecretMaterial;
import cn.bririro.datagov.integration.secret.SecretRef;
import cn.bririro.datagov.integration.secret.SecretResolveContext;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

final class OpenMetadataSecretReader {
    private final ReadOnlyFileSecretResolver resolver;

    OpenMetadataSecretReader(OpenMetadataProperties properties) {
        this.resolver = new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot()));
    }

    String resolve(String reference) {
        SecretRef secretRef = new SecretRef(reference);
        // The secret material is closed by try-with-resources, and the context allows only this
        // reference's fingerprint.
        try (SecretMaterial material = resolver.resolve(secretRef,
                new SecretResolveContext(0L, Set.of(secretRef.fingerprint())))) {
            char[] copy = material.copy();
            try {
                return new String(copy).stripTrailing();
            } finally {
                // The temporary char copy is zeroed once the string is built, even when building
                // it fails.
                Arrays.fill(copy, '\0');
            }
        }
    }
}
