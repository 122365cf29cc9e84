package com.huawei.hadoop.datasight.security;

import java.io.IOException;

import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Util class to do crypto operations.
 *
 */

@InterfaceAudience.Public
@Deprecated
public final class CryptoUtil {

  private static final Log LOG = LogFactory.getLog(CryptoUtil.class);

  private CryptoUtil() {

  }

  /**
   * This is used to get the implementation class information which has to be
   * given by user
   * 
   * @param conf
   *          reference to Configuration instance
   * @return instance of the configured crypto implementation
   */

  @SuppressWarnings("unchecked")
  public static HadoopCrypto getCryptoClass(Configuration conf) {

    conf.addResource("core-site.xml");
    conf.addResource("hbase-site.xml");

    String cryptoClassName =
        conf.get("hadoop.security.crypto.implementation.class", null);
    if (cryptoClassName == null) {
      throw new HadoopIllegalArgumentException(
          "hadoop.security.crypto.implementation.class is not configured");
    }

    Class<? extends HadoopCrypto> cryptoClazz =
        conf.getClass("hadoop.security.crypto.implementation.class", null,
                HadoopCrypto.class);

    return ReflectionUtils.newInstance(cryptoClazz, conf);
  }

  /**
   * This method provides implementation to encrypt the given text
   * 
   * @param plainText
   *          The string to be encrypted
   * @param key
   *          The key to be used for encryption
   * @param conf
   *          reference to Configuration instance
   * @return string representation of encrypted output in Base64 format
   * @throws IOException
   */

  public static String encrypt(String plainText, String key,
      Configuration conf) throws IOException {

    LOG.debug("Encrypting text.");

    String encryptedText = null;
    try {

      HadoopCrypto cryptoClass = getCryptoClass(conf);
      encryptedText = cryptoClass.encrypt(plainText, key);
    } catch (Exception e) {
      throw new IOException("Text encryption failed");
    }

    return encryptedText;
  }

  /**
   * This method provides implementation to decrypt the given text
   * 
   * @param cipherText
   *          The string to be decrypted
   * @param key
   *          The key to be used for decryption
   * @param conf
   *          reference to Configuration instance
   * @return string representation of decrypted output
   * @throws IOException
   */

  public static String decrypt(String cipherText, String key,
      Configuration conf) throws IOException {

    LOG.debug("Decrypting text.");

    String decryptedText = null;
    try {
      HadoopCrypto cryptoClass = getCryptoClass(conf);
      decryptedText = cryptoClass.decrypt(cipherText, key);
    } catch (Exception e) {
      throw new IOException("Text decryption failed");
    }
    return decryptedText;
  }

  /**
   * 
   * @param args
   *          : valid args are [plainText , key]
   * @throws Exception
   */

  public static void main(String[] args) throws Exception {
    if(args.length == 0) {
      System.out.println("Invalid number of argument. Args : <plainText> <key>");
      System.exit(-1);
    }

    String encryptedText = null;
    Configuration conf = new Configuration(false);
    String encryptImptClass = System.getProperty("hadoop.security.crypto.implementation.class");
    if(encryptImptClass != null) {
      conf.set("hadoop.security.crypto.implementation.class", encryptImptClass);
    }

    if(args.length == 2) {
      encryptedText = encrypt(args[0], args[1], conf);
    } else {
      encryptedText = encrypt(args[0], null ,conf);
    }
    System.out.println("Encrypted text : " + encryptedText);
  }
}
