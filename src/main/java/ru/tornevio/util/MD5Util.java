/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 hex characters.
 */
package ru.tornevio.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, e.g. for a Gravatar URL. Returns null if MD5 is not
     * available.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(message.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255 and %02x pads it to two digits, so
                // byte -1 gives ff and byte 10 gives 0a, which keeps the result at 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            SLog.e("MD5Util", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            SLog.e("MD5Util", e.getMessage());
        }
        // Reached only after one of the two exceptions; callers get null instead of a hash.
        return null;
    }

}
