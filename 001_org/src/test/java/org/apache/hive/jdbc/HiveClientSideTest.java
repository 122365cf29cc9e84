/*
 * Tests Hive client-side pieces, each called the way its host calls it: JDBC URI failover over
 * ports with nothing listening, BLOB and STRUCT values, tracking of application ids, secrets
 * passed in job credentials, and a shutdown hook that removes unjar directories. The last test
 * uses main as the entry point of a child JVM started through CryptoCommandLineTest.run. A
 * configuration directory comes first on that child's class path, so its core-site.xml points
 * hadoop.tmp.dir at the test's own directory. Files live under build.test.dir/hive.
 */
package org.apache.hive.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.task.AppManagerImpl;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hive.common.util.ApplicationUtils;
import org.apache.hive.common.util.PostShutdownHook;
import org.apache.hive.common.util.TokenEncryptUtil;
import org.apache.hive.service.cli.Type;
import org.junit.Test;

import com.huawei.hadoop.hbase.crypto.CryptoCommandLineTest;

/**
 * The Hive client-side jobs, each called the way its host calls it (see README.md).
 */
public class HiveClientSideTest {
  private static final File DIR = new File(System.getProperty("build.test.dir", "target"), "hive");

  /**
   * Binds a free ephemeral port and closes the socket again, so the returned port is most likely
   * unused and connections to it fail quickly.
   */
  private static int closedPort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Hive's connection code: fetch a URI, connect through DriverManager, mark the failure. */
  @Test
  public void uriGroupRotatesOverHostsThroughInceptorDriver() throws Exception {
    // Loading the class registers a driver with DriverManager; getDriver below must return a
    // HiveDriver for the jdbc:hive2 URIs.
    Class.forName("io.zennenex.jdbc.InceptorDriver");
    int p1 = closedPort();
    int p2 = closedPort();
    // Two hosts in one URI. The second argument is the time in ms after which a failed host is
    // offered again, as the last part of this test shows.
    JdbcUriGroup group = new JdbcUriGroup(
        "jdbc:hive2://127.0.0.1:" + p1 + ",127.0.0.1:" + p2 + "/db;user=x", 60000);
    assertTrue(group.isHAMode());
    Set<String> tried = new HashSet<>();
    // fetchUri returns null once every host is marked failed and still inside the timeout, so here
    // the loop ends after each of the two hosts has failed once.
    for (String uri = group.fetchUri(); uri != null; uri = group.fetchUri()) {
      assertTrue(DriverManager.getDriver(uri) instanceof HiveDriver);
      try {
        DriverManager.getConnection(uri).close();
      } catch (SQLException e) {
        // Marks the URI that the last fetchUri returned.
        group.markCurrentUriFailure(e);
      }
      tried.add(uri);
    }
    Set<String> expected = new HashSet<>();
    // Each fetched URI has one host and keeps the /db path, but not the ;user=x option.
    expected.add("jdbc:hive2://127.0.0.1:" + p1 + "/db");
    expected.add("jdbc:hive2://127.0.0.1:" + p2 + "/db");
    assertEquals(expected, tried);
    for (String uri : expected) {
      // Every failure is kept and reported in one text, with a "Connect <uri> : " entry for each
      // URI.
      assertTrue(group.getAllFailureException().contains("Connect " + uri + " : "));
    }

    // One principal per host, in host order, and the options after the principals kept.
    JdbcUriGroup kerberos = new JdbcUriGroup("jdbc:hive2://127.0.0.1:" + p1 + ",127.0.0.2:" + p2
        + "/db;principal=hive/a@R,hive/b@R;ssl=true", 60000);
    // A set, because the order in which the two hosts come out is not asserted.
    Set<String> uris = new HashSet<>();
    uris.add(kerberos.fetchUri());
    uris.add(kerberos.fetchUri());
    assertTrue(uris.contains("jdbc:hive2://127.0.0.1:" + p1 + "/db;principal=hive/a@R;ssl=true"));
    assertTrue(uris.contains("jdbc:hive2://127.0.0.2:" + p2 + "/db;principal=hive/b@R;ssl=true"));

    // A host that answers its retry after the timeout takes its turn again.
    JdbcUriGroup recovering = new JdbcUriGroup(
        "jdbc:hive2://127.0.0.1:" + p1 + ",127.0.0.1:" + p2 + "/db;user=x", 200);
    String first = recovering.fetchUri();
    recovering.markCurrentUriFailure(new SQLException("down"));
    String second = recovering.fetchUri();
    // 300 ms is past the 200 ms timeout, so the failed first URI is offered again, and fetches
    // then alternate first, second, first; the second URI was never marked failed.
    Thread.sleep(300);
    assertEquals(first, recovering.fetchUri());
    assertEquals(second, recovering.fetchUri());
    assertEquals(first, recovering.fetchUri());
  }

  /** What a result set hands out for BLOB and STRUCT columns. */
  @Test
  public void blobAndStructValues() throws Exception {
    // Blob positions start at 1. "world" written at 7 lands straight after the six bytes of "hello
    // ".
    Blob blob = new HiveBlob();
    try (OutputStream out = blob.setBinaryStream(1)) {
      out.write("hello ".getBytes(StandardCharsets.UTF_8));
    }
    blob.setBytes(7, "world".getBytes(StandardCharsets.UTF_8));
    assertEquals("hello world", new String(blob.getBytes(1, (int) blob.length()), StandardCharsets.UTF_8));
    // Asking for 100 bytes from position 7 returns only the five that remain.
    assertEquals("world", new String(blob.getBytes(7, 100), StandardCharsets.UTF_8));
    blob.truncate(5);
    assertEquals(5, blob.length());
    try (OutputStream out = blob.setBinaryStream(1)) {
      // After truncating to "hello", writing one byte at position 1 replaces the first byte
      // without shortening the blob, which gives "Jello".
      out.write('J');
    }
    assertEquals("Jello", new String(blob.getBytes(1, (int) blob.length()), StandardCharsets.UTF_8));

    // The struct text is parsed against the type array in field order, so the INT field comes back
    // as the Integer 7.
    Struct parsed = new HiveStruct(new Type[] {Type.INT_TYPE, Type.STRING_TYPE}, "{'id':7,'name':'hive'}");
    assertArrayEquals(new Object[] {7, "hive"}, parsed.getAttributes());
    Struct timed = new HiveStruct(new Type[] {Type.STRING_TYPE, Type.DECIMAL_TYPE}, "{'t':'10:20:30','d':12.5}");
    // The DECIMAL field comes back as the string "12.5", and the time-like text stays a plain
    // string.
    assertArrayEquals(new Object[] {"10:20:30", "12.5"}, timed.getAttributes());
    // Built from a descriptor with a SQL type name, field names and java.sql.Types codes; toString
    // renders a NAMED_STRUCT call with string values quoted.
    Struct built = new HiveStruct(new HiveStructDescriptor("person", new String[] {"id", "name"},
        new int[] {Types.INTEGER, Types.VARCHAR}), new Object[] {7, "hive"});
    assertEquals("person", built.getSQLTypeName());
    assertEquals("NAMED_STRUCT('id',7,'name','hive')", built.toString());
  }

  /** Hive's task code records and removes the applications of its jobs. */
  @Test
  public void appManagerTracksApplicationsUnderOneId() {
    AppManagerImpl apps = new AppManagerImpl(null);
    apps.record("job_1532570889066_1127");
    apps.record("application_1532570889066_1128");
    apps.record("not-a-job");
    // The job_ and application_ forms of ...1127 name one application, so this removes the job
    // recorded first. "not-a-job" is not counted, which leaves only ...1128.
    apps.remove("application_1532570889066_1127");
    assertEquals(1, apps.getAllRunningAppIDs().size());
    ApplicationId id = ApplicationUtils.createApplicationID(
        apps.getAllRunningAppIDs().iterator().next());
    assertEquals("application_1532570889066_1128", id.toString());
    // An id with a non-numeric part gives null instead of an ApplicationId.
    assertNull(ApplicationUtils.createApplicationID("application_x_1"));
  }

  /** A Hive job submission passes the table secret in the job's credentials. */
  @Test
  public void tokenEncryptUtilPassesSecretsThroughCredentials() throws Exception {
    JobConf job = new JobConf(false);
    // Stores "pw" in the job's credentials under the alias "db.table", and extractSecretToken
    // reads it back by that alias.
    TokenEncryptUtil.addToCredentialsIfRequired(job, "db.table", "pw");
    assertEquals("pw", TokenEncryptUtil.extractSecretToken(job.getCredentials(), "db.table"));
    Map<String, String> conf = new HashMap<>();
    conf.put("fs.s3a.secret.key", "k");
    conf.put("fs.defaultFS", "file:///");
    // Of the two entries, only fs.s3a.secret.key is removed and fs.defaultFS stays.
    TokenEncryptUtil.excludeHadoopSecretConf(conf);
    assertEquals(1, conf.size());
    assertTrue(conf.containsKey("fs.defaultFS"));
  }

  /** Stands for a Hive service JVM: registers the clean-up hook, then exits. */
  public static void main(String[] args) {
    // Registers the hook, after which main returns and the JVM ends normally.
    PostShutdownHook.shutdownClean(LogFactory.getLog(HiveClientSideTest.class));
  }

  @Test
  public void postShutdownHookRemovesHiveUnjarDirectoriesAtExit() throws Exception {
    File tmp = new File(DIR, "tmp");
    // The two directories differ only in their manifest's Specification-Title, and only the Hive
    // Service one is expected to go.
    File hive = unjarDir(tmp, "hadoop-unjar1", "Specification-Title: Hive Service");
    File other = unjarDir(tmp, "hadoop-unjar2", "Specification-Title: Other");
    File conf = new File(DIR, "conf");
    conf.mkdirs();
    // The child finds this core-site.xml because the directory comes first on its class path, so
    // hadoop.tmp.dir points at tmp.
    Files.write(new File(conf, "core-site.xml").toPath(), ("<configuration><property>"
        + "<name>hadoop.tmp.dir</name><value>" + tmp.getAbsolutePath() + "</value>"
        + "</property></configuration>").getBytes(StandardCharsets.UTF_8));
    // run also asserts that the child exited with 0, so the hook ran in a JVM that shut down
    // normally.
    CryptoCommandLineTest.run(conf.getAbsolutePath(), HiveClientSideTest.class.getName());
    assertFalse(hive.exists());
    assertTrue(other.exists());
  }

  /**
   * Creates name/META-INF/MANIFEST.MF holding the manifest version and the given title line.
   */
  private static File unjarDir(File tmp, String name, String title) throws Exception {
    File dir = new File(tmp, name);
    new File(dir, "META-INF").mkdirs();
    Files.write(new File(dir, "META-INF/MANIFEST.MF").toPath(),
        ("Manifest-Version: 1.0\n" + title + "\n").getBytes(StandardCharsets.UTF_8));
    return dir;
  }
}
