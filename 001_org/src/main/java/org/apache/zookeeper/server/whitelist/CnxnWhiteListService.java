/*
 * Builds the in-memory allow list from a text file with one entry per line, written as host,
 * host:port or host:startPort:endPort. The constructor loads the file once, and refreshWhiteList
 * reads it again whenever it is called. Each refresh turns the lines into entries and then swaps
 * the whole list into the shared CnxnWhiteList in one assignment, so lookups see either the old
 * list or the new one. scheduleWhiteListUpdate starts a daemon thread whose
 * WhiteListFileUpdateChecker calls refreshWhiteList when the file's modification time changes, and
 * shutdown stops that thread.
 */
package org.apache.zookeeper.server.whitelist;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.common.PortRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It reads client white list configuration from client white list file. It can
 * watch configuration updates and apply the updated configuration in short
 * duration.
 */
public class CnxnWhiteListService {

    private static final Logger LOG = LoggerFactory.getLogger(CnxnWhiteListService.class);

    private String whiteListFilePath;
    private File whiteListFile;
    private CnxnWhiteList cnxnWhiteList;
    private ScheduledExecutorService scheduler;

    /**
     * Loads the entries before returning, so callers can check addresses at once; a missing file
     * gives an empty list rather than an error.
     */
    public CnxnWhiteListService(String whiteListFilePath) {
        this.whiteListFilePath = whiteListFilePath;
        this.whiteListFile = new File(whiteListFilePath);
        this.cnxnWhiteList = new CnxnWhiteList();
        refreshWhiteList();
    }

    /**
     * Loads the white list file from the configured filepath and refreshed the
     * list in-memory holder i.e. {@link #cnxnWhiteList}
     */
    public void refreshWhiteList() {
        // Lines arrive trimmed and without blanks; this first count still includes lines that
        // parsing will reject.
        List<String> whiteListConfigs = readWhiteListFile();
        LOG.info("Total number of configured white list entries are {}", whiteListConfigs.size());

        // Filled as a fresh list and handed over only at the end, so a concurrent lookup never
        // sees a half-built list.
        List<CnxnWhiteListEntry> whiteListEntries = new ArrayList<CnxnWhiteListEntry>();
        for (String hostPortRange : whiteListConfigs) {
            int indexOfFirstColon = hostPortRange.indexOf(':');

            try {
                if(indexOfFirstColon == -1) { // if indexOfFirstColon < 0, then
                                // whitelist entry does not have port
                    whiteListEntries.add(new CnxnWhiteListEntry(getIP(hostPortRange)));
                    continue;
                }

                // parse port range
                String portRangeString = hostPortRange.substring(indexOfFirstColon + 1);
                PortRange portRange = CnxnWhiteListUtil.getPortRange(portRangeString);
                whiteListEntries.add(new CnxnWhiteListEntry(getIP(hostPortRange.split(":")[0]), portRange));
            } catch (IllegalArgumentException e) {
                // Bad ports and unresolvable hosts both arrive as IllegalArgumentException, so one
                // bad line is logged and skipped while the other lines are kept.
                LOG.warn("Ignored invalid white list entry {}, Error:{}", hostPortRange, e.getMessage());
                // ignore and read next line from the white list file
            }

        }

        LOG.info("Total number of valid white list entries are {}", whiteListEntries.size());
        cnxnWhiteList.setWhiteListEntries(whiteListEntries);
    }

    /**
     * Resolves a name or literal to numeric address text, which CnxnWhiteListEntry later compares
     * by string equality; resolution happens only at refresh time, and a failure is rethrown as
     * IllegalArgumentException so the loop treats it like any other bad line.
     */
    private String getIP(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            LOG.error("unknown host {}", host, e);
            throw new IllegalArgumentException(e);
        }
    }

    public void scheduleWhiteListUpdate(long intervalInMilliSecond) {
        // Watch for file update in every defined delay
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("WhiteListFileUpdateChecker");
                // A daemon thread does not keep the JVM running once the other threads finish.
                t.setDaemon(true);
                return t;
            }
        };

        // The first check runs one interval after scheduling and each later one runs one interval
        // after the previous check ends, so checks never overlap.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(factory);
        WhiteListFileUpdateChecker fileUpdateListener = new WhiteListFileUpdateChecker(this);
        scheduler.scheduleWithFixedDelay(fileUpdateListener, intervalInMilliSecond, intervalInMilliSecond,
                TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        if (null != scheduler) {
            // Interrupts a running check and cancels later ones; if nothing was scheduled, there
            // is nothing to stop.
            scheduler.shutdownNow();
        }
    }

    private List<String> readWhiteListFile() {
        List<String> whiteListEntries = new ArrayList<String>();
        // Returning an empty list makes the next refresh clear every entry, so deleting the file
        // removes all access.
        if (!whiteListFile.exists()) {
            LOG.info("White list file does not exist, configured absolute path is '{}'", whiteListFilePath);
            return whiteListEntries;
        }
        BufferedReader bufferedReader = null;
        try {

            String line;
            bufferedReader = new BufferedReader(new FileReader(whiteListFile));
            while ((line = bufferedReader.readLine()) != null) {
                // Trimming lets padded lines parse, and lines made only of whitespace are then
                // skipped.
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                whiteListEntries.add(line);
            }
        } catch (IOException e) {
            // On a read error, the lines read so far are still returned and applied.
            LOG.error("Failed to read white list file, configured absolute path is '{}'", whiteListFilePath, e);
        } finally {
            // Runs on both the normal path and the error path, so the reader is closed either way.
            close(bufferedReader);
        }

        return whiteListEntries;
    }

    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LOG.error("Failed to close IO stream", e);
            }
        }
    }

    public boolean isWhiteListAddress(String clientIP, int clientPort) {
        return cnxnWhiteList.isWhiteListAddress(clientIP, clientPort);
    }

    public CnxnWhiteList getCnxnWhiteList() {
        return cnxnWhiteList;
    }

    public File getWhiteListFile() {
        return whiteListFile;
    }
}
