/*
 * Encrypts and decrypts short strings with Blowfish in ECB mode without library padding, padding
 * the key and the plaintext itself. Both are filled up to a multiple of 8 bytes with a
 * PKCS#7-style fill, which is skipped when the length is already a multiple of 8. Decryption
 * strips the fill again by reading the last byte, and encryptToHex chains encrypt with bytesToHex
 * to produce text.
 */
package com.brimeza.plugin.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Blowfish {
    private static final String ALGORITHM = "Blowfish/ECB/NoPadding";

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so 0x3C gives "3C"; masking
     * with 0xFF maps negative bytes into 0..255 before indexing.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    public static String decrypt(String keyString, byte[] data) throws GeneralSecurityException {
        // The key bytes are padded the same way as the data, so a 5-byte key becomes 8 bytes.
        Key key = new SecretKeySpec(halfPadPKCS7(keyString.getBytes(), 8), ALGORITHM);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] b = halfUnpadPKCS7(cipher.doFinal(data), 8);
        return new String(b);

    }

    public static byte[] encrypt(String keyString, String string) throws GeneralSecurityException, UnsupportedEncodingException {
        Key key = new SecretKeySpec(halfPadPKCS7(keyString.getBytes(), 8), ALGORITHM);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(halfPadPKCS7(string.getBytes(), 8));
    }

    public static String encryptToHex(String keyString, String string) throws GeneralSecurityException, UnsupportedEncodingException {
        return bytesToHex(encrypt(keyString, string));
    }

    /**
     * Example: 5 bytes with blockSize 8 give n = 8 and m = 3, so three bytes of value 3 are
     * appended; 16 bytes are returned as an unchanged copy.
     */
    private static byte[] halfPadPKCS7 (byte[] b, int blockSize) {
        if(b.length % blockSize == 0) {
            return b.clone();
        } else {
            int n = (b.length / blockSize + 1) * blockSize;
            int m = n - b.length;
            byte[] r = Arrays.copyOf(b, n);
            for(int i = b.length; i < n; i++) {
                r[i] = (byte) m;
            }
            return r;
        }
    }

    private static byte[] halfUnpadPKCS7(byte[] b, int blockSize) {
        // The last byte is read as a fill count: 8 or more means no fill was added and the whole
        // block is kept, while a value m of 7 or less drops the last m bytes.
        int m = b[b.length - 1] & 0xff;
        if(m>7) {
            return b.clone();
        } else {
            return Arrays.copyOf(b, b.length - m);
        }
    }
}
