package com.pelvador.toolkit;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 for request signs and upload keys.
 */
public class Md5Encode {

	/**
	 * @return the MD5 of the string's UTF-8 bytes as 32 lowercase hex characters
	 */
	public static String getMD5(String str) {
		return DigestUtils.md5Hex(str);
	}
}
