package com.ibm.tequila.security;

import com.ibm.tequila.common.DictItem;

/**
 * This defines the interface that all hasher classes need to implement.
 *
 */
public interface TqHasherInterface {

  /**
   * updates the running value of the hash
   * @param inBytes the byte array
   * @param inLen number of bytes to be used in array
   */
	void update(byte[] inBytes, int inLen);
	
	/**
	 * returns the boolean result of the match between the expected and compute hash values
	 * @param inDict DictItem containing the encoded value of the hash
	 * @return true if hash values match
	 */
	boolean checkHashValue(DictItem inDict);
	
	/**
	 * resets the internal data structures, allowing a new hash to be started
	 */
	void reset ();
	
	/**
	 * returns the cumulative number of bytes used in the current hash
	 * @return long value of byte count
	 */
	long getByteCount();

	/**
	 * sets the dictionary structure with the size and hash values for the current file
	 * @param inDict DictItem containing the hash entry
	 * @param doSize boolean to determine whether to include the size
	 */
	void setDictVals (DictItem inDict, boolean doSize);
	
}
