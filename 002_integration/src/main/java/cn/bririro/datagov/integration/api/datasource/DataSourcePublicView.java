package cn.bririro.datagov.integration.api.datasource;

import cn.bririro.datagov.integration.api.NormalizedExternalStatus;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;

/** A registered data source as callers see it: whether a credential is set, never its reference. */
public record DataSourcePublicView(long id, String name, String type, String host, int port, String databaseName,
                                   String userName, boolean credentialConfigured, NormalizedExternalStatus status,
                                   String batchOwner, long orgScopeId, String dataDomainCode, String connectorType,
                                   String authType, Map<String, String> connectionParameters, long version,
                                   String requestId, Long lastTestId, String lastExternalId, String lastSourceStatus,
                                   String lastErrorCode, String lastErrorSummary, LocalDateTime lastTestedAt)
        implements Serializable {}
