package jeus.util.cnet;

import java.io.IOException;
import java.io.InputStream;

import jeus.util.ByteUtil;

/**
 * Helpers for reading from and writing to network streams.
 */
public class NetUtil {
	/**
	 * Reads until length bytes are read or the stream ends, and returns how many were read.
	 */
	public static int readn(InputStream in, byte[] buffer, int offset, int length) throws IOException {
		int total = 0;
		while (total < length) {
			int n = in.read(buffer, offset + total, length - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	/**
	 * Writes value into buffer at offset as four bytes, high byte first.
	 */
	public static void writeInt(byte[] buffer, int offset, int value) {
		ByteUtil.putInt(buffer, offset, value);
	}
}
