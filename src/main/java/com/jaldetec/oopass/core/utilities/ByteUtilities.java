/*
 * Converts bytes to lower-case hex text, two characters per byte.
 */
package com.jaldetec.oopass.core.utilities;

public class ByteUtilities {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	
	/**
	 * Two lower-case hex digits a byte.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask drops sign extension, so byte -1 (0xff) gives "ff".
			builder.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
		}
		return builder.toString();
	}
}
