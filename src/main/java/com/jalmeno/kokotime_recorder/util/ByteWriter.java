/*
 * Writes a short big-endian into dest at offset: 0x1234 becomes 0x12 then 0x34.
 */
package com.jalmeno.kokotime_recorder.util;

public class ByteWriter {
	public static void writeShort(byte[] dest, int offset, short value) {
		for (int position = 0; position < 2; ++position) {
			dest[offset + position] = Integer.valueOf(value >> (1 - position) * 8).byteValue();
		}
	}
}
