/*
 * Each call returns a new managed file secret reference with a random 32-hex-character token and
 * version.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.integration.secret.SecretRef;

import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
final class AiProviderSecretReferenceFactory {
    SecretRef next() {
        var token = UUID.randomUUID().toString().replace("-", "");
        var version = UUID.randomUUID().toString().replace("-", "");
        return new SecretRef("file:///managed/data-source/ai-provider/" + token + "?version=" + version);
    }
}
