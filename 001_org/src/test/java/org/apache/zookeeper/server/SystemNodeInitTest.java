/*
 * Checks the ACLs that a newly built DataTree gives its root and system nodes, driven by system
 * properties. The root comes from zookeeper.root.node.permission, and /zookeeper,
 * /zookeeper/config and /zookeeper/quota turn world-readable only when strict reconfig ACL is on.
 * setUp builds the expected lists once. Each test sets properties and then builds a fresh
 * DataTree, which is where the properties take effect. Properties are not cleared between tests,
 * so a value one test sets stays in force for later tests until overwritten or until tearDown
 * clears them.
 */
package org.apache.zookeeper.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class SystemNodeInitTest {

    /**
     * Expected root ACL; the comparisons check size and containsAll, so order is not checked.
     */
    static List<ACL> rootAcl = new ArrayList<ACL>();
    static List<ACL> systemAcl = new ArrayList<ACL>();

    @BeforeClass
    public static void setUp() {
        // Sets the provider class for the sasl scheme, which the expected root ACL includes.
        System.setProperty("zookeeper.authProvider.sasl", "org.apache.zookeeper.server.auth.SASLAuthenticationProvider");
        Id id1 = new Id("world", "anyone");
        // Matches the "awr" letters of the world:anyone entry in the permission strings.
        int perm1 = ZooDefs.Perms.ADMIN | ZooDefs.Perms.WRITE | ZooDefs.Perms.READ;
        ACL acl1 = new ACL(perm1, id1);

        Id id2 = new Id("digest", "user1:pwd1");
        int perm2 = ZooDefs.Perms.CREATE | ZooDefs.Perms.READ | ZooDefs.Perms.DELETE;
        // Matches "crd" for the digest entry, whose id user1:pwd1 itself contains a colon.
        ACL acl2 = new ACL(perm2, id2);

        Id id3 = new Id("sasl", "user@localhost");
        int perm3 = ZooDefs.Perms.READ | ZooDefs.Perms.WRITE;
        ACL acl3 = new ACL(perm3, id3);

        Id id4 = new Id("ip", "127.0.0.1");
        // Matches "adcwr", all five letters.
        int perm4 = ZooDefs.Perms.ALL;
        ACL acl4 = new ACL(perm4, id4);

        rootAcl.add(acl1);
        rootAcl.add(acl2);
        rootAcl.add(acl3);
        rootAcl.add(acl4);

        // Expected ACL of each system node: world:anyone with read only.
        int readOnlyPerm = ZooDefs.Perms.READ;
        ACL readOnlyAcl = new ACL(readOnlyPerm, id1);
        systemAcl.add(readOnlyAcl);
    }

    @AfterClass
    public static void tearDown() {
        System.clearProperty("zookeeper.root.node.permission");
        System.clearProperty("zookeeper.reconfig.set.strict.acl");
        System.clearProperty("zookeeper.authProvider.sasl");
    }

    @Test(timeout = 60000)
    public void testSystemNodePermission() {
        // Each comma-separated entry is scheme:id:perms, and the result should equal rootAcl.
        System.setProperty("zookeeper.root.node.permission", "world:anyone:awr,digest:user1:pwd1:crd,sasl:user@localhost:rw,ip:127.0.0.1:adcwr");
        System.setProperty("zookeeper.reconfig.set.strict.acl", "true");
        System.setProperty("zookeeper.reconfig.set.strict.acl", "true");
        DataTree tree = new DataTree();
        DataNode rootNode = tree.getNode("/");
        DataNode procNode = tree.getNode("/zookeeper");
        DataNode configNode = tree.getNode("/zookeeper/config");
        DataNode quotaNode = tree.getNode("/zookeeper/quota");
        // Equal size plus containsAll serves as an order-free equality check against the expected
        // list.
        Assert.assertTrue(rootAcl.size() == tree.getACL(rootNode).size() && rootAcl.containsAll(tree.getACL(rootNode)));
        Assert.assertTrue(systemAcl.size() == tree.getACL(procNode).size() && systemAcl.containsAll(tree.getACL(procNode)));
        Assert.assertTrue(systemAcl.size() == tree.getACL(configNode).size() && systemAcl.containsAll(tree.getACL(configNode)));
        Assert.assertTrue(systemAcl.size() == tree.getACL(quotaNode).size() && systemAcl.containsAll(tree.getACL(quotaNode)));
    }

    /**
     * Without strict ACL the config node keeps the default ACL
     */
    @Test(timeout = 60000)
    public void testConfigNodeDefaultPermission() {
        System.setProperty("zookeeper.reconfig.set.strict.acl", "false");
        DataTree tree = new DataTree();
        DataNode configNode = tree.getNode("/zookeeper/config");
        // Checks the node's stored ACL reference field directly instead of going through getACL.
        Assert.assertTrue(configNode.acl == -1);
    }

    /**
     * Invalid root node permission setup, i.e. abc, the root node keeps
     * the default ACL
     */
    @Test(timeout = 60000)
    public void testInvalidACLConfig() {
        // Neither entry has the scheme:id:perms shape.
        System.setProperty("zookeeper.root.node.permission", "abc,abc:abc");
        DataTree tree = new DataTree();
        DataNode rootNode = tree.getNode("/");
        Assert.assertTrue(rootNode.acl == -1);
    }

    /**
     * Invalid root node permission setup, i.e. user2:pwd2:, the invalid part
     * will be ignored
     */
    @Test(timeout = 60000)
    public void testInvalidPermConfig() {
        // Per the expected result, unknown letters (s, f, t, v) are dropped, the repeated d counts
        // once, and the entry with no permission letters is left out, giving rootAcl again.
        System.setProperty("zookeeper.root.node.permission", "world:anyone:awrsf,digest:user1:pwd1:crdd,"
                + "sasl:user@localhost:rwt,ip:127.0.0.1:adcwrv,digest:user2:pwd2:");
        DataTree tree = new DataTree();
        DataNode rootNode = tree.getNode("/");
        Assert.assertTrue(rootAcl.size() == tree.getACL(rootNode).size() && rootAcl.containsAll(tree.getACL(rootNode)));
    }

    /**
     * Invalid root node permission setup, i.e. "", the root node keeps
     * the default ACL
     */
    @Test(timeout = 60000)
    public void testInvalidEmptyConfig() {
        // An empty property value leaves the root as in the other invalid cases.
        System.setProperty("zookeeper.root.node.permission", "");
        DataTree tree = new DataTree();
        DataNode rootNode = tree.getNode("/");
        Assert.assertTrue(rootNode.acl == -1);
    }

    /**
     * Invalid root node permission setup, i.e. auth:user1:r, asdf:erw:rw, the invalid ACL
     * will be ignored
     */
    @Test(timeout = 60000)
    public void testInvalidSchemaConfig() {
        // The auth entry, the unknown scheme, and the entries with an empty scheme or id are all
        // expected to be dropped, leaving rootAcl.
        System.setProperty("zookeeper.root.node.permission", "world:anyone:awr,digest:user1:pwd1:crd,"
                + "sasl:user@localhost:rw,ip:127.0.0.1:adcwr,auth:user1:r,asdf:erw:rw,::wr,:usr:r,digest::r");
        DataTree tree = new DataTree();
        DataNode rootNode = tree.getNode("/");
        Assert.assertTrue(rootAcl.size() == tree.getACL(rootNode).size() && rootAcl.containsAll(tree.getACL(rootNode)));
    }

    /**
     * Invalid root node permission setup, i.e. digest::r, the scheme is valid,
     * but the ID is empty, the invalid ACL will be ignored
     */
    @Test(timeout = 60000)
    public void testInvalidIdConfig() {
        System.setProperty("zookeeper.root.node.permission", "world:anyone:awr,digest:user1:pwd1:crd,"
                + "sasl:user@localhost:rw,ip:127.0.0.1:adcwr,auth:user1:r,asdf:erw:rw,::wr,digest::r");
        DataTree tree = new DataTree();
        DataNode rootNode = tree.getNode("/");
        Assert.assertTrue(rootAcl.size() == tree.getACL(rootNode).size() && rootAcl.containsAll(tree.getACL(rootNode)));
    }
}
