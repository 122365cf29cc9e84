package cn.bririro.datagov.integration.secret;

import java.util.Set;

/** Who asks, and the fingerprints of the references that caller may read. */
public record SecretResolveContext(long actorId, Set<String> readableFingerprints) {

    public SecretResolveContext {
        readableFingerprints = Set.copyOf(readableFingerprints);
    }

    public boolean canRead(SecretRef secretRef) {
        return secretRef != null && readableFingerprints.contains(secretRef.fingerprint());
    }
}
