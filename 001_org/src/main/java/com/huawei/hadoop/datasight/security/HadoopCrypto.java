package com.huawei.hadoop.datasight.security;

import org.apache.hadoop.hbase.classification.InterfaceAudience;

@Deprecated
@InterfaceAudience.Public
public abstract interface HadoopCrypto {

  /**
   * This method provides implementation to encrypt the given plainTextPassword
   * 
   * @param plainTextPassword
   *          The string to be encrypted
   * @param plainTextKey
   *          The key to be used for encryption
   * @return string representation of encrypted output in Base64 format
   */

  public String encrypt(String plainTextPassword, String plainTextKey) throws Exception;

  /**
   * This method provides implementation to decrypt the given cipherText
   * 
   * @param cipherText
   *         The string to be decrypted
   * @param plainTextKey
   *         The key to be used for decryption
   * @return string representation of decrypted output
   */

  public String decrypt(String cipherText, String plainTextKey) throws Exception;

}
