/*
 * Checks CryptoUtil: a round trip through the AES implementation, the errors for a missing or
 * unknown implementation class, the wrapping of failures into IOException, and main with zero, one
 * or two arguments. The main tests swap System.out and the security manager and restore them in
 * finally blocks.
 */
package com.huawei.hadoop.datasight.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SmallTests.class)
public class TestCryptoUtil {

  @Test
  public void testEncryptDecrypt() throws Exception {
    Configuration conf = new Configuration();
    String plainText = "Hadoop@123";
    conf.set("hadoop.security.crypto.implementation.class",
        DefaultHadoopCrypto.class.getName());

    // Sixteen characters, as DefaultHadoopCrypto requires for a key.
    String key = "1234567891234567";

    String cipherText = CryptoUtil.encrypt(plainText, key, conf);
    String afterDecrypt = CryptoUtil.decrypt(cipherText, key, conf);

    Assert.assertEquals(
        "Password does not match after plainText->encrypt->decrypt.",
        plainText, afterDecrypt);
  }

  @Test
  public void testGetCryptoClassWhenCryptoClassNotConfigured()
      throws Exception {
    // Nothing sets the class property, so the test relies on the defaults, core-site.xml and
    // hbase-site.xml all leaving it unset.
    Configuration conf = new Configuration();
    try {
      CryptoUtil.getCryptoClass(conf);
      Assert.fail("HadoopIllegalArgumentException is expected");
    } catch (HadoopIllegalArgumentException e) {
    }
  }

  @Test
  public void testGetCryptoClassWhenWrongImplementationClassConfigured()
      throws Exception {
    Configuration conf = new Configuration();
    String className = "EncryptClassWhichIsNotImplemented";
    conf.set("hadoop.security.crypto.implementation.class", className);
    try {
      CryptoUtil.getCryptoClass(conf);
      Assert.fail("RuntimeException is expected");
    } catch (RuntimeException e) {
      // The unknown name fails to load in conf.getClass, and the test expects the exception
      // message to contain it.
      Assert.assertTrue(e.getMessage().contains(className));
    }
  }

  @Test
  public void testEncryptThrowsIOExceptionIfEncryptionFailed()
      throws Exception {
    Configuration conf = new Configuration();
    conf.set("hadoop.security.crypto.implementation.class",
        DefaultHadoopCrypto.class.getName());
    try {
      // The empty text fails its check before the short key is looked at, and CryptoUtil turns
      // that IllegalArgumentException into an IOException.
      CryptoUtil.encrypt("", "key1", conf);
      Assert.fail("IOException is expected");
    } catch (IOException e) {
    }
  }

  @Test
  public void testDecryptThrowsIOExceptionIfDecryptionFailed()
      throws Exception {
    Configuration conf = new Configuration();

    conf.set("hadoop.security.crypto.implementation.class",
        DefaultHadoopCrypto.class.getName());
    try {
      CryptoUtil.decrypt("", "key1", conf);
      Assert.fail("IOException is expected");
    } catch (IOException e) {
    }
  }


  @Test
  public void testCryptoUtilMainMethodWithInvalidInput() throws Exception {
    PrintStream oldPrintStream = System.out;
    SecurityManager oldSecurityManager = System.getSecurityManager();
    // The test relies on this manager turning System.exit into a SecurityException and keeping the
    // exit code. This way main's exit(-1) on an empty argument array ends the call without
    // stopping the JVM.
    LauncherSecurityManager newSecurityManager = new LauncherSecurityManager();
    System.setSecurityManager(newSecurityManager);
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    String[] args = new String[]{};
    try {
      System.setOut(new PrintStream(data));
      try {
        CryptoUtil.main(args);
        Assert.fail("should be SecurityException");
      } catch (SecurityException e) {
        Assert.assertEquals(-1L, newSecurityManager.getExitCode());
      }
    } finally {
      System.setOut(oldPrintStream);
      System.setSecurityManager(oldSecurityManager);
    }
  }

  @Test
  public void testDoEncryptionThroughMainMethod() throws Exception {
    Configuration conf = new Configuration();
    conf.set("hadoop.security.crypto.implementation.class",
        DummyHadoopCrypto.class.getName());

    PrintStream oldPrintStream = System.out;
    SecurityManager oldSecurityManager = System.getSecurityManager();
    LauncherSecurityManager newSecurityManager = new LauncherSecurityManager();

    ByteArrayOutputStream data = new ByteArrayOutputStream();
    try {
      System.setSecurityManager(newSecurityManager);
      System.setOut(new PrintStream(data));
      // main builds its own Configuration without defaults and takes the class only from this
      // property. conf above serves only to compute the expected output.
      System.setProperty("hadoop.security.crypto.implementation.class",
          DummyHadoopCrypto.class.getName());
      String plainText = "textToBeEnrypted";

      String key = null;
      // With no key the dummy returns TEXTTOBEENRYPTED. main prints it after a label, hence the
      // contains check.
      CryptoUtil.main(new String[]{plainText});
      data.flush();
      String onlyTextResult = data.toString();
      String expected = CryptoUtil.encrypt(plainText, key, conf);
      Assert.assertTrue(
          "encryption result must be same expected=" + expected + " actual="
              + onlyTextResult, onlyTextResult.contains(expected));

      // Clears the first output so the second check sees only the second run.
      data.reset();
      key = "someKey";
      CryptoUtil.main(new String[]{plainText, key});
      data.flush();
      String textAndKeyResult = data.toString();
      // Expected is now TEXTTOBEENRYPTEDSOMEKEY.
      expected = CryptoUtil.encrypt(plainText, key, conf);
      Assert.assertTrue(
          "encryption result must be same expected=" + expected + " actual="
              + textAndKeyResult, textAndKeyResult.contains(expected));
    } finally {
      // Cleared so that later calls to main in the same JVM do not pick up the dummy class.
      System.clearProperty("hadoop.security.crypto.implementation.class");
      System.setOut(oldPrintStream);
      System.setSecurityManager(oldSecurityManager);
    }
  }
}
