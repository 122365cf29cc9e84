/*
 * Resolves a profiling data source's secret reference into secret material for a given actor. The
 * reference scheme picks the resolver.
 */
package cn.bririro.datagov.integration.dataprofile;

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

@Component @RequiredArgsConstructor
class DataProfileSecretResolver {
    private final M2IntegrationProperties properties;
    SecretMaterial resolve(long actorId, String reference) {
        SecretRef ref = new SecretRef(reference);
        // The "env" scheme reads from environment variables; every other scheme reads files under
        // the configured secret root.
        SecretResolver resolver = "env".equals(ref.scheme()) ? new EnvironmentSecretResolver() : new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot()));
        // The context allows only this reference's own fingerprint.
        return resolver.resolve(ref, new SecretResolveContext(actorId, Set.of(ref.fingerprint())));
    }
}
