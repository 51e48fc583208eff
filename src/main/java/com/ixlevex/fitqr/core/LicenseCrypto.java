package com.ixlevex.fitqr.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The digests and hex codes that the licence check compares.
 */
final class LicenseCrypto {

	/** The MD5 of the text's UTF-8 bytes, as 32 hex digits. */
	String hash(String text) throws NoSuchAlgorithmException {
		// Throws only if the platform has no MD5.
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder(32);
		for (int i = 0; i < digest.length; i++) {
			// Masking after the shift stops a negative byte's sign from reaching the digit.
			// forDigit gives lowercase, so the text this is compared with must be lowercase too.
			hex.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
			hex.append(Character.forDigit(digest[i] & 0xF, 16));
		}
		return hex.toString();
	}

	/** The bytes that a hex string spells; null for null, empty or malformed text. */
	static byte[] fromHex(String text) {
		// Each byte takes two digits, so an odd length is rejected.
		if (text == null || text.length() == 0 || (text.length() & 1) != 0) {
			return null;
		}
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// digit accepts either case and gives -1 for anything else. For example, "0aFF" gives
			// 0x0A, 0xFF.
			int high = Character.digit(text.charAt(2 * i), 16);
			int low = Character.digit(text.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
