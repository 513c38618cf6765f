package com.gardenex.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class CryptoUtils {

	/**
	 * MD5 hash of the text's UTF-8 bytes as 32 lowercase hex digits.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
