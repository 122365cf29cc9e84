/*
 * A JDBC driver type whose entire behavior is inherited from HiveDriver.
 */
package io.zennenex.jdbc;

import org.apache.hive.jdbc.HiveDriver;

public class InceptorDriver extends HiveDriver{
}
