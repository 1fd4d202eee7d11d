/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using a key and IV derived from a
 * password and salt rather than supplied directly. Each public path builds a cipher and a SHA-1
 * digest and passes them to deriveKeyAndIv, which fills a key of the requested size and an IV of
 * one cipher block. It then runs doFinal once. The String pair wraps the fixed 128-bit path with
 * UTF-8 text and Base64 without line breaks, so encryptString output is what decryptString expects
 * for the same password and salt. The byte-array methods catch every exception and return null,
 * and no state is kept between calls.
 */
package com.jalmeno.kokotime_recorder.data;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto
{
	/**
	 * Passwords and salts given as Strings are turned into bytes with ASCII, so both sides must
	 * use the same text; characters outside ASCII are replaced by the charset's replacement byte.
	 */
	private static final Charset asciiCharset = Charset.forName("ASCII");

	/**
	 * Lets deriveKeyAndIv return the key bytes and IV bytes from one pass.
	 */
	interface CipherParams {
		byte[] getKey();
		byte[] getIv();
	}

	/**
	 * Holds the arrays as given; the getters return those same arrays.
	 */
	private static class CipherParamsImpl implements CipherParams
	{
		private final byte[] key;
		private final byte[] iv;

		CipherParamsImpl(byte[] key, byte[] iv)
		{
			this.key = key;
			this.iv = iv;
		}

		@Override
		public byte[] getIv() {
			return iv;
		}

		@Override
		public byte[] getKey() {
			return key;
		}
	}

	// Derives key and IV by repeatedly hashing the previous digest, the password and the salt.
	private static CipherParams deriveKeyAndIv(
			int keyLength,
			int blockSize,
			MessageDigest digest,
			byte[] salt,
			byte[] password,
			int iterations)
	{
		// The key is filled first, then the IV; keyLength and blockSize are reused below as counts
		// of bytes still missing.
		byte[] key = new byte[keyLength];
		byte[] iv = new byte[blockSize];
		// A null password skips hashing and returns the arrays as allocated.
		if (password == null)
		{
			return new CipherParamsImpl(key, iv);
		}

		// addIndex only marks whether an earlier round exists; k and ivIndex are the next write
		// positions in key and iv, and i is the read position in the current hash.
		int addIndex = 0;
		int k = 0;
		int ivIndex = 0;
		int i = 0;
		byte[] hash = null;
		while ((true))
		{
			digest.reset();
			// From the second round on, the previous round's final hash is hashed first, chaining
			// the rounds together.
			if (addIndex > 0)
				digest.update(hash);
			digest.update(password);
			if (salt != null) {
				// Only the first 8 salt bytes are hashed and longer salts are cut off; a salt
				// shorter than 8 bytes makes update throw, which the calling methods turn into a
				// null result.
				digest.update(salt, 0, 8);
			}
			hash = digest.digest();
			// Each round rehashes its own output iterations - 1 more times; callers pass the key
			// size in bits here, so a 128-bit key means 128 digests per round.
			for (int ii = 1; ii < iterations; ii++)
			{
				digest.reset();
				digest.update(hash);
				hash = digest.digest();
			}
			// Each round reads its fresh hash from byte 0. Example with a 20-byte SHA-1 hash,
			// 16-byte key and 16-byte IV: round one puts bytes 0-15 into the key and 16-19 into
			// the IV, leaving 12 IV bytes; round two skips the key and supplies those from
			// positions 0-11.
			i = 0;
			if (keyLength > 0)
			{
				while ((keyLength != 0) && (i != hash.length))
				{
					key[k] = hash[i];
					keyLength--;
					i++;
					k++;
				}
			}
			// The i check skips the IV when the key used the whole hash; a 32-byte key takes all
			// 20 bytes of round one, so the IV starts in a later round.
			if ((blockSize > 0) && (i != hash.length))
			{
				while ((blockSize != 0) && (i != hash.length))
				{
					iv[ivIndex] = hash[i];
					blockSize--;
					i++;
					ivIndex++;
				}
			}
			// The loop ends only when both counts reach zero; a 32-byte key with a 16-byte IV
			// takes three rounds (20 key, then 12 key plus 8 IV, then 8 IV).
			if ((keyLength == 0) && (blockSize == 0))
			{
				// Wipes the last digest buffer before leaving.
				for (int p = 0; p < hash.length; p++)
					hash[p] = 0x0;
				break;
			}
			else {
				addIndex++;
			}
		}
		return new CipherParamsImpl(key, iv);
	}

	/**
	 * Decrypts with a 128-bit key and decodes the result as UTF-8. Malformed Base64 throws from
	 * decode before decryption starts, while a failed decryption gives an empty string rather than
	 * null.
	 */
	public static String decryptString(
			String password,
			String salt,
			String cipherText) throws UnsupportedEncodingException {
		byte[] rawData = Base64.decode(cipherText, Base64.NO_WRAP);
		byte[] decry = decryptAes128(password, salt, rawData);
		return decry == null ? "" : new String(decry, "UTF-8");
	}

	/**
	 * The key is bitsKeySize / 8 bytes, so 128, 192 and 256 give 16, 24 and 32. The same bit count
	 * is also the per-round hash count, and any failure is logged and yields null.
	 */
	public static byte[] decrypt(int bitsKeySize, String password, String salt, byte[] cipherText)
	{
		Cipher cipher = null;
		MessageDigest digest = null;
		byte[] result = null;
		try {
            int keySize = bitsKeySize / 8;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			digest = MessageDigest.getInstance("SHA1");
			CipherParams params = deriveKeyAndIv(
					keySize,
					cipher.getBlockSize(),
					digest,
					salt.getBytes(asciiCharset),
					password.getBytes(asciiCharset),
					bitsKeySize);
			SecretKeySpec skey = new SecretKeySpec(params.getKey(), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(params.getIv());
			cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);
			result = cipher.doFinal(cipherText);
		}
		catch(Exception e) {
			Log.e("AesCrypto", "Decryption failed", e);
		}
		return result;
	}

	/**
	 * Same as decrypt but takes password and salt as raw bytes, so a null salt is accepted and
	 * simply left out of the hash.
	 */
	public static byte[] decryptRaw(int bitsKeySize, byte[] password, byte[] salt, byte[] cipherText)
	{
		Cipher cipher = null;
		MessageDigest digest = null;
		byte[] result = null;
		try {
            int keySize = bitsKeySize / 8;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			digest = MessageDigest.getInstance("SHA1");
			CipherParams params = deriveKeyAndIv(
					keySize,
					cipher.getBlockSize(),
					digest,
					salt,
					password,
					bitsKeySize);
			SecretKeySpec skey = new SecretKeySpec(params.getKey(), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(params.getIv());
			cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);
			result = cipher.doFinal(cipherText);
		}
		catch(Exception e) {
			Log.e("AesCrypto", "Decryption failed", e);
		}
		return result;
	}

	/**
	 * Fixed 128-bit path behind decryptString; the trailing 128 is the per-round hash count, so it
	 * derives the same key and IV as decrypt(128, ...).
	 */
	private static byte[] decryptAes128(
			String password,
			String salt,
			byte[] cipherText)
	{
		Cipher cipher = null;
		MessageDigest digest = null;
		byte[] result = null;
		try {
            int keySize = 16;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			digest = MessageDigest.getInstance("SHA1");
			CipherParams params = deriveKeyAndIv(
					keySize,
					cipher.getBlockSize(),
					digest,
					salt.getBytes(asciiCharset),
					password.getBytes(asciiCharset),
					128);
			SecretKeySpec skey = new SecretKeySpec(params.getKey(), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(params.getIv());
			cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);
			result = cipher.doFinal(cipherText);
		}
		catch(Exception e) {
			Log.e("AesCrypto", "Decryption failed", e);
		}
		return result;
	}

	/**
	 * Inverse of decryptString: the UTF-8 bytes are encrypted with a 128-bit key and
	 * Base64-encoded without line breaks.
	 */
	public static String encryptString(
			String password,
			String salt,
			String plainText) throws UnsupportedEncodingException {
		return Base64.encodeToString(encryptAes128(password, salt, plainText.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/**
	 * Counterpart of decrypt; data encrypted here decrypts only with the same bit size, password
	 * and salt.
	 */
	public static byte[] encrypt(int bitsKeySize, String password, String salt, byte[] plainText)
	{
		Cipher cipher = null;
		MessageDigest digest = null;
		byte[] result = null;
		try {
            int keySize = bitsKeySize / 8;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			digest = MessageDigest.getInstance("SHA1");
			CipherParams params = deriveKeyAndIv(
					keySize,
					cipher.getBlockSize(),
					digest,
					salt.getBytes(asciiCharset),
					password.getBytes(asciiCharset),
					bitsKeySize);
			SecretKeySpec skey = new SecretKeySpec(params.getKey(), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(params.getIv());
			cipher.init(Cipher.ENCRYPT_MODE, skey, ivSpec);
			result = cipher.doFinal(plainText);
		}
		catch(Exception e) {
			Log.e("AesCrypto", "Encryption failed", e);
		}
		return result;
	}

	/**
	 * Counterpart of decryptAes128, deriving the same key and IV for the same password and salt;
	 * any exception leaves result null.
	 */
	private static byte[] encryptAes128(
			String password,
			String salt,
			byte[] plainText)
	{
		Cipher cipher = null;
		MessageDigest digest = null;
		byte[] result = null;
		try {
            int keySize = 16;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			digest = MessageDigest.getInstance("SHA1");
			CipherParams params = deriveKeyAndIv(
					keySize,
					cipher.getBlockSize(),
					digest,
					salt.getBytes(asciiCharset),
					password.getBytes(asciiCharset),
					128);
			SecretKeySpec skey = new SecretKeySpec(params.getKey(), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(params.getIv());
			cipher.init(Cipher.ENCRYPT_MODE, skey, ivSpec);
			result = cipher.doFinal(plainText);
		}
		catch(Exception e) {
		}
		return result;
	}
}
