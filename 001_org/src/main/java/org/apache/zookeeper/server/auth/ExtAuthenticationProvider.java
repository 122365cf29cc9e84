package org.apache.zookeeper.server.auth;

/**
 * This interface is used for pluggable authentication for ZooKeeper server.
 */
public interface ExtAuthenticationProvider extends AuthenticationProvider {
    /**
     * This method is used to retrieve the userName associated with an id
     * 
     * @param ak the authenticated id
     * @return userName associated with the id
     */
    String getUserName(String ak);
}
