/*
 * Turns a metadata ingestion binding into connection details for a registered data source. It
 * validates the binding's ids and loads the source within the actor and org scope. It then
 * requires a matching org, a ready source, a MYSQL, DORIS or HIVE type and the same version the
 * binding recorded. Finally it derives an external service identity from the source's request id
 * and requires an active connection. Every rejection surfaces as the same generic validation
 * error, and the result carries the secret reference rather than a password.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;

import java.util.Locale;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class MetadataIngestionDataSourceResolver {
    private final DataSourceRegistry registry;
    private final DataSourceObjectConnection connections;

    public MetadataIngestionDataSourceResolver(DataSourceRegistry registry, DataSourceObjectConnection connections) {
        this.registry = registry;
        this.connections = connections;
    }

    public Resolved resolve(MetadataIngestionAdapterService.DataSourceBinding binding) {
        // Ids must be positive while the version may be 0.
        if (binding == null || binding.actorId() <= 0L || binding.orgId() <= 0L
                || binding.sourceDataSourceId() <= 0L || binding.sourceDataSourceVersion() < 0L) {
            throw unavailable();
        }
        // Any runtime failure inside, from the registry, readiness or connection checks, is
        // replaced by the same unavailable error, so callers cannot tell which check failed.
        try {
            DataSourceAccessScope scope = new DataSourceAccessScope(binding.actorId(), binding.orgId());
            DataSourceView source = registry.find(scope, binding.sourceDataSourceId());
            if (source.orgScopeId() != binding.orgId()) throw unavailable();
            DataSourceObjectService.requireReady(source);
            if (!Set.of("MYSQL", "DORIS", "HIVE").contains(source.type())
                    || source.version() != binding.sourceDataSourceVersion()) {
                throw unavailable();
            }
            String externalIdentity = expectedServiceIdentity(source.requestId());
            connections.requireActive(source);
            return new Resolved(source.name(), externalIdentity, new MetadataIngestionAdapterService.MySqlConnection(
                    source.type(), source.host() + ":" + source.port(), source.databaseName(),
                    source.userName(), source.secretRef()));
        } catch (RuntimeException exception) {
            throw unavailable();
        }
    }

    static String expectedServiceIdentity(String requestId) {
        // Only a 32-character hex request id is accepted; "0123456789ABCDEF0123456789ABCDEF"
        // yields "dg_md_0123456789abcdef0123456789abcdef".
        if (requestId == null || !requestId.matches("[0-9a-fA-F]{32}")) throw unavailable();
        return "dg_md_" + requestId.toLowerCase(Locale.ROOT);
    }

    private static DataSourceOperationException unavailable() {
        return DataSourceOperationException.validation("已选数据源不可用或已变化，请重新选择");
    }

    public record Resolved(String sourceName, String externalIdentity,
            MetadataIngestionAdapterService.MySqlConnection connection) {}
}
