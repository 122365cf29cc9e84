/*
 * Checks how CnxnWhiteListService turns file lines into entries: blank lines are skipped, bad
 * lines are dropped while good ones are kept, and the scheduled checker picks up writes, deletion
 * and recreation of the file. Each test starts from a fresh empty file in a new temporary
 * directory, and writeToFile replaces the file's whole content.
 */
package org.apache.zookeeper.server.whitelist;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.common.PortRange;
import org.apache.zookeeper.test.ClientBase;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Client white list service test
 */
public class CnxnWhiteListServiceTest {

    private String whiteListFilePath;

    @Before
    public void setUp() throws Exception {
        File tempDir = ClientBase.createTmpDir();
        File whiteListFile = new File(tempDir, "client-white-list.txt");
        whiteListFile.createNewFile();
        // Turns Windows backslashes into forward slashes before the path is given to the service
        // and to writeToFile.
        this.whiteListFilePath = whiteListFile.getAbsolutePath().replace("\\", "/");
    }

    private void writeToFile(List<String> lines) throws Exception {
        // FileWriter without append truncates the file, so each call replaces its content; each
        // line ends in a newline for readLine to split on.
        FileWriter fwriter = new FileWriter(new File(whiteListFilePath));
        for (String line : lines) {
            fwriter.write(line);
            fwriter.write("\n");
        }
        fwriter.close();
    }

    @Test
    public void testRefreshWhiteList_EmptyFile() {
        // The file exists but is empty, so no line reaches parsing.
        CnxnWhiteListService service = new CnxnWhiteListService(whiteListFilePath);
        List<CnxnWhiteListEntry> whiteListEntries = entries(service);
        Assert.assertEquals(0, whiteListEntries.size());
    }

    private List<CnxnWhiteListEntry> entries(CnxnWhiteListService service) {
        return service.getCnxnWhiteList().getWhiteListEntries();
    }

    @Test
    public void testRefreshWhiteList_BlankLinesNotCounted() throws Exception {
        List<String> entries = new ArrayList<String>();
        entries.add("");
        entries.add("");
        entries.add("");
        // Three lines that trim to nothing are dropped by readWhiteListFile before any parsing.
        writeToFile(entries);

        CnxnWhiteListService service = new CnxnWhiteListService(whiteListFilePath);
        List<CnxnWhiteListEntry> whiteListEntries = entries(service);
        Assert.assertEquals(0, whiteListEntries.size());
    }

    @Test
    public void testRefreshWhiteList_ValidEntries() throws Exception {
        String host = "127.0.0.1";
        PortRange portRange = new PortRange(65510, 65520);

        List<String> entries = new ArrayList<String>();
        entries.add(host);
        entries.add(host + ":" + portRange.getStartPort() + ":" + portRange.getEndPort());
        writeToFile(entries);

        CnxnWhiteListService service = new CnxnWhiteListService(whiteListFilePath);
        List<CnxnWhiteListEntry> whiteListEntries = entries(service);
        // Entries keep file order, so index 0 is the bare host and index 1 is the ranged one.
        Assert.assertEquals(entries.size(), whiteListEntries.size());

        CnxnWhiteListEntry entry1 = whiteListEntries.get(0);
        Assert.assertNotNull(entry1);
        // A line without a colon yields an entry with no port range.
        assertWhiteListEntry(host, null, entry1);

        CnxnWhiteListEntry entry2 = whiteListEntries.get(1);
        Assert.assertNotNull(entry2);
        assertWhiteListEntry(host, portRange, entry2);

    }

    @Test
    public void testRefreshWhiteList_InvalidValidEntries() throws Exception {
        String host = "127.0.0.1";
        int startPort = 65510;
        int endPort = 65520;
        List<String> entries = new ArrayList<String>();
        entries.add(host + ":" + startPort + ":" + endPort + ":" + startPort);// too
                                                                              // many
                                                                              // port
                                                                              // parts
        entries.add(host + ":" + "1023" + ":" + endPort);// port start number
                                                         // is out of valid
                                                         // range
        entries.add(host + ":" + startPort + ":" + "65536");// port end number
                                                            // is out of valid
                                                            // range
        entries.add(host + ":" + "abc" + startPort + ":" + endPort);// port is
                                                                    // not
                                                                    // integer
        entries.add(host + ":" + endPort + ":" + startPort);// start port is
                                                            // greater than
                                                            // end port
        writeToFile(entries);
        
        // Each line throws IllegalArgumentException inside getPortRange: three port parts, 1023
        // below 1024, 65536 above 65535, "abc65510" not an int, and 65520 greater than 65510.
        CnxnWhiteListService service = new CnxnWhiteListService(whiteListFilePath);
        // all invalid entries. should ignore all of them
        Assert.assertEquals(0, entries(service).size());
    }

    @Test
    public void testRefreshWhiteList_InvalidAndInvalid() throws Exception {
        String host = "127.0.0.1";
        PortRange portRange = new PortRange(65510, 65520);

        List<String> entries = new ArrayList<String>();
        // valid entry
        entries.add(host + ":" + portRange.getStartPort() + ":" + portRange.getEndPort());
        // invalid entry
        entries.add(host + ":" + portRange.getStartPort() + ":" + portRange.getEndPort() + ":" + portRange.getStartPort());

        writeToFile(entries);

        // The second line has a fourth port part, so only the first line survives parsing.
        CnxnWhiteListService service = new CnxnWhiteListService(whiteListFilePath);
        List<CnxnWhiteListEntry> whiteListEntries = entries(service);
        // only one valid entry. should ignore the in-valid one
        Assert.assertEquals(1, whiteListEntries.size());

        CnxnWhiteListEntry entry1 = whiteListEntries.get(0);
        Assert.assertNotNull(entry1);
        assertWhiteListEntry(host, portRange, entry1);
    }

    @Test
    public void testScheduleWhiteListUpdate() throws Exception {
        // Built before scheduling, so the checker takes the empty file's modification time as its
        // baseline.
        CnxnWhiteListService service = new CnxnWhiteListService(whiteListFilePath);
        List<CnxnWhiteListEntry> whiteListEntries = entries(service);
        Assert.assertEquals(0, whiteListEntries.size());

        String host = "127.0.0.1";
        PortRange portRange = new PortRange(65510, 65520);

        List<String> entries = new ArrayList<String>();
        // valid entry
        entries.add(host + ":" + portRange.getStartPort() + ":" + portRange.getEndPort());
        // invalid entry
        entries.add(host + ":" + portRange.getStartPort() + ":" + portRange.getEndPort() + ":" + portRange.getStartPort());

        // expected delay of the white list update check
        long timeInterval = 3000;
        // The first check runs 3000 ms after this call, and each later check runs 3000 ms after
        // the previous one ends.
        service.scheduleWhiteListUpdate(timeInterval);
        // wait for some time to schedule properly
        Thread.sleep(1000);
        // Written about 1000 ms in, before the first check, so that check sees a new modification
        // time and reloads.
        writeToFile(entries);

        // Waits 5000 ms, long enough for the check at about 3000 ms to have run.
        sleepForSchedule(timeInterval);

        // white list entry is added by the schedular
        whiteListEntries = entries(service);
        Assert.assertEquals(1, whiteListEntries.size());
        CnxnWhiteListEntry entry1 = whiteListEntries.get(0);
        Assert.assertNotNull(entry1);
        assertWhiteListEntry(host, portRange, entry1);

        // remove white list file
        File whiteListFilePathFile = new File(whiteListFilePath);
        // After deletion the checker reads time 0, which differs from the stored time and triggers
        // a reload to an empty list.
        whiteListFilePathFile.delete();
        Assert.assertFalse("Failed to delete white list file " + whiteListFilePathFile.getAbsolutePath(), whiteListFilePathFile.exists());

        sleepForSchedule(timeInterval);

        // white list entries should be empty
        Assert.assertEquals(0, entries(service).size());

        // create empty white list file
        whiteListFilePathFile.createNewFile();
        // Make sure file has been created
        Assert.assertTrue("Failed to create white list file " + whiteListFilePathFile.getAbsolutePath(), whiteListFilePathFile.exists());

        // wait for some time to complete the creation so that last modification
        // time will increase
        Thread.sleep(1000);

        // add white list entries
        writeToFile(entries);

        // The write changes the modification time again, so the next check reloads the one valid
        // entry.
        sleepForSchedule(timeInterval);

        // white list entry is added by the schedular
        whiteListEntries = entries(service);
        Assert.assertEquals(1, whiteListEntries.size());
        entry1 = whiteListEntries.get(0);
        Assert.assertNotNull(entry1);
        assertWhiteListEntry(host, portRange, entry1);

        // Stops the checker thread so it does not keep polling after the test ends.
        service.shutdown();
    }

    /**
     * Sleeps one interval plus 2000 ms, so at least one scheduled check falls inside the wait.
     */
    private void sleepForSchedule(long timeInterval) throws InterruptedException {
        // Giving additional time to check white list updates
        Thread.sleep(timeInterval + 2000);
    }

    /**
     * Compares the host text and, when a range is expected, both bounds; a null expected range
     * requires the entry to have none.
     */
    private void assertWhiteListEntry(String expectedHost, PortRange expectedPortRange, CnxnWhiteListEntry entryUnderTest) {
        Assert.assertEquals(expectedHost, entryUnderTest.getHost());
        if (expectedPortRange == null) {
            Assert.assertNull(entryUnderTest.getPortRange());
        } else {
            Assert.assertEquals(expectedPortRange.getStartPort(), entryUnderTest.getPortRange().getStartPort());
            Assert.assertEquals(expectedPortRange.getEndPort(), entryUnderTest.getPortRange().getEndPort());
        }
    }
}
