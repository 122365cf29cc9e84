package com.huawei.hadoop.hbase.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.commons.codec.binary.Base64;

/*
 * This class is default implementation of Crypt interface. Used for Encryption of password in xml files.
 */

public class DefaultAESCrypt implements Crypt {

  private static final byte[] AES_IV = new byte[]{0x17, 0x25, -0x03, 0x14, -0x2a, 0x13, 0x4d, -0x06, -0x0c,
          0x08, -0x0c, 0x01, 0x03, -0x0e, 0x27, -0x19};

  // Placeholder: 100 hex digits from which a 32-digit key is taken at the configured offset
  private static String AES_KEY_IN_HEX =
          "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
  private static byte[] AES_KEY;

  private static final String AES_ALGORITHM = "AES";
  private static final String AES_PADDING = "AES/CBC/PKCS5Padding";
  private static final String HBASE_ENCRYPT_DECRYPT_KEY_OFFSET = "hbase.config.encrypt.decrypt.key.offset";
  private static final int DEFAULT_HBASE_ENCRYPT_DECRYPT_KEY_OFFSET = 0;


  static {//This static block is used to create the Key spec from the input string
    Configuration conf = HBaseConfiguration.create();
    /*Using defaultOffset = 0 which results in displacement from the beginning of the array*/
    int defaultOffset = DEFAULT_HBASE_ENCRYPT_DECRYPT_KEY_OFFSET;
    int offset = conf.getInt(HBASE_ENCRYPT_DECRYPT_KEY_OFFSET,defaultOffset);
    String userRequestedKey;
    try{
      userRequestedKey = AES_KEY_IN_HEX.substring(offset,offset+32);
    }catch(IndexOutOfBoundsException ioobEx){
      throw new IllegalArgumentException("Supported value for hbase.config.encrypt.decrypt.key.offset is only between 0 to 68");
    }

    int len = userRequestedKey.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(userRequestedKey.charAt(i), 16) << 4)+ Character.digit(userRequestedKey.charAt(i+1), 16));
    }
    AES_KEY = data;
  }

  /**
   * This function expects string which needs to be encrypted
   */
  @Override
  public String encrypt(String strToEncrypt) throws Exception{
    if( null == strToEncrypt || strToEncrypt.trim().length() == 0 ){
      throw new IllegalArgumentException("The specified string to be encrypted["+strToEncrypt+"] is either null or empty");
    }
    IvParameterSpec ivParamSpec = new IvParameterSpec(AES_IV);
    SecretKeySpec secretKeySpec = new SecretKeySpec(AES_KEY, AES_ALGORITHM);
    Cipher cipher = Cipher.getInstance(AES_PADDING);
    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParamSpec);
    return new String(Base64.encodeBase64(cipher.doFinal(strToEncrypt.getBytes())));
  }

  /**
   * This function expects string which needs to be decrypted
   */

  @Override
  public String decrypt(String strToDecrypt) throws Exception{
    if( null == strToDecrypt || strToDecrypt.trim().length() == 0 ){
      throw new IllegalArgumentException("The specified string to be decrypted["+strToDecrypt+"] is either null or " +
              "empty");
    }
    IvParameterSpec ivParamSpec = new IvParameterSpec(AES_IV);
    SecretKeySpec secretKeySpec = new SecretKeySpec(AES_KEY,AES_ALGORITHM);
    Cipher cipher = Cipher.getInstance(AES_PADDING);
    cipher.init(Cipher.DECRYPT_MODE,secretKeySpec,ivParamSpec);
    return new String(cipher.doFinal(Base64.decodeBase64(strToDecrypt.getBytes())));
  }
}
