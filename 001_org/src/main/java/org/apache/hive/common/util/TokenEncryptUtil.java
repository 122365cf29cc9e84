/*
 * Helpers that pass a decrypted password from Hive to jobs. They check whether the current thread
 * belongs to HiveServer2, put the password into Spark properties or into job credentials, and read
 * it back from credentials by token kind. When Hadoop security is on, the password is encrypted
 * with a given secret or with the HDFS delegation token. In credentials, the value travels in the
 * service field of a bare token whose kind is the table name. A further helper drops fs secret-key
 * entries from a configuration map.
 */
package org.apache.hive.common.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkEnv;

public class TokenEncryptUtil {

	public static String SECRET_KEY = ".secret.key";
	public static String RDB_SECRET_KEY = ".qubit.sql.dbcp.password.decrypt";
	protected final transient static Log LOG = LogFactory.getLog(TokenEncryptUtil.class);

	public static boolean isMapJoinThread() {
		boolean isMapJoin = false;
		// Walks the current thread's stack and returns true if any frame's class name contains
		// "MapredLocalTask".
		StackTraceElement[] stacks = (new Throwable()).getStackTrace();
		for (StackTraceElement stack : stacks) {
			if (stack.getClassName().contains("MapredLocalTask")) {
				isMapJoin = true;
				break;
			}
		}
		return isMapJoin;
	}
	
	
	public static boolean isInHiveServer() {
		String threadName = Thread.currentThread().getName();
		// Thread names are matched by substring against the two HiveServer2 pools, with the stack
		// check as the fallback.
		return threadName.contains("HiveServer2-Handler-Pool")
				|| threadName.contains("HiveServer2-Background-Pool")
				|| isMapJoinThread();
	}
	
	
	public static SparkConf getSparkEnvConf() {
		// Reads the SparkConf of the current SparkEnv, so a Spark environment must already exist
		// in this JVM.
		return SparkEnv.get().conf();
	}

	public static void addToSparkConf(Properties allProps, String secret,
			String tableName, String decrypted) {
		// The key is "spark." plus the table name; the value is encrypted with the secret only
		// when Hadoop security is enabled.
		if (UserGroupInformation.isSecurityEnabled()) {
			allProps.put("spark." + tableName, EncryptDecryptUtil.encrypt(decrypted, secret));
		} else {
			allProps.put("spark." + tableName, decrypted);
		}

	}
	
	public static String extractHDFSToken(Credentials credentials) throws IOException {
		String hdfsToken = "";
		// Every token is scanned, so if several HDFS delegation tokens exist the last one seen
		// wins.
		Iterator<Token<?extends TokenIdentifier>> iterator = credentials.getAllTokens().iterator();
		while (iterator.hasNext()) {
			Token<?extends TokenIdentifier>	 token = iterator.next();
			if ("HDFS_DELEGATION_TOKEN".equals(token.getKind().toString())) {
				hdfsToken = token.encodeToUrlString();
			}
		}
		return hdfsToken;
	}

	public static void addToCredentials(Credentials credentials, String secretTokenKind,
			String secrectKey) {
		// A bare token without identifier or password; kind and alias are both secretTokenKind,
		// and the value is carried in the service field. Adding again under the same alias
		// replaces the earlier token.
		Token token = new Token();
		token.setKind(new Text(secretTokenKind));
		token.setService(new Text(secrectKey));
		credentials.addToken(new Text(secretTokenKind), token);
	}

	public static void addToCredentialsIfRequired(JobConf jobConf, String tableName,
			String decrypted) throws IOException {
		String tokenEncryptedPwd = "";
		if (UserGroupInformation.isSecurityEnabled()) {
			String hdfsToken = extractHDFSToken(jobConf.getCredentials());
			// The encryption key is the URL-safe string form of the HDFS delegation token; a null
			// result becomes an IOException.
			tokenEncryptedPwd = EncryptDecryptUtil.encrypt(decrypted, hdfsToken);

			if (tokenEncryptedPwd == null) {
				throw new IOException("Encrypt hdfsToken Failed.");
			}
		} else {
			tokenEncryptedPwd = decrypted;
		}
		// The table name serves as the token kind, so extractSecretToken with that table name
		// returns this value.
		addToCredentials(jobConf.getCredentials(), tableName, tokenEncryptedPwd);
	}

	
	public static String extractSecretToken(Credentials credentials, String secretTokenKind)
			throws IOException {
		// Returns an empty string when no token has that kind; if several do, the last one seen
		// wins.
		String secretKey = "";
		Iterator<Token<?extends TokenIdentifier>> iterator = credentials.getAllTokens().iterator();

		while (iterator.hasNext()) {
			Token<?extends TokenIdentifier> token = iterator.next();

			if (secretTokenKind.equals(token.getKind().toString())) {
				secretKey = token.getService().toString();
			}
		}
		return secretKey;
	}

	public static void excludeHadoopSecretConf(Map<String, String> map) {
		
		// Matches keys that start with "fs" and end with "secret.key"; for example,
		// "fs.s3a.secret.key" is removed and "hadoop.secret.key" is kept.
		Pattern p = Pattern.compile("^(fs).*secret.key$");
		
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			Matcher m = p.matcher(key);
			if (m.find()) {
				// Removing through the iterator avoids a ConcurrentModificationException, but the
				// map has to support removal.
				it.remove();
				LOG.debug("Exclude Hadoop configuration: " + key);
			}			
		}
	}

}
