/*
 * Keeps an in-memory set of region server host names and their resolved IP addresses, mirrored
 * from the children of the ZooKeeper region server znode. start registers this listener, lists the
 * children while setting watches, and fills the set. Later child-change events rebuild the whole
 * set, and delete events remove single entries. The set is concurrent, so contains and
 * getOnlineServers read it without locking, while add and remove synchronize on it.
 */
package org.apache.hadoop.hbase.zookeeper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.hbase.Server;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;

@InterfaceAudience.Private
public class RSRegionSeverTracker extends ZooKeeperListener {
	
	private static final Log LOG = LogFactory.getLog(RegionServerTracker.class);
	/**
	 * Concurrent set, so contains() and getOnlineServers() can read without the lock; writers
	 * still lock it so a rebuild is not mixed with a removal.
	 */
	private final Set<String> regionServers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private Server server;
	
	
	public RSRegionSeverTracker(ZooKeeperWatcher watcher, Server server) {
		super(watcher);
		this.server = server;
	}
	
	public void start() throws KeeperException, IOException {
		watcher.registerListener(this);
		LOG.info(getClass().getName() + " started.");
		// The listener is registered before this listing sets the watches, so any event the
		// watches fire finds this listener already in place.
		List<String> servers = ZKUtil.listChildrenAndWatchThem(watcher, watcher.rsZNode);
		add(servers);
	}
	

	/**
	 * Each child name is parsed as a ServerName, and both its host and, when resolvable, its IP go
	 * in; a host that fails to resolve contributes only its name. A null list returns early and
	 * leaves the current set unchanged.
	 */
	private void add(final List<String> servers) throws IOException {
		if (servers == null) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("RegionServer znode " + watcher.rsZNode + " has no RS available to add");
			}
			return; // no RS node in zk
		}
		LOG.debug("Adding all current rs servers to rs set.");
		Set<String> rebuilt = new HashSet<String>();
		for (String n : servers) {
			ServerName sn = ServerName.parseServerName(ZKUtil.getNodeName(n));
			rebuilt.add(sn.getHostname());
			try {
				InetAddress hostAddress = InetAddress.getByName(sn.getHostname());
				rebuilt.add(hostAddress.getHostAddress());
			} catch (UnknownHostException e) {
				LOG.warn("Could not get IP address for rs-host " + sn.getHostname());
			}

		}
		// retainAll followed by addAll, rather than clear then add, means lock-free readers never
		// see a still-listed server briefly missing.
		synchronized (regionServers) {
			regionServers.retainAll(rebuilt);
			regionServers.addAll(rebuilt);
		}

	}
	
	/**
	 * If the host no longer resolves, only the host-name entry is removed and the IP entry stays.
	 */
	private void remove(final ServerName sn) {
		synchronized (regionServers) {
			regionServers.remove(sn.getHostname());
			try {
				InetAddress hostAddress = InetAddress.getByName(sn.getHostname());
				regionServers.remove(hostAddress.getHostAddress());
			} catch (UnknownHostException e) {
				LOG.warn("Could not get IP address for rs-host " + sn.getHostname());
			}
		}
	}
	
	@Override
	public void nodeDeleted(final String path) {
		if (path.startsWith(watcher.rsZNode)) {
			String serverName = ZKUtil.getNodeName(path);
			LOG.debug("Removing " + serverName + " from rs set.");
			ServerName sn = ServerName.parseServerName(serverName);
			remove(sn);
		}
	}
	
	@Override
	public void nodeChildrenChanged(final String path) {
		// Events for other paths, and any event after the server has aborted or stopped, are
		// ignored.
		if (!path.equals(watcher.rsZNode) ||
				server.isAborted() || 
				server.isStopped()) {
			return;
		}
		try {
			// Relisting also renews the child watch, so later membership changes keep arriving.
			List<String> servers = ZKUtil.listChildrenAndWatchThem(watcher, watcher.rsZNode);
			add(servers);
		} catch (IOException e) {
			server.abort("Unexpected zk exception getting RS nodes", e);
		} catch (KeeperException e) {
			server.abort("Unexpected zk exception getting RS nodes", e);
		}	
	}	
	
	public Set<String> getOnlineServers() {
		// A read-only view of the live set, so later changes show through to the caller.
		return Collections.unmodifiableSet(regionServers);
	}
	
	/**
	 * An exact string match against a host name or an IP text.
	 */
	public boolean contains(String clientAddress) {
		return regionServers.contains(clientAddress);
	}

}
