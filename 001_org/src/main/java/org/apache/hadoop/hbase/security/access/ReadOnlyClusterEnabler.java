package org.apache.hadoop.hbase.security.access;

import com.google.protobuf.Message;
import com.google.protobuf.Service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.hadoop.hbase.CompoundConfiguration;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.Server;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.coprocessor.BaseMasterAndRegionObserver;
import org.apache.hadoop.hbase.coprocessor.BulkLoadObserver;
import org.apache.hadoop.hbase.coprocessor.EndpointObserver;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.ipc.RpcServer;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.protobuf.generated.SecureBulkLoadProtos;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.security.AccessDeniedException;
import org.apache.hadoop.hbase.security.Superusers;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.security.UserProvider;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.MasterAddressTracker;
import org.apache.hadoop.hbase.zookeeper.RSRegionSeverTracker;
import org.apache.zookeeper.KeeperException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.huawei.hadoop.hbase.util.IpValidator;

/**
 * Add standby cluster configuration.
 * Read only mode enabler
 */
public class ReadOnlyClusterEnabler extends BaseMasterAndRegionObserver
        implements EndpointObserver, BulkLoadObserver {

    public static final Log LOG = LogFactory.getLog(ReadOnlyClusterEnabler.class);

    private UserProvider userProvider;
    private Server server;
    private HRegionServer regionServer;
    private MasterAddressTracker masterAddressTracker = null;
    private ClusterStateTracker clusterStateTracker;
    private RSRegionSeverTracker rsTracker;
    private IpValidator ipValidator;

    @Override
    public void start(CoprocessorEnvironment env) throws IOException {
        CompoundConfiguration conf = new CompoundConfiguration();
        conf.add(env.getConfiguration());

        if (env instanceof MasterCoprocessorEnvironment) {
            // if running on HMaster
            MasterCoprocessorEnvironment mEnv = (MasterCoprocessorEnvironment) env;
            // On the master the server is not an HRegionServer, so regionServer and
            // masterAddressTracker stay null there.
            server = mEnv.getMasterServices();
        } else if (env instanceof RegionCoprocessorEnvironment) {
            // if running at region
            RegionCoprocessorEnvironment regionEnv = (RegionCoprocessorEnvironment) env;
            conf.addStringMap(regionEnv.getRegion().getTableDesc().getConfiguration());
            server = regionEnv.getRegionServerServices();
        }
        if (server instanceof HRegionServer){
            regionServer = (HRegionServer) server;
            masterAddressTracker = regionServer.getMasterAddressTracker();
        }
        userProvider = UserProvider.instantiate(env.getConfiguration());
        clusterStateTracker = new ClusterStateTracker(server.getZooKeeper(), server);
        clusterStateTracker.start();
        rsTracker = new RSRegionSeverTracker(server.getZooKeeper(), server);
        try {
            rsTracker.start();
        } catch (KeeperException e) {
            throw new IOException(e);
        }
        // The IP allow list is used when "ipc.include.hosts" is configured.
        if (conf.get(IpValidator.IPC_INCLUDE_HOSTS) != null) {
            ipValidator = new IpValidator(conf.get(IpValidator.IPC_INCLUDE_HOSTS), LOG);
        }
    }

    @Override
    public void stop(CoprocessorEnvironment env) throws IOException {
        server.getZooKeeper().unregisterListener(clusterStateTracker);
        server.getZooKeeper().unregisterListener(rsTracker);
    }

    /*
    In a Standby cluster only the hbase super user is allowed to perform operations.
    if ip validation is enabled, ip validation check is done.
    if ip validation is disabled only the region servers and the active master are allowed.
     */
    private void checkRequestValid() throws AccessDeniedException {

        // Calls made inside the server, such as flushes or replication, carry no RPC context and
        // are never blocked.
        if (!RpcServer.isInRpcCallContext()) {
            //internal calls are not checked
            return;
        }

        //check cluster state
        boolean isClusterActive = clusterStateTracker.isClusterStateActive();
        if (isClusterActive) {
            LOG.trace("Cluster state is Active allowing all operation.");
            return;
        }

        //read only mode
        boolean isSuperUser = false;
        User activeUser = null;
        // Any failure while resolving the user is treated as a denial, so the user check does not
        // let a request through when it cannot be completed.
        try {
            activeUser = getActiveUser();
            isSuperUser = Superusers.isSuperUser(activeUser);
        } catch (IOException e) {
            LOG.warn("Error while checking user is hbase super user or not.", e);
            throw new AccessDeniedException(
                    "Not a hbase super user in Standby cluster, operation is not allowed.");
        }
        if (!isSuperUser) {
            throw new AccessDeniedException("User " + activeUser +
                " not a hbase super user in Standby cluster, operation is not allowed.");
        }

        //super user, request ip address is trusted or not
        boolean requestOriginValid = isRemoteAddressCheckValid();
        if (!requestOriginValid) {
            LOG.error("Request came from restricted host or ip address operation not allowed");
            throw new AccessDeniedException("Standby cluster does not support " +
                    "operation for given remote client.");
        }
    }

    /**
     * Tries, in order, the client host name against the region servers, the client IP against the
     * region servers, the master host name, and finally the master's resolved IP. The first match
     * wins, and any missing piece of master information ends with false.
     */
    private boolean validateRemoteAddressAgainstAllRSAndActiveMaster() {
        InetAddress remoteAddr = getRemoteAddress();
        if (remoteAddr == null) {
            LOG.warn("Remote client address to be validated is null");
            return false;
        }

        boolean isValid = false;
        // getHostName may do a reverse DNS lookup, so this can block and can return the literal IP
        // when no name resolves.
        String clientHostName = remoteAddr.getHostName();
        if (LOG.isTraceEnabled()) {
            LOG.trace("Client hostName to check in standby cluster state="
                    + clientHostName + " against current set of allowed region servers="
                    + rsTracker.getOnlineServers());
        }
        if (StringUtils.isNotBlank(clientHostName)) {
            //first check it is one of allowed region servers
            isValid = rsTracker.contains(clientHostName);
        }

        if (!isValid) {
            //then check it is one of allowed ip addresses of region servers
            String ipAddress = remoteAddr.getHostAddress();
            if (StringUtils.isNotBlank(ipAddress)) {
                isValid = rsTracker.contains(ipAddress);
            }
        }

        if (!isValid) {
            //then check client remote address is master address

            if (masterAddressTracker == null) {
                LOG.warn( "Master address tracker not available for validation");
                return false;
            }
            ServerName currActiveMaster = masterAddressTracker.getMasterAddress();
            if (currActiveMaster == null) {
                LOG.warn("Master ServerName is null, cannot validate against master");
                return false;
            }
            String masterHostName = currActiveMaster.getHostname();
            if (StringUtils.isBlank(masterHostName)) {
                LOG.warn("Master address is null or empty, cannot validate against master");
                return false;
            }
            LOG.debug("Validating client host " + clientHostName + " against master address "
                    + masterHostName);
            // Exact string comparison; a short name and a fully qualified name for the same host
            // do not match here, and the IP comparison below covers that case.
            isValid = masterHostName.equals(clientHostName);
            if (!isValid) {
                //finally check as ipaddress
                InetAddress ipAddressMaster = null;
                try {
                    // Resolves the master name on each call; a lookup failure rejects the request
                    // rather than skipping the check.
                    ipAddressMaster = InetAddress.getByName(masterHostName);
                } catch (UnknownHostException e) {
                    LOG.warn("Could not get IP address for master hostName " + masterHostName);
                    return false;
                }
                String clientIpAddress = remoteAddr.getHostAddress();
                LOG.debug("Validating client IP address " + clientIpAddress +
                        " against master address " + ipAddressMaster);
                if (StringUtils.isNotBlank(clientIpAddress)) {
                    isValid = clientIpAddress.equals(ipAddressMaster.getHostAddress());
                }
            }
        }
        return isValid;
    }

    /**
     * With the IP allow list enabled only that list decides; the region-server and master checks
     * are not used at all.
     */
    private boolean isRemoteAddressCheckValid() {
        boolean requestOriginValid = false;
        // A null address or a blank IP rejects the request, because requestOriginValid stays
        // false.
        if (ipValidator != null) {
            InetAddress remoteAddr = getRemoteAddress();
            if (remoteAddr != null) {
                String hostAddress = remoteAddr.getHostAddress();
                if (StringUtils.isNotBlank(hostAddress)) {
                    requestOriginValid = ipValidator.isValidIp(hostAddress);
                } else {
                    LOG.warn("Could not resolve RemoteAdress to IP for ip validation.");
                }
            } else {
                LOG.warn("User request's RemoteAddress is null for ip validator.");
            }
        } else {
            requestOriginValid = validateRemoteAddressAgainstAllRSAndActiveMaster();
        }
        return requestOriginValid;
    }

    private InetAddress getRemoteAddress() {
        // Falls back to the raw remote IP when no remote address is recorded for the call.
        InetAddress remoteAddr = RpcServer.getRemoteAddress();
        if (remoteAddr == null) {
            remoteAddr = RpcServer.getRemoteIp();
        }
        LOG.trace("Request came from " + remoteAddr);
        return remoteAddr;
    }

    /**
     * Only reached from inside an RPC context, so the fallback to the current process user applies
     * only when the call has no request user.
     */
    private User getActiveUser() throws IOException {
        // for non-rpc handling, fallback to system user
        User user = RpcServer.getRequestUser();
        if (user == null) {
            user = userProvider.getCurrent();
        }
        return user;
    }

    /* Region Coprocessor Observer  Invocations */

    //Put
    @Override
    public void prePut(ObserverContext<RegionCoprocessorEnvironment> e, Put put, WALEdit edit,
        Durability durability) throws IOException {
        checkRequestValid();
    }
    //Delete
    @Override
    public void preDelete(ObserverContext<RegionCoprocessorEnvironment> e, Delete delete,
            WALEdit edit, Durability durability) throws IOException {
        checkRequestValid();
    }

    //Batch Mutations Also includes both Puts and Deletes
    @Override
    public void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
                               MiniBatchOperationInProgress<Mutation> miniBatchOp)
            throws IOException {
        // Checked once per batch, so one rejected batch denies every Put and Delete in it.
        checkRequestValid();
    }

    //CheckAndPut
    @Override
    public boolean preCheckAndPut(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row,
                                  byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
                                  ByteArrayComparable comparator, Put put, boolean result)
            throws IOException {
        // Returns the incoming result unchanged, so the check-and-put goes ahead normally when the
        // check passes.
        checkRequestValid();
        return result;
    }

    //CheckAndDelete
    @Override
    public boolean preCheckAndDelete(ObserverContext<RegionCoprocessorEnvironment> e,
                                  byte[] row, byte[] family, byte[] qualifier,
                                  CompareFilter.CompareOp compareOp, ByteArrayComparable comparator,
                                  Delete delete, boolean result) throws IOException {
        checkRequestValid();
        return result;
    }

    //Append
    @Override
    public Result preAppend(ObserverContext<RegionCoprocessorEnvironment> e, Append append)
            throws IOException {
        checkRequestValid();
        // Returning null lets the normal append run when the check passes.
        return null;
    }

    //preIncrementColumnValue
    @Override
    public long preIncrementColumnValue(ObserverContext<RegionCoprocessorEnvironment> e,
                                        byte[] row, byte[] family, byte[] qualifier,
                                        long amount, boolean writeToWAL) throws IOException {
        checkRequestValid();
        // Returns the unchanged amount so the increment itself is not altered.
        return amount;
    }

    //Increment
    @Override
    public Result preIncrement(ObserverContext<RegionCoprocessorEnvironment> e, Increment increment)
            throws IOException {
        checkRequestValid();
        // Returning null lets the normal increment run when the check passes.
        return null;
    }

    //doBulkLoad importtsv etc, includes both preBulkLoadHFile and prePrepareBulkLoad
    @Override
    public void preBulkLoadHFile(ObserverContext<RegionCoprocessorEnvironment> ctx,
                                 List<Pair<byte[], String>> familyPaths) throws IOException {
        checkRequestValid();
    }

    /**
     * Blocking the prepare step stops a bulk load before any staging is set up.
     */
    @Override
    public void prePrepareBulkLoad(ObserverContext<RegionCoprocessorEnvironment> ctx,
                                   SecureBulkLoadProtos.PrepareBulkLoadRequest request)
            throws IOException {
        checkRequestValid();
    }

    /**
     * Left unchecked so a client can still release staging resources even while the cluster is in
     * standby.
     */
    @Override
    public void preCleanupBulkLoad(ObserverContext<RegionCoprocessorEnvironment> ctx,
                                   SecureBulkLoadProtos.CleanupBulkLoadRequest request)
            throws IOException {
            // Not checked: a bulk load on a standby cluster is already rejected
            // in prePrepareBulkLoad and preBulkLoadHFile
    }

    /**
     * Invoked before a client's Endpoint Service method call; on a standby cluster the request
     * is checked like any other operation before it is passed on.
     *
     * @param ctx the environment to interact with the framework and master
     * @param service EndPoint service request from Client side
     * @param methodName method name provided by the endpoint implementation
     * @param request true request coming from client side prepared by the service protocol
     * @return the unchanged request
     * @throws IOException
     */
    @Override
    public Message preEndpointInvocation(
            ObserverContext<RegionCoprocessorEnvironment> ctx, Service service,
            String methodName, Message request) throws IOException {
        // Endpoints can write data, so they pass the same standby check as direct mutations.
        checkRequestValid();
        return request;
    }

    /**
     * Invoked after the client calls a Endpoint Service method.
     *
     * Can be used inspect the response passed from service endpoint server side.
     * Endpoint can end with any protobuf response.
     *
     * @param ctx the environment to interact with the framework and master
     * @param service EndPoint service request from Client side
     * @param methodName method name provided by the endpoint implementation
     * @param request true request coming from client side prepared by the service protocol
     * @param responseBuilder response from the actual client call to the service implementation
     * @throws IOException
     */
    @Override
    public void postEndpointInvocation(
            ObserverContext<RegionCoprocessorEnvironment> ctx, Service service,
            String methodName, Message request, Message.Builder responseBuilder)
            throws IOException {
    }


    /*
    Master Observer Invocations
     */
    @Override
    public void preDeleteNamespace(ObserverContext<MasterCoprocessorEnvironment> ctx, String namespace) throws IOException {
        // Only these namespace and snapshot operations are guarded on the master; other master
        // operations are not checked here.
        checkRequestValid();
    }

    @Override
    public void preModifyNamespace(ObserverContext<MasterCoprocessorEnvironment> ctx, NamespaceDescriptor ns) throws IOException {
        checkRequestValid();
    }

    @Override
    public void preCloneSnapshot(ObserverContext<MasterCoprocessorEnvironment> ctx, HBaseProtos.SnapshotDescription snapshot,  HTableDescriptor hTableDescriptor) throws IOException {
        checkRequestValid();
    }

    @Override
    public void preRestoreSnapshot(ObserverContext<MasterCoprocessorEnvironment> ctx, HBaseProtos.SnapshotDescription snapshot,  HTableDescriptor hTableDescriptor) throws IOException {
        checkRequestValid();
    }
}
