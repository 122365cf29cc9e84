/*
 * Calls the storage managed-credential service over Dubbo in a running integration environment.
 * Provision stores a password under the configured secret root and returns a file reference,
 * revoke deletes that file, and the two fingerprint methods return digests of the request details.
 * The test reads provisioned files with its own ReadOnlyFileSecretResolver, so it depends on the
 * service and the test using the same root. A new client is obtained before each test.
 */
package cn.bririro.datagov.integration.storage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.storage.StorageCredentialFingerprintCommand;
import cn.bririro.datagov.integration.api.storage.StorageManagedCredentialCommand;
import cn.bririro.datagov.integration.api.storage.StorageManagedCredentialRevokeCommand;
import cn.bririro.datagov.integration.api.storage.StorageManagedCredentialService;
import cn.bririro.datagov.integration.api.storage.StorageMaterializationCredentialFingerprintCommand;
import cn.bririro.datagov.integration.secret.ReadOnlyFileSecretResolver;
import cn.bririro.datagov.integration.secret.SecretRef;
import cn.bririro.datagov.integration.secret.SecretResolutionException;
import cn.bririro.datagov.integration.secret.SecretResolveContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

class StorageManagedCredentialServiceTest extends IntegrationTestSupport {

    /**
     * The directory the service writes to; the resolver and the path checks below depend on it
     * matching.
     */
    @Value("${datagov.m2.secret-root}")
    Path secretRoot;

    /**
     * The same request key goes into every fingerprint command, so only the password or the method
     * differs between calls.
     */
    private static final String KEY = "storage-request-0001";
    /**
     * 64 lowercase hex characters.
     */
    private static final String ENDPOINT = "ab".repeat(32);

    StorageManagedCredentialService service;

    @BeforeEach
    void connect() {
        service = dubbo(StorageManagedCredentialService.class, "aixun-datagov-storage-credential", "1.1.0");
    }

    @Test
    void provisionedCredentialIsReadBackThroughTheSecretRootAndRevoked() throws Exception {
        // The boolean is the transport flag: with false, provision is refused with a message about
        // transport.
        String reference = service.provision(
                new StorageManagedCredentialCommand("s3cret-storage".toCharArray(), true)).secretRef();

        // A path under managed/data-source whose name is 32 hex digits, plus a version of 32 hex
        // digits.
        assertThat(reference).matches("file:///managed/data-source/[0-9a-f]{32}\\?version=[0-9a-f]{32}");
        SecretRef ref = new SecretRef(reference);
        // The URI path starts with a slash; dropping the first character makes it relative, so
        // /managed/data-source/<name> resolves to managed/data-source/<name> under the root.
        Path file = secretRoot.resolve(ref.uri().getPath().substring(1));
        // Only the owner may read; nobody may write or execute.
        assertThat(PosixFilePermissions.toString(Files.getPosixFilePermissions(file))).isEqualTo("r--------");
        var resolver = new ReadOnlyFileSecretResolver(secretRoot);
        var context = new SecretResolveContext(1L, Set.of(ref.fingerprint()));
        // The material is closed when the block ends, right after the read.
        try (var material = resolver.resolve(ref, context)) {
            assertThat(new String(material.copy())).isEqualTo("s3cret-storage");
        }

        // After revoke, the file is gone and the same reference and context resolve to
        // SECRET_REF_MISSING.
        service.revoke(new StorageManagedCredentialRevokeCommand(reference));

        assertThat(file).doesNotExist();
        assertThatThrownBy(() -> resolver.resolve(ref, context))
                .isInstanceOfSatisfying(SecretResolutionException.class,
                        e -> assertThat(e.code()).isEqualTo("SECRET_REF_MISSING"));
    }

    @Test
    void provisionRefusesPlainHttpAndEmptyMaterial() {
        assertThatThrownBy(() -> service.provision(new StorageManagedCredentialCommand("pw".toCharArray(), false)))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("transport");
        // Material of two spaces is refused as material, so blank input counts as empty.
        assertThatThrownBy(() -> service.provision(new StorageManagedCredentialCommand("  ".toCharArray(), true)))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("material");
        // Revoke refuses a string that is not a secret reference.
        assertThatThrownBy(() -> service.revoke(new StorageManagedCredentialRevokeCommand("plain-password")))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void fingerprintsAreStablePerRequestAndDifferPerKind() {
        // The HMAC key lives beside the managed credentials, whose folder the first provision creates.
        service.provision(new StorageManagedCredentialCommand("pw".toCharArray(), true));
        // Two identical commands must give the same digest.
        String query = service.fingerprint(new StorageCredentialFingerprintCommand(
                7L, 42L, KEY, "reader", 3L, ENDPOINT, "pw".toCharArray(), true));
        String again = service.fingerprint(new StorageCredentialFingerprintCommand(
                7L, 42L, KEY, "reader", 3L, ENDPOINT, "pw".toCharArray(), true));
        // Changing only the password must change the digest.
        String otherPassword = service.fingerprint(new StorageCredentialFingerprintCommand(
                7L, 42L, KEY, "reader", 3L, ENDPOINT, "pw2".toCharArray(), true));
        // Same fields through the materialization method; its digest must differ from the query
        // one, so the kind enters the hashed input.
        String materialization = service.fingerprintMaterialization(
                new StorageMaterializationCredentialFingerprintCommand(
                        7L, 42L, KEY, "reader", 3L, ENDPOINT, "pw".toCharArray(), true));

        assertThat(query).matches("[0-9a-f]{64}").isEqualTo(again).isNotEqualTo(otherPassword);
        assertThat(materialization).matches("[0-9a-f]{64}").isNotEqualTo(query);
        // The key file lives under managed/ in the secret root.
        assertThat(secretRoot.resolve("managed/.code-debug-request-hmac.key")).exists();
    }
}
