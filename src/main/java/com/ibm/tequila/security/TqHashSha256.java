package com.ibm.tequila.security;

import com.ibm.tequila.common.DictItem;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This module implements the tqHasherInterface methods for SHA-256.
 */

public class TqHashSha256 implements TqHasherInterface {
  
	private MessageDigest sha256 = null;
	private long byteCount = 0;
	private String sha256Value = null;

	static String copyright () {
	  return "\r\n\r\nLicensed Materials - Property of Example Corp\r\nPackage: com.ibm.tequila\r\n(c) Copyright Example Corp. 1998-2016. All Rights Reserved.\r\nUS Government Users Restricted Rights - Use, duplication or\r\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\r\n\r\n";
	}
	
	/**
	 * Return the crypto provider version.<br/>
	 * <b>Note:</b> No synchronization yet.
	 * 
	 * @return The version string.
	 */
	public static final String getCryptoVersion() {
		MessageDigest md = (new TqHashSha256()).sha256;
		return md.getAlgorithm()+" "+md.getProvider().getName()+" "+md.getProvider().getVersion();
	}

	/**
	 * Constructor for the SHA-256 hashing.
	 */
	public TqHashSha256() { // constructor
		try {
			this.sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	} // function TqHashSha256

	/**
	 * Get the number of bytes for the hash.
	 * 
	 * @return The byte count.
	 */
	public long getByteCount() {
		return byteCount;
	}

	/**
	 * Check if item hash matches.<br/>
	 * <b>Note:</b> No synchronization yet.
	 * 
	 * @param inDict item containing hash.
	 * @return true if hash matches.
	 */
	public boolean checkHashValue(DictItem inDict) {
		String hashString = sha256Value;
		if (hashString == null)
			hashString = getSha256value();
		boolean matches = hashString != null && hashString.length()==64 &&
			      hashString.equals(inDict.getVal("sha256"));
		return matches;
	}

	/**
	 * Format SHA-256 hash value as 64 hex string.<br/>
	 * <b>Note:</b> No synchronization yet.
	 * 
	 * @return hexadecimal value of the SHA-256 hash
	 */
	public String getSha256value() {
		if (this.sha256Value == null) {
			MessageDigest mdClone = null;
			try {
				mdClone = (MessageDigest) this.sha256.clone();
				byte messageDigest[] = mdClone.digest();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < messageDigest.length; i++)
					sb.append(Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1));
				this.sha256Value = sb.toString();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return this.sha256Value;
	}

	
	/**
	 * Reset this instance of the SHA-256 hash
	 */
	public void reset () {
		sha256.reset();
		byteCount = 0;
		sha256Value = null;
	}
	
	/**
	 * updates the running value of the hash
	 * 
	 * @param inBytes the byte array
	 * @param inLen number of bytes to be used in array
	 */
	public void update (byte[] inBytes, int inLen) {
		this.sha256.update(inBytes, 0, inLen);
		this.byteCount += inLen;
		sha256Value = null;
	}
	
	/**
	 * sets the dictionary structure with the size and hash values for the current file
	 * 
	 * @param inDict DictItem containing the sha256 entry
	 * @param doSize boolean to determine whether to include the size
	 */
	public void setDictVals(DictItem inDict, boolean doSize) {
		if (doSize)
			inDict.setVal("size", byteCount);
		inDict.setVal("sha256", getSha256value());
	}

	
} // class TqHashSha256
