/*
 * Turns a data source's secret reference into secret material for one actor. References with
 * scheme env go to an environment-variable resolver, and every other scheme goes to a read-only
 * file resolver rooted at the configured secret root.
 */
package cn.bririro.datagov.integration.qualityrule;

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

/** 凭据按 scheme 解析：env 使用环境变量，其余经只读文件解析。 */
@Component
@RequiredArgsConstructor
class QualityRuleSecretResolver {
  private final M2IntegrationProperties properties;

  SecretMaterial resolve(long actorId, String reference) {
    SecretRef ref = new SecretRef(reference);
    SecretResolver resolver = "env".equals(ref.scheme()) ? new EnvironmentSecretResolver()
        : new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot()));
    // A new resolver is built on every call. The context allows only the fingerprint of this same
    // reference, so material is resolved only for the reference that was asked for.
    return resolver.resolve(ref, new SecretResolveContext(actorId, Set.of(ref.fingerprint())));
  }
}
