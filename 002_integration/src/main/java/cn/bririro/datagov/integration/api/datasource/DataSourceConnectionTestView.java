package cn.bririro.datagov.integration.api.datasource;

import cn.bririro.datagov.integration.api.NormalizedExternalStatus;

import java.io.Serializable;
import java.time.LocalDateTime;

/** One recorded connection test of a saved source, with the outcome of each dimension. */
public record DataSourceConnectionTestView(long testId, long dataSourceId, String requestId, String reason,
                                           String externalId, String sourceStatus, String connectivityStatus,
                                           String accountPermissionStatus, String versionStatus,
                                           String compatibilityStatus, int retryCount,
                                           NormalizedExternalStatus status, String errorCode, String errorSummary,
                                           LocalDateTime startedAt, LocalDateTime completedAt)
        implements Serializable {}
