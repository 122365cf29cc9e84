package org.apache.zookeeper.test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.PortAssignment;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.client.FourLetterWordMain;
import org.apache.zookeeper.server.quorum.QuorumPeer;
import org.apache.zookeeper.server.quorum.QuorumPeerTestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WhiteListConnectionTest extends QuorumPeerTestBase {
    protected static final Logger LOG = LoggerFactory.getLogger(WhiteListConnectionTest.class);

    private static int SERVER_COUNT = 3;

    /**
     * One server thread per id, filled by testLeaderServes and shut down in tearDown.
     */
    private MainThread[] mt = new MainThread[SERVER_COUNT];

    private String whiteListFilePath;

    @Before
    public void setUp() throws Exception {
        System.setProperty("zookeeper.client.bind.address", "127.0.0.1");
        File tempDir = ClientBase.createTmpDir();
        File whiteListFile = new File(tempDir, "client-white-list.txt");
        whiteListFile.createNewFile();

        // Backslashes are replaced so the path written into the config text contains only forward
        // slashes.
        whiteListFilePath = whiteListFile.getAbsolutePath().replace("\\", "/");
        writeToWhiteListFile("127.0.0.1");
    }

    @After
    public void tearDown() {
        System.clearProperty("zookeeper.client.bind.address");
        for (int i = 0; i < SERVER_COUNT; i++) {
            try {
                mt[i].shutdown();
            } catch (InterruptedException e) {
                LOG.warn("Quorum Peer interrupted while shutting it down", e);
            }
        }
    }

    @Test(timeout = 120000)
    public void testLeaderServesWithNIOServerCnxnFactory() throws Exception {
        String serverCnxnFactory = "org.apache.zookeeper.server.NIOServerCnxnFactory";

        testLeaderServes(serverCnxnFactory);
    }

    @Test(timeout = 120000)
    public void testLeaderServesWithNettyServerCnxnFactory() throws Exception {
        String serverCnxnFactory = "org.apache.zookeeper.server.NettyServerCnxnFactory";

        testLeaderServes(serverCnxnFactory);
    }

    private void testLeaderServes(String serverCnxnFactory) throws Exception {
        int[] clientPorts = new int[SERVER_COUNT];
        int maxCnxns = 2;
        StringBuilder sb = new StringBuilder();
        sb.append("maxCnxns=" + maxCnxns + "\n");
        sb.append("serverCnxnFactory=" + serverCnxnFactory + "\n");
        sb.append("leaderServes=no\n");
        sb.append("connection.whitelist.refresh.interval=1000\n");
        sb.append("connection.whitelist.file.path=" + whiteListFilePath + "\n");

        for (int i = 0; i < SERVER_COUNT; i++) {
            clientPorts[i] = PortAssignment.unique();
            // Server line: host, two unique ports for quorum and election traffic, the participant
            // role, then the client address after the semicolon.
            String server = "server." + i + "=127.0.0.1:" + PortAssignment.unique() + ":" + PortAssignment.unique()
                    + ":participant;127.0.0.1:" + clientPorts[i];
            sb.append(server + "\n");
        }
        String currentQuorumCfgSection = sb.toString();

        // start all the servers
        for (int i = 0; i < SERVER_COUNT; i++) {
            mt[i] = new MainThread(i, clientPorts[i], currentQuorumCfgSection, false);
            mt[i].start();
        }

        // ensure all servers started
        for (int i = 0; i < SERVER_COUNT; i++) {
            // Every server must accept client connections before the leader is looked up.
            Assert.assertTrue("waiting for server " + i + " being up",
                    ClientBase.waitForServerUp("127.0.0.1:" + clientPorts[i], ClientBase.CONNECTION_TIMEOUT));
        }

        QuorumPeer leader = getLeader();
        Assert.assertNotNull("Leader should not be null", leader);

        ClientBase.CountdownWatcher cdw = new ClientBase.CountdownWatcher();
        ZooKeeper leaderClient = new ZooKeeper("127.0.0.1:" + leader.getClientPort(), ClientBase.CONNECTION_TIMEOUT, cdw);
        cdw.waitForConnected(ClientBase.CONNECTION_TIMEOUT);

        String path = "/leaderServersTest";
        String result = leaderClient.create(path, "".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        Assert.assertEquals(path, result);

        String fourLetterWordResponse;
        fourLetterWordResponse = FourLetterWordMain.send4LetterWord("127.0.0.1", leader.getClientPort(), "conf");
        Assert.assertNotNull(fourLetterWordResponse);
        Assert.assertFalse(fourLetterWordResponse.contains("This ZooKeeper instance is not currently serving requests"));

        leaderClient.close();
        // Clearing the list and then waiting 2000 ms, twice the configured refresh interval of
        // 1000 ms, gives the server time to reload the now empty list before the next connection
        // attempt.
        Thread.sleep(1000);
        clearWhiteListFile();
        Thread.sleep(2000);

        cdw = new ClientBase.CountdownWatcher();
        leaderClient = new ZooKeeper("127.0.0.1:" + leader.getClientPort(), ClientBase.CONNECTION_TIMEOUT, cdw);

        try {
            // Expected to time out after half the connection timeout; connecting at all means the
            // leader still served a client whose address is no longer listed.
            cdw.waitForConnected(ClientBase.CONNECTION_TIMEOUT / 2);
            Assert.fail("Client is not supposed to get connected as leaderServes=no and" +
                    " this client is not white listed.");
        } catch (TimeoutException e) {
            leaderClient.close();
        }

        fourLetterWordResponse = FourLetterWordMain.send4LetterWord("127.0.0.1",
                leader.getClientPort(), "conf");
        Assert.assertNotNull(fourLetterWordResponse);
        Assert.assertTrue(fourLetterWordResponse.contains("This ZooKeeper instance is not currently serving requests"));
    }

    private void clearWhiteListFile() throws IOException {
        File file = new File(whiteListFilePath);
        // Delete then create leaves an empty file at the same path; createNewFile returns false if
        // the file still exists, so both steps are asserted.
        boolean delete = file.delete();
        Assert.assertTrue("Failed to delete white list file " + whiteListFilePath, delete);
        boolean createNewFile = file.createNewFile();
        Assert.assertTrue("Failed to create white list file " + whiteListFilePath, createNewFile);
    }

    /**
     * Scans from the highest index down and returns the first peer in LEADING state, or null if
     * none is leading yet.
     */
    private QuorumPeer getLeader() {
        for (int i = mt.length - 1; i >= 0; i--) {
            QuorumPeer quorumPeer = mt[i].getQuorumPeer();
            if (quorumPeer != null
                    && QuorumPeer.ServerState.LEADING == quorumPeer.getPeerState()) {
                return quorumPeer;
            }
        }
        return null;
    }

    private void writeToWhiteListFile(String line) throws Exception {
        // FileWriter without append replaces the whole file with this single line and a trailing
        // newline.
        FileWriter fwriter = new FileWriter(new File(whiteListFilePath));
        fwriter.write(line);
        fwriter.write("\n");
        fwriter.close();
    }
}
