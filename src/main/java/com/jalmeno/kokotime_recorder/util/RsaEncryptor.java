/*
 * Encrypts byte arrays of any length with RSA and PKCS#1 padding. The input is cut into blocks,
 * each block is encrypted with doFinal, and the ciphertexts are joined in order.
 */
package com.jalmeno.kokotime_recorder.util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryptor {
    /**
     * One Cipher per instance, re-initialised on each encrypt call; javax.crypto Cipher objects
     * are not thread-safe, so concurrent calls on one instance interleave on it.
     */
    private Cipher cipher;

    public RsaEncryptor() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    }

    public byte[] encrypt(byte[] body, Key key) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return processChunks(body, Cipher.ENCRYPT_MODE);
    }

    private byte[] processChunks(final byte[] body, final int mode) throws BadPaddingException, IllegalBlockSizeException {
        // 117-byte blocks when encrypting, 128-byte blocks otherwise
        final int chunkSize = (mode == Cipher.ENCRYPT_MODE ? 117 : 128);
        byte[] result = new byte[0];
        // These sizes fit a 128-byte (1024-bit) modulus, where PKCS#1 v1.5 padding takes 11 of the
        // 128 bytes. Example: a 300-byte body is flushed at i=117 and i=234, the last chunk is
        // sized 300-234=66, and the final doFinal adds a third block.
        byte[] chunk = new byte[Math.min(chunkSize, body.length)];
        for (int i = 0 ; i < body.length; ++i) {
            if ((i > 0) && (i % chunkSize == 0)) {
                result = concatBytes(result, cipher.doFinal(chunk));
                chunk = new byte[((i + chunkSize) > body.length ? body.length - i : chunkSize)];
            }
             chunk[i % chunkSize] = body[i];
        }
        return concatBytes(result, cipher.doFinal(chunk));
    }

    private static byte[] concatBytes(byte[] bytes1, byte[] bytes2) {
        byte[] result = new byte[bytes1.length + bytes2.length];
        for (int i = 0; i < bytes1.length; ++i) {
            result[i] = bytes1[i];
        }
        for (int i = 0; i < bytes2.length; ++i) {
            result[bytes1.length + i] = bytes2[i];
        }
        return result;
    }
}
