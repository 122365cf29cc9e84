/*
 * Builds file references under managed/data-source/ whose path token and version query are each a
 * fresh random UUID with dashes removed, giving 32 hex characters each.
 */
package cn.bririro.datagov.integration.secret;

import java.util.UUID;

import org.springframework.stereotype.Component;

/** Creates immutable, non-enumerable references for one credential version. */
@Component
public final class ManagedCredentialReferenceFactory {

    public SecretRef next() {
        String pathToken = UUID.randomUUID().toString().replace("-", "");
        String version = UUID.randomUUID().toString().replace("-", "");
        return new SecretRef("file:///managed/data-source/" + pathToken
                + "?version=" + version);
    }
}
