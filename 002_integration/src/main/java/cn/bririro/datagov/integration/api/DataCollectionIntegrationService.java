package cn.bririro.datagov.integration.api;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Batch and file collection through SeaTunnel. */
public interface DataCollectionIntegrationService {

    /**
     * The SeaTunnel job id of an external action: the first 63 bits of the SHA-256 of the action key, so the
     * same action always names the same job. Never zero.
     */
    static long stableJobId(String externalActionKey) {
        if (externalActionKey == null || externalActionKey.isBlank()) {
            throw new IllegalArgumentException("external action key is required");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(externalActionKey.getBytes(StandardCharsets.UTF_8));
            long id = ByteBuffer.wrap(digest).getLong() & Long.MAX_VALUE;
            return id == 0 ? 1 : id;
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
