/*
 * Checks which client operations the server allows on the reserved /zookeeper subtree, once for a
 * client logged in as the configured super user and once for an ordinary digest-authenticated
 * client. A static initializer sets SASL and super-user system properties and writes a JAAS file.
 * Its Server section accepts user super with password test, and its Client section logs in with
 * those credentials, so a plain client built afterwards authenticates as super. Each test
 * connects, waits on a latch released by the first watcher event, then runs a series of try blocks
 * that each expect either a specific KeeperException subtype or no NoAuthException.
 */
package org.apache.zookeeper.test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.client.ZKClientConfig;
import org.apache.zookeeper.data.ACL;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;

public class SystemNodeAccessControlTest extends ClientBase {
  /**
   * Releases the latch on the first event it receives, of any type; the tests use it only to block
   * until the session's first notification arrives.
   */
  class CountdownWatcher implements Watcher {
    CountDownLatch clientConnected;

    CountdownWatcher(CountDownLatch latch) {
      clientConnected = latch;
    }

    @Override
    public void process(WatchedEvent event) {
      clientConnected.countDown();
    }
  }

  /**
   * JAAS file written by the static initializer and named by the login config system property.
   */
  static File saslConfFile;
  static {
    // Set in the static initializer, so they are in place before any test method of this class
    // runs.
    System.setProperty("zookeeper.authProvider.sasl", "org.apache.zookeeper.server.auth.SASLAuthenticationProvider");
    System.setProperty("zookeeper.superUser", "super");
    // the server accepts "super" and the client logs in as "super" with digest password "test"
    try {
        File tmpDir = createTmpDir();
        saslConfFile = new File(tmpDir, "jaas.conf");
        FileWriter fwriter = new FileWriter(saslConfFile);

        fwriter.write(""
          + "Server {\n"
          + "          org.apache.zookeeper.server.auth.DigestLoginModule required\n"
          + "          user_super=\"test\";\n"
          + "};\n"
          + "Client {\n"
          + "       org.apache.zookeeper.server.auth.DigestLoginModule required\n"
          + "       username=\"super\"\n" + "       password=\"test\";\n"
          + "};\n");
        fwriter.close();
        // Reached only after the file is written and closed, so an IOException leaves this
        // property unset.
        System.setProperty("java.security.auth.login.config",
                saslConfFile.getAbsolutePath());
    } catch (IOException e) {
        // the JAAS conf file could not be written
    }
  }

  @AfterClass
  public static void tearDownAfterClass() {
  }


  @Test
  public void testSuperUserDefaultConfig() throws Exception {
    // Count of one: the test proceeds after the first watcher event.
    CountDownLatch clientConnected = new CountDownLatch(1);
    ZooKeeper zk =
        new ZooKeeper(hostPort, 30000,
            new CountdownWatcher(clientConnected), false);
    clientConnected.await();
    String createNode = "/zookeeper/s";
    String configNode = "/zookeeper/config";
    String procNode = "/zookeeper";
    try {
      // Creating a child under /zookeeper must be refused as a reserved path; Assert.fail throws
      // an AssertionError, which catch (Exception) does not catch, so a create that succeeds fails
      // the test.
      zk.create(createNode, null,
          ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
      Assert.fail("Should have gotten exception.");
    } catch (Exception e) {
      Assert.assertTrue("Got exception as expected: " + e, e instanceof KeeperException.SystemReservedPathException);
    }
    try {
      zk.create("/a", null,
          ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
      // The test expects the quota set here to live at /zookeeper/quota/a/zookeeper_limits;
      // deleting that node directly must still be refused as a reserved path, even for the super
      // user.
      zk.setQuota("/a", 10L, 10);
      zk.delete("/zookeeper/quota/a/zookeeper_limits", -1);
      Assert.fail("Should have gotten exception.");
    } catch (Exception e) {
      Assert.assertTrue("Got exception as expected: " + e, e instanceof KeeperException.SystemReservedPathException);
    }
    try {
      // Even the super user may not write the config node directly.
      zk.setData(configNode, "data".getBytes(), -1);
      Assert.fail("Should have gotten exception.");
    } catch (Exception e) {
      Assert.assertTrue("Got exception as expected: " + e, e instanceof KeeperException.SystemReservedPathException);
    }
    try {
      // exists supplies the Stat that getData fills in; only NoAuthException is caught, so any
      // other KeeperException propagates out of the method and fails the test.
      zk.getData(configNode, null, zk.exists(configNode, null));
    } catch (KeeperException.NoAuthException e) {
      Assert.fail("Should not get exception.");
    }
    try {
      // The super user may replace the config node's ACL; the read-back must hold exactly the same
      // entries, checked by equal size plus containsAll.
      zk.setACL(configNode, ZooDefs.Ids.OPEN_ACL_UNSAFE, -1);
      List<ACL> acls = zk.getACL(configNode, zk.exists(configNode, null));
      Assert.assertTrue(ZooDefs.Ids.OPEN_ACL_UNSAFE.size() == acls.size()
          && ZooDefs.Ids.OPEN_ACL_UNSAFE.containsAll(acls));
    } catch (KeeperException.NoAuthException e) {
      Assert.fail("Should not get exception.");
    }
    try {
      zk.getChildren(procNode, null);
    } catch (KeeperException.NoAuthException e) {
      Assert.fail("Should not get exception.");
    }
    try {
      zk.setQuota("/a", 10L, 10);
      zk.listQuota("/a");
      zk.deleteQuota("/a", true, true);
    } catch (KeeperException.NoAuthException e) {
      Assert.fail("Should not get exception.");
    }
    try {
      // Registers a watch on the config node and then removes it, with no NoAuthException
      // expected.
      zk.exists(configNode, new NullWatcher());
      zk.removeAllWatches(configNode, Watcher.WatcherType.Any, false);
    } catch (KeeperException.NoAuthException e) {
      Assert.fail("Should not get exception.");
    }
    // clearing the JAAS conf property
    System.clearProperty("java.security.auth.login.config");
  }

  @Test
  public void testOrdinaryUserDefaultConfig() throws Exception {
    CountDownLatch superConnected = new CountDownLatch(1);
    ZooKeeper superZk =
        new ZooKeeper(hostPort, 30000,
            new CountdownWatcher(superConnected), false);
    superConnected.await();
    // Blanked after the super session is up, and the second client's config turns SASL off, so
    // that client does not log in as super and authenticates only through the digest credentials
    // added below.
    System.setProperty("java.security.auth.login.config", "");

    ZKClientConfig zkClienConfig = new ZKClientConfig();
    zkClienConfig.setProperty("zookeeper.sasl.client", "false");
    CountDownLatch clientConnected = new CountDownLatch(1);
    ZooKeeper zk =
        new ZooKeeper(hostPort, 30000,
            new CountdownWatcher(clientConnected), false, zkClienConfig);
    clientConnected.await();
    // Digest credentials for a user other than the configured super user.
    zk.addAuthInfo("digest", "client:pwd".getBytes());

    String createNode = "/zookeeper/s";
    String configNode = "/zookeeper/config";
    String procNode = "/zookeeper";
    try {
      zk.create(createNode, null,
          ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
      Assert.fail("Should have gotten exception.");
    } catch (Exception e) {
      Assert.assertTrue("Got exception as expected: " + e, e instanceof KeeperException.SystemReservedPathException);
    }
    try {
      // The quota is set through the super session so the limits node exists; the ordinary
      // client's delete of it must still be refused as a reserved path.
      superZk.create("/a", null,
          ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
      superZk.setQuota("/a", 10L, 10);
      zk.delete("/zookeeper/quota/a/zookeeper_limits", -1);
      Assert.fail("Should have gotten exception.");
    } catch (Exception e) {
      Assert.assertTrue("Got exception as expected: " + e, e instanceof KeeperException.SystemReservedPathException);
    }
    try {
      zk.setData(configNode, "data".getBytes(), -1);
      Assert.fail("Should have gotten exception.");
    } catch (Exception e) {
      Assert.assertTrue("Got exception as expected: " + e, e instanceof KeeperException.SystemReservedPathException);
    }
    try {
      zk.getData(configNode, null, zk.exists(configNode, null));
    } catch (KeeperException.NoAuthException e) {
      Assert.fail("Should not get exception.");
    }
    try {
      // Unlike the super-user test, the ACL is not read back here; only the absence of
      // NoAuthException is checked.
      zk.setACL(configNode, ZooDefs.Ids.OPEN_ACL_UNSAFE, -1);
    } catch (KeeperException.NoAuthException e) {
      Assert.fail("Should not get exception.");
    }
    try {
      zk.getChildren(procNode, null);
    } catch (KeeperException.NoAuthException e) {
      Assert.fail("Should not get exception.");
    }
    try {
      // Quota changes by the ordinary client must fail with NoAuthException, while listing quotas
      // below succeeds.
      zk.setQuota("/a", 10L, 10);
      Assert.fail("Should have gotten exception.");
    } catch (Exception e) {
      Assert.assertTrue("Got exception as expected: " + e, e instanceof KeeperException.NoAuthException);
    }
    try {
      // Any exception here fails the test, so both the super session's setQuota and the ordinary
      // client's listQuota must succeed.
      superZk.setQuota("/a", 10L, 10);
      zk.listQuota("/a");
    } catch (Exception e) {
      Assert.fail("Should not gotten exception.");
    }
    try {
      zk.deleteQuota("/a", true, true);
      Assert.fail("Should have gotten exception.");
    } catch (Exception e) {
      Assert.assertTrue("Got exception as expected: " + e, e instanceof KeeperException.NoAuthException);
    }
    try {
      zk.exists(configNode, new NullWatcher());
      zk.removeAllWatches(configNode, Watcher.WatcherType.Any, false);
    } catch (KeeperException.NoAuthException e) {
      Assert.fail("Should not get exception.");
    }
    // clearing the JAAS conf property
    System.clearProperty("java.security.auth.login.config");
  }


}
