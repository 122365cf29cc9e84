/*
 * Turns a textual secret reference into secret material for an actor. When the reference's scheme
 * is env, it uses an environment resolver; otherwise it uses a file resolver rooted at the
 * configured secret root. The chosen resolver gets a context holding the actor id and a set with
 * only this reference's fingerprint.
 */
package cn.bririro.datagov.integration.codedevelopment;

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

/** Resolves secret references from the environment or from the read-only secret root. */
@Component
@RequiredArgsConstructor
class CodeDevelopmentSecretResolver {

    private final M2IntegrationProperties properties;

    SecretMaterial resolve(long actorId, String reference) {
        SecretRef secretRef = new SecretRef(reference);
        // Any scheme other than env, including none, falls through to the file resolver. A new
        // resolver is built on each call.
        SecretResolver resolver = "env".equals(secretRef.scheme())
                ? new EnvironmentSecretResolver()
                : new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot()));
        return resolver.resolve(secretRef, new SecretResolveContext(
                actorId,
                Set.of(secretRef.fingerprint())));
    }

}
