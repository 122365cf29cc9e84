package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.MetaTableAccessor;
import org.apache.hadoop.hbase.NotAllMetaRegionsOnlineException;
import org.apache.hadoop.hbase.Server;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.SplitType;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coordination.BaseCoordinatedStateManager;
import org.apache.hadoop.hbase.coordination.SplitTransactionCoordination;
import org.apache.hadoop.hbase.executor.EventType;
import org.apache.hadoop.hbase.protobuf.generated.RegionServerStatusProtos;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.ConfigUtil;
import org.apache.hadoop.hbase.zookeeper.ZKAssign;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;

/**
 * Splits an empty region into several daughters at once, one for each range between consecutive
 * split keys. Every phase reached is appended to the journal, and rollback walks that journal
 * backwards. Once PONR is recorded, the split can no longer be undone.
 */
@InterfaceAudience.Private
public class MultiSplitTransactionImpl implements SplitTransaction<HRegion[]> {
  private static final Log LOG =
      LogFactory.getLog(MultiSplitTransactionImpl.class);
  private final HRegion parent;
  /**
   * Sorted in place by prepare(). For n keys there are n + 1 children.
   */
  private byte[][] splits;
  /**
   * Milliseconds. It is replaced by "hbase.regionserver.fileSplitTimeout" unless running with no
   * cluster.
   */
  private long fileSplitTimeout = 30000;
  private SplitTransactionCoordination.SplitTransactionDetails std;

  /**
   * Set here from the region's configuration and set again in execute() from the server's
   * configuration.
   */
  boolean useZKForAssignment;
  /**
   * Sized splits.length + 1 in the constructor and filled by prepare(). Entry i covers the range
   * between split key i-1 and split key i.
   */
  private HRegionInfo[] children = null;
  // Variable that is set after we create daughter regions.
  private byte[] splitInfo = null;

  /*
   * Transaction state for listener, only valid during execute and
   * {@link #rollback(Server, RegionServerServices)}
   */
  private SplitTransactionPhase currentPhase = SplitTransactionPhase.STARTED;

  private Server server;
  private RegionServerServices rsServices;
  /**
   * Read newest-first by rollback(). The order of entries decides what gets undone.
   */
  protected final List<JournalEntry> journal = new ArrayList<JournalEntry>();

  private final ArrayList<TransactionListener> listeners = new ArrayList<TransactionListener>();

  /**
   * Constructor
   * @param r the region to split
   * @param splits indicates where to make cut for the region
   */
  public MultiSplitTransactionImpl(final Region r, final byte[][] splits) {
    this.parent = (HRegion) r;
    this.splits = splits;
    // Throws if splits is null, even though prepare() also checks for null.
    this.children = new HRegionInfo[splits.length + 1];
    this.journal.add(new JournalEntryImpl(SplitTransactionPhase.STARTED));
    this.useZKForAssignment = ConfigUtil.useZKForAssignment(parent.getBaseConf());
  }

  private void transition(SplitTransactionPhase nextPhase) throws IOException {
    transition(nextPhase, false);
  }

  /**
   * Rollback notifies listeners but adds nothing to the journal, so undoing a phase never creates
   * a new entry to undo.
   */
  private void transition(SplitTransactionPhase nextPhase, boolean isRollback)
      throws IOException {
    if (!isRollback) {
      // Add to the journal first, because if the listener throws an exception
      // we won't want to continue.
      journal.add(new JournalEntryImpl(nextPhase));
    }
    // Listeners are called in registration order. If one throws, later listeners are skipped and
    // currentPhase keeps its old value, but the journal already holds nextPhase.
    for (int i = 0; i < listeners.size(); i++) {
      TransactionListener listener = listeners.get(i);
      if (!isRollback) {
        listener.transition(this, currentPhase, nextPhase);
      } else {
        listener.rollback(this, currentPhase, nextPhase);
      }
    }
    currentPhase = nextPhase;
  }

  /**
   * Checks whether the region is splittable. Verifies the split keys are in region
   * key range and whether or not the region is empty. Aborts if any of
   * the above fails.
   */
  @Override
  public boolean prepare() throws IOException {
    if (!this.parent.isSplittable()) {
      return false;
    }

    // Stays -1 only when splits is null. The short-circuit in the next line then returns before
    // keys is used.
    int keys = -1;
    if (splits == null || ((keys = splits.length) == 0)) {
      return false;
    }
    HRegionInfo hri = this.parent.getRegionInfo();
    parent.prepareToSplit();
    // Sorting lets the range check look only at the first and last key, and makes the children
    // contiguous. It also reorders the caller's array.
    Arrays.sort(splits, Bytes.BYTES_COMPARATOR);
    byte[] startKey = hri.getStartKey();
    byte[] endKey = hri.getEndKey();
    // The start key is exclusive for a cut: a split equal to it would make an empty first child.
    // An empty end key marks the last region of the table, which has no upper bound. For example,
    // for a region [b, f) with splits {d, c}, the sorted keys are {c, d} and the children are [b,
    // c), [c, d) and [d, f).
    if ((Bytes.compareTo(splits[0], startKey) <= 0)
        || (!Bytes.equals(endKey, HConstants.EMPTY_BYTE_ARRAY) && Bytes.compareTo(splits[keys - 1], endKey) >= 0)) {
      LOG.error("Splits are not inside region key range. Abort multisplit");
      return false;
    }

    // Verify the region is empty
    RegionScanner scanner = null;
    try {
      List<Cell> values = new ArrayList<Cell>();
      // Only the first batch of the scan is fetched. Any cell at all means the region is not
      // empty, and the multi-split is refused.
      scanner = parent.getScanner(new Scan());
      scanner.next(values);
      if (!values.isEmpty()) {
        LOG.error("REGION:" + parent.getRegionInfo().getRegionNameAsString()
            + " is not empty! Aborting multisplit transaction.");
        return false;
      }
    } catch (IOException e) {
      LOG.error("Got IOE while opening region scanner.", e);
      return false;
    } finally {
      // A failure to close the scanner is only logged and does not change the result.
      if (scanner != null)
        try {
          scanner.close();
        } catch (IOException e) {
          LOG.warn("Got IOE while closing region scanner.");
        }
    }

    // All daughters share one region id, so they differ only by start key.
    long rid = SplitTransactionImpl.getDaughterRegionIdTimestamp(hri);
    for (int i =  0; i <= keys; ++i) {
      children[i] = new HRegionInfo(hri.getTable(), (i == 0) ? startKey : splits[i - 1],
          (i == keys) ? endKey : splits[i], false, rid);
    }
    try {
      // Built once here. The same bytes go to coordination, to the master report and to the
      // parent's meta row.
      this.splitInfo = getSplitInfoAsBytes(rid);
    } catch (IOException e) {
      LOG.error("Got IOE while create children information as byte array.", e);
      return false;
    }
    this.transition(SplitTransactionPhase.PREPARED);
    return true;
  }

  @Override
  public HRegion[] execute(Server server, RegionServerServices services)
      throws IOException {
    if (User.isHBaseSecurityEnabled(parent.getBaseConf())) {
      LOG.warn("Should use execute(Server, RegionServerServices, User)");
    }
    return execute(server, services, null);
  }

  @Override
  public HRegion[] execute(Server server, RegionServerServices services,
      User user) throws IOException {
    this.server = server;
    this.rsServices = services;
    // With no server, ZooKeeper assignment is assumed.
    useZKForAssignment = (server == null) ? true : ConfigUtil.useZKForAssignment(server.getConfiguration());
    if (useCoordinatedStateManager(server)) {
      this.std =  ((BaseCoordinatedStateManager) server.getCoordinatedStateManager())
              .getSplitTransactionCoordination().getDefaultDetails();
    }
    // Everything up to and including PONR happens here. After it returns, failures cannot be
    // rolled back.
    HRegion[] regions = createDaughterRegions(server, services, user);
    if (this.parent.getCoprocessorHost() != null) {
      if (user == null) {
        this.parent.getCoprocessorHost().preMultiSplitAfterPONR();
      } else {
        try {
          user.getUGI().doAs(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws Exception {
              parent.getCoprocessorHost().preMultiSplitAfterPONR();
              return null;
            }
          });
        } catch (InterruptedException ie) {
          InterruptedIOException iioe = new InterruptedIOException();
          iioe.initCause(ie);
          throw iioe;
        }
      }
    }
    return stepsAfterPONR(server, services, regions, user);
  }

  /**
   * True only when a server exists, ZooKeeper assignment is on, and the server has a coordinated
   * state manager.
   */
  private boolean useCoordinatedStateManager(Server server) {
    return !(server == null ||
      !useZKForAssignment ||
      server.getCoordinatedStateManager() == null);
  }

  /**
   * Runs only after PONR. An exception here cannot be undone through rollback(), and rollback
   * would return false.
   */
  public HRegion[] stepsAfterPONR(final Server server, final RegionServerServices services,
      final HRegion[] regions, User user)
  throws IOException {
    openDaughters(server, services, regions);
    if (useCoordinatedStateManager(server)) {
      ((BaseCoordinatedStateManager) server.getCoordinatedStateManager())
              .getSplitTransactionCoordination().completeMultiSplitTransaction(services, this.splitInfo, this.std, parent);
    }
    // Coprocessor callback
    this.transition(SplitTransactionPhase.BEFORE_POST_SPLIT_HOOK);
    if (this.parent.getCoprocessorHost() != null) {
      if (user == null) {
        this.parent.getCoprocessorHost().postMultiSplit(regions);
      } else {
        try {
          user.getUGI().doAs(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws Exception {
              parent.getCoprocessorHost().postMultiSplit(regions);
              return null;
            }
          });
        } catch (InterruptedException ie) {
          InterruptedIOException iioe = new InterruptedIOException();
          iioe.initCause(ie);
          throw iioe;
        }
      }
    }
    this.transition(SplitTransactionPhase.AFTER_POST_SPLIT_HOOK);
    return regions;
  }

  private void openDaughters(final Server server, final RegionServerServices services,
      HRegion[] regions) throws IOException {
    // When the server is stopped or stopping, daughters are left unopened and nothing is reported.
    // The method still returns normally.
    boolean stopped = server != null && server.isStopped();
    boolean stopping = services != null && services.isStopping();
    StringBuffer regionNames = new StringBuffer();
    for (HRegion region : regions) {
      regionNames.append(region.getRegionInfo().getRegionNameAsString()).append("\t");
    }
    // TODO: Is this check needed here?
    if (stopped || stopping) {
      LOG.info("Not opening " + regions.length + " daughter regions " + regionNames + " for "
          + this.parent.getRegionInfo().getRegionNameAsString() + " because stopping=" + stopping
          + ", stopped=" + stopped + ".");
    } else {
      int regionCount = regions.length;
      DaughterOpener[] daughterOpeners = new DaughterOpener[regionCount];
      // Each daughter is opened on its own thread. All threads are joined before any failure is
      // checked, so no opener is left running when this throws.
      for (int i = 0; i < regionCount; ++i) {
        HRegion region = regions[i];
        daughterOpeners[i] = new DaughterOpener(this, server, region);
        daughterOpeners[i].start();
      }
      for (int i = 0; i < regionCount; ++i) {
        try {
          daughterOpeners[i].join();
        } catch (InterruptedException e) {
          // Restores the interrupt flag before turning the interrupt into an
          // InterruptedIOException.
          Thread.currentThread().interrupt();
          throw (InterruptedIOException) new InterruptedIOException().initCause(e);
        }
      }
      // Check if any daughter failed to open
      for (DaughterOpener daughterOpener : daughterOpeners) {
        if (daughterOpener.getException() != null)
          throw new IOException("Failed " + daughterOpener.getName(), daughterOpener
            .getException());
      }
      // Parent followed by the daughter HRegionInfos
      HRegionInfo[] hri = (HRegionInfo[]) ArrayUtils.addAll(
          new HRegionInfo[] { this.parent.getRegionInfo() }, children);
      // With ZooKeeper assignment, post-open tasks run for each region. Otherwise a single SPLIT
      // report to the master covers the parent and all children, and it is sent only for the first
      // region.
      if (services != null) {
        try {
          boolean reportedOnce = false;
          for (HRegion region : regions) {
            if (useZKForAssignment) {
              services.postOpenDeployTasks(region);
            } else {
              // The array sent is the parent followed by the children, in key order.
              if (!reportedOnce && !services.reportRegionStateTransition(
                  RegionServerStatusProtos.RegionStateTransition.TransitionCode.SPLIT, hri)) {
                throw new IOException("Failed to report split region to master: "
                    + parent.getRegionInfo().getShortNameToLog());
              }
              reportedOnce = true;
            }
            // Add new region to the online regions if all is well
            services.addToOnlineRegions(region);
          }
        } catch (KeeperException ke) {
          throw new IOException(ke);
        }
      }
    }
  }

  @Override
  public boolean rollback(Server server, RegionServerServices services)
      throws IOException {
    if (User.isHBaseSecurityEnabled(parent.getBaseConf())) {
      LOG.warn("Should use rollback(Server, RegionServerServices, User)");
    }
    return rollback(server, services, null);
  }

  @Override
  public boolean rollback(final Server server, final RegionServerServices services,
      User user) throws IOException {
    if (parent.getCoprocessorHost() != null) {
      if (user == null) {
        parent.getCoprocessorHost().preRollBackMultiSplit();
      } else {
        try {
          user.getUGI().doAs(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws Exception {
              parent.getCoprocessorHost().preRollBackMultiSplit();
              return null;
            }
          });
        } catch (InterruptedException ie) {
          InterruptedIOException iioe = new InterruptedIOException();
          iioe.initCause(ie);
          throw iioe;
        }
      }
    }

    // Never changed below. A false result comes only from the early returns.
    boolean result = true;
    ListIterator<JournalEntry> iterator = this.journal
        .listIterator(this.journal.size());
    // Walks the journal newest-first, so steps are undone in reverse order.
    while (iterator.hasPrevious()) {
      JournalEntry je = iterator.previous();
      switch (je.getPhase()) {
      case SET_SPLITTING:
        // The parent plus its children, the same shape sent in READY_TO_SPLIT, so the master can
        // match the revert.
        HRegionInfo[] hri = (HRegionInfo[]) ArrayUtils.addAll(
            new HRegionInfo[] { this.parent.getRegionInfo() }, children);
        if (useCoordinatedStateManager(server)) {
          if (server instanceof HRegionServer) {
            ((BaseCoordinatedStateManager) server.getCoordinatedStateManager())
                    .getSplitTransactionCoordination().clean(this.parent
                            .getRegionInfo());
          }
        } else {
          if (services != null && !useZKForAssignment) {
            if (!services.reportRegionStateTransition(
                RegionServerStatusProtos.RegionStateTransition.TransitionCode.SPLIT_REVERTED, hri)) {
              return false;
            }
          }
        }
        break;

      case CLOSED_PARENT_REGION:
        try {
          // So, this returns a seqid but if we just closed and then reopened
          // we should be ok. On close, we flushed using sequenceid obtained
          // from hosting regionserver so no need to propagate the sequenceid
          // returned out of initialize below up into regionserver as we
          // normally do.
          // TODO: Verify.
          this.parent.initialize();
        } catch (IOException e) {
          LOG.error("Failed rollbacking CLOSED_PARENT_REGION of region "
              + this.parent.getRegionInfo().getRegionNameAsString(), e);
          throw new RuntimeException(e);
        }
        break;

      case OFFLINED_PARENT:
        if (services != null)
          services.addToOnlineRegions(this.parent);
        break;

      // Any journal containing PONR makes rollback stop here without undoing earlier steps and
      // without calling the post-rollback hook.
      case PONR: {
        // Past the point of no return the split cannot be rolled back.
        return false;
      }

      case STARTED:
      case PREPARED:
      case BEFORE_PRE_SPLIT_HOOK:
      case AFTER_PRE_SPLIT_HOOK:
      case BEFORE_POST_SPLIT_HOOK:
      case AFTER_POST_SPLIT_HOOK:
      case OPENED_REGION_A:
      case OPENED_REGION_B:
        break;

      default:
        // A phase added to the enum but not listed above fails loudly here instead of being
        // silently ignored.
        throw new RuntimeException("Unhandled journal entry: " + je);
      }
    }

    if (parent.getCoprocessorHost() != null) {
      if (user == null) {
        this.parent.getCoprocessorHost().postRollBackMultiSplit();
      } else {
        try {
          user.getUGI().doAs(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws Exception {
              parent.getCoprocessorHost().postRollBackMultiSplit();
              return null;
            }
          });
        } catch (InterruptedException ie) {
          InterruptedIOException iioe = new InterruptedIOException();
          iioe.initCause(ie);
          throw iioe;
        }
      }
    }
    return result;
  }

  /**
   * Create daughters is extracted from stepsBeforePONR
   * to be available in the coprocessor before splits have taken
   * place.
   * @param server Hosting server instance.
   * @param services Used to online/offline regions.
   * @param user User to run the coprocessor hooks as, may be null.
   * @throws IOException If thrown, transaction failed.
   * @return Regions created
   */
  HRegion[] createDaughterRegions(final Server server, final RegionServerServices services,
      User user) throws IOException {
    LOG.info("Starting multi-split of an empty-region " + this.parent);
    // Checked before any journal entry is written, so stopping at this point leaves nothing to
    // roll back.
    if ((server != null && server.isStopped())
        || (services != null && services.isStopping())) {
      throw new IOException("Server is stopped or stopping");
    }
    // The steps below make RPCs and wait on coordination. Holding the parent's write lock during
    // them is not allowed.
    assert !this.parent.lock.writeLock().isHeldByCurrentThread() : "Unsafe to hold write lock while performing RPCs";

    // Coprocessor callback
    this.transition(SplitTransactionPhase.BEFORE_PRE_SPLIT_HOOK);
    if (this.parent.getCoprocessorHost() != null) {
      if (user == null) {
        this.parent.getCoprocessorHost().preMultiSplit();
        this.parent.getCoprocessorHost().preMultiSplit(this.splits);
      } else {
        try {
          user.getUGI().doAs(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws Exception {
              parent.getCoprocessorHost().preMultiSplit();
              parent.getCoprocessorHost().preMultiSplit(splits);
              return null;
            }
          });
        } catch (InterruptedException ie) {
          InterruptedIOException iioe = new InterruptedIOException();
          iioe.initCause(ie);
          throw iioe;
        }
      }
    }
    this.transition(SplitTransactionPhase.AFTER_PRE_SPLIT_HOOK);
    // With no server, this is treated as a test run. Meta updates and master reports after PONR
    // are then skipped.
    boolean testing = (server == null) ? true : server.getConfiguration()
        .getBoolean("hbase.testing.nocluster", false);
    this.fileSplitTimeout = testing ? this.fileSplitTimeout : server.getConfiguration()
        .getLong("hbase.regionserver.fileSplitTimeout", this.fileSplitTimeout);

    List<HRegion> daughterRegions = stepsBeforePONR(server, services, testing);
    List<Mutation> metaEntries = new ArrayList<Mutation>();
    boolean ret = false;
    if (this.parent.getCoprocessorHost() != null) {
      if (user == null) {
        // The hook may add meta mutations to metaEntries. A true return means the hook bypasses
        // the split, which fails it before PONR so it can still be rolled back.
        ret = this.parent.getCoprocessorHost().preMultiSplitBeforePONR(this.splits, metaEntries);
      } else {
        try {
          ret = user.getUGI().doAs(new PrivilegedExceptionAction<Boolean>() {
            @Override
            public Boolean run() throws Exception {
              return parent.getCoprocessorHost().preMultiSplitBeforePONR(splits, metaEntries);
            }
          });
        } catch (InterruptedException ie) {
          InterruptedIOException iioe = new InterruptedIOException();
          iioe.initCause(ie);
          throw iioe;
        }
      }
      if (ret) {
        throw new IOException("Coprocessor bypassing region "
            + parent.getRegionInfo().getRegionNameAsString() + " multisplit.");
      }
      // Mutations from the coprocessor are written to meta, so make sure each
      // row key is parseable as a region name.
      try {
        // Only the row keys are checked. The first row that cannot be parsed as a region name
        // stops the split before PONR.
        for (Mutation p : metaEntries) {
          HRegionInfo.parseRegionName(p.getRow());
        }
      } catch (IOException e) {
        LOG.error("Row key of mutation from coprossor is not parsable"
            + " as region name.Mutations from coprocessor should only for "
            + "hbase:meta table.");
        throw e;
      }
    }

    // This is the point of no return.  Adding subsequent edits to .META. as we
    // do below when we do the daughter opens adding each to .META. can fail in
    // various interesting ways the most interesting of which is a timeout
    // BUT the edits all go through. IF we reach the PONR
    // then subsequent failures need to crash out this regionserver; the
    // server shutdown processing should be able to fix-up the incomplete split.
    // The offlined parent will have the daughters as extra columns. If
    // we leave the daughter regions in place and do not remove them when we
    // crash out, then they will have their references to the parent in place
    // still and the server shutdown fixup of .META. will point to these
    // regions.
    // We should add PONR JournalEntry before offlineParentInMeta,so even if
    // OfflineParentInMeta timeout,this will cause regionserver exit,and then
    // master ServerShutdownHandler will fix daughter & avoid data loss.
    this.transition(SplitTransactionPhase.PONR);

    // Edit parent in meta.  Offlines parent region and adds the children
    // as an atomic update. This update to .META. has to happen
    // before the next step where we online daughters. The crash of this server
    // could be mitigated if we add daughters to .META. before we add the
    // daughters as online regions. The minute they are added, we should
    // expect failovers.
    if (!testing && useZKForAssignment && !THROW_IOE_AFTER_PONR) {
      // Without extra coprocessor mutations, the standard multi-split meta update is used. With
      // them, the parent, the children and those mutations are written in a single meta call.
      if (metaEntries == null || metaEntries.isEmpty()) {
        MetaTableAccessor.multiSplitRegion(server.getConnection(),
          parent.getRegionInfo(), children, server.getServerName(), this.splitInfo,
          parent.getTableDesc().getRegionReplication());
      } else {
        offlineParentInMetaAndputMetaEntries(server.getConnection(),
          parent.getRegionInfo(), children, server.getServerName(), this.splitInfo, metaEntries);
      }
    } else if (!testing && services != null && !useZKForAssignment && !THROW_IOE_AFTER_PONR) {
      HRegionInfo[] hris =
          (HRegionInfo[]) ArrayUtils.addAll(
            new HRegionInfo[] { this.parent.getRegionInfo() }, this.children);
      RegionServerServices.RegionStateTransitionContext transContext =
          new RegionServerServices.RegionStateTransitionContext(
            RegionServerStatusProtos.RegionStateTransition.TransitionCode.SPLIT_PONR,
            HConstants.NO_SEQNUM, -1, hris);
      transContext.setSplitInfo(this.splitInfo);
      // The master must confirm PONR. A failure here is past the point of no return, so it is
      // thrown and not rolled back.
      if (!services.reportRegionStateTransition(transContext)) {
        // Passed PONR, let SSH clean it up
        throw new IOException("Failed to notify master that split passed PONR: "
            + this.parent.getRegionInfo().getRegionNameAsString());
      }
    } else {
      // Reached when testing, when there is neither ZooKeeper assignment nor services, or when the
      // test flag is set. It throws only if THROW_IOE_AFTER_PONR is set.
      callAfterPONRonlyForTest();
    }
    return daughterRegions.toArray(new HRegion[0]);
  }
  /**
   * Test-only switch. When set, the meta update and the master report are skipped, and an
   * IOException is thrown right after PONR.
   */
  static boolean THROW_IOE_AFTER_PONR = false;

  void callAfterPONRonlyForTest() throws IOException {
    if (THROW_IOE_AFTER_PONR) {
      throw new IOException("Just for testing.");
    }
  }

  private byte[] getSplitInfoAsBytes(long rid)  throws IOException {
    HSplitInfo hsi = new HSplitInfo(splits, rid);
    return hsi.toByteArray();
  }

  Map<byte[], List<StoreFile>>  closeParent(boolean abort) throws IOException{
    return parent.close(abort);
  }

  /**
   * A single shared instance, compared by identity below to tell a concurrent close apart from a
   * failed close.
   */
  private static IOException closedByOtherException = new IOException(
      "Failed to close region: already closed by another thread");

  /**
   * Marks the parent as splitting, closes and offlines it, and creates the
   * daughter regions.
   * @return the daughter regions
   */
  public List<HRegion> stepsBeforePONR(final Server server,
      final RegionServerServices services, boolean testing) throws IOException {
    // Either the coordination layer starts the split, or the master is asked with READY_TO_SPLIT.
    // A refusal from the master fails the split before SET_SPLITTING is journaled.
    if (useCoordinatedStateManager(server)) {
      // Normally already set by execute(). It is looked up here for callers that reach this method
      // directly.
      if (std == null) {
        std =  ((BaseCoordinatedStateManager) server.getCoordinatedStateManager())
                .getSplitTransactionCoordination().getDefaultDetails();
      }
      ((BaseCoordinatedStateManager) server.getCoordinatedStateManager())
              .getSplitTransactionCoordination().startMultiSplitTransaction(parent,
                      server.getServerName(), this.splitInfo);
    } else {
      if (services != null && !useZKForAssignment) {
        HRegionInfo hri[] = (HRegionInfo[]) ArrayUtils.addAll(
            new HRegionInfo[] { this.parent.getRegionInfo() }, this.children);

        if (!services.reportRegionStateTransition(
            RegionServerStatusProtos.RegionStateTransition.TransitionCode.READY_TO_SPLIT, hri)) {
          throw new IOException("Failed to get ok from master to split "
              + parent.getRegionInfo().getRegionNameAsString());
        }
      }
    }

    this.transition(SplitTransactionPhase.SET_SPLITTING);

    // If server doesn't have a coordination state manager, don't do coordination actions.
    if (useCoordinatedStateManager(server)) {
      ((BaseCoordinatedStateManager) server.getCoordinatedStateManager())
              .getSplitTransactionCoordination().waitForMultiSplitTransaction(services, parent,
                      this.children, this.splitInfo, this.std);
    }

    Map<byte[], List<StoreFile>>  hstoreFilesToSplit = null;
    Exception exceptionToThrow = null;
    try{
      hstoreFilesToSplit = closeParent(false);
    } catch (Exception e) {
      exceptionToThrow = e;
    }
    if (exceptionToThrow == null && hstoreFilesToSplit == null) {
      // The region was closed by a concurrent thread.  We can't continue
      // with the split, because the other thread will be splitting.  Doing
      // our own would not be atomic.
      // Throw an IOException, so that the split is rolled back.
      // It seems that the region is already closed at this point.
      exceptionToThrow = closedByOtherException;
    }
    // CLOSED_PARENT_REGION is journaled even when the close threw, so rollback will reinitialize
    // the parent. It is not journaled when another thread closed the region, because reopening it
    // would interfere with that thread's split.
    if (exceptionToThrow != closedByOtherException) {
      this.journal.add(new JournalEntryImpl(SplitTransactionPhase.CLOSED_PARENT_REGION));
    }
    if (exceptionToThrow != null) {
      if (exceptionToThrow instanceof IOException) throw (IOException)exceptionToThrow;
      throw new IOException(exceptionToThrow);
    }

    // Each store must return no files. An empty map or empty lists pass, because the region was
    // checked to be empty in prepare().
    if (hstoreFilesToSplit.isEmpty() == false) {// shouldn't happen
      for(Map.Entry<byte[], List<StoreFile>> entry : hstoreFilesToSplit.entrySet()) {
        if (entry.getValue().size() > 0) throw new IOException("Region "
            + this.parent.getRegionInfo().getRegionNameAsString() + " is not empty.");
      }
    }
    // Skipped in test runs, where services may be null.
    if (!testing) {
      services.removeFromOnlineRegions(this.parent, null);
    }
    this.transition(SplitTransactionPhase.OFFLINED_PARENT);

    // Create a daughter region for each child region info.
    List<HRegion> regions = new ArrayList<HRegion>(children.length);
    // Children are created in key order, so the returned list lines up with children and with the
    // split keys.
    for (HRegionInfo hri : children) {
      regions.add(parent.createDaughterRegionFromMultiSplits(hri));
    }
    return regions;
  }

  private void offlineParentInMetaAndputMetaEntries(HConnection hConnection,
      HRegionInfo parent, HRegionInfo[] children, ServerName serverName, byte[] splitInfo,
      List<Mutation> metaEntries) throws NotAllMetaRegionsOnlineException, IOException {
    // The coprocessor's list is appended to directly. The parent put and the child puts are sent
    // after its mutations in one call to the meta table.
    List<Mutation> mutations = metaEntries;
    // A copy is marked offline and split, so the live parent's region info is not changed.
    HRegionInfo copyOfParent = new HRegionInfo(parent);
    copyOfParent.setOffline(true);
    copyOfParent.setSplit(true);

    //Put for parent
    Put putParent = MetaTableAccessor.makePutFromRegionInfo(copyOfParent);
    // The parent row records the split info and the split type. The type is stored as the enum
    // ordinal, so reordering SplitType would change how existing rows are read.
    putParent.addImmutable(HConstants.CATALOG_FAMILY, HConstants.CHILDREN_QUALIFIER, splitInfo);
    // add split type
    putParent.addImmutable(HConstants.CATALOG_FAMILY, HConstants.SPLIT_TYPE_QUALIFIER,
        Bytes.toBytes(SplitType.MULTI_SPLIT.ordinal()));
    mutations.add(putParent);

    //Puts for children
    for (int i = 0; i < children.length; i++) {
      Put put2 = MetaTableAccessor.makePutFromRegionInfo(children[i]);
      SplitTransactionImpl.addLocation(put2, serverName, 1); // add location
      mutations.add(put2);
    }

    MetaTableAccessor.mutateMetaTable(hConnection, mutations);
  }

  @Override
  public List<JournalEntry> getJournal() {
    return journal;
  }

  @Override
  public SplitTransaction registerTransactionListener(TransactionListener listener) {
    this.listeners.add(listener);
    return this;
  }

  @Override
  public Server getServer() {
    return this.server;
  }

  @Override
  public RegionServerServices getRegionServerServices() {
    return this.rsServices;
  }

  @Override
  public void openDaughterRegion(Server server, HRegion region) throws IOException,
      KeeperException {
    HRegionInfo hri = region.getRegionInfo();
    // Progress during the open is logged every
    // "hbase.regionserver.split.daughter.open.log.interval" milliseconds, 10000 by default. There
    // is no reporter when the server is null.
    SplitTransactionImpl.LoggingProgressable reporter = server == null ? null
        : new SplitTransactionImpl.LoggingProgressable(hri, server.getConfiguration().getLong(
            "hbase.regionserver.split.daughter.open.log.interval",
            10000));
    region.openHRegion(reporter);
  }
  
  /**
   * Finish off multi split transaction by capturing split data in zk.
   * @param zkw Zk wrapper.
   * @param parent Region to split.
   * @param s Array of split keys.
   * @param sn ServerName of regionserver doing the split
   * @param znodeVersion Expected versionOfSplittingNode
   * @return Version of the znode after the transition.
   * @throws KeeperException
   */
  public static int transitionSplittingNode(ZooKeeperWatcher zkw, HRegionInfo parent,
                                        byte[][] s, final ServerName sn, final int znodeVersion, final EventType beginState,
                                        final EventType endState, final long rid) throws KeeperException {
    // Encodes the split keys and region id the same way getSplitInfoAsBytes does, so the znode
    // payload matches the splitInfo used elsewhere.
    HSplitInfo hsi = new HSplitInfo(s, rid);
    byte[] payload = hsi.toByteArray();
    return ZKAssign.transitionNode(zkw, parent, sn, beginState, endState, znodeVersion,
      payload);
  }
}
