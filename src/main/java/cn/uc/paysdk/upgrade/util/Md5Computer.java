/*
 * Builds an MD5 and a byte count over data supplied in pieces; its update signature matches
 * DownloadListener.onData, and reset clears everything for a new pass.
 */
package cn.uc.paysdk.upgrade.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 边下载边计算MD5和长度 */
public class Md5Computer {
	private final MessageDigest digest;
	private long length;
	/** 计算结果，可多次读取 */
	private String result;

	public Md5Computer() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected in practice.
			throw new IllegalStateException(e);
		}
	}

	public void reset() {
		digest.reset();
		length = 0;
		result = null;
	}

	public void update(byte[] buffer, int off, int len) {
		digest.update(buffer, off, len);
		length += len;
	}

	public String getDigest() {
		if (result == null) {
			// MessageDigest.digest() also resets the digest, so the hex string is cached; later
			// updates change only the length until reset is called.
			result = String.format("%032x", new BigInteger(1, digest.digest()));
		}
		return result;
	}

	public long getLength() {
		return length;
	}
}
