package cn.bririro.datagov.integration.api.datasource;

import java.io.Serializable;

/** Proves that a caller's claimed Doris or Hive endpoint is the one the registry holds. */
public interface DataSourcePhysicalIdentityApi {

    Proof match(Request request);

    Proof apiMatch(Request request, String purpose);

    Proof profileMatch(Request request);

    Proof maskingMatch(Request request);

    Proof transformationMatch(Request request);

    /** Whether a fingerprint from an earlier transformation proof still names the registered source. */
    boolean transformationCurrent(FrozenRequest request);

    record Request(long actorId, long departmentId, long sourceId, long sourceVersion, String engineType,
                   String host, int port, String database, String username, boolean tlsEnabled) implements Serializable {}

    record FrozenRequest(long actorId, long departmentId, long sourceId, long sourceVersion, String fingerprint)
            implements Serializable {}

    record Proof(boolean matched, String fingerprint) implements Serializable {}
}
