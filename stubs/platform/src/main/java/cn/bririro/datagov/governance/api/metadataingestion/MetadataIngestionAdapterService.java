// Stand-in for the governance service's metadata ingestion adapter API.
package cn.bririro.datagov.governance.api.metadataingestion;

import java.io.Serializable;

public interface MetadataIngestionAdapterService {

    /** A registered source at a known version, bound to an ingestion for an actor of an organisation. */
    record DataSourceBinding(long actorId, long orgId, long sourceDataSourceId, long sourceDataSourceVersion)
            implements Serializable {}

    /** A JDBC source as the ingestion connects to it; the password stays behind {@code secretRef}. */
    record MySqlConnection(String connectorType, String hostPort, String databaseSchema, String username,
                           String secretRef) implements Serializable {}
}
