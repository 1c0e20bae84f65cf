/*
 * Hashes text as UTF-8 bytes with MD5 and returns the 16-byte digest as lowercase hex.
 */
package com.fenretia.www.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	//32位小写MD5
	public static String encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			// Signum 1 reads the digest as a positive number, and %032x pads leading zeros, so a
			// digest whose first byte is 0x00 still yields 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
