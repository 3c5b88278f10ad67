package com.dalletra.secretsafelite.common;

import android.text.GetChars;

import com.dalletra.secretsafelite.crypto.CryptoUtil;

/**
 * Currently this class just holds a byte array being the key.
 * But it is a required class to integrates key and encryption operations.
 */
public class SecretKey {
	/** This hashed key is used to verify, that the user has entered the right password */
	private byte[] hashedKey1;

	/** This hashed key is used for all actions within the application */
	private byte[] hashedKeyN;

	/**
	 * Only hashedKeyN is set here, and hashedKey1 stays null, so both getters ending in 1 return
	 * null.
	 */
	public SecretKey(byte[] hashedKey) {
		this.hashedKeyN = hashedKey;
	}

	public SecretKey(CharSequence in) throws Exception {
		// We expected utf-8 characters encoded in a character buffer.
		// Get these characters individually, convert to unsigned bytes (have we lost information?)
		// and create byte array
		byte[] masterKeyBytes;
		// Casting each char to byte keeps only its low 8 bits, so characters above 255 map onto
		// other byte values.
		if (in instanceof GetChars) {
			int len = in.length();
			char[] chars = new char[in.length()];
			((GetChars) in).getChars(0, len, chars, 0);
			masterKeyBytes = new byte[len];
			for (int i = 0; i < len; ++i) {
				masterKeyBytes[i] = (byte) chars[i];
			}
		} else {
			// This path uses the platform default charset, so non-ASCII text can give different
			// bytes than the GetChars path.
			masterKeyBytes = in.toString().getBytes();
		}

		hashedKey1 = CryptoUtil.hash(masterKeyBytes, 1);
		hashedKeyN = CryptoUtil.passwordBasedKeyDerivation(in);
	}

	public byte[] getHashedKeyForChallenge1() {
		return this.hashedKey1;
	}

	public byte[] getHashedKeyForChallenge() {
		return this.hashedKeyN;
	}

	public byte[] getHashedKeyForEncryption1() {
		return this.hashedKey1;
	}
	
	public void clean1() {
		this.hashedKey1 = null;
	}

	public byte[] getHashedKeyForEncryption(long salt) {
		// The salt is narrowed to int, so only its low 32 bits take effect.
		return CryptoUtil.getHashedKeyForEncryption(this.hashedKeyN, (int)salt);
	}
}
