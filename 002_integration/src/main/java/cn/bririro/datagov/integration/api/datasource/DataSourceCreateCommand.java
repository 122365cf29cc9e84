package cn.bririro.datagov.integration.api.datasource;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/** Registers a data source, or tests one before it is saved; the password is wiped by {@link #close()}. */
public record DataSourceCreateCommand(String name, String type, String host, int port, String databaseName,
                                      String userName, char[] password, String batchOwner, Long orgScopeId,
                                      String dataDomainCode, String connectorType, String authType,
                                      Map<String, String> connectionParameters) implements Serializable, AutoCloseable {

    /** Zeroes the password. */
    @Override
    public void close() {
        if (password != null) Arrays.fill(password, '\0');
    }

    @Override
    public String toString() { return "DataSourceCreateCommand[REDACTED]"; }
}
