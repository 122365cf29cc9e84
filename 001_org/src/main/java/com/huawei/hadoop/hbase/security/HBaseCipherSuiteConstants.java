/*
 * Builds a list of cipher suite names to exclude: twenty fixed RC4 and 3DES suites plus any
 * comma-separated names read from the configuration key below, returned as a fresh array.
 */
package com.huawei.hadoop.hbase.security;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.classification.InterfaceAudience;

/**
 * Class to hold the Huawei specific constants
 */

@InterfaceAudience.Private
public class HBaseCipherSuiteConstants {

  /**
   * Its value is split on commas without trimming, so "A, B" adds "A" and " B".
   */
  public static final String HADOOP_EXCLUDE_CIPHERS_EXT = "hadoop.exclude.ciphers.ext";

  /**
   * Instance state that getMsMutableArray appends to and never clears, so each call with the key
   * set adds the configured names again and later arrays keep growing.
   */
  private final ArrayList<String> msMutableArray = new ArrayList<>(
      Arrays.asList(
          "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
          "SSL_RSA_WITH_RC4_128_SHA",
          "SSL_RSA_WITH_RC4_128_MD5",
          "SSL_DH_anon_WITH_RC4_128_MD5",
          "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
          "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
          "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
          "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
          "TLS_ECDH_RSA_WITH_RC4_128_SHA",
          "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
          "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
          "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
          "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
          "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
          "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
          "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
          "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA",
          "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
          "TLS_KRB5_WITH_3DES_EDE_CBC_SHA",
          "TLS_KRB5_WITH_3DES_EDE_CBC_MD5"
      )
  );

  /**
   * @return a String array which can be exactly used to remove the unsupported
   * cipher suites for Kerberos and SSL
   */
  public String[] getMsMutableArray(Configuration conf) {
    // A null configuration, or one without the key, returns just the names already in the list.
    if (null != conf) {
      String excludeCiphers = conf.get(HADOOP_EXCLUDE_CIPHERS_EXT);
      if (null != excludeCiphers) {
        String[] ciphers = excludeCiphers.split(",");
        for (String cipher : ciphers) {
          msMutableArray.add(cipher);
        }
      }
    }
    // Sizing the array to the list lets toArray fill it in place instead of allocating another.
    String[] array = new String[msMutableArray.size()];
    msMutableArray.toArray(array);
    return array;
  }
}
