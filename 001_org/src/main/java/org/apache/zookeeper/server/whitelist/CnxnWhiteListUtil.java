package org.apache.zookeeper.server.whitelist;

import org.apache.zookeeper.common.PortRange;

/**
 * Helper class for white list operations.
 */
public class CnxnWhiteListUtil {

    /**
     * Parses the port range and return start and end port. It ensures that
     * endPort will be maximum of startPort
     * 
     * @param portRange
     * @return PortRange
     * @throws IllegalArgumentException
     *             if port range does not match any of the given format.
     * 
     *             <pre>
     *  portRange = startPort ":" endPort | portRange = startPort
     *  startPort = Number
     *  endPort = Number
     *            </pre>
     * 
     *             white list port range number can range from 1024 to 65535.
     */
    public static PortRange getPortRange(String portRange) {
        if (portRange.length() == 0) {
            throw new IllegalArgumentException("Empty port range");
        }

        // "1024:2048:3000" gives three parts and is rejected. Since the string is not empty, split
        // never returns zero parts here.
        String[] ports = portRange.split(":");

        if (ports.length < 1 || ports.length > 2) {
            throw new IllegalArgumentException("Invalid port range format:" + portRange);
        }

        int startPort = validatePort(ports[0]);

        // A single number stands for a one-port range, for example "5000" gives 5000 to 5000.
        int endPort = startPort;

        if (ports.length == 2) {
            endPort = validatePort(ports[1]);
        }

        // Equal ports are allowed; only a reversed range is rejected.
        if (startPort > endPort) {
            throw new IllegalArgumentException("start port " + startPort + " is greater than end port " + endPort);
        }

        return new PortRange(startPort, endPort);
    }

    private static int validatePort(String port) {
        int portInt = -1;
        try {
            portInt = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("port can not be parsed to int:" + port);
        }

        // Both ends of a range must fall within 1024 to 65535 inclusive.
        if (portInt < 1024 || portInt > 65535) {
            throw new IllegalArgumentException("port out of range:" + portInt);
        }

        return portInt;
    }

}
