/*
 * Supplies per-source-cluster HDFS configurations to the replication sink from a static cache
 * mirrored from the children of a ZooKeeper node. init starts an HDFSConfWatcher, which loads each
 * child, using its name as the source cluster id and its protobuf data as settings. The watcher
 * re-arms its watches so that later creations, updates and deletions refresh the cache, and
 * getConf only reads that cache.
 */
package org.apache.hadoop.hbase.replication.regionserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Stoppable;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.MasterProtos;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperListener;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;

/**
 * A SourceFSConfigurationProvider which pulls the HDFS configuration from ZooKeeper. This class
 * maintains cache of configuration for source clusters so that it can be reused.
 */
public class ZKSourceFSConfigurationProvider implements SourceFSConfigurationProvider {

  private static final Log LOG = LogFactory.getLog(ZKSourceFSConfigurationProvider.class);
  
  // Map containing all the source clusters which has replicated over hbase. Map is of Source
  // cluster id to conf mapping. Conf has custom source cluster settings defined.
  private static final Map<String, Configuration> sourceClustersConfs = 
      new ConcurrentHashMap<String, Configuration>(8, 0.75f, 2);
  
  private HRegionServer server;

  @Override
  public Configuration getConf(Configuration sinkConf, String replicationClusterId) 
      throws IOException {
    // The sink configuration is ignored, and a cluster id with no cached entry yields null.
    return getConfiguration(replicationClusterId);
  }

  private Configuration getConfiguration(String replicationClusterId) {
    return sourceClustersConfs.get(replicationClusterId);
  }

  @Override
  public void init(Stoppable stoppable) throws IOException {
    // Only a region server can start the watcher, since its ZooKeeperWatcher supplies the node
    // path; any other Stoppable gets an IOException.
    if (stoppable instanceof HRegionServer) {
      this.server = (HRegionServer) stoppable;
      ZooKeeperWatcher zooKeeperWatcher = this.server.getZooKeeper();
      HDFSConfWatcher hdfsConfTracker = new HDFSConfWatcher(zooKeeperWatcher);
      try {
        hdfsConfTracker.start();
      } catch (KeeperException e) {
        // A ZooKeeper failure at startup is passed to the region server's abort rather than thrown
        // to the caller.
        server.abort("Could not start HDFSConfWatcher.", e);
      }
      return;
    }
    throw new IOException("Could not initilaize " + getClass().getName());
  }

  /**
   * ZooKeeper listener that keeps sourceClustersConfs in step with the children of the watched
   * node; ZooKeeper watches fire once, so each handler re-sets the watch it relies on.
   */
  private static class HDFSConfWatcher extends ZooKeeperListener {

    private final String hdfsConfZNode;

    public HDFSConfWatcher(ZooKeeperWatcher watcher) {
      super(watcher);
      this.hdfsConfZNode = watcher.activeHdfsConfData;
    }

    public void start() throws KeeperException, IOException {
      // Registering before the first read means that events from the watches set during the load
      // reach this listener.
      watcher.registerListener(this);
      reloadHdfsConfAndWatchParentWithChilds();

    }

    /**
     * On start up load the ZNode and watch parent for child update.
     */
    private void reloadHdfsConfAndWatchParentWithChilds() throws KeeperException, 
        IOException {
      // Sets an existence watch even when the node is absent, so that its later creation triggers
      // nodeCreated.
      if (ZKUtil.watchAndCheckExists(watcher, hdfsConfZNode)) {
        List<ZKUtil.NodeAndData> existing = ZKUtil.getChildDataAndWatchForNewChildren(watcher,
            hdfsConfZNode);
        if (existing != null) {
          initializeHDFSConf(existing);
        }
      }
    }

    public void stop() {
      watcher.unregisterListener(this);
      // The cache is static, so this clears the entries seen by every provider instance in the
      // JVM.
      sourceClustersConfs.clear();
    }

    /**
     * Initializing HDFS Conf in sourceClustersConfs for every child node with data.
     */
    private void initializeHDFSConf(List<ZKUtil.NodeAndData> existing) throws IOException {
      for (ZKUtil.NodeAndData nodeAndData : existing) {
        String path = nodeAndData.getNode();
        // A child without data is logged and skipped, which leaves any earlier entry for that
        // cluster in place.
        if (nodeAndData.isEmpty()) {
          LOG.info("No data available for existing source hdfs conf ZNode " + path);
          continue;
        }
        final String sourceClusterId = ZKUtil.getNodeName(path);
        initSourceClusterHdfsConf(sourceClusterId, nodeAndData.getData());
      }
    }

    /**
     * Intialize HdfsConf in SourceClustersConfs.
     */
    private void initSourceClusterHdfsConf(final String sourceClusterId, byte[] existingData)
        throws IOException {
      // The data is parsed as a ReplicationHDFSConfsData protobuf, and its configuration list is
      // flattened into a key/value map.
      MasterProtos.ReplicationHDFSConfsData existingHdfsConfData =
          ProtobufUtil.toReplicationHDFSConfData(existingData);
      Map<String, String> existingConf = ProtobufUtil.getExistingHDfsConfs(existingHdfsConfData
          .getConfigurationList());
      loadHdfsConf(sourceClusterId, existingConf);

    }

    private void loadHdfsConf(final String sourceClusterId, Map<String, String> existingConf) {
      // Built without loading default resources, so the entry holds only the keys read from
      // ZooKeeper.
      Configuration newHdfsConf = new Configuration(false);
      for (Map.Entry<String, String> aEntry : existingConf.entrySet()) {
        newHdfsConf.set(aEntry.getKey(), aEntry.getValue());
      }
      LOG.info("Added/Updated Active Source cluster hdfs conf in peer for " + sourceClusterId);
      // put replaces any earlier configuration for the same cluster id as a whole; keys are not
      // merged.
      sourceClustersConfs.put(sourceClusterId, newHdfsConf);
    }

    @Override
    public void nodeDataChanged(String path) {
      // Only direct children of the watched node are handled here, so a data change on the node
      // itself is ignored.
      String parent = ZKUtil.getParent(path);
      if (this.hdfsConfZNode.equals(parent)) {
        try {
          // Reading with a watch re-arms the one-shot data watch for the next change.
          byte[] newData = ZKUtil.getDataAndWatch(watcher, path);
          // update HDFS Conf for the source cluster
          final String sourceClusterId = ZKUtil.getNodeName(path);
          initSourceClusterHdfsConf(sourceClusterId, newData);
        } catch (KeeperException e) {
          LOG.error("Error while reloading hdfs Conf data for " + path, e);
        } catch (IOException e) {
          LOG.error("IOError while reloading hdfs Conf data for " + path, e);
        }
      }
    }

    @Override
    public void nodeChildrenChanged(String path) {
      if (this.hdfsConfZNode.equals(path)) {
        List<ZKUtil.NodeAndData> existing = null;
        try {
          // Re-arms the child watch and returns data for all current children; on KeeperException
          // existing stays null and nothing is loaded.
          existing = ZKUtil.getChildDataAndWatchForNewChildren(watcher, this.hdfsConfZNode);
        } catch (KeeperException e) {
          LOG.error("Error while reloading hdfs Conf data for " + path, e);
        }
        if (existing != null) {
          try {
            // This only adds or replaces entries: a removed child keeps its cached configuration
            // until the parent node is deleted or stop runs.
            initializeHDFSConf(existing);
          } catch (IOException e) {
            LOG.error("IOError while updating hdfs Conf data for " + path, e);
          }
        }
      }
    }

    @Override
    public void nodeDeleted(String path) {
      if (this.hdfsConfZNode.equals(path)) {
        LOG.info("Active source cluster Hdfs conf node deleted:" + path);
        try {
          // Sets an existence watch first so that recreating the node reaches nodeCreated, and
          // only then drops every cached configuration.
          ZKUtil.watchAndCheckExists(watcher, hdfsConfZNode);
          sourceClustersConfs.clear();
        } catch (KeeperException e) {
          LOG.error("Error while setting watch on " + path, e);
        }
      }
    }

    @Override
    public void nodeCreated(String path) {
      if (this.hdfsConfZNode.equals(path)) {
        LOG.info("Active source cluster Hdfs conf node created:" + path);
        try {
          reloadHdfsConfAndWatchParentWithChilds();
        } catch (KeeperException e) {
          LOG.error("Error while setting watch on " + path, e);
        } catch (IOException e) {
          LOG.error("Error while initializing Active source cluster hdfs configuration" + path, e);
        }
      }
    }
  }

}
