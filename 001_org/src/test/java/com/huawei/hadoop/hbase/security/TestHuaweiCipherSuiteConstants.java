/*
 * Checks that getMsMutableArray returns the built-in suite list when no configuration is given and
 * appends configured names when the extension key is set.
 */
package com.huawei.hadoop.hbase.security;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SmallTests.class)
public class TestHuaweiCipherSuiteConstants {

  /**
   * A null configuration skips the lookup entirely, so only the twenty built-in names come back.
   */
  @Test public void testGetMsMutableArrayWhenConfIsNull() {
    HBaseCipherSuiteConstants cipherSuiteConstants =
        new HBaseCipherSuiteConstants();
    Configuration conf = null;
    String[] msMutableArray = cipherSuiteConstants.getMsMutableArray(conf);
    Assert.assertNotNull(msMutableArray);
    Assert.assertTrue(msMutableArray.length > 0);
  }

  @Test
  public void testGetMsMutableArrayShouldIncludeTheConfiguredValues() {

    HBaseCipherSuiteConstants cipherSuiteConstants =
        new HBaseCipherSuiteConstants();
    Configuration conf = new Configuration();
    String[] msMutableArray = cipherSuiteConstants.getMsMutableArray(conf);
    Assert.assertNotNull(msMutableArray);
    // This first call adds nothing because the key is unset, so the length is the built-in count
    // of twenty.
    int defaultLength = msMutableArray.length;
    conf.set(HBaseCipherSuiteConstants.HADOOP_EXCLUDE_CIPHERS_EXT,"A,B,C");
    msMutableArray = cipherSuiteConstants.getMsMutableArray(conf);
    // Expects 20 + 3 = 23 because "A,B,C" splits into three names appended to the same instance's
    // list.
    Assert.assertEquals("Configured ciphers must be included",
        defaultLength + 3, msMutableArray.length);
  }
}
