/*
 * Hashes strings or bytes with SHA-256 and returns the digest as lowercase hex or as raw bytes.
 */
package com.jalmeno.kokotime_recorder.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Utils {
    public static String sha256Hex(String target) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset, so non-ASCII input hashes differently
            // where that default differs.
            md.update(target.getBytes());
            return toHex(md.digest());

        } catch (NoSuchAlgorithmException e) {
            AppUtil.logException(e);
        }
        // Reached only when SHA-256 is unavailable; callers then get an empty string, while
        // sha256Digest returns null in the same case.
        return "";
    }

    private static String toHex(byte[] bytes) {
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i=0; i<bytes.length; i++) {
            // Single-digit values get a leading zero, so 0x0A becomes "0a" and a 32-byte digest
            // gives 64 characters.
            if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & bytes[i]));
            } else {
                md5StrBuff.append(Integer.toHexString(0xFF & bytes[i]));
            }
        }
        return md5StrBuff.toString();
    }

    public static byte[] sha256Digest(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bytes);
            return md.digest();

        } catch (NoSuchAlgorithmException e) {
            AppUtil.logException(e);
        }
        return null;
    }
}
