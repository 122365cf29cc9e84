/*
 * Reports a physical-space check or create: status, whether the database exists, error code and
 * summary, and observation time.
 */
package cn.bririro.datagov.integration.api.storage;

import java.io.Serializable;
import java.time.LocalDateTime;

public record StoragePhysicalSpaceResult(String status, String databaseName, boolean exists, String errorCode,
                                         String errorSummary, LocalDateTime observedAt) implements Serializable {}
