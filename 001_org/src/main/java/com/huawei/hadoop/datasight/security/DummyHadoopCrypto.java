/*
 * Encrypts by appending the key, when it is not null, to the text and upper-casing the result, so
 * "ab" with key "k" gives "ABK". Decrypt always throws.
 */
package com.huawei.hadoop.datasight.security;

class DummyHadoopCrypto implements HadoopCrypto {

  @Override
  public String encrypt(String plainText, String key) throws Exception {
    StringBuffer buffer = new StringBuffer("");
    if(plainText != null) {
      buffer.append(plainText);
    }
    if(key != null) {
      buffer.append(key);
    }
    return buffer.toString().toUpperCase();
  }

  @Override
  public String decrypt(String cipherText, String key) throws Exception {
    throw new Exception("Not yet Implemented");
  }

}
