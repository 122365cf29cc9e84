/*
 * Turns a secret reference string into secret material for an actor, picking a resolver by the
 * reference's scheme and passing it a context tied to that actor and reference.
 */
package cn.bririro.datagov.integration.tablefile;

import cn.bririro.datagov.integration.m2.M2IntegrationProperties;
import cn.bririro.datagov.integration.secret.EnvironmentSecretResolver;
import cn.bririro.datagov.integration.secret.ReadOnlyFileSecretResolver;
import cn.bririro.datagov.integration.secret.SecretMaterial;
import cn.bririro.datagov.integration.secret.SecretRef;
import cn.bririro.datagov.integration.secret.SecretResolveContext;
import cn.bririro.datagov.integration.secret.SecretResolver;

import java.nio.file.Path;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class TableFileSecretResolver {

    private final M2IntegrationProperties properties;

    SecretMaterial resolve(long actorId, String reference) {
        var secretRef = new SecretRef(reference);
        // Scheme "env" reads from the environment; any other scheme reads files under the
        // configured secret root. A fresh resolver is built on each call.
        SecretResolver resolver = "env".equals(secretRef.scheme())
                ? new EnvironmentSecretResolver()
                : new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot()));
        // The context's set holds only this reference's fingerprint.
        var context = new SecretResolveContext(actorId, Set.of(secretRef.fingerprint()));
        return resolver.resolve(secretRef, context);
    }
}
