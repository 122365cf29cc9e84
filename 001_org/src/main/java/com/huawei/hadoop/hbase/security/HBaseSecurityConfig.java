/*
 * Holds configuration key names and their defaults as static constants; the private constructor
 * keeps the class from being instantiated.
 */
package com.huawei.hadoop.hbase.security;

import org.apache.hadoop.hbase.classification.InterfaceAudience;

/**
 * Class to hold the Huawei specific constants
 */

@InterfaceAudience.Private
public final class HBaseSecurityConfig {

  private HBaseSecurityConfig() {
  }

  /**
   * Huawei Key in configuration to provide the crypto implementation class name
   */
  public static final String
      HADOOP_SECURITY_CRYPTO_IMPLEMENTAION_CLASS =
      "hadoop.security.crypto.implementation.class";


  public static final String HADOOP_HTTP_REQUEST_MAX_THREADPOOL_SIZE_KEY =
      "hadoop.http.request.max.threadpool.size";

  /**
   * Default paired with the thread pool size key above.
   */
  public static final int HADOOP_HTTP_REQUEST_MAX_THREADPOOL_SIZE_DEFAULT = 100;

  public static final String HADOOP_HTTP_MAX_FORMCONTENT_SIZE_KEY =
      "hadoop.http.max.formcontent.size";

  public static final int HADOOP_HTTP_MAX_FORMCONTENT_SIZE_DEFAULT = 200000;

  public static final String SSL_ENABLED_PROTOCOLS = "hadoop.ssl.enabled.protocols";

  /**
   * Default for the key above, a comma-separated list of four protocol names.
   */
  public static final String DEFAULT_SSL_ENABLED_PROTOCOLS = "TLSv1,SSLv2Hello,TLSv1.1,TLSv1.2";

  public static final String HADOOP_WEB_UI_TIMEOUT = "hadoop.web.ui.timeout";

  /**
   * Written as 15 * 60, which evaluates to 900.
   */
  public static final int DEFAULT_HADOOP_WEB_UI_TIMEOUT = 15 * 60;


}
