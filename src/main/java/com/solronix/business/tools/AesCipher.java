/*
 * Encrypts and decrypts strings with AES under a 128-bit key derived from a seed string, and
 * exchanges ciphertext as uppercase hex. encrypt derives the key, encrypts the text's
 * default-charset bytes and hex-encodes the result. decrypt reverses each step. Both ends must
 * therefore use the same seed, the same key-derivation branch and the same provider default for
 * the "AES" transformation.
 */
package com.solronix.business.tools;

import android.os.Build;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密
 */
public class AesCipher {

    /**
     * 加密
     * @param content 用于生成密钥的种子
     * @param passwd 需要加密的内容
     * @return 十六进制密文
     */
    public static String encrypt(String content, String passwd) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = AesCipher.deriveKey(content.getBytes());
        byte[] encrypted = AesCipher.aesEncrypt(keyBytes, passwd.getBytes());
        return bytesToHex(encrypted);
    }

    /**
     * 解密
     * @param content 用于生成密钥的种子
     * @param passwd 十六进制密文
     * @return 解密后的明文
     */
    public static String decrypt(String content, String passwd) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = AesCipher.deriveKey(content.getBytes());
        byte[] decrypted =  AesCipher.aesDecrypt(keyBytes, AesCipher.hexToBytes(passwd));
        return new String(decrypted);
    }

    /**
     * Both branches return a 16-byte key that depends only on the seed bytes. On API 17 and up it
     * is a digest prefix. Below that, a SHA1PRNG seeded before it produces any output drives
     * KeyGenerator.
     */
    private static byte[] deriveKey(byte[] content) throws NoSuchAlgorithmException, NoSuchProviderException {
        if(Build.VERSION.SDK_INT >= 17) {
            // SHA1PRNG of the "Crypto" provider, which gave the same key for the same seed, is
            // gone from Android 7: the key is the first 16 bytes of the seed's SHA-256.
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(content), 16);
        }
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(content);
        keyGen.init(128, random);
        SecretKey key = keyGen.generateKey();
        return key.getEncoded();
    }

    private static byte[] aesEncrypt(byte[] raw, byte[] content) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // Plain "AES" leaves the mode and padding to the provider's default. aesDecrypt must
        // resolve the same default to read this output.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(content);
        return encrypted;
    }

    private static byte[] aesDecrypt(byte[] raw, byte[] content) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(content);
        return decrypted;
    }


    public static byte[] hexToBytes(String source) {
        // Each byte takes two hex digits, and an odd trailing digit is dropped: "ABC" gives the
        // single byte 0xAB. A non-hex pair makes Integer.valueOf throw NumberFormatException.
        byte[] sourceBytes = new byte[source.length() / 2];
        for (int i = 0; i < sourceBytes.length; i++) {
            // Integer.valueOf gives 0 to 255, and the byte cast wraps values above 127, so "FF"
            // becomes -1.
            sourceBytes[i] = (byte) Integer.valueOf(source.substring(i * 2, i * 2 + 2), 16).intValue();
        }
        return sourceBytes;
    }

    public static String bytesToHex(byte[] bytes) {

        // Null input gives an empty string rather than an exception.
        if (bytes == null) return "";

        final String hex = "0123456789ABCDEF";

        StringBuffer buf = new StringBuffer(bytes.length * 2);

        for (int j = 0; j < bytes.length; ++j) {
            appendHexByte(buf, hex, bytes[j]);
        }

        return buf.toString();
    }

    private static void appendHexByte(StringBuffer buf, String hex, byte b) {
        // Masking after the shift keeps a negative byte's sign bits out of the index, so -1 (0xFF)
        // becomes "FF" and 0x0A becomes "0A".
        buf.append(hex.charAt((b >> 4) & 0x0f)).append(hex.charAt(b & 0x0f));
    }
}
