/*
 * Tests SessionFlowControl's admission rules through the calls the RPC server makes:
 * connectionRequest for each opening connection, which may throw AccessDeniedException, and
 * connectionFinished for each close. The refused helper expects a refusal and then reports the
 * close. The first test checks the per-user and total caps with no time window, and then a window
 * that allows one connection per period. The second test checks that a full window admits a new
 * burst once its period has passed. Instances built with a non-zero period are bracketed by init
 * and destroy.
 */
package com.huawei.hadoop.hbase.ipc;

import static org.junit.Assert.fail;

import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.security.AccessDeniedException;
import org.junit.Test;

/**
 * The RPC server's part (see README.md): connectionRequest when a client connection opens,
 * connectionFinished when it closes.
 */
public class SessionFlowControlTest {

  /**
   * After a refusal, connectionFinished is still called, as for a connection the server closes.
   * The requests that follow are then judged as if the refused attempt had never been open.
   */
  private static void refused(SessionFlowControl control, String user) {
    try {
      control.connectionRequest(user);
      fail("connection of " + user + " should be refused");
    } catch (AccessDeniedException expected) {
      control.connectionFinished(user);
    }
  }

  @Test
  public void admissionLimitsPerUserTotalAndTimeWindow() throws Exception {
    Configuration conf = new Configuration(false);
    conf.setInt(SessionFlowControl.SESSION_CONTROL_MAX_CONNECTIONS_KEY, 3);
    conf.setInt(SessionFlowControl.SESSION_CONTROL_MAX_CONNECTIONS_PER_USER_KEY, 2);
    // A period of 0 turns the time window off, so only the two counts apply and this instance
    // needs no init.
    conf.setInt(SessionFlowControl.SESSION_CONTROL_LIMIT_PERIOD_KEY, 0);
    conf.set("hbase.regionserver.kerberos.principal", "hbase/_HOST@EXAMPLE.COM");
    SessionFlowControl control = new SessionFlowControl(conf, LogFactory.getLog(getClass()));
    control.connectionRequest("alice");
    control.connectionRequest("alice");
    // A third connection for alice goes over the per-user cap of 2.
    refused(control, "alice");
    control.connectionRequest("bob");
    // alice's two connections and bob's one reach the total cap of 3, so carol is refused even
    // though she holds none.
    refused(control, "carol");
    // The servers' own user is never counted.
    control.connectionRequest("hbase");
    control.connectionFinished("alice");
    // Closing one of alice's connections drops the total to 2, which leaves room for carol.
    control.connectionRequest("carol");

    // The same settings with a 60-second period and one connection per period: dave takes the only
    // slot, so erin is refused within the same window whatever the counts are.
    conf.setInt(SessionFlowControl.SESSION_CONTROL_LIMIT_PERIOD_KEY, 60);
    conf.setInt(SessionFlowControl.SESSION_CONTROL_MAX_CONNECTIONS_IN_PERIOD_KEY, 1);
    SessionFlowControl windowed = new SessionFlowControl(conf, LogFactory.getLog(getClass()));
    windowed.init();
    try {
      windowed.connectionRequest("dave");
      refused(windowed, "erin");
    } finally {
      windowed.destroy();
    }
  }

  @Test
  public void aBurstLeavesTheWindowTogetherOnceItsPeriodHasPassed() throws Exception {
    Configuration conf = new Configuration(false);
    conf.setInt(SessionFlowControl.SESSION_CONTROL_LIMIT_PERIOD_KEY, 1);
    conf.setInt(SessionFlowControl.SESSION_CONTROL_MAX_CONNECTIONS_IN_PERIOD_KEY, 3);
    SessionFlowControl control = new SessionFlowControl(conf, LogFactory.getLog(getClass()));
    control.init();
    try {
      for (String user : new String[] {"u1", "u2", "u3"}) {
        control.connectionRequest(user);
      }
      // 2.5 seconds is more than twice the 1-second period, so the three earlier requests have all
      // left the window and u4 to u6 fit under the limit of 3 again.
      Thread.sleep(2500);
      for (String user : new String[] {"u4", "u5", "u6"}) {
        control.connectionRequest(user);
      }
    } finally {
      control.destroy();
    }
  }
}
