package com.jalmeno.kokotime_recorder.util;

import android.content.Context;
import android.util.Base64;

import com.jalmeno.kokotime_recorder.data.AesCrypto;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

/**
 * The app's encryption: RSA to the server (RsaEncryptor's chunks) and AES (AesCrypto's password and
 * salt keys). The key settings are read from crypto.properties on the class path.
 */
public class Crypto {
    private static final String TAG = "Crypto";
    private static Properties settings;

    private static synchronized String setting(String name) {
        if (settings == null) {
            Properties p = new Properties();
            try (InputStream in = Crypto.class.getResourceAsStream("/crypto.properties")) {
                p.load(in);
            } catch (Exception e) {
                AppUtil.logException(e);
            }
            settings = p;
        }
        return settings.getProperty(name, "");
    }

    /**
     * Encrypts with the server's public key, 117 bytes per RSA block, and gives the blocks as
     * Base64 text bytes. Returns null on failure.
     */
    public static byte[] rsaEncryptToBase64(byte[] plain) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(setting("rsa.public"), Base64.DEFAULT)));
            return Base64.encode(new RsaEncryptor().encrypt(plain, key), Base64.NO_WRAP);
        } catch (Exception e) {
            AppUtil.logException(e);
            return null;
        }
    }

    /**
     * Decrypts a Base64 AES-128 reply field; key is the password and iv the salt. Returns null on
     * failure.
     */
    public static byte[] aes128WithIv(String b64, byte[] key, byte[] iv) {
        return AesCrypto.decryptRaw(128, key, iv, Base64.decode(b64, Base64.DEFAULT));
    }

    /** Encrypts a mail proxy request with the mail proxy's key. */
    public static byte[] aes128Fixed(byte[] plain) {
        return AesCrypto.encrypt(128, setting("mail.password"), setting("mail.salt"), plain);
    }

    /** Encrypts a support report with the report key. */
    public static byte[] aes128Default(byte[] plain) {
        return AesCrypto.encrypt(128, setting("report.password"), setting("report.salt"), plain);
    }

    public static byte[] aes256(String key, byte[] plain) {
        return AesCrypto.encrypt(256, key, setting("file.salt"), plain);
    }

    /** Decrypts what aes256 made with the same key; logs when it fails (null). */
    public static byte[] aes256WithLog(String key, byte[] cipher) {
        byte[] plain = AesCrypto.decrypt(256, key, setting("file.salt"), cipher);
        if (plain == null) {
            AppUtil.logWarning(TAG, "aes256 decrypt failed: " + cipher.length + " bytes");
        }
        return plain;
    }

    /** Nothing to sync: the key settings are read when first used. */
    public static void syncNoop(Context context) {
    }
}
