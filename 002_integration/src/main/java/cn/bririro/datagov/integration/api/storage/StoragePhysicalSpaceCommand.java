package cn.bririro.datagov.integration.api.storage;

import java.io.Serializable;

/** A physical database (space) of a storage endpoint to check or create. */
public record StoragePhysicalSpaceCommand(String endpointHost, int endpointPort, boolean tlsEnabled,
                                          String serviceAccount, String secretRef, String databaseName,
                                          int timeoutMillis) implements Serializable {}
