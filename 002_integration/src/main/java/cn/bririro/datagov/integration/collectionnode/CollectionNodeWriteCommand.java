package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.DeclaredRole;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.Arrays;
import java.util.Map;

/**
 * The body of a node registration or edit. version is the version an edit expects (0 when absent, as on a
 * registration); an empty password on an edit keeps the current credential. The password is wiped by
 * {@link #close()}.
 */
public record CollectionNodeWriteCommand(@JsonSetter(nulls = Nulls.AS_EMPTY) long version, String name,
                                         String clusterCode, String entryUrl, DeclaredRole declaredRole,
                                         String servicePrincipal, char[] password, Long orgScopeId,
                                         Map<String, String> labels, String description)
        implements AutoCloseable {

    /** Whether a new password was supplied. */
    public boolean passwordProvided() {
        return password != null && password.length > 0;
    }

    /** Zeroes the password. */
    @Override
    public void close() {
        if (password != null) Arrays.fill(password, '\0');
    }
}
