package com.huawei.zookeeper.common.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * The class to encrypt / decrypt the password
 *
 * Zookeeper implementation of encrypt / decrypt
 *
 */
public class TestCrypt implements Crypt {

    private static final byte[] AES_IV = new byte[] { 23, 37, -3, 20, -42, 19,
            77, -6, -12, 8, -12, 1, 3, -14, 39, -25 };

    // This is the AES key in hex
    private static String AES_KEY_IN_HEX =
            "01234567890123456789012345678901234567890123456789012345678901234567"
                    + "89012345678901234567890123456789";

    private static byte [] AES_KEY;

    private static final String AES_ALGORITHM = "AES";

    private static final String AES_PADDING = "AES/CBC/PKCS5Padding";

    public static final String ENCRYPT_DECRYPT_KEY_OFFSET = "zookeeeper.config.encrypt.decrypt.key.offset";

    static {
        /**
         * The AES key is the 32 hex characters of AES_KEY_IN_HEX starting
         * at the user provided offset (0 by default).
         */
        int keyOffset = 0;
        String offset = System.getProperty(ENCRYPT_DECRYPT_KEY_OFFSET);
        if (offset != null && !offset.isEmpty()) {
            keyOffset = (Integer.valueOf(offset.trim()));
        }

        String userRequestedKey;
        try {
            userRequestedKey = AES_KEY_IN_HEX.substring(keyOffset, keyOffset + 32);
        }catch(IndexOutOfBoundsException e){
            throw new IllegalArgumentException("Supported value for " + ENCRYPT_DECRYPT_KEY_OFFSET + " is only between 0 to 68");
        }
        int len = userRequestedKey.length();
        byte [] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(userRequestedKey.charAt(i),
                    16) << 4) + Character.digit(
                    userRequestedKey.charAt(i + 1), 16));
        }
        AES_KEY = data;
    }

    /**
     * @param plainText -
     *            pass phrase
     * @return the encrypted password in string
     * @throws java.lang.Exception
     *             - if any exception occurs, it will throw Exception and need to
     *             be handled by the caller
     */
    public String encrypt(String plainText) throws Exception {
        if (null == plainText || plainText.trim().length() == 0) {
            throw new IllegalArgumentException("The specified string to be encrypted[" + plainText + "] is either null or empty");
        }

        IvParameterSpec ivParamSpec = new IvParameterSpec(AES_IV);
        SecretKeySpec secretKeySpec = new SecretKeySpec(AES_KEY, AES_ALGORITHM);

        Cipher cipher = Cipher.getInstance(AES_PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParamSpec);

        // Note: Any exception may occur during the process
        return new String(Base64.encodeBase64(cipher.doFinal(plainText.getBytes())));
    }

    /**
     * @param cipherText - cipher text
     * @return Decrypted string
     * @throws java.lang.Exception - if any exception occurs, it will throws Exception and need to be handled by the caller
     */
    @Override
    public String decrypt(String cipherText) throws Exception {
        if (null == cipherText || cipherText.trim().length() == 0) {
            throw new IllegalArgumentException("The specified string to be decrypted[" + cipherText + "] is either null or empty");
        }

        IvParameterSpec ivParamSpec = new IvParameterSpec(AES_IV);
        SecretKeySpec secretKeySpec = new SecretKeySpec(AES_KEY, AES_ALGORITHM);

        Cipher cipher = Cipher.getInstance(AES_PADDING);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParamSpec);

        // Note: Any exception may occur during the process
        return new String(cipher.doFinal(Base64.decodeBase64(cipherText.getBytes())));
    }
}
