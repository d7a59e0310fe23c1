package com.ibm.tequila.security;

import com.ibm.tequila.common.DictItem;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This module implements the tqHasherInterface methods for SHA-1 (key "sha").
 */

public class TqHashSha1CryptoLite implements TqHasherInterface {

	private MessageDigest sha1 = null;
	private long byteCount = 0;
	private String shaValue = null;

	/**
	 * Constructor for the SHA-1 hashing.
	 */
	public TqHashSha1CryptoLite() {
		try {
			this.sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	public long getByteCount() {
		return byteCount;
	}

	/**
	 * Check if item hash matches.
	 * 
	 * @param inDict item containing hash.
	 * @return true if hash matches.
	 */
	public boolean checkHashValue(DictItem inDict) {
		String hashString = getSHAvalue();
		return hashString.length() == 40 && hashString.equals(inDict.getVal("sha"));
	}

	/**
	 * Format SHA-1 hash value as 40 hex string.
	 * 
	 * @return hexadecimal value of the SHA-1 hash
	 */
	public String getSHAvalue() {
		if (this.shaValue == null) {
			try {
				byte messageDigest[] = ((MessageDigest) this.sha1.clone()).digest();
				this.shaValue = TQcommonHLS2.bytes2hex(messageDigest);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return this.shaValue;
	}

	public void reset() {
		sha1.reset();
		byteCount = 0;
		shaValue = null;
	}

	public void update(byte[] inBytes, int inLen) {
		this.sha1.update(inBytes, 0, inLen);
		this.byteCount += inLen;
		shaValue = null;
	}

	/**
	 * sets the dictionary structure with the size and hash values for the current file
	 * 
	 * @param inDict DictItem containing the sha entry
	 * @param doSize boolean to determine whether to include the size
	 */
	public void setDictVals(DictItem inDict, boolean doSize) {
		if (doSize)
			inDict.setVal("size", byteCount);
		inDict.setVal("sha", getSHAvalue());
	}

} // class TqHashSha1CryptoLite
