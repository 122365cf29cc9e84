/*
 * One allowed client: an IP string and an optional port range. A client matches when its IP text
 * is exactly equal and, if a range is set, the range accepts its port.
 */
package org.apache.zookeeper.server.whitelist;

import org.apache.zookeeper.common.PortRange;

/**
 * Holds host and associated port range
 */
public class CnxnWhiteListEntry {

    private String ip;
    private PortRange portRange;

    public CnxnWhiteListEntry(String ip) {
        this.ip = ip;
    }

    public CnxnWhiteListEntry(String ip, PortRange portRange) {
        this(ip);
        this.portRange = portRange;
    }

    /**
     * A null client IP never matches. The IP test is plain string equality, so the stored value
     * and the client IP must be written in the same form.
     */
    public boolean match(String clientIP, int clientPort) {
        if (clientIP == null) {
            return false;
        }

        // whitelisted client IP does not match
        if (!ip.equals(clientIP)) {
            return false;
        }

        // port range is not configured
        if (portRange == null) {
            return true;
        }

        return portRange.isInTheRange(clientPort);
    }

    public String getHost() {
        return this.ip;
    }

    public PortRange getPortRange() {
        return this.portRange;
    }
}
