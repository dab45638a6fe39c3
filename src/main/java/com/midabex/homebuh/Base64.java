package com.midabex.homebuh;

import java.io.IOException;

/**
 * Base64 with the standard alphabet, for the encrypted registration key. The options argument
 * is taken for the callers' sake; 0 (no options) is the only value used.
 */
public class Base64 {

	public static byte[] decode(String s, int options) throws IOException {
		try {
			// the MIME decoder skips line breaks and other characters outside the alphabet
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	public static String encodeBytes(byte[] source, int options) throws IOException {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
