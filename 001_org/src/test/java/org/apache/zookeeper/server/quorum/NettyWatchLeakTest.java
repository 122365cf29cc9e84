package org.apache.zookeeper.server.quorum;

import java.net.InetSocketAddress;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.PortAssignment;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.test.ClientBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Checks that a watch set over a Netty connection is dropped from the data tree once its client
 * closes.
 */
public class NettyWatchLeakTest extends ClientBase {

  protected static final Logger LOG = LoggerFactory.getLogger(NettyWatchLeakTest.class);

  final long SESSION_ID = 0xBABE;

  @Override
  @Before
  public void setUp() throws Exception {
    // These properties are read when the server factory and client sockets are created, so they
    // must be set before createFactory and before super.setUp builds the client.
    System.setProperty("zookeeper.admin.enableServer", "false");
    System.setProperty("zookeeper.serverCnxnFactory",
        "org.apache.zookeeper.server.NettyServerCnxnFactory");
    System.setProperty("zookeeper.clientCnxnSocket",
        "org.apache.zookeeper.ClientCnxnSocketNetty");
    System.setProperty("zookeeper.client.secure", "false");
    // use Netty for client as well (instead of NIO)
    String host = "localhost";
    // A fresh port per run keeps parallel or repeated tests from colliding on a bound address.
    int port = PortAssignment.unique();
    hostPort = host + ":" + port;
    // The server factory is built and configured here so that super.setUp reuses it rather than
    // creating its own with the default connection factory.
    serverFactory = ServerCnxnFactory.createFactory();
    serverFactory.configure(new InetSocketAddress(host, port), maxCnxns, false);
    super.setUp();
  }

  @Test
  public void testWatchLeakNetty() throws Exception {
    // The count starts at zero because only /test exists and no exists, getData or getChildren
    // call has yet registered a watch.
    ZooKeeper zk = createClient();
    zk.create("/test", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

    // Verify that no watchers before sending exists request
    Assert.assertEquals(0,
        getServer(serverFactory)
            .getZKDatabase().getDataTree().getWatchCount()
        );

    // Set a watcher by sending an exists request to the zookeeper server
    Assert.assertNotNull(zk.exists("/test", true));

    // Verify that a watcher has been set
    Assert.assertEquals(1,
        getServer(serverFactory)
            .getZKDatabase().getDataTree().getWatchCount()
        );

    // Close the client
    zk.close();

    // Check that the watch is removed on client close
    Assert.assertEquals(0,
        getServer(serverFactory)
            .getZKDatabase().getDataTree().getWatchCount()
        );
  }
}
