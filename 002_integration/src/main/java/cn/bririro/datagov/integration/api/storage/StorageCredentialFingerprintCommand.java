package cn.bririro.datagov.integration.api.storage;

import java.io.Serializable;
import java.util.Arrays;

/** A query-credential request of a storage resource, fingerprinted without keeping the password. */
public record StorageCredentialFingerprintCommand(long actorId, long resourceId, String idempotencyKey,
                                                  String username, Long version, String endpointIdentity,
                                                  char[] password, boolean secureTransport)
        implements Serializable, AutoCloseable {

    @Override
    public void close() { if (password != null) Arrays.fill(password, '\0'); }
}
