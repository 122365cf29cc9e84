/*
 * Holds the current set of allowed client entries and answers whether a client IP and port may
 * connect. An address is allowed when at least one entry matches it, so an empty list allows
 * nothing.
 */
package org.apache.zookeeper.server.whitelist;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds list of whitelisted client configurations.
 */
public class CnxnWhiteList {

    /**
     * Volatile, so a list swapped in by the refresh thread becomes visible to the threads that
     * check connections.
     */
    private volatile List<CnxnWhiteListEntry> whiteListEntries = new ArrayList<CnxnWhiteListEntry>();

    public void setWhiteListEntries(List<CnxnWhiteListEntry> whiteListEntries) {
        this.whiteListEntries = whiteListEntries;
    }

    public List<CnxnWhiteListEntry> getWhiteListEntries() {
        return whiteListEntries;
    }

    public void addWhiteListEntries(CnxnWhiteListEntry whiteListEntry) {
        this.whiteListEntries.add(whiteListEntry);
    }

    /**
     * Returns true at the first matching entry; entry order changes only how soon that happens,
     * not the answer.
     */
    public boolean isWhiteListAddress(String clientIP, int clientPort) {
        for (CnxnWhiteListEntry entry : whiteListEntries) {
            if(entry.match(clientIP, clientPort)) {
                return true;
            }
        }

        return false;
    }

}
