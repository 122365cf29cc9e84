// Stand-in for the ZooKeeper fork's Crypt interface (decrypts configured passwords), not in public ZooKeeper.
package com.huawei.zookeeper.common.crypto;

/**
 * Decrypts a password taken from the ZooKeeper configuration.
 */
public interface Crypt {
    String decrypt(String cipherText) throws Exception;
}
