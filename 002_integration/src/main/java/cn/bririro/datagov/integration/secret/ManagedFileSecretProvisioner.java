/*
 * Stores, deletes and marks for retry the credential files kept under one root directory, which is
 * prepared when the bean is built. provision maps a file reference below managed/data-source/ and
 * creates each directory level as owner-only. It then writes the UTF-8 bytes to a temporary file,
 * flushes them, atomically renames the file onto the target and leaves it owner-read-only. revoke
 * deletes the target if present. recordRevocationFailure writes a marker named by the reference
 * fingerprint into .revoke-pending. Failures are reported as SecretResolutionException with a code
 * and a fixed message.
 */
package cn.bririro.datagov.integration.secret;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Writes managed credentials below a trusted private root using an
 * exclusive temporary file, channel fsync, and atomic move.
 */
@Component
public final class ManagedFileSecretProvisioner implements SecretProvisioner {

    /**
     * Corresponds to mode 0700 for directories, 0600 while the temporary file is written, and 0400
     * for a finished credential or marker.
     */
    private static final Set<PosixFilePermission> DIRECTORY_MODE = Set.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_EXECUTE
    );
    private static final Set<PosixFilePermission> TEMP_MODE = Set.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE
    );
    private static final Set<PosixFilePermission> SECRET_MODE = Set.of(
            PosixFilePermission.OWNER_READ
    );

    /**
     * This is a real, absolute path, and every target and directory is checked to start with it.
     */
    private final Path root;

    /**
     * If the root cannot be prepared, an IllegalArgumentException is thrown and construction
     * fails.
     */
    public ManagedFileSecretProvisioner(ManagedCredentialProperties properties) {
        this.root = initializeRoot(Path.of(properties.getRoot()));
    }

    @Override
    public void provision(SecretRef secretRef, char[] material) {
        // Only file references with non-empty material are accepted.
        if (!"file".equals(secretRef.scheme()) || material == null || material.length == 0) {
            throw new SecretResolutionException("SECRET_PROVISION_INVALID",
                    "Managed credential input is invalid");
        }
        Path target = resolveManaged(secretRef);
        Path parent = secureDirectory(target.getParent());
        // An existing target, even a symbolic link, is a conflict, so a version is never
        // overwritten. This check sits before the try block, so its cleanup never deletes the
        // existing file.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new SecretResolutionException("SECRET_PROVISION_CONFLICT",
                    "Managed credential version already exists");
        }
        Path temporary = null;
        // Encoding runs before the try block, so a bad input fails before any file exists and
        // encoded is never null in finally.
        byte[] encoded = encode(material);
        try {
            // The temporary file is created in the target's own directory, so the rename stays on
            // one file system, which an atomic move requires.
            temporary = Files.createTempFile(parent, ".credential-", ".tmp");
            Files.setPosixFilePermissions(temporary, TEMP_MODE);
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                channel.write(ByteBuffer.wrap(encoded));
                // force(true) flushes both content and metadata before the rename, so the visible
                // file already holds its full data.
                channel.force(true);
            }
            moveAtomically(temporary, target);
            // After the move, temporary is cleared so cleanup does not try to delete a path that
            // no longer exists.
            temporary = null;
            Files.setPosixFilePermissions(target, SECRET_MODE);
            // Re-checks the final file: it must be a regular file rather than a link, with exactly
            // owner-read permission.
            if (Files.isSymbolicLink(target)
                    || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                    || !Files.getPosixFilePermissions(target).equals(SECRET_MODE)) {
                throw new SecretResolutionException("SECRET_FILE_PERMISSIONS",
                        "Managed credential permissions are invalid");
            }
        } catch (SecretResolutionException exception) {
            safeDelete(temporary);
            safeDelete(target);
            throw exception;
        } catch (IOException | RuntimeException exception) {
            safeDelete(temporary);
            safeDelete(target);
            throw new SecretResolutionException("SECRET_PROVISION_FAILED",
                    "Managed credential could not be stored");
        } finally {
            // The encoded copy is zeroed on success and on every failure path.
            Arrays.fill(encoded, (byte) 0);
        }
    }

    @Override
    public void revoke(SecretRef secretRef) {
        // A target that is already absent counts as revoked, because deleteIfExists does nothing.
        // A link or non-regular file is refused instead of deleted.
        Path target = resolveManaged(secretRef);
        try {
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                    && (Files.isSymbolicLink(target)
                    || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS))) {
                throw new SecretResolutionException("SECRET_REVOKE_INVALID",
                        "Managed credential target is invalid");
            }
            Files.deleteIfExists(target);
        } catch (SecretResolutionException exception) {
            throw exception;
        } catch (IOException | RuntimeException exception) {
            throw new SecretResolutionException("SECRET_REVOKE_FAILED",
                    "Managed credential revocation requires retry");
        }
    }

    @Override
    public void recordRevocationFailure(SecretRef secretRef) {
        // Calling this again for the same fingerprint rewrites the same marker rather than adding
        // another one.
        Path retryDirectory = secureDirectory(root.resolve(".revoke-pending"));
        Path marker = retryDirectory.resolve(secretRef.fingerprint() + ".retry")
                .normalize();
        // The normalized prefix check stops a fingerprint containing separators or dots from
        // placing the marker outside .revoke-pending.
        if (!marker.startsWith(retryDirectory)) {
            throw new SecretResolutionException("SECRET_REVOKE_RETRY_FAILED",
                    "Revocation retry could not be recorded");
        }
        try {
            if (Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)) {
                // An existing marker is read-only (0400), so it is made writable again before
                // being truncated.
                Files.setPosixFilePermissions(marker, TEMP_MODE);
            }
            Files.writeString(marker, "REVOKE_PENDING\n", StandardCharsets.US_ASCII,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            Files.setPosixFilePermissions(marker, SECRET_MODE);
        } catch (IOException | RuntimeException exception) {
            throw new SecretResolutionException("SECRET_REVOKE_RETRY_FAILED",
                    "Revocation retry could not be recorded");
        }
    }

    private Path resolveManaged(SecretRef secretRef) {
        String relative = secretRef.uri().getPath().replaceFirst("^/+", "");
        if (!relative.startsWith("managed/data-source/") || relative.contains("..")) {
            throw new SecretResolutionException("SECRET_REF_INVALID",
                    "Managed credential reference is invalid");
        }
        Path target = root.resolve(relative).normalize();
        // This prefix check after normalization backs up the textual check for dots. It also
        // rejects a reference that resolves to the root itself.
        if (!target.startsWith(root) || target.equals(root)) {
            throw new SecretResolutionException("SECRET_REF_INVALID",
                    "Managed credential reference is invalid");
        }
        return target;
    }

    /**
     * Walks from the root one segment at a time. Each segment is refused if it is a link,
     * otherwise created if needed, set to 0700 and confirmed to be a directory. Permissions are
     * reapplied to existing directories on every call.
     */
    private Path secureDirectory(Path directory) {
        try {
            Path normalized = directory.toAbsolutePath().normalize();
            if (!normalized.startsWith(root)) {
                throw new SecretResolutionException("SECRET_REF_INVALID",
                        "Managed credential directory is invalid");
            }
            Path current = root;
            Path relative = root.relativize(normalized);
            for (Path part : relative) {
                current = current.resolve(part);
                if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                        && Files.isSymbolicLink(current)) {
                    throw new SecretResolutionException("SECRET_REF_INVALID",
                            "Managed credential directory is invalid");
                }
                Files.createDirectories(current);
                Files.setPosixFilePermissions(current, DIRECTORY_MODE);
                if (!Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                    throw new SecretResolutionException("SECRET_REF_INVALID",
                            "Managed credential directory is invalid");
                }
            }
            return normalized;
        } catch (SecretResolutionException exception) {
            throw exception;
        } catch (IOException | RuntimeException exception) {
            throw new SecretResolutionException("SECRET_PROVISION_FAILED",
                    "Managed credential directory is unavailable");
        }
    }

    /**
     * Refuses a root that is itself a link, creates it and sets it to 0700. The returned real path
     * is the base that all containment checks compare against.
     */
    private static Path initializeRoot(Path configured) {
        try {
            Path absolute = configured.toAbsolutePath().normalize();
            if (Files.exists(absolute, LinkOption.NOFOLLOW_LINKS)
                    && Files.isSymbolicLink(absolute)) {
                throw new IllegalArgumentException("Managed credential root is invalid");
            }
            Files.createDirectories(absolute);
            Files.setPosixFilePermissions(absolute, DIRECTORY_MODE);
            return absolute.toRealPath(LinkOption.NOFOLLOW_LINKS);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalArgumentException("Managed credential root is unavailable");
        }
    }

    private static byte[] encode(char[] material) {
        try {
            ByteBuffer bytes = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(material));
            byte[] value = new byte[bytes.remaining()];
            bytes.get(value);
            return value;
        } catch (CharacterCodingException exception) {
            throw new SecretResolutionException("SECRET_PROVISION_INVALID",
                    "Managed credential input is invalid");
        }
    }

    /**
     * There is no fallback to copying. A file system without atomic rename surfaces as an
     * IOException, which provision reports as SECRET_PROVISION_FAILED.
     */
    private static void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            throw new IOException("Atomic move is required", exception);
        }
    }

    /**
     * A null path is a no-op. An IOException here is dropped so that the caller's original failure
     * is the one rethrown.
     */
    private static void safeDelete(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Best-effort cleanup.
        }
    }
}
