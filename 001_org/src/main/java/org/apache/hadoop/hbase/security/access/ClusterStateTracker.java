package org.apache.hadoop.hbase.security.access;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperNodeTracker;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;

/**
 * This class reads the cluster state from zookeeper node.
 * Allow the cluster to be stand by that is read only.
 * Cluster state can be either Standby or Active and is stored in a zookeeper node.
 */
@InterfaceAudience.Private
public class ClusterStateTracker extends ZooKeeperNodeTracker {

    private static final Log LOG = LogFactory.getLog(ClusterStateTracker.class);

    public static final String STANDBY = "Standby";
    public static final String ACTIVE = "Active";

    public static final byte[] STANDBY_BYTES = Bytes.toBytes(STANDBY);
    public static final byte[] ACTIVE_BYTES = Bytes.toBytes(ACTIVE);

    /** Name of the state node under the cluster's base znode. */
    public static final String CLUSTER_MODE_ZNODE = "clustermode";

    /**
     * Defaults to active, so a cluster with no state node, or one read before start(), accepts
     * writes.
     */
    private boolean isClusterStateActive = true;

    /**
     * Watcher callbacks write this flag while request handlers read it; the lock keeps each read
     * consistent with the last completed update.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock r = rwl.readLock();
    private final Lock w = rwl.writeLock();

    public ClusterStateTracker(ZooKeeperWatcher watcher, Abortable abortable) {
        super(watcher, ZKUtil.joinZNode(watcher.baseZNode, CLUSTER_MODE_ZNODE), abortable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void start() {
        super.start();
        // Read the current state eagerly; any value other than Standby means active.
        byte[] dataCurr = super.getData(true);
        if (dataCurr != null) {
            // Any content other than the exact Standby bytes, including an empty node, counts as
            // active; only an exact byte match turns the cluster to standby.
            w.lock();
            try {
                isClusterStateActive = Bytes.compareTo(STANDBY_BYTES, dataCurr) != 0;
            } finally {
                w.unlock();
            }
        }
        LOG.debug("ClusterStateTracker started with active state=" + isClusterStateActive);
    }

    /**
     * Check if there is a cluster state present.
     * @return hasClusterState
     */
    public boolean hasClusterState() {
        return super.getData(true) != null;
    }

    /**
     * Sets the cluster state, as read/write mode or as read only enabled.
     * @param isActive we need active flag or standby
     * @throws KeeperException unexpected zookeeper exception
     */
    public void setClusterState(boolean isActive) throws KeeperException {
        byte[] activeData = toByteArray(isActive);
        try {
            // Create first so the watch is set on a new node; if another process created it
            // meanwhile, overwrite the data instead of failing.
            ZKUtil.createAndWatch(watcher, node, activeData);
        } catch (KeeperException.NodeExistsException nee) {
            ZKUtil.setData(watcher, node, activeData);
        }
    }

    /**
     * Removes the cluster state, as read/write mode or read only mode. Leaving cluster state empty.
     *
     * @throws KeeperException unexpected zookeeper exception
     */
    public void removeClusterState() throws KeeperException {
        try {
            // Deleting the node returns the cluster to the default active state through the
            // nodeDeleted callback.
            ZKUtil.deleteNode(watcher, node);
        } catch (KeeperException.NoNodeException nne) {
            // A missing node already means active, so a repeated removal only logs and does not
            // throw.
            LOG.warn("Attempted to remove cluster state but already removed, " +
                    "cluster state node (" + node + ") not found");
        }
    }

    /**
     * Returns the shared constant arrays; callers must not modify them, or every later comparison
     * would change.
     */
    public static byte[] toByteArray(boolean isActive) {
        if (isActive) {
            return ACTIVE_BYTES;
        }
        return STANDBY_BYTES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void nodeDataChanged(String path) {
        handleNodeUpdates(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void nodeCreated(String path) {
        handleNodeUpdates(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void nodeDeleted(String path) {
        handleNodeUpdates(path);
    }

    private void handleNodeUpdates(String path) {
        // Prefix match, so events for child paths under the state node also trigger a re-read.
        if (!path.startsWith(node)) {
            return;
        }
        // A missing node is interpreted as the default (active) state.
        byte[] currData = super.getData(true);
        w.lock();
        try {
            if (currData == null) {
                isClusterStateActive = true;
                return;
            }
            // Same rule as start(): only an exact Standby value selects read-only mode.
            if (Bytes.compareTo(currData, STANDBY_BYTES) == 0) {
                isClusterStateActive = false;
            } else {
                isClusterStateActive = true;
            }
        } finally {
            w.unlock();
        }
    }

    public boolean isClusterStateActive() {
        r.lock();
        try {
            return isClusterStateActive;
        } finally {
            r.unlock();
        }
    }
}
