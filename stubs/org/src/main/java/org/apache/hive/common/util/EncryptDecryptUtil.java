// Stand-in for the Hive fork's EncryptDecryptUtil (encrypts a secret with a key such as a delegation token), not in public Hive.
package org.apache.hive.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES/CBC with a key taken from the SHA-256 of the given key text and a random IV written before
 * the cipher text; the result is Base64. Returns null when encryption fails.
 */
public final class EncryptDecryptUtil {

  private EncryptDecryptUtil() {
  }

  public static String encrypt(String plain, String key) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"),
          new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
      byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
      System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
      return Base64.encodeBase64String(out);
    } catch (Exception e) {
      return null;
    }
  }
}
