/*
 * Derives a fixed key from text: the MD5 digest of its UTF-8 bytes, written as 32 lowercase hex
 * digits.
 */
package com.syrevo.box.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 基础工具
 */
public class BaseUtil {

	/**
	 * 由文本生成固定的key（MD5十六进制）
	 * 
	 * @param text
	 * @return 同一文本总是得到同一key
	 */
	public static String makeKey(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes(StandardCharsets.UTF_8));
			StringBuffer sb = new StringBuffer();
			// %02x on a byte gives two digits even for negative bytes, e.g. -1 becomes ff.
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
