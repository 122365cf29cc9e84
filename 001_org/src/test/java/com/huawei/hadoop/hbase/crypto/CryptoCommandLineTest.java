/*
 * Tests the password tools as separate command-line programs. run starts each one in a child JVM,
 * the line helper takes the encrypted value out of what the child printed, and the test decrypts
 * that value in-process with the same implementation. run is public and static so that other test
 * classes can start a JVM with an extra class-path entry ahead of the test classes. The ZooKeeper
 * test runs in-process instead: it loads a Crypt implementation by class name through reflection
 * and decrypts what an instance encrypted.
 */
package com.huawei.hadoop.hbase.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import com.huawei.hadoop.datasight.security.CryptoUtil;
import com.huawei.hadoop.datasight.security.DefaultHadoopCrypto;

/**
 * The password tools run as the command lines they are, in a new JVM; what they print decrypts
 * back to the input.
 */
public class CryptoCommandLineTest {
  private static final String PASSWORD = "Secret@123";

  /**
   * Runs java with the test class path (after extraClassPath, when given) and returns what it
   * printed; the process must exit with 0.
   */
  public static String run(String extraClassPath, String... command) throws Exception {
    // Surefire can launch tests through a manifest-only jar, which leaves java.class.path without
    // the test classes, so surefire.test.class.path is preferred when it is set.
    String classPath =
        System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    // Uses the java binary of the running JVM, so the child runs on the same Java version as the
    // test.
    List<String> cmd = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
        extraClassPath == null ? classPath : extraClassPath + File.pathSeparator + classPath));
    cmd.addAll(Arrays.asList(command));
    // Merging stderr into stdout lets the single loop below drain everything the child writes, so
    // the child cannot stall on a full, unread stderr pipe.
    Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = process.getInputStream()) {
      byte[] buf = new byte[8192];
      // read returns -1 at end of stream, which ends the loop; with a non-empty buffer it never
      // returns 0.
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
    }
    // The output is read to the end before waitFor and is used as the failure message, so a
    // non-zero exit shows what the child printed.
    assertEquals(out.toString("UTF-8"), 0, process.waitFor());
    return out.toString("UTF-8");
  }

  /**
   * Returns the trimmed rest of the first line that starts with prefix; "Encrypted text : abc\r"
   * with prefix "Encrypted text :" gives "abc", and trim also drops a trailing carriage return.
   * Throws AssertionError with the whole output when no line matches.
   */
  private static String line(String output, String prefix) {
    for (String line : output.split("\n")) {
      if (line.startsWith(prefix)) {
        return line.substring(prefix.length()).trim();
      }
    }
    throw new AssertionError("no line " + prefix + " in " + output);
  }

  @Test
  public void cryptoUtilCommandLineEncryptsWithTheGivenKey() throws Exception {
    String key = "1234567891234567";
    String cipher = line(run(null,
        "-Dhadoop.security.crypto.implementation.class=" + DefaultHadoopCrypto.class.getName(),
        CryptoUtil.class.getName(), PASSWORD, key), "Encrypted text :");
    Configuration conf = new Configuration(false);
    conf.set("hadoop.security.crypto.implementation.class", DefaultHadoopCrypto.class.getName());
    assertNotEquals(PASSWORD, cipher);
    assertEquals(PASSWORD, CryptoUtil.decrypt(cipher, key, conf));
  }

  @Test
  public void cryptUtilsCommandLineEncryptsWithTheConfiguredCrypt() throws Exception {
    String cipher = line(run(null, CryptUtils.class.getName(),
        "-Dhbase.config.crypt.class=" + DefaultAESCrypt.class.getName(), PASSWORD),
        "Encrypted password :");
    assertNotEquals(PASSWORD, cipher);
    assertEquals(PASSWORD, new DefaultAESCrypt().decrypt(cipher));
  }

  /** The ZooKeeper server's part: load the Crypt named in its settings and decrypt. */
  @Test
  public void zooKeeperCryptDecryptsWhatItEncrypted() throws Exception {
    com.huawei.zookeeper.common.crypto.TestCrypt testCrypt =
        new com.huawei.zookeeper.common.crypto.TestCrypt();
    String cipher = testCrypt.encrypt(PASSWORD);
    com.huawei.zookeeper.common.crypto.Crypt crypt = (com.huawei.zookeeper.common.crypto.Crypt)
        Class.forName("com.huawei.zookeeper.common.crypto.TestCrypt").newInstance();
    assertNotEquals(PASSWORD, cipher);
    assertEquals(PASSWORD, crypt.decrypt(cipher));
  }
}
