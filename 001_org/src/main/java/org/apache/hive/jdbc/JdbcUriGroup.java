package org.apache.hive.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

public class JdbcUriGroup {
    private ArrayList<JdbcUri> uris = new ArrayList();
    private boolean isHAMode;
    private int index;
    private int currentUriIndex;
    private long timeout;

    private void parseUri(String uri) throws SQLException {
        String[] parts = uri.split("/");
        String[] hostports = parts[2].split(",");
        String prefix = parts[0] + "//";//jdbc:hive2://
        String databaseName;
        if (parts.length > 3) {
            databaseName = parts[3].split(";")[0];
        } else {
            databaseName = "default";//database name
        }

        String[] principals = null;
        String others = "";
        for (String part : uri.split(";")) {
            if (part.startsWith("principal=")) {
                principals = part.substring("principal=".length()).split(",");
                // others keeps everything from the first ';' after "principal=" onward, so every
                // generated URI gets the same trailing options.
                if (uri.indexOf(";", uri.indexOf("principal=")) > 0) {
                    others = uri.substring(uri.indexOf(";", uri.indexOf("principal=")));
                }
                break;
            }
        }

        for (int i = 0; i < hostports.length; i++) {
            String hp = hostports[i];
            String[] hostport = hp.split(":");
            String host = hostport[0];
            // Used when a host has no ":port" or the port does not parse.
            int port = 10000;
            try {
                port = Integer.parseInt(hostport[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String singleUri = String.format("%s%s:%d/%s", prefix, host,port,databaseName);
            if (principals != null)
                singleUri += (";principal=" + principals[i]);
            singleUri+=others;
            uris.add(new JdbcUri(singleUri));
            // Shuffling runs after every add, so the final list order is random and uris no longer
            // lines up with hostports or principals order.
            Collections.shuffle(uris);
        }
    }

    public JdbcUriGroup(String uri, long timeout) throws SQLException {
        parseUri(uri);
        this.timeout = timeout;
        // A single host disables failover, and fetchUri then always returns that one URI.
        isHAMode = uris.size() > 1;
        index = 0;
        currentUriIndex = -1;
    }

    public String fetchUri() {
        if (!isHAMode) {
            return uris.get(index).uri;
        } else {
            String uri = null;
            long currTime = System.currentTimeMillis();
            for (int tryCnt = 0;
                 tryCnt < uris.size() && uri == null;
                 tryCnt++) {
                JdbcUri jdbcUri = uris.get(index);
                if (jdbcUri.isAvailable) {
                    uri = jdbcUri.uri;
                } else {
                    // A failed URI is retried once more than timeout milliseconds have passed
                    // since it was last handed out.
                    if (currTime - jdbcUri.lastConnectionTime > timeout)    //超过timeout时间的，重新连
                        uri = jdbcUri.uri;
                }
                if (uri != null) {
                    jdbcUri.isAvailable = true;
                    currentUriIndex = index;
                    jdbcUri.lastConnectionTime = currTime;
                    jdbcUri.connectionTimes++;
                }
                // Round-robin: the next call starts after the URI just examined, wrapping at the
                // list end.
                index = (index + 1) % uris.size();
            }
            // Null return means every URI is unavailable and still inside its timeout.
            if (uri == null)
                currentUriIndex = -1;
            return uri;
        }
    }

    public void markCurrentUriFailure(Exception e) {
        // Only valid after a fetchUri call in HA mode that returned a URI; otherwise
        // currentUriIndex is -1.
        if (currentUriIndex < 0) {
            throw new RuntimeException("No uri has been choosen this time.");
        } else {
            uris.get(currentUriIndex).failedTimes++;
            uris.get(currentUriIndex).isAvailable = false;
            uris.get(currentUriIndex).ex = e;
        }
    }

    public String getAllFailureException() {
        StringBuffer sb = new StringBuffer();
        for (JdbcUri ug : uris) {
            // Assumes every URI has a recorded failure; a URI with no ex throws
            // NullPointerException here.
            sb.append(String.format("Connect %s : %s%n",ug.uri,ug.ex.getMessage()));
        }
        return sb.toString();
    }

    public boolean isHAMode() {
        return isHAMode;
    }
    public static void main(String[] argv) throws SQLException {
        JdbcUriGroup jdbc = new JdbcUriGroup("jdbc:hive2://172.16.1.1:10000,172.16.1.2:10000,172.16.1.3:10000,172.16.1.4:10000/default", 1000);
        for (int i=0;i<100;i++){
            System.out.println(jdbc.fetchUri());
        }
    }

}
