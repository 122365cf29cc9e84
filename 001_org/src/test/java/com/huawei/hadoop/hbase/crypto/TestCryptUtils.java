/*
 * Checks that CryptUtils.getCryptoClass builds the class named by hbase.config.crypt.class,
 * whether it is set with setClass or as a class-name string. It also checks that the resulting
 * instance encrypts as expected. Each test gets a fresh HBase configuration from setUp.
 */
package com.huawei.hadoop.hbase.crypto;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/*
 * Test case for Encryption
 */
@Category(SmallTests.class)
public class TestCryptUtils {

  private static final Log LOG = LogFactory.getLog(TestCryptUtils.class);
  private static final String PASSWORD = "TestPasswd@123";
  private Configuration conf;

  @Before
  public void setUp() throws Exception{
    this.conf = HBaseConfiguration.create();
  }

  @Test
  public void testEncryptFunction() throws Exception {
    String encryptedPass = null;
    conf.setClass("hbase.config.crypt.class", DefaultAESCrypt.class,Crypt.class);
    encryptedPass = CryptUtils.getCryptoClass(conf).encrypt(PASSWORD);
    LOG.info("Encrypted password : " + encryptedPass);
    // Comparing against a second DefaultAESCrypt works because both use the same fixed key and IV,
    // so the same input yields the same ciphertext.
    Assert.assertEquals("my fail message", encryptedPass, new DefaultAESCrypt().encrypt(PASSWORD));
  }

  @Test
  public void testEncryptFunctionWithCustomCryptClass() throws Exception {
    // The class is set as a plain name string, which conf.getClass resolves when the crypt is
    // created.
    conf.set("hbase.config.crypt.class", CryptForTest.class.getName());

    Crypt crypt = CryptUtils.getCryptoClass(conf);
    if( null == crypt ){
      Assert.fail("Get CryptoClass did not return any crypt class");
    }
    if( !(crypt instanceof CryptForTest) ){
      Assert.fail("Invalid Crypt instance returned");
    }
    String encryptedPass = crypt.encrypt(PASSWORD);
    LOG.info("Encrypted password : " + encryptedPass);
    // CryptForTest returns this constant for any input.
    Assert.assertEquals("Encrypted password not as expected!",encryptedPass,"EncryptedPass");
  }
}
