package org.apache.hive.common.util;

import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DBServiceUtils {
  private final static Log LOG = LogFactory.getLog(DBServiceUtils.class);
  /**
   * Wait before the single retry, 5000 ms.
   */
  private static final long JDBC_RETRY_SLEEP_TIME = 5 * 1000;
  /**
   * create DBService connection, retrying once after a failure
   */
  public static Connection createJDBCCOnnection(HiveConf conf) throws SQLException {
    if (null == conf) {
      LOG.error("The input conf is null.");
      throw new SQLException("The input conf is null.");
    }

    // get the user name and passwd of dbservice from the configuration file.
    String userName = conf.getVar(HiveConf.ConfVars.METASTORE_CONNECTION_USER_NAME);
    String url = HiveConf.getVar(conf, HiveConf.ConfVars.METASTORECONNECTURLKEY);
    // A null password (missing, or decoding failed) stops here, before any connection attempt.
    String password = getDBServicePasswd(conf);
    if (null == password) {
      LOG.error("Failed to get dbservice password.");
      throw new SQLException("Failed to get dbservice password.");
    }

    Properties props = new Properties();
    props.setProperty("user", userName);
    props.setProperty("password", password);

    // May set JVM-wide SSL system properties as a side effect before the connection is made.
    setSaslProperties(props, conf);

    try {
      return DriverManager.getConnection(url, props);
    } catch (Exception ex) {
      LOG.warn("Create connection failed and retry after 5000 milliseconds.", ex);
      try {
        // An interrupt ends the wait, restores the interrupt flag and skips the retry.
        Thread.sleep(JDBC_RETRY_SLEEP_TIME);
      } catch (InterruptedException e1) {
        Thread.currentThread().interrupt();
        throw new SQLException("Create connection failed and the retry wait was interrupted.", ex);
      }
      return DriverManager.getConnection(url, props);
    }
  }

  /**
   * set RDB SSL Properties
   */
  public static void setSaslProperties(Properties props, Configuration conf) {
    // set RDB SSL Properties
    boolean sslEnabled = HiveConf.getBoolVar(conf, HiveConf.ConfVars.METASTORE_RDB_SSL_ENABLED);
    // The trust store, key store and their passwords are JVM-wide system properties, so they apply
    // to every SSL connection in the process, not only this one.
    if (sslEnabled) {
      Properties systemProps = System.getProperties();
      systemProps.put("javax.net.ssl.trustStore", HiveConf.getVar(conf,
          HiveConf.ConfVars.METASTORE_RDB_CERT_TRUSTSTORE_PATH, ""));
      systemProps.put("javax.net.ssl.keyStore", HiveConf.getVar(conf,
          HiveConf.ConfVars.METASTORE_RDB_CERT_KEYSTORE_PATH, ""));

      // Passwords are decrypted only when decoding is enabled, otherwise used as configured.
      String trustStorePassword = null;
      String keyStorePassword = null;
      if (HiveConf.getBoolVar(conf, HiveConf.ConfVars.METASTORE_RDB_DECODE_ENABLE, false)) {
        trustStorePassword = dncryptedStr(HiveConf.getVar(conf,
            HiveConf.ConfVars.METASTORE_RDB_TRUST_STORE_PASSWORD));
        keyStorePassword = dncryptedStr(HiveConf.getVar(conf,
            HiveConf.ConfVars.METASTORE_RDB_KEY_STORE_PASSWORD));
      } else {
        trustStorePassword = HiveConf.getVar(conf,
            HiveConf.ConfVars.METASTORE_RDB_TRUST_STORE_PASSWORD);
        keyStorePassword = HiveConf.getVar(conf,
            HiveConf.ConfVars.METASTORE_RDB_KEY_STORE_PASSWORD);
      }

      // Properties.put throws on a null value, so a missing or undecodable store password is
      // reported here as an error.
      if (null == trustStorePassword || null == keyStorePassword) {
        LOG.error("Failed to get RDB SSL store password.");
        throw new IllegalStateException("Failed to get RDB SSL store password.");
      }
      systemProps.put("javax.net.ssl.trustStorePassword", trustStorePassword);
      systemProps.put("javax.net.ssl.keyStorePassword", keyStorePassword);
      System.setProperties(systemProps);

      try {
        // Fixed one-second pause after changing system properties; an interrupt ends it and the
        // interrupt flag is restored.
        Thread.sleep(1000);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
      // props may be null when only the system properties are wanted.
      if (null != props) {
        props.setProperty("ssl", "true");
      }
    }
  }

  /**
   * This method is used to obtain and, if enabled, decode the password.
   *
   * @param conf the conf to use.
   * @return the password. A null value is possible is the argument is bad or the
   * decryption fails.
   */
  public static String getDBServicePasswd(Configuration conf) {
    if (null == conf) {
      LOG.error("The input conf is null.");
      return null;
    }

    // When decoding is enabled the stored value is decrypted; a decrypt failure gives null, which
    // callers treat as an error.
    if (conf.getBoolean(HiveConf.ConfVars.METASTORE_CONNECTION_DECODE_ENABLE.varname, false)) {
      return dncryptedStr(conf.get(HiveConf.ConfVars.METASTOREPWD.varname));
    }

    return conf.get(HiveConf.ConfVars.METASTOREPWD.varname);
  }

  /**
   * decrypted string
   *
   * @param content The content to be decrypted
   */
  public static String dncryptedStr(String content) {
    if (null == content) {
      LOG.error("The input is null.");
      return null;
    }

    try {
      // Any decrypt failure is logged and turned into null.
      return CrypterUtil.decrypt(content);
    } catch (Exception ex) {
      LOG.error("Failed to decode.", ex);
      return null;
    }
  }

  /**
   * decrypted the pwd
   */
  public static String parseDncryptedPwd() {
    return dncryptedStr(getCertPwd());
  }

  /**
   * get the certKeystore password
   */
  public static String getCertPwd() {
    // Reads the first line of the file named by CERT_PWD_PATH and returns the text after the first
    // '='.
    String certKeyFilePath = System.getenv("CERT_PWD_PATH");
    if (null == certKeyFilePath) {
      LOG.error("The env \"CERT_PWD_PATH\" is null.");
      return null;
    }

    // get absolute file path with normalize
    try {
      certKeyFilePath = new File(certKeyFilePath.trim()).getCanonicalPath();
    } catch (IOException e) {
      LOG.error("Canonical path failed.", e);
      return null;
    }

    String certKeyStr = null;
    FileReader reader = null;
    BufferedReader buffReader = null;
    try {
      reader = new FileReader(certKeyFilePath);
      buffReader = new BufferedReader(reader);
      // Only the first line is used; an empty file gives "" and fails the '=' check below.
      certKeyStr = buffReader.readLine();

      if (certKeyStr == null) {
        certKeyStr = "";
      } else {
        // Trimmed, so a trailing space or newline does not end up in the key.
        certKeyStr = certKeyStr.trim();
      }

    } catch (IOException e) {
      /* ignore the exception, because it relate to password */
      LOG.error("Read certKey from file failed.");
      return null;
    } finally {
      if (null != buffReader) {
        try {
          buffReader.close();
        } catch (IOException e) {
          /* ignore the exception */
        }
      }

      if (null != reader) {
        try {
          reader.close();
        } catch (IOException e) {
          /* ignore the exception */
        }
      }
    }

    // the key is the part after the first '='
    int idx = certKeyStr.indexOf("=");
    // For "key=abc" idx is 3 and "abc" is returned; "key=" or a line without '=' gives null.
    if (-1 == idx || idx == (certKeyStr.length() - 1)) {
      LOG.error("The encrypted key does not contain '=' or '=' is the last char, = index: " + idx);
      return null;
    } else {
      LOG.info("get certKey successful");
    }

    return certKeyStr.substring(idx + 1);
  }

}
