/*
 * Resolves a reference in steps: authorization by fingerprint, the scheme, a lexical check that
 * the normalized path stays below the root, then a second check after links are resolved. After
 * that come the regular-file and size checks, the read, strict UTF-8 decoding and zeroing of the
 * intermediate buffers. Each failure becomes a SecretResolutionException whose code tells the
 * cases apart and whose message names no path.
 */
package cn.bririro.datagov.integration.secret;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Reads {@code file:///path?version=...} references as files below a read-only root: the reference path is
 * taken relative to the root, so {@code file:///managed/data-source/x} names {@code <root>/managed/data-source/x},
 * the file a {@link ManagedFileSecretProvisioner} on the same root writes. A path that leaves the root, also
 * through a link, is refused; the version only identifies the reference.
 */
public final class ReadOnlyFileSecretResolver implements SecretResolver {

    /**
     * 64 KiB, which is 65,536 bytes, checked against the file size before anything is read.
     */
    private static final long MAX_BYTES = 64 * 1024;

    private final Path root;

    public ReadOnlyFileSecretResolver(Path root) {
        // The root is normalized once so that the startsWith and equals checks compare normalized
        // absolute paths.
        this.root = root.toAbsolutePath().normalize();
    }

    @Override
    public boolean supports(SecretRef secretRef) {
        return "file".equals(secretRef.scheme());
    }

    @Override
    public SecretMaterial resolve(SecretRef secretRef, SecretResolveContext context) {
        // Authorization is checked before the scheme, so an unreadable reference is answered
        // FORBIDDEN whatever its backend.
        if (!context.canRead(secretRef)) {
            throw new SecretResolutionException("SECRET_REF_FORBIDDEN", "Secret material is not authorized");
        }
        if (!supports(secretRef)) {
            throw new SecretResolutionException("SECRET_BACKEND_UNSUPPORTED", "Secret backend is not approved");
        }
        // Leading slashes are stripped because Path.resolve with an absolute path would discard
        // the root entirely.
        String relative = secretRef.uri().getPath().replaceFirst("^/+", "");
        Path target = root.resolve(relative).normalize();
        // Any ".." is refused even when normalization would stay inside, so "/a/../b" fails. The
        // root itself is refused too.
        if (relative.isEmpty() || relative.contains("..") || !target.startsWith(root) || target.equals(root)) {
            throw new SecretResolutionException("SECRET_REF_INVALID", "Secret file reference is invalid");
        }
        byte[] bytes = null;
        try {
            // toRealPath follows links and throws NoSuchFileException for a missing file.
            // Comparing against the root's real path catches a link that points outside.
            Path real = target.toRealPath();
            if (!real.startsWith(root.toRealPath()) || !Files.isRegularFile(real) || Files.size(real) > MAX_BYTES) {
                // SecretResolutionException extends RuntimeException, so the IOException handlers
                // below let it pass unchanged.
                throw new SecretResolutionException("SECRET_REF_INVALID", "Secret file reference is invalid");
            }
            bytes = Files.readAllBytes(real);
            // An empty file is reported as missing rather than as an empty secret.
            if (bytes.length == 0) {
                throw new SecretResolutionException("SECRET_REF_MISSING", "Secret material is unavailable");
            }
            // A decoder from newDecoder reports malformed input, so bytes that are not valid UTF-8
            // end up as SECRET_REF_INVALID.
            CharBuffer chars = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
            char[] value = new char[chars.remaining()];
            chars.get(value);
            // After the exact-length copy, the decoder's heap buffer is wiped so that only the
            // returned material holds the characters.
            Arrays.fill(chars.array(), '\0');
            return new SecretMaterial(value);
        } catch (NoSuchFileException exception) {
            throw new SecretResolutionException("SECRET_REF_MISSING", "Secret material is unavailable");
        } catch (CharacterCodingException exception) {
            throw new SecretResolutionException("SECRET_REF_INVALID", "Secret file reference is invalid");
        } catch (IOException exception) {
            throw new SecretResolutionException("SECRET_READ_FAILED", "Secret material could not be read");
        } finally {
            // The raw bytes are zeroed on every path once they have been read, whether the method
            // returns or throws.
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
        }
    }
}
