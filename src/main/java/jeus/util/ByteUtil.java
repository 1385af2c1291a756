/*
 * Big-endian int packing: putInt writes the top byte first and convertToInt reassembles it,
 * masking each byte with 0xff so sign extension cannot leak into the high bits.
 */
package jeus.util;

/**
 * Conversions between ints and bytes in network (big-endian) order, as the message headers use.
 */
public class ByteUtil {
	public static byte[] convertToByte(int value) {
		byte[] bytes = new byte[4];
		putInt(bytes, 0, value);
		return bytes;
	}

	public static int convertToInt(byte[] bytes) {
		return convertToInt(bytes, 0);
	}

	public static int convertToInt(byte[] bytes, int offset) {
		// For the bytes 0x80 00 00 01 the result is -2147483647.
		return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8)
				| (bytes[offset + 3] & 0xff);
	}

	public static void putInt(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte) (value >>> 24);
		bytes[offset + 1] = (byte) (value >>> 16);
		bytes[offset + 2] = (byte) (value >>> 8);
		bytes[offset + 3] = (byte) value;
	}
}
