/*
 * Resolves the Crypt implementation named in the configuration. When run from the command line, it
 * prints the encryption of the first plain argument.
 */
package com.huawei.hadoop.hbase.crypto;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.ReflectionUtils;

/*
 * This Util Class can be used to get the encrypted password
 */

final class CryptUtils {

  private CryptUtils() {

  }

  /**
   *  utility method to get configured crypt class
   */
  public static Crypt getCryptoClass(Configuration conf){
    // The class comes from hbase.config.crypt.class and is checked against Crypt.
    // ReflectionUtils.newInstance also hands conf to it if it is Configurable.
    Class<? extends Crypt> cryptClass = conf.getClass("hbase.config.crypt.class",null,Crypt.class);
    return ReflectionUtils.newInstance(cryptClass, conf);
  }

  public static void main(String[] args) throws Exception {
    Configuration conf = HBaseConfiguration.create();
    // GenericOptionsParser applies Hadoop generic options such as -D to conf, so the crypt class
    // can be chosen on the command line; only the remaining arguments are kept.
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    String encryptedPass = null;
    if (otherArgs.length < 1) {
      System.err.println("Number of argument is zero. Please pass the argument which is to be encrypted");
      System.exit(-1);
    }
    encryptedPass = getCryptoClass(conf).encrypt(otherArgs[0]);
    System.out.println("Encrypted password : " + encryptedPass);
    System.exit(0);
  }

}
