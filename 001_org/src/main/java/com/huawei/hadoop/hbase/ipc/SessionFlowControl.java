/*
 * Enforces three admission limits on client connections: a global count, a per-user count, and a
 * count of connections admitted within a sliding time window. Callers report each connection
 * through connectionRequest, which throws AccessDeniedException when a limit is exceeded, and each
 * disconnect through connectionFinished, which lowers the global and per-user counts. Window
 * admissions are held as DelayItem entries in a DelayQueue. A daemon thread started by init
 * removes expired entries and refreshes periodConnectionsNum, and destroy stops that thread.
 */
package com.huawei.hadoop.hbase.ipc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.security.AccessDeniedException;
import org.apache.hadoop.hbase.security.SecurityUtil;
import org.apache.commons.logging.Log;

/**
 * Session flow control, used to limit the number of connections with client.
 */
@InterfaceAudience.Private
public class SessionFlowControl {
  /*
   * maximum number of connections, beyond this, all further client connections are refused, unless
   * some one disconnects.
   */
  final static String SESSION_CONTROL_MAX_CONNECTIONS_KEY = "hbase.sessioncontrol.maxconnections";
  /*
   * maximum number of connections per user. For each user, maximum number of client connections allowed is SESSION_CONTROL_MAX_CONNECTIONS_PER_USER,
   * further client connections of same user are refused, unless he disconnects.
   */
  final static String SESSION_CONTROL_MAX_CONNECTIONS_PER_USER_KEY = "hbase.sessioncontrol.maxconnectionsperuser";
  /*
   * (Sliding window of)Time frame used to accept a fixed number of client connections.
   */
  final static String SESSION_CONTROL_LIMIT_PERIOD_KEY = "hbase.sessioncontrol.limitperiod";
  // maximum number of client connections allowed in SESSION_CONTROL_LIMIT_PERIOD
  final static String SESSION_CONTROL_MAX_CONNECTIONS_IN_PERIOD_KEY  = "hbase.sessioncontrol.maxconnectionsinperiod";
  // default session control period in seconds
  private static final int DEFAULT_LIMIT_PERIOD = 10;

  private final Log LOG;
  private static String MASTER_USER_NAME;
  private static String REGIONSERVER_USER_NAME;
  private static final String MASTER_PRINCIPAL = "hbase.master.kerberos.principal";
  private static final String REGIONSERVER_PRINCIPAL = "hbase.regionserver.kerberos.principal";
  /**
   * These limits, like the two user names above, are static but assigned by the constructor, so
   * each new instance overwrites them for every instance in the JVM.
   */
  private static int SESSION_CONTROL_MAX_CONNECTIONS;
  private static int SESSION_CONTROL_MAX_CONNECTIONS_PER_USER;
  private static int SESSION_CONTROL_MAX_CONNECTIONS_IN_PERIOD;
  private static int SESSION_CONTROL_LIMIT_PERIOD;
  /**
   * The HashMap is only read and written inside the synchronized connectionRequest and
   * connectionFinished methods.
   */
  private AtomicLong totalConnectionsNum = new AtomicLong(0);
  private Map<String, Long> userConnectionsNum = new HashMap<String, Long>(16);
  /**
   * Holds the queue size at the last refresh and is written both by connectionRequest and by the
   * daemon thread. It is volatile so each side sees the other's writes. It can include expired
   * entries until the daemon's next pass, which can be up to about one second later.
   */
  private volatile long periodConnectionsNum = 0L;
  /**
   * Holds one entry per connection admitted while a window is configured. An entry becomes
   * available to take and poll once the window length has passed since its admission.
   */
  private DelayQueue<DelayItem> connectionQueue = new DelayQueue<DelayItem>();
  private Thread daemonThread;
  private volatile boolean running = true;

  /**
   * Delay implementation. It's used to keep the client connections in current session control period.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
  private static class DelayItem implements Delayed {
    /**
     * Timestamps are nanoTime offsets from class load, so time and getDelay share one origin.
     */
    private static final long NANO_ORIGIN = System.nanoTime();
    static final long now() {
      return System.nanoTime() - NANO_ORIGIN;
    }

    /**
     * A shared counter that gives each item a unique, increasing number, used to order items that
     * expire at the same nanosecond.
     */
    private static final AtomicLong sequencer = new AtomicLong(0);
    private long sequenceNumber;
    private final long time;

    DelayItem(long timeout) {
      this.time = now() + timeout;
      this.sequenceNumber = sequencer.getAndIncrement();
    }

    /**
     * Returns the time left until expiry in the caller's unit. It is zero or negative once
     * expired, which is when DelayQueue releases the item.
     */
    @Override
    public long getDelay(TimeUnit unit) {
      return unit.convert(time - now(), TimeUnit.NANOSECONDS);
    }

    /**
     * Orders by expiry time, then by creation order, so two distinct DelayItems never compare as
     * equal. For example, two items with equal time and sequence numbers 4 and 5 order 4 first.
     */
    @Override
    public int compareTo(Delayed other) {
      if (other == this) // compare zero ONLY if same object
        return 0;
      if (other instanceof DelayItem) {
        DelayItem x = (DelayItem)other;
        long diff = time - x.time;
        if (diff < 0)
          return -1;
        else if (diff > 0)
          return 1;
        else if (sequenceNumber < x.sequenceNumber)
          return -1;
        else
          return 1;
      }
      // For other Delayed types, it falls back to comparing the remaining delays in nanoseconds.
      long d = (getDelay(TimeUnit.NANOSECONDS) - other.getDelay(TimeUnit.NANOSECONDS));
      return (d == 0) ? 0 : ((d < 0) ? -1 : 1);
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + (int) (sequenceNumber ^ (sequenceNumber >>> 32));
      result = prime * result + (int) (time ^ (time >>> 32));
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      DelayItem other = (DelayItem) obj;
      if (sequenceNumber != other.sequenceNumber)
        return false;
      if (time != other.time)
        return false;
      return true;
    }

  }

  /**
   * Missing principals only log an error and leave the user name null, which no non-null user name
   * can equal.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
  public SessionFlowControl(Configuration conf, Log LOG) {
    this.LOG = LOG;
    MASTER_USER_NAME = conf.get(MASTER_PRINCIPAL) != null ? SecurityUtil.getUserFromPrincipal(conf.get(MASTER_PRINCIPAL)) : null;
    if (null == MASTER_USER_NAME) {
      LOG.error("Configuration parameter (" + MASTER_PRINCIPAL + ") is not set.");
    }
    REGIONSERVER_USER_NAME = conf.get(REGIONSERVER_PRINCIPAL) != null ? SecurityUtil.getUserFromPrincipal(conf
        .get(REGIONSERVER_PRINCIPAL)) : null;
    if (null == REGIONSERVER_USER_NAME) {
      LOG.error("Configuration parameter (" + REGIONSERVER_PRINCIPAL + ") is not set.");
    }
    int tempNumber = 0;
    // A negative limit becomes Integer.MAX_VALUE, in effect no limit. Zero is kept, so a maximum
    // of 0 refuses every counted request, because the first count is already 1 > 0.
    tempNumber = conf.getInt(SESSION_CONTROL_MAX_CONNECTIONS_KEY, Integer.MAX_VALUE);
    SESSION_CONTROL_MAX_CONNECTIONS = tempNumber < 0 ? Integer.MAX_VALUE : tempNumber;

    tempNumber = conf.getInt(SESSION_CONTROL_MAX_CONNECTIONS_PER_USER_KEY, Integer.MAX_VALUE);
    SESSION_CONTROL_MAX_CONNECTIONS_PER_USER = tempNumber < 0 ? Integer.MAX_VALUE : tempNumber;

    tempNumber = conf.getInt(SESSION_CONTROL_MAX_CONNECTIONS_IN_PERIOD_KEY, Integer.MAX_VALUE);
    SESSION_CONTROL_MAX_CONNECTIONS_IN_PERIOD = tempNumber < 0 ? Integer.MAX_VALUE : tempNumber;

    tempNumber = conf.getInt(SESSION_CONTROL_LIMIT_PERIOD_KEY, DEFAULT_LIMIT_PERIOD);
    // A period of zero or less becomes 0, which turns off the time-window check in
    // connectionRequest. The default period is 10 seconds.
    SESSION_CONTROL_LIMIT_PERIOD = tempNumber <= 0 ? 0 : tempNumber;

    if (LOG.isDebugEnabled()) {
      LOG.debug("Configuration properties value set for connection control are:- "
          + SESSION_CONTROL_MAX_CONNECTIONS_KEY + ": " + SESSION_CONTROL_MAX_CONNECTIONS + ", "
          + SESSION_CONTROL_MAX_CONNECTIONS_PER_USER_KEY + ": " + SESSION_CONTROL_MAX_CONNECTIONS_PER_USER + ", "
          + SESSION_CONTROL_LIMIT_PERIOD_KEY + ": " + SESSION_CONTROL_LIMIT_PERIOD + ", "
          + SESSION_CONTROL_MAX_CONNECTIONS_IN_PERIOD_KEY + ": " + SESSION_CONTROL_MAX_CONNECTIONS_IN_PERIOD);
    }
  }

  /**
   * Without this daemon, queue entries are never removed, so once a window is configured
   * periodConnectionsNum only grows. After it reaches the window limit, every later counted
   * request is refused.
   */
  public void init() {
    Runnable daemonTask = new Runnable() {
      @Override
      public void run() {
        daemonCheckConnectionQueue();
      }
    };
    this.daemonThread = new Thread(daemonTask);
    this.daemonThread.setDaemon(true);
    this.daemonThread.setName("Session_flow_Control_Daemon_Thread");
    daemonThread.start();
  }

  /**
   * Clears running and interrupts the daemon, which wakes it from take or sleep. It does nothing
   * if init was never called.
   */
  public void destroy() {
    if (this.daemonThread != null) {
      running = false;
      this.daemonThread.interrupt();
    }
  }

  /**
   * Each pass works in four steps. First, take blocks until the earliest entry expires and removes
   * it. Then poll removes any other expired entries, the count is refreshed from what remains, and
   * the thread sleeps one second. For example, with a 10 s window and admissions at 0 s and 3 s,
   * the first entry is taken at 10 s and the count drops to 1.
   */
  private void daemonCheckConnectionQueue() {
    try {
      while (this.running) {
        this.connectionQueue.take();
        while (this.connectionQueue.poll() != null) {
          // remove every other entry whose delay has already expired
        }
        periodConnectionsNum = connectionQueue.size();
        Thread.sleep(1000);
      }
    } catch (InterruptedException e) {
      LOG.warn("Interrupted exception occured while running daemon check for connection queue!");
      LOG.debug("Failure details regarding interrupted exception.", e);
      // Restores the interrupt flag after catching the exception, and the daemon then ends.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Applies session control rules for the incoming client connection request.
   */
  public synchronized void connectionRequest(String userName) throws AccessDeniedException {
    // Don't apply session control rules for hbase component users.
    if (userName == null || userName.equals(MASTER_USER_NAME) || userName.equals(REGIONSERVER_USER_NAME))
      return;
    // Both counts are raised before any limit is checked, so a refused request still stays counted
    // until connectionFinished is called for that user.
    totalConnectionsNum.getAndIncrement();
    Long userConnections = userConnectionsNum.get(userName);
    if (null == userConnections) {
      userConnections = 0L;
    }
    userConnectionsNum.put(userName, ++userConnections);
    // check whether total connection limit overflow or not
    if (totalConnectionsNum.get() > SESSION_CONTROL_MAX_CONNECTIONS) {
      throw new AccessDeniedException("Overflow maximum number of connections limit. Total Number of connections = "
          + totalConnectionsNum + ", maximum number of connections allowed = " + SESSION_CONTROL_MAX_CONNECTIONS);
    }
    // check whether user connection limit overflow or not
    if (userConnections > SESSION_CONTROL_MAX_CONNECTIONS_PER_USER) {
      throw new AccessDeniedException(
          "Overflow maximum number of connections per user limit. Total Number of connections for user '"
              + userName + "' = " + userConnections + ", maximum number of connections per user allowed = "
              + SESSION_CONTROL_MAX_CONNECTIONS_PER_USER);
    }
    // check whether connection limit overflow in current session control period or not
    if (SESSION_CONTROL_LIMIT_PERIOD > 0) {
      // This is checked before the new entry is added. With a window limit of 3, the first three
      // requests in a window pass and the fourth is refused, because 3 >= 3.
      if (periodConnectionsNum >= SESSION_CONTROL_MAX_CONNECTIONS_IN_PERIOD) {
        throw new AccessDeniedException(
            "Overflow maximum number of connections in a time frame limit. Total Number of connections in the time frame = "
                + periodConnectionsNum + ", maximum number of connections in a time frame allowed = "
                + SESSION_CONTROL_MAX_CONNECTIONS_IN_PERIOD);
      }
      // put connection request into connection queue.
      long nanoTime = TimeUnit.NANOSECONDS.convert(SESSION_CONTROL_LIMIT_PERIOD, TimeUnit.SECONDS);
      // Each admitted request gets an entry that expires one window later; for example, 10 s is
      // 10,000,000,000 ns.
      connectionQueue.put(new DelayItem(nanoTime));
      periodConnectionsNum = connectionQueue.size();
    }
  }

  /**
   * Updates session control counters for the client connection which is finished.
   */
  public synchronized void connectionFinished(String userName) {
    // Don't apply session control rules for hbase component users.
    if (userName == null || userName.equals(MASTER_USER_NAME) || userName.equals(REGIONSERVER_USER_NAME))
      return;
    // The count is decremented only while it is positive, so an unmatched finish logs a warning
    // instead of driving the count negative.
    if (totalConnectionsNum.get() <= 0) {
      LOG.warn("Total connections number is: " + totalConnectionsNum + ", it is a invalid value.");
    } else {
      totalConnectionsNum.getAndDecrement();
    }

    // A user whose count reaches 0 keeps a map entry with value 0. A user never seen logs a
    // warning showing a null count.
    Long userConnections = userConnectionsNum.get(userName);
    if (null != userConnections && userConnections > 0L) {
      userConnectionsNum.put(userName, --userConnections);
    } else {
      LOG.warn("Connections counter for user '" + userName + "' is " + userConnections + ", it is a invalid value");
    }
  }
}
