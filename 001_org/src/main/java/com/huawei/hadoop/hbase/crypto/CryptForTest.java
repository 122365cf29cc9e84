package com.huawei.hadoop.hbase.crypto;

/*
 * This class is dummy implementation of Crypt interface
 */
public class CryptForTest implements Crypt {

  @Override
  public String encrypt(String strToEncrypt) throws Exception {

    return "EncryptedPass";
  }

  @Override
  public String decrypt(String strtoDecrypt) throws Exception {

    return "password";
  }
}
