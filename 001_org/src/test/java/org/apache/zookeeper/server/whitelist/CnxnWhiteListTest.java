/*
 * Exercises CnxnWhiteList matching directly, without a file, by adding entries one at a time. Each
 * assertion checks that an address is allowed only when some entry has the same IP text and, if
 * that entry has a range, the range accepts the port.
 */
package org.apache.zookeeper.server.whitelist;

import org.apache.zookeeper.common.PortRange;
import org.junit.Assert;
import org.junit.Test;

/**
 * Client white list test
 */
public class CnxnWhiteListTest {

    @Test
    public void testIsWhiteList_EmptyCnxnWhiteList() {
        CnxnWhiteList cnxnWhiteList = new CnxnWhiteList();
        String host = "127.0.0.1";
        int clientPort = 65535;
        // With no entries the loop never runs, so the check returns false.
        Assert.assertFalse(cnxnWhiteList.isWhiteListAddress(host, clientPort));
    }

    @Test
    public void testIsWhiteListIP_NoMatchingEntry() {
        CnxnWhiteList cnxnWhiteList = new CnxnWhiteList();
        String host = "127.0.0.1";
        int clientPort = 65535;

        // no matching host
        cnxnWhiteList.addWhiteListEntries(new CnxnWhiteListEntry("someIP"));
        Assert.assertFalse(cnxnWhiteList.isWhiteListAddress(host, clientPort));

        // NO port matching
        cnxnWhiteList = new CnxnWhiteList();
        // The range 65525 to 65533 leaves out client port 65535, so the matching IP still fails on
        // the port.
        PortRange portRange = new PortRange(clientPort - 10, clientPort - 2);
        cnxnWhiteList.addWhiteListEntries(new CnxnWhiteListEntry(host, portRange));
        Assert.assertFalse(cnxnWhiteList.isWhiteListAddress(host, clientPort));
    }

    @Test
    public void testIsWhiteListIP_Multi_NoMatchingEntry() {
        CnxnWhiteList cnxnWhiteList = new CnxnWhiteList();
        String host = "127.0.0.1";
        int clientPort = 65535;

        cnxnWhiteList.addWhiteListEntries(new CnxnWhiteListEntry("someIP"));
        cnxnWhiteList.addWhiteListEntries(new CnxnWhiteListEntry(host, new PortRange(clientPort - 10, clientPort - 2)));
        // Each entry fails, one on the IP and one on the port, so the combined list still answers
        // false.
        Assert.assertFalse(cnxnWhiteList.isWhiteListAddress(host, clientPort));
    }

    @Test
    public void testIsWhiteListIP_MatchingEntry() {
        CnxnWhiteList cnxnWhiteList = new CnxnWhiteList();
        String host = "127.0.0.1";
        int clientPort = 65535;

        // with out port range
        cnxnWhiteList.addWhiteListEntries(new CnxnWhiteListEntry(host));
        // An entry without a range accepts any port once the IP text is equal.
        Assert.assertTrue(cnxnWhiteList.isWhiteListAddress(host, clientPort));

        // port is with in range
        cnxnWhiteList = new CnxnWhiteList();
        // The range 65533 to 65537 covers 65535; because PortRange is built directly here, the
        // 1024 to 65535 limit used when parsing the file does not apply.
        PortRange portRange = new PortRange(clientPort - 2, clientPort + 2);
        cnxnWhiteList.addWhiteListEntries(new CnxnWhiteListEntry(host, portRange));
        Assert.assertTrue(cnxnWhiteList.isWhiteListAddress(host, clientPort));

        // port is equal to start port
        cnxnWhiteList = new CnxnWhiteList();
        portRange = new PortRange(clientPort, clientPort);
        cnxnWhiteList.addWhiteListEntries(new CnxnWhiteListEntry(host, portRange));
        // The one-port range 65535 to 65535 is expected to accept that port, so the start bound
        // counts as inside.
        Assert.assertTrue(cnxnWhiteList.isWhiteListAddress(host, clientPort));
    }

    @Test
    public void testIsWhiteListIP_Multi_MatchingEntry() {
        CnxnWhiteList cnxnWhiteList = new CnxnWhiteList();
        String host = "127.0.0.1";
        int clientPort = 65535;

        cnxnWhiteList.addWhiteListEntries(new CnxnWhiteListEntry(host));
        cnxnWhiteList.addWhiteListEntries(new CnxnWhiteListEntry(host, new PortRange(clientPort - 2, clientPort + 2)));

        // Either entry alone would match; the loop returns at the first one.
        Assert.assertTrue(cnxnWhiteList.isWhiteListAddress(host, clientPort));
    }

    @Test
    public void testIsWhiteListIP_MatchedIfAnyEntryMatched() {
        CnxnWhiteList cnxnWhiteList = new CnxnWhiteList();
        String host = "127.0.0.1";
        int clientPort = 65535;
        cnxnWhiteList.addWhiteListEntries(new CnxnWhiteListEntry("someIP"));
        cnxnWhiteList.addWhiteListEntries(new CnxnWhiteListEntry(host, new PortRange(clientPort - 10, clientPort - 2)));
        cnxnWhiteList.addWhiteListEntries(new CnxnWhiteListEntry(host, new PortRange(clientPort - 2, clientPort + 2)));
        // Only the third entry matches, and the failures of the first two do not block the result.
        Assert.assertTrue(cnxnWhiteList.isWhiteListAddress(host, clientPort));
    }
}
