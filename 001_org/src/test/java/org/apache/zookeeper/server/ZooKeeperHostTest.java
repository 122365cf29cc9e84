package org.apache.zookeeper.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.auth.CustomAuthenticationProviderTest.IAMAuthenticationProvider;
import org.apache.zookeeper.server.auth.ExtAuthenticationProvider;
import org.apache.zookeeper.server.auth.ProviderRegistry;
import org.apache.zookeeper.server.persistence.FileTxnLog;
import org.apache.zookeeper.server.persistence.TxnLog.TxnIterator;
import org.apache.zookeeper.test.ClientBase;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One embedded ZooKeeper 3.5 server with the white-list connection factory
 * (zookeeper.serverCnxnFactory) and an ExtAuthenticationProvider (zookeeper.authProvider.1).
 */
public class ZooKeeperHostTest {
    private static File whiteList;
    private static File dataDir;
    private static ServerCnxnFactory factory;
    private static String connect;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = ClientBase.createTmpDir();
        whiteList = new File(dir, "white-list.txt");
        dataDir = new File(dir, "data");
        writeWhiteList("127.0.0.1");
        System.setProperty("zookeeper.authProvider.1", IAMAuthenticationProvider.class.getName());
        System.setProperty("zookeeper.serverCnxnFactory", WhiteListNIOServerCnxnFactory.class.getName());
        System.setProperty("zookeeper.connection.whitelist.file.path", whiteList.getPath());
        System.setProperty("zookeeper.connection.whitelist.refresh.interval", "100");
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 50);
        factory.startup(new ZooKeeperServer(dataDir, dataDir, 2000));
        connect = "127.0.0.1:" + factory.getLocalPort();
    }

    @AfterClass
    public static void stopServer() {
        factory.shutdown();
    }

    private static void writeWhiteList(String line) throws IOException {
        long before = whiteList.lastModified();
        Files.write(whiteList.toPath(), line.getBytes(StandardCharsets.UTF_8));
        whiteList.setLastModified(Math.max(System.currentTimeMillis(), before + 1000));
    }

    /** A client, or null when the server did not let it in within the time given. */
    private static ZooKeeper connect(long millis, KeeperState expected) throws Exception {
        CountDownLatch reached = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper(connect, 3000, e -> {
            if (e.getState() == expected) {
                reached.countDown();
            }
        });
        if (reached.await(millis, TimeUnit.MILLISECONDS)) {
            return zk;
        }
        zk.close();
        return null;
    }

    @Test
    public void extAuthenticationProviderAuthenticatesClients() throws Exception {
        ZooKeeper user1 = connect(10000, KeeperState.SyncConnected);
        ZooKeeper other = connect(10000, KeeperState.SyncConnected);
        try {
            user1.addAuthInfo(IAMAuthenticationProvider.SCHEME, IAMAuthenticationProvider.IAMAuthUtil
                    .generateAuthInfo("User1", "AUTH_KEY", "User1_SK"));
            user1.create("/iam", new byte[1], ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
            assertEquals("User1", user1.getACL("/iam", null).get(0).getId().getId());
            try {
                other.getData("/iam", false, null);
                fail("a client without the user's auth must not read the node");
            } catch (KeeperException.NoAuthException expected) {
            }
            ExtAuthenticationProvider provider =
                    (ExtAuthenticationProvider) ProviderRegistry.getProvider(IAMAuthenticationProvider.SCHEME);
            assertEquals("User1", provider.getUserName("User1"));
        } finally {
            user1.close();
            other.close();
        }
        CountDownLatch failed = new CountDownLatch(1);
        ZooKeeper wrong = new ZooKeeper(connect, 3000, e -> {
            if (e.getState() == KeeperState.AuthFailed) {
                failed.countDown();
            }
        });
        try {
            wrong.addAuthInfo(IAMAuthenticationProvider.SCHEME, IAMAuthenticationProvider.IAMAuthUtil
                    .generateAuthInfo("User1", "AUTH_KEY", "FAIL_SK"));
            assertTrue(failed.await(10, TimeUnit.SECONDS));
        } finally {
            wrong.close();
        }
    }

    @Test
    public void whiteListAdmitsAndRefusesClients() throws Exception {
        ZooKeeper admitted = connect(10000, KeeperState.SyncConnected);
        assertTrue(admitted != null);
        try {
            writeWhiteList("127.0.0.1:1024:1025");
            long end = System.currentTimeMillis() + 10000;
            for (ZooKeeper zk; (zk = connect(1000, KeeperState.SyncConnected)) != null; zk.close()) {
                assertTrue("new clients still admitted", System.currentTimeMillis() < end);
            }
            // A client that was let in stays connected.
            assertTrue(admitted.exists("/", false) != null);
        } finally {
            admitted.close();
            writeWhiteList("127.0.0.1");
        }
        ZooKeeper again = connect(10000, KeeperState.SyncConnected);
        assertTrue("admitted again", again != null);
        again.close();
    }

    @Test
    public void txnRecordFormatterFormatsTheServersTransactionLog() throws Exception {
        ZooKeeper zk = connect(10000, KeeperState.SyncConnected);
        try {
            zk.create("/txn", "v1".getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.PERSISTENT);
            zk.setData("/txn", "v2".getBytes(StandardCharsets.UTF_8), 0);
            zk.multi(Arrays.asList(Op.delete("/txn", 1)));
        } finally {
            zk.close();
        }
        List<String> lines = new ArrayList<>();
        TxnIterator it = new FileTxnLog(new File(dataDir, "version-2")).read(1);
        try {
            TxnRecordFormatter formatter = new TxnRecordFormatter();
            do {
                lines.add(formatter.format(it.getHeader(), it.getTxn()));
            } while (it.next());
        } finally {
            it.close();
        }
        String log = String.join("\n", lines);
        assertTrue(log, log.contains("operation=\"create\",path=\"/txn\",data=\"v1\",acl=\""
                + "{{perms=\"cdrwa\",id{id=\"anyone\",scheme=\"world\"}}}\",ephemeral=\"false\""));
        assertTrue(log, log.contains("operation=\"setData\",path=\"/txn\",data=\"v2\",version=\"1\""));
        assertTrue(log, log.contains("operation=\"multi\"\n\toperation=\"delete\",path=\"/txn\""));
        assertFalse(log, log.contains("operation=\"unknown"));
    }
}
