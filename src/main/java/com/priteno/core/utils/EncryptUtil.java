/*
 * Static helpers for Base64 text decoding, hex MD5 and SHA-1 digests of UTF-8 text, and reading a
 * whole file into bytes. Decode and file errors give an empty result instead of an exception.
 */
package com.priteno.core.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Null or malformed Base64 returns "" instead of throwing. The decoded bytes are read as
	 * UTF-8.
	 */
	public static String decryptBASE64(String key) {
		if (key == null) {
			return "";
		}
		try {
			return new String(Base64.decode(key, Base64.DEFAULT), UTF8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	public static String MD5(String text) {
		return digest("MD5", text);
	}

	public static String SHA1(String text) {
		return digest("SHA-1", text);
	}

	/**
	 * Each digest byte becomes two lowercase hex digits, so MD5 gives 32 characters and SHA-1
	 * gives 40.
	 */
	private static String digest(String algorithm, String text) {
		try {
			byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(UTF8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Masking drops the sign, so byte -1 becomes 255 and prints as "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] imageToBytes(String filePath) {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of file, which stops the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			// A missing or unreadable file gives an empty array, the same as an empty file.
			return new byte[0];
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
