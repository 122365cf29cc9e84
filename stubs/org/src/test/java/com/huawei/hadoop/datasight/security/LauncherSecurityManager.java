// Stand-in for the fork's LauncherSecurityManager, here HBase's public test one under the package TestCryptoUtil uses.
package com.huawei.hadoop.datasight.security;

public class LauncherSecurityManager extends org.apache.hadoop.hbase.util.LauncherSecurityManager {
}
