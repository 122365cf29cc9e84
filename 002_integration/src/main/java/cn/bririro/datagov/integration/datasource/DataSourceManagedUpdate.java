/*
 * Carries the fields of a data source update, including the version it is based on and connection
 * parameters as string pairs.
 */
package cn.bririro.datagov.integration.datasource;

import java.util.Map;

public record DataSourceManagedUpdate(
        long version,
        String name,
        String type,
        String host,
        int port,
        String databaseName,
        String userName,
        String secretRef,
        String batchOwner,
        String projectCode,
        String dataDomainCode,
        String connectorType,
        String authType,
        Map<String, String> connectionParameters
) {
}
