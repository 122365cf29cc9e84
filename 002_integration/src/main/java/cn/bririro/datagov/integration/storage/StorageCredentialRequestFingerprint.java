/*
 * Derives a stable hex HMAC-SHA256 fingerprint for query-credential and materialization-credential
 * requests. Both public methods delegate to fingerprintFixed, then zero the command's password and
 * close the command. fingerprintFixed validates every field, loads a 32-byte key from a file under
 * the managed root, creating it on first use, and MACs the length-prefixed fields. The same inputs
 * with the same key file always give the same fingerprint. Every failure, including validation,
 * surfaces as IllegalStateException with a fixed message.
 */
package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StorageCredentialFingerprintCommand;
import cn.bririro.datagov.integration.api.storage.StorageMaterializationCredentialFingerprintCommand;
import cn.bririro.datagov.integration.secret.ManagedCredentialProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
// 使用本地 HMAC 密钥为 query/materialization 凭据请求生成固定指纹。
public final class StorageCredentialRequestFingerprint {
    /**
     * Stored directly inside root; loadKey creates it next to a temporary file.
     */
    private static final String KEY_FILE = ".code-debug-request-hmac.key";
    private final Path root;
    /**
     * True only when both the local-non-production and allow-insecure-local-http properties are
     * set. Otherwise a request without secure transport is rejected.
     */
    private final boolean allowLocalHttp;

    @Autowired
    public StorageCredentialRequestFingerprint(ManagedCredentialProperties properties) {
        // Keys live in the "managed" subdirectory of the configured root.
        this(Path.of(properties.getRoot()).resolve("managed"),
                properties.isLocalNonProduction() && properties.isAllowInsecureLocalHttp());
    }

    /**
     * Never allows insecure transport.
     */
    StorageCredentialRequestFingerprint(Path root) {
        this(root, false);
    }

    private StorageCredentialRequestFingerprint(Path root, boolean allowLocalHttp) {
        // Made absolute and normalized so the symlink walk in loadKey reaches every real ancestor
        // up to the filesystem root.
        this.root = root.toAbsolutePath().normalize();
        this.allowLocalHttp = allowLocalHttp;
    }

    public String fingerprint(StorageCredentialFingerprintCommand command) {
        if (command == null) {
            throw new IllegalStateException("Query credential fingerprint unavailable");
        }
        char[] password = command.password();
        try {
            // The domain and path are both MACed, so query and materialization requests with
            // identical fields still get different fingerprints.
            return fingerprintFixed("CODE_DEBUG:REQUEST:V1",
                    "/api/dataops/v1/storage-resources/" + command.resourceId()
                            + "/query-credential",
                    command.actorId(), command.resourceId(), command.idempotencyKey(),
                    command.username(), command.version(), command.endpointIdentity(), password,
                    command.secureTransport(),
                    "Query credential fingerprint unavailable");
        } finally {
            if (password != null) {
                Arrays.fill(password, '\0');
            }
            command.close();
        }
    }

    public String fingerprint(StorageMaterializationCredentialFingerprintCommand command) {
        if (command == null) {
            throw new IllegalStateException("Materialization credential fingerprint unavailable");
        }
        char[] password = command.password();
        try {
            return fingerprintFixed("SQL_RESULT_MATERIALIZE:REQUEST:V1",
                    "/api/dataops/v1/storage-resources/" + command.resourceId()
                            + "/materialization-credential",
                    command.actorId(), command.resourceId(), command.idempotencyKey(),
                    command.username(), command.version(), command.endpointIdentity(), password,
                    command.secureTransport(),
                    "Materialization credential fingerprint unavailable");
        } finally {
            if (password != null) {
                Arrays.fill(password, '\0');
            }
            command.close();
        }
    }

    private String fingerprintFixed(String domain, String path, long actorId, long resourceId,
                                    String idempotencyKey, String username, Long version,
                                    String endpointIdentity,
                                    char[] password, boolean secureTransport,
                                    String unavailableMessage) {
        byte[] key = null;
        ByteBuffer encoded = null;
        try {
            // Rules: both ids positive; idempotency key 16 to 128 characters of letters, digits
            // and . _ : -; username non-blank and at most 255 characters; endpoint identity 64
            // lowercase hex digits; version null or at least 0; password present and at most 4096
            // characters, possibly empty. The thrown exception becomes IllegalStateException in
            // the catch below.
            if (actorId <= 0 || resourceId <= 0
                    || idempotencyKey == null
                    || !idempotencyKey.matches("[A-Za-z0-9._:-]{16,128}")
                    || username == null || username.isBlank() || username.length() > 255
                    || endpointIdentity == null || !endpointIdentity.matches("[0-9a-f]{64}")
                    || version != null && version < 0
                    || password == null || password.length > 4096
                    || (!secureTransport && !allowLocalHttp)) {
                throw new IllegalArgumentException();
            }
            key = loadKey();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // Each field is preceded by its 4-byte big-endian length, so ("ab","c") and ("a","bc")
            // hash differently. A null version becomes "null". An empty password is recorded as
            // KEEP, any other as ROTATE.
            for (String part : new String[]{domain, Long.toString(actorId), Long.toString(resourceId),
                    "PUT", path, idempotencyKey,
                    username, String.valueOf(version), endpointIdentity,
                    password.length == 0 ? "KEEP" : "ROTATE"}) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                mac.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
                mac.update(bytes);
            }
            // The password is MACed last, as UTF-8 with its own length prefix, so changing it
            // changes the fingerprint.
            encoded = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password));
            mac.update(ByteBuffer.allocate(Integer.BYTES).putInt(encoded.remaining()).array());
            mac.update(encoded);
            return HexFormat.of().formatHex(mac.doFinal());
        } catch (IOException | GeneralSecurityException | RuntimeException exception) {
            throw new IllegalStateException(unavailableMessage);
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
            // The encoder's output is normally array-backed, so its bytes can be zeroed here.
            if (encoded != null && encoded.hasArray()) {
                Arrays.fill(encoded.array(), (byte) 0);
            }
        }
    }

    private byte[] loadKey() throws IOException {
        // The class-level lock serialises key creation between threads in this JVM. The link step
        // below covers concurrent processes.
        synchronized (StorageCredentialRequestFingerprint.class) {
            // Rejects the key directory if it, or any ancestor, is a symbolic link.
            for (Path cursor = root; cursor != null; cursor = cursor.getParent()) {
                if (Files.isSymbolicLink(cursor)) {
                    throw new IOException();
                }
            }
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException();
            }
            Path file = root.resolve(KEY_FILE);
            if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                // The temporary file is created owner read/write only. On a file system without
                // POSIX attributes this throws, and fingerprintFixed reports the key as
                // unavailable.
                Path temporary = Files.createTempFile(root, ".code-debug-hmac-", ".tmp",
                        PosixFilePermissions.asFileAttribute(
                                PosixFilePermissions.fromString("rw-------")));
                byte[] fresh = new byte[32];
                try {
                    new SecureRandom().nextBytes(fresh);
                    try (FileChannel channel = FileChannel.open(temporary,
                            StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                        ByteBuffer buffer = ByteBuffer.wrap(fresh);
                        while (buffer.hasRemaining()) {
                            channel.write(buffer);
                        }
                        // Data and metadata are flushed before the key becomes visible under its
                        // final name.
                        channel.force(true);
                    }
                    try {
                        // The hard link publishes a complete key in one step. If another writer
                        // linked first, its key is kept and this one is discarded with the
                        // temporary file.
                        Files.createLink(file, temporary);
                    } catch (FileAlreadyExistsException ignored) {
                    }
                } finally {
                    Arrays.fill(fresh, (byte) 0);
                    Files.deleteIfExists(temporary);
                }
            }
            // Applies to new and pre-existing keys alike: the key must be a regular file with
            // permissions exactly rw-------.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    || !Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS)
                    .equals(PosixFilePermissions.fromString("rw-------"))) {
                throw new IOException();
            }
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ,
                    LinkOption.NOFOLLOW_LINKS)) {
                // Any size other than 32 bytes is refused. The read loop fails on end of file
                // before the buffer is full.
                if (channel.size() != 32) {
                    throw new IOException();
                }
                ByteBuffer buffer = ByteBuffer.allocate(32);
                while (buffer.hasRemaining()) {
                    if (channel.read(buffer) < 0) {
                        throw new IOException();
                    }
                }
                return buffer.array();
            }
        }
    }

}
