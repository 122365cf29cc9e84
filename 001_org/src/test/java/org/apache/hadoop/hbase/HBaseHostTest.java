/*
 * Runs the HBase extensions in a mini cluster with one master and two region servers, next to a
 * one-server peer cluster that shares the same mini ZooKeeper under the znode parent /peer.
 * startClusters starts ZooKeeper first and points the peer at it before either HBase cluster
 * starts. stopClusters stops the peer before the main cluster, which stops ZooKeeper along with
 * it. Each test creates its own table through createTable and writes column f:q through put, which
 * stores the row key as the cell value. The tests cover a master observer on region moves, a
 * region-server tracker, replication of an added column, WAL entry filters with a custom endpoint,
 * a replication sink callable, a time-tiered compaction policy, a read-only coprocessor and a
 * bulk-load reducer.
 */
package org.apache.hadoop.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.replication.ReplicationAdmin;
import org.apache.hadoop.hbase.client.replication.ReplicationUtil;
import org.apache.hadoop.hbase.coprocessor.RollingUpgradeMasterObserver;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.BucketSortReducer;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.ImportTsv;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.regionserver.Store;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.regionserver.compactions.TimeTieredCompactionPolicy;
import org.apache.hadoop.hbase.replication.BaseReplicationEndpoint;
import org.apache.hadoop.hbase.replication.ChainWALEntryFilter;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfig;
import org.apache.hadoop.hbase.replication.SystemTableWALEntryFilterAllowACL;
import org.apache.hadoop.hbase.replication.WALEntryFilter;
import org.apache.hadoop.hbase.replication.WALKeyWriteTimeBasedFilter;
import org.apache.hadoop.hbase.replication.regionserver.WALReplicationCallable;
import org.apache.hadoop.hbase.security.AccessDeniedException;
import org.apache.hadoop.hbase.security.access.AccessControlLists;
import org.apache.hadoop.hbase.security.access.ClusterStateTracker;
import org.apache.hadoop.hbase.security.access.ReadOnlyClusterEnabler;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.wal.WAL;
import org.apache.hadoop.hbase.wal.WALKey;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.zookeeper.RSRegionSeverTracker;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.huawei.hadoop.hbase.util.IpValidator;

/**
 * The HBase jobs in an HBase 1.4 mini cluster on the local file system (two region servers), with
 * a second one-server cluster as replication peer.
 */
public class HBaseHostTest {
  /**
   * The main cluster's utility; its configuration, taken once ZooKeeper is up, is also the base of
   * the peer's.
   */
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static final byte[] F = Bytes.toBytes("f");
  private static final byte[] Q = Bytes.toBytes("q");
  /**
   * Set in startClusters and used by the replication tests as the target cluster.
   */
  private static HBaseTestingUtility peer;

  @BeforeClass
  public static void startClusters() throws Exception {
    Configuration conf = UTIL.getConfiguration();
    // Loads the observer on the master as a system coprocessor; the move test looks it up by class
    // name.
    conf.set("hbase.coprocessor.master.classes", RollingUpgradeMasterObserver.class.getName());
    // A port of -1 turns off the master and region-server info web servers, so they claim no
    // ports.
    conf.setInt("hbase.master.info.port", -1);
    conf.setInt("hbase.regionserver.info.port", -1);
    UTIL.startMiniZKCluster();
    // Copied after ZooKeeper has started, so the copy carries its client port. Only the znode
    // parent differs, which keeps the two clusters apart inside one ZooKeeper.
    Configuration peerConf = new Configuration(UTIL.getConfiguration());
    peerConf.set(HConstants.ZOOKEEPER_ZNODE_PARENT, "/peer");
    peer = new HBaseTestingUtility(peerConf);
    // Handing over the running ZooKeeper cluster means the peer does not start one of its own.
    peer.setZkCluster(UTIL.getZkCluster());
    UTIL.startMiniHBaseCluster(1, 2);
    peer.startMiniHBaseCluster(1, 1);
  }

  @AfterClass
  public static void stopClusters() throws Exception {
    // The peer goes first because its ZooKeeper belongs to UTIL, and shutdownMiniCluster stops
    // that ZooKeeper.
    peer.shutdownMiniHBaseCluster();
    UTIL.shutdownMiniCluster();
  }

  /**
   * Creates the table, waits until its regions are available and returns a Table on the shared
   * connection.
   */
  private static Table createTable(HTableDescriptor htd) throws Exception {
    UTIL.getHBaseAdmin().createTable(htd);
    UTIL.waitTableAvailable(htd.getTableName());
    return UTIL.getConnection().getTable(htd.getTableName());
  }

  private static HTableDescriptor descriptor(String name) {
    return new HTableDescriptor(TableName.valueOf(name)).addFamily(new HColumnDescriptor(F));
  }

  /**
   * Uses the row key as the value so that a read can be checked against the row it came from.
   */
  private static Put put(String row, long ts) {
    return new Put(Bytes.toBytes(row)).addColumn(F, Q, ts, Bytes.toBytes(row));
  }

  @Test
  public void rollingUpgradeObserverReturnsFromMoveOnlyWhenTheRegionIsOpen() throws Exception {
    TableName t = createTable(descriptor("moved")).getName();
    HRegionInfo region = UTIL.getHBaseAdmin().getTableRegions(t).get(0);
    MiniHBaseCluster cluster = UTIL.getHBaseCluster();
    HRegionServer from = cluster.getRegionServer(cluster.getServerWith(region.getRegionName()));
    // The destination is whichever of the two region servers is not hosting the region now.
    HRegionServer to = cluster.getRegionServer(0) == from ? cluster.getRegionServer(1)
        : cluster.getRegionServer(0);
    // The observer has to be loaded for the assertion after the move to test it at all.
    assertNotNull(cluster.getMaster().getMasterCoprocessorHost()
        .findCoprocessor(RollingUpgradeMasterObserver.class.getName()));

    // move takes the encoded region name and the destination as its "host,port,startcode" server
    // name.
    UTIL.getHBaseAdmin().move(region.getEncodedNameAsBytes(),
        Bytes.toBytes(to.getServerName().getServerName()));
    // postMove waited for the region to leave transition, so it is already served by "to".
    assertNotNull(to.getFromOnlineRegions(region.getEncodedName()));
  }

  @Test
  public void regionServerTrackerFollowsServersJoiningAndLeaving() throws Exception {
    Configuration conf = new Configuration(UTIL.getConfiguration());
    // A znode parent of its own keeps the fake server node away from the mini cluster's znodes.
    conf.set(HConstants.ZOOKEEPER_ZNODE_PARENT, "/tracker");
    ZooKeeperWatcher zkw = new ZooKeeperWatcher(conf, "tracker", null, true);
    try {
      // The tracker watches the children of this node, so the node has to exist before start.
      ZKUtil.createWithParents(zkw, zkw.rsZNode);
      final RSRegionSeverTracker tracker =
          new RSRegionSeverTracker(zkw, UTIL.getHBaseCluster().getRegionServer(0));
      tracker.start();
      // A server name in "host,port,startcode" form. The waits below expect the tracker to answer
      // for the host name and for the address it resolves to.
      String node = ZKUtil.joinZNode(zkw.rsZNode, "localhost,16020,1");
      // Ephemeral, like a real region server's node, and tied to this watcher's session.
      ZKUtil.createEphemeralNodeAndWatch(zkw, node, new byte[0]);
      UTIL.waitFor(10000, () -> tracker.contains("localhost") && tracker.contains("127.0.0.1"));
      ZKUtil.deleteNode(zkw, node);
      // Deleting the node has to remove both entries again.
      UTIL.waitFor(10000, () -> !tracker.contains("localhost") && !tracker.contains("127.0.0.1"));
    } finally {
      zkw.close();
    }
  }

  @Test
  public void replicationUtilReplaysAnAddedColumnOnThePeer() throws Exception {
    HTableDescriptor htd = descriptor("ddl");
    // Global scope on f marks the table's edits for replication.
    htd.getFamily(F).setScope(HConstants.REPLICATION_SCOPE_GLOBAL);
    createTable(htd);
    // The peer gets the same table directly before the peer relation is added.
    peer.getHBaseAdmin().createTable(htd);
    try (ReplicationAdmin repAdmin = new ReplicationAdmin(UTIL.getConfiguration())) {
      repAdmin.addPeer("peer", new ReplicationPeerConfig().setClusterKey(peer.getClusterKey()), null);
      try {
        HColumnDescriptor added = new HColumnDescriptor("g");
        added.setScope(HConstants.REPLICATION_SCOPE_GLOBAL);
        // The column is added on the main cluster only; the next call is what carries it over to
        // the peer.
        UTIL.getHBaseAdmin().addColumn(htd.getTableName(), added);
        ReplicationUtil.syncPeerOnAddColumn(UTIL.getConfiguration(), htd, added);
      } finally {
        repAdmin.removePeer("peer");
      }
    }
    HColumnDescriptor onPeer =
        peer.getHBaseAdmin().getTableDescriptor(htd.getTableName()).getFamily(Bytes.toBytes("g"));
    assertNotNull(onPeer);
    // The peer's copy of g is expected at local scope, although it was added at global scope, so
    // edits to g on the peer are not replicated from there.
    assertEquals(HConstants.REPLICATION_SCOPE_LOCAL, onPeer.getScope());
  }

  /** A peer that keeps what the replication source hands it after the filters. */
  public static class CapturingEndpoint extends BaseReplicationEndpoint {
    /**
     * Static, so the test can read what an endpoint instance received, since that instance is
     * built by the replication source and not by the test; it is never cleared.
     */
    static final Queue<String> ROWS = new ConcurrentLinkedQueue<>();
    /**
     * Volatile because it is set on a replication thread and read by the test's wait.
     */
    static volatile boolean started;
    /**
     * The endpoint's creation time, which the write-time filter below is given.
     */
    private final long created = System.currentTimeMillis();

    @Override
    public WALEntryFilter getWALEntryfilter() {
      // Chains the default filters with one that lets the ACL table through among system tables
      // and one based on write time.
      return new ChainWALEntryFilter(super.getWALEntryfilter(),
          new SystemTableWALEntryFilterAllowACL(), new WALKeyWriteTimeBasedFilter(created));
    }

    @Override
    public boolean replicate(ReplicateContext context) {
      for (WAL.Entry e : context.getEntries()) {
        for (Cell c : e.getEdit().getCells()) {
          ROWS.add(Bytes.toString(CellUtil.cloneRow(c)));
        }
      }
      return true;
    }

    @Override
    public UUID getPeerUUID() {
      // A name-based UUID, so every instance reports the same peer id.
      return UUID.nameUUIDFromBytes(Bytes.toBytes("capture"));
    }

    @Override
    protected void doStart() {
      // The flag is set before notifyStarted, so the test's wait sees it once the endpoint is
      // starting.
      started = true;
      notifyStarted();
    }

    @Override
    protected void doStop() {
      notifyStopped();
    }
  }

  @Test
  public void writeTimeFilterDropsEditsWrittenBeforeThePeerStarted() throws Exception {
    HTableDescriptor htd = descriptor("filtered");
    htd.getFamily(F).setScope(HConstants.REPLICATION_SCOPE_GLOBAL);
    Table table = createTable(htd);
    // "before" is written while no peer exists; LATEST_TIMESTAMP lets the server stamp the cell.
    table.put(put("before", HConstants.LATEST_TIMESTAMP));
    try (ReplicationAdmin repAdmin = new ReplicationAdmin(UTIL.getConfiguration())) {
      repAdmin.addPeer("capture", new ReplicationPeerConfig().setClusterKey(peer.getClusterKey())
          .setReplicationEndpointImpl(CapturingEndpoint.class.getName()), null);
      try {
        // Waiting for the endpoint to start makes "after" younger than the endpoint's creation
        // time.
        UTIL.waitFor(30000, () -> CapturingEndpoint.started);
        table.put(put("after", HConstants.LATEST_TIMESTAMP));
        // "before" precedes "after" in the region's log, so by the time "after" arrives, "before"
        // would also have been delivered had the filter let it through.
        UTIL.waitFor(30000, () -> CapturingEndpoint.ROWS.contains("after"));
      } finally {
        repAdmin.removePeer("capture");
      }
    }
    assertFalse(CapturingEndpoint.ROWS.contains("before"));
  }

  @Test
  public void systemTableFilterKeepsOnlyAclAmongSystemTables() {
    WALEntryFilter filter = new SystemTableWALEntryFilterAllowACL();
    assertNotNull(filter.filter(entry(AccessControlLists.ACL_TABLE_NAME)));
    assertNotNull(filter.filter(entry(TableName.valueOf("user"))));
    // The namespace table is a system table other than ACL, so its entry is dropped and filter
    // returns null.
    assertNull(filter.filter(entry(TableName.NAMESPACE_TABLE_NAME)));
  }

  private static WAL.Entry entry(TableName table) {
    // The filter judges the entry by the table in its key, so an empty edit is enough.
    return new WAL.Entry(new WALKey(Bytes.toBytes("r"), table, 1L), new WALEdit());
  }

  @Test
  public void walReplicationCallableAppliesRowsPerTable() throws Exception {
    Table table = createTable(descriptor("sink"));
    List<Row> rows = Arrays.<Row>asList(put("a", 1L), put("b", 1L));
    // The rows are keyed by the list of cluster ids they have passed through; a random id stands
    // for the source cluster.
    Map<List<UUID>, List<Row>> byCluster =
        Collections.singletonMap(Collections.singletonList(UUID.randomUUID()), rows);
    // Takes a map from table to cluster ids to rows and applies the rows through the given
    // connection when called.
    new WALReplicationCallable(Collections.singletonMap(table.getName(), byCluster),
        UTIL.getConnection()).call();
    assertEquals("a", Bytes.toString(table.get(new Get(Bytes.toBytes("a"))).getValue(F, Q)));
    assertEquals("b", Bytes.toString(table.get(new Get(Bytes.toBytes("b"))).getValue(F, Q)));
  }

  @Test
  public void timeTieredPolicyCompactsOnlyTheNewestWindow() throws Exception {
    HTableDescriptor htd = descriptor("tiered");
    // A table-level setting replaces the store's compaction policy for this table only.
    htd.setConfiguration("hbase.hstore.defaultengine.compactionpolicy.class",
        TimeTieredCompactionPolicy.class.getName());
    Table table = createTable(htd);
    HRegion region = UTIL.getHBaseCluster().getRegions(htd.getTableName()).get(0);
    long now = System.currentTimeMillis();
    // 3 × 24 × 3600 × 1000 = 259,200,000 ms; the long literal keeps the product in long
    // arithmetic.
    long threeDaysAgo = now - 3 * 24 * 3600 * 1000L;
    for (int i = 0; i < 6; i++) {
      // Flushing on the region itself asks for no compaction, so only the call below selects.
      table.put(put("r" + i, i < 3 ? threeDaysAgo : now));
      // Each flush writes the single new cell to its own store file, which adds up to the six
      // files counted below.
      region.flush(true);
    }
    Store store = region.getStore(F);
    assertEquals(6, store.getStorefilesCount());
    // Asks for a minor compaction, so the configured policy chooses the files.
    region.compact(false);
    // The three new files become one; the three old ones sit in the last window, untouched.
    assertEquals(4, store.getStorefilesCount());
    // Each old file holds one cell written three days ago, so its maximum timestamp equals
    // threeDaysAgo exactly.
    int old = 0;
    for (StoreFile sf : store.getStorefiles()) {
      old += sf.getReader().getMaxTimestamp() == threeDaysAgo ? 1 : 0;
    }
    assertEquals(3, old);
  }

  @Test
  public void readOnlyClusterEnablerRefusesWritesWhileStandby() throws Exception {
    HTableDescriptor htd = descriptor("readonly");
    // The coprocessor is attached to this table only, so the other tests' tables stay writable.
    htd.addCoprocessor(ReadOnlyClusterEnabler.class.getName());
    htd.setConfiguration(IpValidator.IPC_INCLUDE_HOSTS, "203.0.113.[1-2]");
    final Table table = createTable(htd);
    ClusterStateTracker state = new ClusterStateTracker(UTIL.getZooKeeperWatcher(), null);
    table.put(put("active", 1L));
    // Marks the cluster as standby, which the test expects the coprocessor to turn into refused
    // writes.
    state.setClusterState(false);
    try {
      // Polls, because the coprocessor learns the new state through ZooKeeper rather than at once.
      UTIL.waitFor(10000, () -> !written(table, "standby"));
    } finally {
      // Removing the state in finally returns the shared cluster to writable even when the wait
      // fails.
      state.removeClusterState();
    }
    UTIL.waitFor(10000, () -> written(table, "active-again"));
    // The default host pattern lets every client in.
    assertTrue(new IpValidator(IpValidator.IPC_INCLUDE_HOSTS_DEFAULT, LogFactory.getLog(getClass()))
        .isValidIp("127.0.0.1"));
  }

  /**
   * Returns false only when the first cause is AccessDeniedException. Any other failure is
   * rethrown, so an unrelated error is not mistaken for the read-only refusal.
   */
  private static boolean written(Table table, String row) throws IOException {
    try {
      table.put(put(row, 1L));
      return true;
    } catch (RetriesExhaustedWithDetailsException e) {
      if (e.getCause(0) instanceof AccessDeniedException) {
        return false;
      }
      throw e;
    }
  }

  /** Emits each TSV line under its row key, as BucketSortReducer expects. */
  public static class LineMapper
      extends Mapper<LongWritable, Text, ImmutableBytesWritable, ImmutableBytesWritable> {
    @Override
    protected void map(LongWritable key, Text line, Context context)
        throws IOException, InterruptedException {
      // Text.getBytes returns the backing array, which can be longer than getLength, so the copy
      // keeps stale bytes from earlier lines out of the value.
      byte[] bytes = Arrays.copyOf(line.getBytes(), line.getLength());
      // The key is the bytes before the first tab and the value is the whole line; "r1\t1\tb1\ta1"
      // gives the key r1.
      int tab = line.find("\t");
      context.write(new ImmutableBytesWritable(bytes, 0, tab), new ImmutableBytesWritable(bytes));
    }
  }

  @Test
  public void bucketSortReducerFeedsABulkLoad() throws Exception {
    // Three versions per family keep both r1 versions in each column.
    HTableDescriptor htd = new HTableDescriptor(TableName.valueOf("bulk"))
        .addFamily(new HColumnDescriptor("c").setMaxVersions(3))
        .addFamily(new HColumnDescriptor("d").setMaxVersions(3));
    Table table = createTable(htd);
    File dir = new File(UTIL.getDataTestDir("bulk").toString());
    File input = new File(dir, "in/lines.tsv");
    input.getParentFile().mkdirs();
    // Each line holds the row, the timestamp and the values for d:b and c:a; r1 appears twice,
    // with timestamps 1 and 2.
    Files.write(input.toPath(), "r1\t1\tb1\ta1\nr1\t2\tb2\ta2\nr2\t5\tb5\ta5\n"
        .getBytes(StandardCharsets.UTF_8));

    Configuration conf = new Configuration(UTIL.getConfiguration());
    // Names the fields of each line: row key, timestamp, d:b and c:a. The mapper passes whole
    // lines, so this mapping is what tells them apart.
    conf.set(ImportTsv.COLUMNS_CONF_KEY, "HBASE_ROW_KEY,HBASE_TS_KEY,d:b,c:a");
    // Keeps the job's staging files under the test directory on the local file system.
    conf.set("hbase.fs.tmp.dir", new File(dir, "staging").toURI().toString());
    Job job = Job.getInstance(conf, "bucket-sort");
    job.setMapperClass(LineMapper.class);
    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(ImmutableBytesWritable.class);
    FileInputFormat.addInputPath(job, new Path(input.getParent()));
    Path out = new Path(new File(dir, "hfiles").toURI());
    FileOutputFormat.setOutputPath(job, out);
    // Sets up the partitioner and output format for the table's current regions, and a reducer of
    // its own chosen from the map output value class.
    HFileOutputFormat2.configureIncrementalLoad(job, table,
        UTIL.getConnection().getRegionLocator(table.getName()));
    // Set after configureIncrementalLoad, whose own reducer choice would otherwise stand.
    job.setReducerClass(BucketSortReducer.class);
    // false turns off progress output; the result is true only when the job succeeded.
    assertTrue(job.waitForCompletion(false));

    // Moves the written HFiles into the table's regions.
    new LoadIncrementalHFiles(conf).doBulkLoad(out, UTIL.getHBaseAdmin(), table,
        UTIL.getConnection().getRegionLocator(table.getName()));
    Result r1 = table.get(new Get(Bytes.toBytes("r1")).setMaxVersions());
    // Versions come newest first: a2 (timestamp 2) before a1 (timestamp 1).
    assertEquals("[a2, a1]", values(r1.getColumnCells(Bytes.toBytes("c"), Bytes.toBytes("a"))));
    assertEquals("[b2, b1]", values(r1.getColumnCells(Bytes.toBytes("d"), Bytes.toBytes("b"))));
    // r2's cell carries the timestamp from its second field, 5.
    assertEquals(5L, table.get(new Get(Bytes.toBytes("r2"))).rawCells()[0].getTimestamp());
  }

  /**
   * Turns the values of the cells into a list string, for example "[a2, a1]".
   */
  private static String values(List<Cell> cells) {
    String[] v = new String[cells.size()];
    for (int i = 0; i < v.length; i++) {
      v[i] = Bytes.toString(CellUtil.cloneValue(cells.get(i)));
    }
    return Arrays.toString(v);
  }
}
