/*
 * Hashes text to a lowercase hex MD5 string.
 */
package cn.com.obrafen.ideat.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /**
     * The MD5 digest of the string's UTF-8 bytes, as 32 lowercase hex digits.
     */
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte unsigned and zero-padded, so -1 gives "ff" and 10 gives "0a",
                // which keeps the result at 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
