/*
 * Resolves a secret reference for an actor. References with the "env" scheme use the environment
 * resolver; every other scheme reads read-only files under the configured secret root.
 */
package cn.bririro.datagov.integration.transformationcleaning;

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
class TransformationCleaningSecretResolver {
    private final M2IntegrationProperties properties;

    SecretMaterial resolve(long actorId, String reference) {
        SecretRef secretRef = new SecretRef(reference);
        SecretResolver resolver = "env".equals(secretRef.scheme())
                ? new EnvironmentSecretResolver()
                : new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot()));
        // A new resolver is built on each call, and the context allows only the fingerprint of
        // this one reference.
        return resolver.resolve(secretRef, new SecretResolveContext(actorId, Set.of(secretRef.fingerprint())));
    }
}
