package jeus.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as hexadecimal text.
 */
public class MD5Utility {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Returns the MD5 digest of the bytes as 32 lower-case hexadecimal digits.
	 */
	public static String getMD5String(byte[] bytes) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			// every Java platform is required to provide MD5
			throw new IllegalStateException(e);
		}
		char[] text = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			text[2 * i] = HEX[(digest[i] >> 4) & 0xF];
			text[2 * i + 1] = HEX[digest[i] & 0xF];
		}
		return new String(text);
	}
}
