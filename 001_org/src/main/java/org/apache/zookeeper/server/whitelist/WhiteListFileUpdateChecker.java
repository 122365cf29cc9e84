/*
 * Polls the allow-list file's modification time and asks the service to reload when it differs
 * from the time seen on the previous run. A missing file counts as time 0, and the baseline is
 * taken when the checker is built.
 */
package org.apache.zookeeper.server.whitelist;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically check white list file modifications.
 */
class WhiteListFileUpdateChecker implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(WhiteListFileUpdateChecker.class);
    private long lastModifiedTime;
    private CnxnWhiteListService service;

    public WhiteListFileUpdateChecker(CnxnWhiteListService service) {
        this.service = service;
        initLastModifiedTime();
    }

    private void initLastModifiedTime() {
        if (service.getWhiteListFile().exists()) {
            this.lastModifiedTime = service.getWhiteListFile().lastModified();
        }
    }

    @Override
    public void run() {
        LOG.debug("Checking white list file update.");
        long modifiedTime = 0L;
        File whiteListFile = service.getWhiteListFile();

        if (whiteListFile.exists()) {
            modifiedTime = whiteListFile.lastModified();
        }

        // Tests for inequality rather than a later time, so deleting the file also reloads: with
        // last 1000 and the file removed, modified is 0, the list reloads empty, 0 is stored, and
        // the next run does nothing.
        if (modifiedTime != lastModifiedTime) {
            service.refreshWhiteList();
        }

        lastModifiedTime = modifiedTime;

    }

}
