package cn.bririro.datagov.integration.api.storage;

import java.io.Serializable;
import java.util.Arrays;

/** A storage password to store; {@link #close()} zeroes it. secureTransport tells whether it arrived over HTTPS. */
public record StorageManagedCredentialCommand(char[] password, boolean secureTransport)
        implements Serializable, AutoCloseable {

    @Override
    public void close() { if (password != null) Arrays.fill(password, '\0'); }
}
