package cn.bririro.datagov.integration.api;

import java.io.Serializable;
import java.util.Map;

/** A data source as registered: connection settings, the credential reference and its scope. */
public record DataSourceRegistration(String name, String type, String host, int port, String databaseName,
                                     String userName, String secretRef, String batchOwner, Long orgScopeId,
                                     String projectCode, String dataDomainCode, String connectorType,
                                     String authType, Map<String, String> connectionParameters)
        implements Serializable {}
