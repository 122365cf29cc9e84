package cn.bririro.datagov.integration.api.datasource;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * Edits a registered data source at a known version. An empty password keeps the current credential; the
 * password is wiped by {@link #close()}.
 */
public record DataSourceUpdateCommand(long version, String name, String type, String host, int port,
                                      String databaseName, String userName, char[] password, String batchOwner,
                                      String dataDomainCode, String connectorType, String authType,
                                      Map<String, String> connectionParameters) implements Serializable, AutoCloseable {

    /** Whether a new password was supplied. */
    public boolean passwordProvided() {
        return password != null && password.length > 0;
    }

    /** Zeroes the password. */
    @Override
    public void close() {
        if (password != null) Arrays.fill(password, '\0');
    }

    @Override
    public String toString() { return "DataSourceUpdateCommand[REDACTED]"; }
}
