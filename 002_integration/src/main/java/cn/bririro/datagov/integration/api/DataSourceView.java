package cn.bririro.datagov.integration.api;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;

/** A registered data source as stored, with the outcome of its last connection test. */
public record DataSourceView(Long id, String name, String type, String host, int port, String databaseName,
                             String userName, String secretRef, NormalizedExternalStatus status, String batchOwner,
                             long orgScopeId, String projectCode, String dataDomainCode, String connectorType,
                             String authType, Map<String, String> connectionParameters, long version,
                             String requestId, Long lastTestId, String lastExternalId, String lastSourceStatus,
                             String lastErrorCode, String lastErrorSummary, LocalDateTime lastTestedAt)
        implements Serializable {}
