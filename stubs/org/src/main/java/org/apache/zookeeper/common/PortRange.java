// Stand-in for the ZooKeeper fork's PortRange (client white list port range), not in public ZooKeeper.
package org.apache.zookeeper.common;

/**
 * An inclusive range of ports.
 */
public class PortRange {
    private final int startPort;
    private final int endPort;

    public PortRange(int startPort, int endPort) {
        this.startPort = startPort;
        this.endPort = endPort;
    }

    public int getStartPort() {
        return startPort;
    }

    public int getEndPort() {
        return endPort;
    }

    public boolean isInTheRange(int port) {
        return port >= startPort && port <= endPort;
    }
}
