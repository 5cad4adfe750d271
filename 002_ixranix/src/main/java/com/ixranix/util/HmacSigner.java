package com.ixranix.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 signatures in lowercase hex, the same value as the pages' hex_hmac_sha256(key, data).
 */
public final class HmacSigner {

	/**
	 * The server salt sent to clients. Stored user and admin hashes are signed with it, so it must
	 * never change.
	 */
	private static final String SALT = "5c1e0a7f3b9d42e8a6f4c2d1b0e9f8a7";

	private static final String ALGORITHM = "HmacSHA256";

	private HmacSigner() {
	}

	public static String getSalt() {
		return SALT;
	}

	/** sign(password, getSalt()): the stored hash of a user password. */
	public static String sign(String password) throws InvalidKeyException, NoSuchAlgorithmException {
		return sign(password, SALT);
	}

	/** Lowercase hex HMAC-SHA256 of data (UTF-8) with key (UTF-8). An empty key is rejected. */
	public static String sign(String key, String data) throws InvalidKeyException, NoSuchAlgorithmException {
		Mac mac = Mac.getInstance(ALGORITHM);
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
		byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
