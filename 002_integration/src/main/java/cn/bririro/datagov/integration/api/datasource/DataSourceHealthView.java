package cn.bririro.datagov.integration.api.datasource;

import cn.bririro.datagov.integration.api.NormalizedExternalStatus;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/** The health of a saved source as the platform recorded it: last test, dimensions and recent tests. */
public record DataSourceHealthView(long dataSourceId, NormalizedExternalStatus status, Long lastTestId,
                                   String sourceStatus, String lastExternalId, String errorCode,
                                   String errorSummary, LocalDateTime lastTestedAt, String connectivityStatus,
                                   String latencyStatus, String accountPermissionStatus, String privilegeDriftStatus,
                                   List<DataSourceConnectionTestView> recentTests) implements Serializable {}
