/*
 * Calls PrepRequestProcessor.checkSystemReservedPath directly with a set of paths and checks which
 * ones it rejects with SystemReservedPathException.
 */
package org.apache.zookeeper.test;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZKTestCase;
import org.apache.zookeeper.server.PrepRequestProcessor;
import org.junit.Assert;
import org.junit.Test;

public class SystemReservedPathCheckTest extends ZKTestCase {
  @Test
  public void testCheckSystemReservedPath() {
    try {
      // /zookeeper itself and paths below it, such as /zookeeper/quota, /zookeeper/quota/a and
      // /zookeeper/config, are expected to be rejected.
      PrepRequestProcessor.checkSystemReservedPath("/zookeeper/quota", -1);
      Assert.fail("Should have gotten exception.");
    } catch (KeeperException.SystemReservedPathException e) {
      Assert.assertTrue("Got exception as expected: " + e, e instanceof KeeperException.SystemReservedPathException);
    }
    try {
      PrepRequestProcessor.checkSystemReservedPath("/zookeeper/quota/a", -1);
      Assert.fail("Should have gotten exception.");
    } catch (KeeperException.SystemReservedPathException e) {
      Assert.assertTrue("Got exception as expected: " + e, e instanceof KeeperException.SystemReservedPathException);
    }
    try {
      // Paths that merely contain zookeeper deeper down, or that only share leading characters as
      // /zookeeper123 does, must pass, so the match is on the /zookeeper component at the root,
      // not on a substring or a raw string prefix.
      PrepRequestProcessor.checkSystemReservedPath("/test/zookeeper/quota123", -1);
    } catch (KeeperException.SystemReservedPathException e) {
      Assert.fail("Should not get exception.");
    }
    try {
      PrepRequestProcessor.checkSystemReservedPath("/zookeeper", -1);
      Assert.fail("Should have gotten exception.");
    } catch (KeeperException.SystemReservedPathException e) {
      Assert.assertTrue("Got exception as expected: " + e, e instanceof KeeperException.SystemReservedPathException);
    }
    try {
      PrepRequestProcessor.checkSystemReservedPath("/zookeeper/config", -1);
      Assert.fail("Should have gotten exception.");
    } catch (KeeperException.SystemReservedPathException e) {
      Assert.assertTrue("Got exception as expected: " + e, e instanceof KeeperException.SystemReservedPathException);
    }
    try {
      PrepRequestProcessor.checkSystemReservedPath("/zookeeper123", -1);
    } catch (KeeperException.SystemReservedPathException e) {
      Assert.fail("Should not get exception.");
    }
  }
}
