package com.huawei.hadoop.hbase.crypto;

import org.apache.hadoop.classification.InterfaceAudience;

/**
 * This interface is to be implemented by any one who wants to have
 * new implementations of encrypt and decrypt functions
 */
@InterfaceAudience.Private
public interface Crypt {

  /**
   *
   * The return type of encrypt function is String
   * @param strToEncrypt
   * @return This function should return a string representation of
   * the encrypted data
   */
  public String encrypt(String strToEncrypt) throws Exception;



  /**
   * This decrypt function 's input parameter is string representation of encrypted data
   * @param strtoDecrypt the encoded string which needs to be decrypted
   * @return This function should return decrypted string
   */
  public String decrypt(String strtoDecrypt) throws Exception;

}
