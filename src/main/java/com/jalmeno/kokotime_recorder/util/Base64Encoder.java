/*
 * Standard Base64 encoder over a byte range. encode calls encodeBytes with no effective line limit
 * and can strip trailing '=' padding. encodeBytes converts complete three-byte groups itself and
 * hands the last one or two bytes to encodeTail, which writes padded output into the same array.
 * Callers may supply their own 64-entry alphabet.
 */
package com.jalmeno.kokotime_recorder.util;

public class Base64Encoder {
	private static final byte[] alphabet =
	{
		(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G',
		(byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N',
		(byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U',
		(byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b',
		(byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',
		(byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
		(byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w',
		(byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3',
		(byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+',
		(byte) '/'
	};

	public static String encode(byte[] data) {
		return encode(data, 0, data.length, alphabet, true);
	}

	/**
	 * With doPadding false, trailing '=' characters are trimmed, so two input bytes encode to
	 * three characters instead of four.
	 */
	public static String encode(final byte[] in, int iOff, int iLen, byte[] alphabet, boolean doPadding) {
		byte[] buf = encodeBytes(in, iOff, iLen, alphabet, Integer.MAX_VALUE);
		int uLen = buf.length;
		while (!doPadding && uLen > 0 && '=' == (char) buf[uLen - 1]) {
			--uLen;
		}
		return new String(buf, 0, uLen);
	}

	/**
	 * Output size is four characters per started group of three (4 bytes gives 8), plus one byte
	 * per full line. lineLength grows in steps of 4, so line breaks appear only when maxLineLength
	 * is a multiple of 4. Empty input gives an empty array.
	 */
	public static byte[] encodeBytes(final byte[] in, int iOff, int iLen, byte[] alphabet, int maxLineLength) {
		byte  encodedData[] =   null;
		int   encodedIndex = 0;
		int   dataIndex = 0;
		int encodedLength = ((iLen + 2) / 3) * 4;
		// Room for the line breaks
		encodedLength += (encodedLength / maxLineLength);

		encodedData = new byte[encodedLength];

		int lineLength = 0;
		int curval = 0;
		int base64max = iLen-2;
		for (dataIndex = 0; dataIndex < base64max; dataIndex += 3) {
			// Shifting left by 24 and then unsigned right drops the sign extension of a negative
			// byte: -1 lands as 0xFF in the top, middle or low byte of a 24-bit value.
			curval =    (in[dataIndex + iOff] << 24) >>> 8;
			curval |=   (in[1 + dataIndex + iOff] << 24) >>> 16;
			curval |=   (in[2 + dataIndex + iOff] << 24) >>> 24;

			// encode block of three bytes into four 6-bit characters
			encodedData[encodedIndex++] = alphabet[curval >>> 18];
			encodedData[encodedIndex++] = alphabet[(curval >>> 12) & 0x3f];
			encodedData[encodedIndex++] = alphabet[(curval >>> 6) & 0x3f];
			encodedData[encodedIndex++] = alphabet[curval & 0x3f];
			lineLength += 4;

			if (lineLength == maxLineLength) {
				encodedData[encodedIndex++]= (byte) '\n';
				lineLength = 0;
			}
		}

		if (dataIndex < iLen) {
			encodeTail(in, dataIndex + iOff, iLen - dataIndex, encodedData, encodedIndex, alphabet);
			encodedIndex += 4;
			lineLength += 4;
			if (lineLength == maxLineLength) {
				encodedData[encodedIndex++]= (byte) '\n';
			}
		}

		return encodedData;
	}

	/**
	 * Writes in place, and the caller ignores its return value. Example: the single byte 0x4D
	 * gives alphabet indexes 19 and 16, "TQ", followed by "==".
	 */
	private static byte[] encodeTail(final byte[] in, int iOff, int iLen, byte[] encodedData, int encodedIndex, byte[] alphabet) {
		int curval =
		    ((iLen > 0 ? (in[iOff + 0] << 24) >>> 8 : 0)|
		     (iLen > 1 ? (in[iOff + 1] << 24) >>> 16 : 0) |
		     (iLen > 2 ? (in[iOff + 2] << 24) >>> 24 : 0));

		switch (iLen) {
		case 3:
			encodedData[encodedIndex] = alphabet[curval >>> 18];
			encodedData[encodedIndex + 1] = alphabet[(curval >>> 12) & 0x3f];
			encodedData[encodedIndex + 2] = alphabet[(curval >>> 6) & 0x3f];
			encodedData[encodedIndex + 3] = alphabet[(curval) & 0x3f];
			return encodedData;

		case 2: // one character missing
			encodedData[encodedIndex] = alphabet[curval >>> 18];
			encodedData[encodedIndex + 1] = alphabet[(curval >>> 12) & 0x3f];
			encodedData[encodedIndex + 2] = alphabet[(curval >>> 6) & 0x3f];
			encodedData[encodedIndex + 3] = (byte)'=';
			return encodedData;
			
		case 1: // 2 characters missing
			encodedData[encodedIndex] = alphabet[curval >>> 18];
			encodedData[encodedIndex + 1] = alphabet[(curval >>> 12) & 0x3f];
			encodedData[encodedIndex + 2] = (byte)'=';
			encodedData[encodedIndex + 3] = (byte)'=';
			return encodedData;
		default:
			return encodedData;
		}
	}
}
