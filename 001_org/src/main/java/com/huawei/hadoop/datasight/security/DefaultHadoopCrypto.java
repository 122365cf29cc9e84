/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding, with the cipher bytes
 * carried as Base64 text. Each call validates its input, builds the key with getKey and the IV
 * from aesIV, and runs one doFinal on a new Cipher, so no state changes between calls.
 */
package com.huawei.hadoop.datasight.security;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 
 * This class provides implementation to encrypt/decrypt the input text using
 * AES/CBC psuedo random function/
 * 
 */

public class DefaultHadoopCrypto implements HadoopCrypto {

  /**
   * CBC needs exactly one 16-byte AES block as IV. The same array serves both directions, so
   * decrypt only recovers text that encrypt produced here.
   */
  private final byte[] aesIV = {23, 37, -3, 20, -42, 19, 77, -6,
      -12, 8, -12, 1, 3, -14, 39, -25};
  private static final String AES_ALGORITHM = "AES";
  private static final String AES_PADDING = "AES/CBC/PKCS5Padding";

  /**
   * Sixteen ASCII characters encode to the 16 bytes of an AES-128 key. A null key, or any other
   * character count, is rejected before a cipher is built.
   */
  private byte[] getKey(String plainTextKey) {
    byte[] keyBytes = null;
    if (null != plainTextKey) {
      if (plainTextKey.length() != 16) {
        throw new IllegalArgumentException(
            "Key length should be 16 character");
      }
      keyBytes = plainTextKey.getBytes(Charset.forName("UTF-8"));
    } else {
      throw new IllegalArgumentException(
          "Key has to be passed explicitely");
    }
    return keyBytes;
  }

  @Override
  public String encrypt(String plainTextPassword, String plainTextKey)
      throws Exception {

    // Whitespace-only text is rejected along with null and empty text.
    if (null == plainTextPassword || plainTextPassword.trim().length() == 0) {
      throw new IllegalArgumentException(
          "The specified string to be encrypted["
          + plainTextPassword + "] is either null or empty");
    }

    IvParameterSpec ivParamSpec = new IvParameterSpec(aesIV);
    SecretKeySpec secretKeySpec = new SecretKeySpec(
        getKey(plainTextKey), AES_ALGORITHM);
    Cipher cipher = Cipher.getInstance(AES_PADDING);
    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParamSpec);

    // The UTF-8 bytes are padded up to a multiple of 16, so a 10-byte text becomes one 16-byte
    // block, which is 24 Base64 characters.
    return new String(Base64.encodeBase64(cipher.doFinal(plainTextPassword
        .getBytes(Charset.forName("UTF-8")))), Charset.forName("UTF-8"));
  }

  @Override
  public String decrypt(String cipherText, String plainTextKey)
      throws Exception {

    if (null == cipherText || cipherText.trim().length() == 0) {
      throw new IllegalArgumentException(
          "The specified string to be decrypted[" + cipherText
          + "] is either null or empty");
    }
    IvParameterSpec ivParamSpec = new IvParameterSpec(aesIV);
    SecretKeySpec secretKeySpec = new SecretKeySpec(
        getKey(plainTextKey), AES_ALGORITHM);
    Cipher cipher = Cipher.getInstance(AES_PADDING);
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParamSpec);

    // Reverses encrypt: Base64 decoding gives the cipher bytes and doFinal strips the padding.
    return new String(cipher.doFinal(Base64.decodeBase64(cipherText
        .getBytes(Charset.forName("UTF-8")))), Charset.forName("UTF-8"));
  }

}
