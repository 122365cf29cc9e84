// Stand-in for the ZooKeeper fork's client AuthInfoProvider SPI, not in public ZooKeeper.
package org.apache.zookeeper;

/**
 * Supplies the scheme and data a client authenticates with.
 */
public interface AuthInfoProvider {
    String getAuthScheme();

    byte[] getAuthData();
}
