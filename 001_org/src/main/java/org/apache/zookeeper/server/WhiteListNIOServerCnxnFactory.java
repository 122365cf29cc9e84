package org.apache.zookeeper.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.zookeeper.server.whitelist.CnxnWhiteListService;

/**
 * NIO connection factory that admits only the clients listed in the white list file named by
 * "connection.whitelist.file.path" in zoo.cfg (the system property
 * zookeeper.connection.whitelist.file.path), reloaded every
 * "connection.whitelist.refresh.interval" milliseconds. Without a file path every client is
 * admitted. Chosen with zookeeper.serverCnxnFactory.
 */
public class WhiteListNIOServerCnxnFactory extends NIOServerCnxnFactory {

    private CnxnWhiteListService whiteListService;

    @Override
    public void configure(InetSocketAddress addr, int maxcc, boolean secure) throws IOException {
        super.configure(addr, maxcc, secure);
        String path = System.getProperty("zookeeper.connection.whitelist.file.path");
        if (path != null) {
            whiteListService = new CnxnWhiteListService(path);
            long interval = Long.getLong("zookeeper.connection.whitelist.refresh.interval", 0L);
            if (interval > 0) {
                whiteListService.scheduleWhiteListUpdate(interval);
            }
        }
    }

    @Override
    protected NIOServerCnxn createConnection(SocketChannel sock, SelectionKey sk,
            SelectorThread selectorThread) throws IOException {
        InetSocketAddress remote = (InetSocketAddress) sock.socket().getRemoteSocketAddress();
        if (whiteListService != null && !whiteListService.isWhiteListAddress(
                remote.getAddress().getHostAddress(), remote.getPort())) {
            // The caller closes the socket on this exception.
            throw new IOException("Client " + remote + " is not in the connection white list");
        }
        return super.createConnection(sock, sk, selectorThread);
    }

    @Override
    public void shutdown() {
        if (whiteListService != null) {
            whiteListService.shutdown();
        }
        super.shutdown();
    }
}
