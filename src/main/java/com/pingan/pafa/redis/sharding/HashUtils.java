/*
 * Single-constant enum holding the hash used to place keys on shards: MD5 of the key bytes, folded
 * to an unsigned 32-bit value. A new MessageDigest is taken on each call, so the constant can be
 * shared across threads.
 */
package com.pingan.pafa.redis.sharding;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash functions for key sharding.
 */
public enum HashUtils {

	/**
	 * Ketama: MD5 digest, with a 32-bit value read little-endian from the first four bytes.
	 */
	KETAMA_HASH;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Hash of a key, from 0 to 2^32-1.
	 */
	public long hash(byte[] key) {
		byte[] digest = computeMd5(key);
		// Masking with 0xFF before widening drops sign extension; a digest starting 01 02 03 04
		// gives 0x04030201.
		return ((long) (digest[3] & 0xFF) << 24)
				| ((long) (digest[2] & 0xFF) << 16)
				| ((long) (digest[1] & 0xFF) << 8)
				| (digest[0] & 0xFF);
	}

	/**
	 * MD5 digest of the UTF-8 bytes of text.
	 */
	public byte[] computeMd5(String text) {
		return computeMd5(text.getBytes(UTF8));
	}

	private byte[] computeMd5(byte[] data) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 not supported", e);
		}
		return md5.digest(data);
	}

}
