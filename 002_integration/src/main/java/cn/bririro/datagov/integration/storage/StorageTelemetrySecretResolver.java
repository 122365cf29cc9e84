/*
 * For each call, picks a resolver by the reference's scheme: env references go to the environment
 * resolver and file references to a read-only resolver over the secret root, which is read from
 * the properties each time.
 */
package cn.bririro.datagov.integration.storage;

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

/** Resolves a storage endpoint's secret reference from the environment or from the read-only secret root. */
@Component
@RequiredArgsConstructor
class StorageTelemetrySecretResolver {

    private final M2IntegrationProperties properties;

    SecretMaterial resolve(String reference) {
        // A malformed reference throws IllegalArgumentException here, before any resolver is
        // chosen.
        SecretRef secretRef = new SecretRef(reference);
        SecretResolver resolver = "env".equals(secretRef.scheme())
                ? new EnvironmentSecretResolver()
                : new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot()));
        // The context lists exactly this reference's fingerprint under actor 0, so a canRead check
        // on this reference succeeds.
        return resolver.resolve(secretRef, new SecretResolveContext(0L, Set.of(secretRef.fingerprint())));
    }
}
