/*
 * Checks how secret references are parsed and resolved. Each test builds a SecretRef and resolves
 * it with a context that grants that reference's fingerprint, then checks either the material or
 * the code of the SecretResolutionException. Malformed forms fail in the SecretRef constructor
 * with IllegalArgumentException before any resolver runs, while resolvers report refusals by code.
 * File references resolve under a per-test temporary root.
 */
package cn.bririro.datagov.integration.secret;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The forms and roots the secret resolvers accept, and what they refuse. */
class SecretReferenceRulesTest {

    @TempDir
    Path root;

    /**
     * Resolves as actor 1 with a grant set holding exactly this reference's fingerprint, so a
     * refusal comes from the form or the target, not from a missing grant.
     */
    private static SecretMaterial resolve(SecretResolver resolver, String reference) {
        SecretRef ref = new SecretRef(reference);
        return resolver.resolve(ref, new SecretResolveContext(1L, Set.of(ref.fingerprint())));
    }

    /**
     * Passes only when the call throws SecretResolutionException with this code; any other
     * exception type fails the assertion.
     */
    private static void assertCode(Runnable call, String code) {
        assertThatThrownBy(call::run).isInstanceOfSatisfying(SecretResolutionException.class,
                e -> assertThat(e.code()).isEqualTo(code));
    }

    @Test
    void eachAcceptedFormResolves() throws Exception {
        var environment = new EnvironmentSecretResolver(Map.of("AIXUN_DATAGOV_SECRET_DORIS", "from-env"));
        assertThat(resolve(environment, "env://AIXUN_DATAGOV_SECRET_DORIS").copy()).containsExactly("from-env".toCharArray());

        Files.createDirectories(root.resolve("m2"));
        Files.writeString(root.resolve("m2/doris-password"), "from-file\n");
        var files = new ReadOnlyFileSecretResolver(root);
        // The trailing newline comes back, so file contents are returned as written, without
        // trimming.
        assertThat(new String(resolve(files, "file:///m2/doris-password?version=1").copy())).isEqualTo("from-file\n");

        var properties = new ManagedCredentialProperties();
        properties.setRoot(root.toString());
        // The provisioner writes under the same root the file resolver reads, so a managed
        // reference resolves like any other file reference.
        var managed = new ManagedCredentialReferenceFactory().next();
        new ManagedFileSecretProvisioner(properties).provision(managed, "managed-pw".toCharArray());
        assertThat(new String(resolve(files, managed.value()).copy())).isEqualTo("managed-pw");
    }

    @Test
    void referencesOutsideTheAllowedFormsAreRefused() {
        // Refused at parse time: a bare value, another scheme, a file reference without a version,
        // one with a host, an env reference with a path, and one with a fragment.
        for (String invalid : new String[]{"plain-password", "http://vault/secret", "file:///m2/doris-password",
                "file://host/m2/x?version=1", "env://AIXUN_DATAGOV_SECRET_X/path", "file:///m2/x?version=1#frag"}) {
            assertThatThrownBy(() -> new SecretRef(invalid)).as(invalid).isInstanceOf(IllegalArgumentException.class);
        }
        // PATH is present in the map yet is refused as invalid, so the resolver accepts only the
        // names it allows and never reads others.
        var environment = new EnvironmentSecretResolver(Map.of("PATH", "/usr/bin"));
        assertCode(() -> resolve(environment, "env://PATH"), "SECRET_REF_INVALID");
        assertCode(() -> resolve(environment, "env://AIXUN_DATAGOV_SECRET_UNSET"), "SECRET_REF_MISSING");
    }

    @Test
    void fileReferencesStayInsideTheRootAndNeedAGrant() throws Exception {
        // The file sits beside the root, not inside it, so both the ../ path and the symbolic link
        // point outside.
        Path outside = Files.writeString(root.resolveSibling(root.getFileName() + "-outside.txt"), "leak");
        Files.createDirectories(root.resolve("m2"));
        Files.createSymbolicLink(root.resolve("m2/link"), outside);
        var files = new ReadOnlyFileSecretResolver(root);

        assertCode(() -> resolve(files, "file:///../" + outside.getFileName() + "?version=1"), "SECRET_REF_INVALID");
        assertCode(() -> resolve(files, "file:///m2/link?version=1"), "SECRET_REF_INVALID");
        assertCode(() -> resolve(files, "file:///m2/absent?version=1"), "SECRET_REF_MISSING");
        SecretRef ref = new SecretRef("file:///m2/absent?version=1");
        // The same absent target with an empty grant set gives FORBIDDEN, not MISSING, so the
        // grant is checked before the file is looked up.
        assertCode(() -> files.resolve(ref, new SecretResolveContext(1L, Set.of())), "SECRET_REF_FORBIDDEN");
        Files.delete(outside);
    }
}
