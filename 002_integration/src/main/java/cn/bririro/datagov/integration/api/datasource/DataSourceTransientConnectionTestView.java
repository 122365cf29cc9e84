package cn.bririro.datagov.integration.api.datasource;

import java.io.Serializable;
import java.time.LocalDateTime;

/** The outcome of a connection test of an unsaved source. */
public record DataSourceTransientConnectionTestView(String status, String connectivityStatus,
                                                    String accountPermissionStatus, String errorCode, String message,
                                                    LocalDateTime testedAt) implements Serializable {}
