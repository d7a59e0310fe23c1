package com.ibm.tequila.common;

import com.ibm.tequila.security.TqHashSha1CryptoLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;

public class DictItem {


	private byte[]    iKey;
	private byte[]   iVal;
	private Vector<DictItem> iList = null;	//Ordered Nested list
	private boolean   isList = false;		//Item is a list of items
	private int        iIndex = 0;			//Index for locating found items

	//Copyright
	static String copyright(){ return("\r\n\r\n(c) Copyright Example Software Ltd. 1998-2016.\r\n\r\n");};

	private static byte[][] keyIdx = new byte[256][];//Shared key cache indexed by quick hash
	
	/**
	 * Constructs a DictItem
	 * @param inKeyword	Specifies the Item Keyword
	 * @param inValue	Specifies the valued
	 */
	public DictItem(String inKeyword, String inValue) {
		// A null keyword leaves key and value null; internal code then sets the fields directly.
		if (inKeyword != null) {
			// Line breaks become '_' because the saved form holds one item per line.
			iKey = reUse(s2b(
				inKeyword.replace('\n', '_').
				replace('\r', '_')));
			setVal(inValue);
		}
	}
	
	
	/**
	 * Constructs a DictItem by copying other Dictionary Item
	 * @param inItem	Specifies the Dictionary to copy
	 */
	public DictItem(DictItem inItem) {
		replace(inItem);
	}	
	
	/**
	 * Returns a copy of the item
	 * The Key and Value objects are shared, but not the list
	 */
	public synchronized DictItem copy() {
		DictItem retItem = new DictItem(null, null);
		
		retItem.iKey = iKey;
		retItem.iVal = iVal;
		retItem.isList = isList;
		// The list tree is copied item by item, but the key and value arrays are shared.
		if (iList != null) {
			retItem.iList = new Vector<DictItem>(iList.size(), isList ? 200 : 20);
			for (int ii=0; ii < iList.size(); ii++) {
				retItem.iList.addElement(iList.elementAt(ii).copy());
			}
		}
		return retItem;
	}	
	
	/**
	 * Replaces an existing DictItem
	 * @param inItem	Specifies the Dictionary to copy
	 */
	public synchronized void replace(DictItem inItem) {
		//Set up reference variables
		if (inItem.iList == null) inItem.iList = new Vector<DictItem>(10, inItem.isList ? 200 : 20);
		// Afterwards both items share one Vector: this item either adopts inItem's list or refills
		// its own and hands it to inItem. Later changes show in both.
		if (iList == null) {
			iList = inItem.iList;
		} else if (inItem.iList != iList) {
			iList.removeAllElements();
			for (int ii=0; ii < inItem.iList.size(); ii++) {
				iList.addElement(inItem.iList.elementAt(ii));
			}
			inItem.iList = iList;
		}
		//Set the new values
		iKey    = inItem.iKey;
		iVal    = inItem.iVal;
		isList  = inItem.isList;
	}
	
	/**
	 * Replaces a List item
	 * @param inItem	Specifies the item to replace
	 */
	public synchronized boolean replaceListItem(DictItem inItem) {
		DictItem retItem = lookupItem(inItem.iVal, true);
		if (retItem != null) {
			iList.setElementAt(inItem, iIndex);
			return(true);
		}
		return(false);
	}
	
	/**
	 * Returns the length of the file needed to hold dictionary
	 * in its structured format
	 * @param inLevel	Specifies the level of the object
	 */
	public int getDictLength(int inLevel) {
		int dictLen = 0;

		// Here inLevel is one more than the dot count, so each line counts dots + key + separator
		// + value + line break. "ab=x" at top level gives 2 + 1 + 1 + 1 = 5. List wrappers neither
		// add a line nor deepen the level.
		if(!isList) inLevel++;
		if (iList != null) {
			for (int ii=0; ii < iList.size(); ii++) {
				DictItem theItem = iList.elementAt(ii);
				//Add "." * level + "key=val\n"
				if (!theItem.isList) dictLen += theItem.iKey.length + theItem.iVal.length + inLevel + 1;
				if (theItem.iList != null) {
					dictLen += theItem.getDictLength(inLevel);
				}
			}
		}
		return dictLen;
	}

	/**
	 * Sets the Dictionary Item value
	 * @param inValue	Specifies the value in string format
	 */
	public void setVal(String inValue) {
		// Trimmed, with line breaks replaced, for the same one-line format. A null value throws
		// NullPointerException.
		iVal = s2b(inValue.trim().replace('\n', '_').replace('\r', '_'));
	}

	/**
	 * Sets the value associated with keyword
	 * @param inKeyword	Specifies the item keyword to set
	 * @param inValue	Specifies the value in string format
	 */
	public void setVal(String inKeyword, String inValue) {
		itemAction(s2b(inKeyword), 2).setVal(inValue);
	}
	
	/**
	 * Sets the value associated with keyword
	 * @param inKeyword		Specifies the item keyword to set
	 * @param inValue		Specifies the value in Boolean format
	 */
	public void setVal(String inKeyword, boolean inValue) {
		setVal(inKeyword, new String(""+inValue));
	}

	/**
	 * Sets the value associated with keyword
	 * @param inKeyword		Specifies the item keyword to set
	 * @param inValue		Specifies the value in Integer format
	 */
	public void setVal(String inKeyword, int inValue) {
		setVal(inKeyword, String.valueOf(inValue));
	}
	
	/**
	 * Sets the value associated with keyword
	 * @param inKeyword		Specifies the item keyword to set
	 * @param inValue		Specifies the value in Long format
	 */
	public void setVal(String inKeyword, long inValue) {
		setVal(inKeyword, String.valueOf(inValue));
	}

	/**
	 * Gets the key for the Dictionary Item
	 */
	public String getKey() {
		return b2s(iKey);
	}

	/**
	 * Returns the Dictionary Item value
	 */
	public String getVal() {
		return b2s(iVal);
	}
	
	/**
	 * Returns the Dictionary item value associated with keyword
	 * or a blank string
	 * @param inKeyword	Specifies the item keyword
	 */
	public String getVal(String inKeyword) {
		DictItem chkItem = itemAction(s2b(inKeyword), 1);
		if (null == chkItem) return "";
 		return chkItem.getVal();
	}
	
	/**
	 * Returns the Dictionary item value associated with 
	 * keyword as a boolean
	 * @param inKeyword	Specifies the item keyword
	 */
	public boolean getBval(String inKeyword) {
		String tmpVal = getVal(inKeyword);
		// Only "true" or "t" in any case, or "1", count as true, so a missing key is false.
		return(
			tmpVal.equalsIgnoreCase("true") ||
			tmpVal.equalsIgnoreCase("t") ||
			tmpVal.equals("1")
		);
	}
	
	/**
	 * Returns the Dictionary item value as an integer
	 * @param inKeyword	Specifies the item keyword
	 */
	public int getIval(String inKeyword) {
		return toInt(getVal(inKeyword));
	}
	
	/**
	 * Returns the Dictionary item value as a long
	 * @param inKeyword	Specifies the item keyword
	 */
	public long getLval(String inKeyword) {
		return toLong(getVal(inKeyword));
	}

	/**
	 * Returns the Dictionary list value as a String array
	 * @param inKeyword	Specifies the keyword
	 */
	public String[] getAval(String inKeyword) {
		return toList(getVal(inKeyword), ',');
	}

	/**
	 * Returns a sub-Dictionary item associated with keyword
	 * Returns a new sub-Dictionary item if not found.  A null
	 * return indicates that this item is a list.
	 * @param inKeyword	Specifies the keyword
	 */
	public DictItem getDict(String inKeyword) {
		if (isList) return null;
		return itemAction(s2b(inKeyword), 2);
	}
		
	/**
	 * Returns a DictItem array (this item is not included)
	 */
	public DictItem[] getDictArray() {
		DictItem[] outList = new DictItem[0];
		
		if (iList != null) {
			outList = new DictItem[iList.size()];
			for (int ii=0; ii < iList.size(); ii++) 
				outList[ii] = iList.elementAt(ii);
		}
		return (outList);
	}
	
	/**
	 * Returns a sub-Dictionary list associated with keyword
	 * Returns a new list if not found.  A null
	 * return indicates that this item is a list.
	 * @param inKeyword	Specifies the keyword
	 */
	public DictItem getList(String inKeyword) {
		if (isList) return null;
		return itemAction(s2b(inKeyword), 4);
	}

	/**
	 * Returns a sub-Dictionary reference for an item in a list
	 * Returns null if not found or this item is not a list.
	 * @param inIndex	Specifies the list index
	 */
	public DictItem getItem(int inIndex) {
		if (isList) {
			try {
				return iList.elementAt(inIndex);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first sub-Dictionary reference which matches
	 * value for an item in a list
	 * Returns a new sub-Dictionary item if not found and this
	 * item is a list. 
	 * @param inValue	Specifies the value to match
	 */
	public DictItem getItem(String inValue) {
		DictItem retItem = lookupItem(s2b(inValue), true);
		if (retItem == null && isList) {
			retItem = new DictItem("", inValue);
			// The list's key is set after construction so that addItem accepts the item.
			retItem.iKey = iKey;
			this.addItem(retItem);
		}
		return retItem;
	}
	
	/**
	 * Returns the first sub-Dictionary reference which matches
	 * value for an item in a list and marks it as the current
	 * index for the object.  Does not add a new item.
	 * @param inValue	Specifies the value to match
	 */
	public DictItem findItem(String inValue) {
		return lookupItem(s2b(inValue), true);
	}

	/**
	 * Adds a reference to a sub-dictionary (item)
	 * @param inItem	Specifies the Dictionary item
	 */
	public synchronized void addItem(DictItem inItem) {
		if (isList) {
			// A list accepts only items whose key matches its own, ignoring ASCII case. Others are
			// dropped, and accepted items take the list's key array.
			if (compare(iKey, inItem.iKey, false)) {
				inItem.iKey = iKey;
				iList.addElement(inItem);
			}
		} else {
			//Replace this item's value with a list and add new item
			DictItem findList = itemAction(inItem.iKey, 3);
			if (null == findList) {
				iList.addElement(inItem);
			} else {
				findList.addItem(inItem);
			}
		}
	}

	/**
	 * Removes a reference to a sub-dictionary (item)
	 * Returns null if keyword is nonexistant or this item is a list.
	 * @param inKeyword	Specifies the keyword
	 */
	public DictItem removeDict(String inKeyword) {
		return itemAction(s2b(inKeyword), 0);
	}

	/**
	 * Removes a reference to a sub-dictionary (item)
	 * Removes any attached list as well
	 * @param inIndex	Specifies the list index
	 */
	public synchronized DictItem removeItem(int inIndex) {
		DictItem retItem =  getItem(inIndex);
		if (retItem != null) iList.removeElementAt(inIndex);
		return retItem;
	}

	/**
	 * Removes a reference to a sub-dictionary (item)
	 * Removes any attached list as well.  Uses
	 * value as a search parameter.
	 * @param inValue	Specifies the value
	 */
	public synchronized DictItem removeItem(String inValue) {
		DictItem retItem = lookupItem(s2b(inValue), true);
		if (retItem != null) iList.removeElementAt(iIndex);
		return retItem;
	}

	/**
	 * Removes all references to all sub-dictionary (items)
	 */
	public synchronized void removeAllItems() {
		if (iList != null) iList.removeAllElements();
	}

	/**
	 * Returns the index of the matched item
	 * Returns -1 if item does not exist
	 * @param inValue	Specifies the Item Value
	 */
	public synchronized int getItemIndex(String inValue) {
		if (lookupItem(s2b(inValue), true) == null) return -1;
		return iIndex;
	}

	/**
	 * Returns the number of items in the object
	 */
	public int getItemCount() {
		if (isList) {
			return iList.size();
		}
		// A plain item counts as 1, whatever children it holds.
		return 1;
	}

	//The following routines represent the low level dictionary engine
	//They should not be called directly by user code, instead the 
	//above methods should be used.

	/*
	  Goal:      Return a Dictionary object matching inKeyword (byte [])
	                 inAction =
				   0/Delete:		If item exists, delete it and return it
				   1/Find only:	Return the item
				   2/Find-Add:	If not found, add the item
				   3/Replace:	If item exists and is not a list,
	                                       replace item with a list holding it;
	                                       return the list
				   4/FindList-Create:	Return the list for inKeyword,
	                                       creating it if needed
	*/


    private synchronized DictItem itemAction(byte[] inKeyword, int inAction){

		DictItem retItem = null;
		DictItem tmpItem = null;
		boolean found = false;

		// A freshly created list cannot hold a match. A list item does no key lookup; keyword
		// access goes to its first element below.
		if (null == iList) iList = new Vector<DictItem>(10, 20);
		else if(!isList) {
			tmpItem = lookupItem(inKeyword, false);
			found = tmpItem != null;
		}
		switch (inAction) {
			case 0:	//Delete
				if (found) {
					retItem = tmpItem;
					iList.removeElementAt(iIndex);
				}
				break;
			case 1: //Find only
			case 2: //find-add
				if (found) {
					// A key holding a list resolves to the list's first element. Find-add creates
					// an empty one if the list is empty.
					if (tmpItem.isList) {
						retItem = tmpItem.getItem(0);
						if (retItem == null && inAction == 2) {
							retItem = new DictItem(null, null);
							retItem.iKey = inKeyword;
							retItem.iVal  = new byte[0];
							tmpItem.iList.addElement(retItem);
						}
					} else {
						retItem = tmpItem;
					}
				} else if (isList) {
					tmpItem = getItem(0);
					// getItem("") adds an empty-valued element carrying this list's key.
					if (tmpItem == null && inAction == 2) tmpItem = getItem("");
					if (tmpItem != null) {
						retItem = tmpItem.itemAction(inKeyword, inAction);
					}
				} else if (inAction == 2) {
					retItem = new DictItem(null, null);
					retItem.iKey = inKeyword;
					retItem.iVal  = new byte[0];
					iList.addElement(retItem);
				}
				break;
			case 3: //replace
			case 4: //findlist-create
				boolean createList = false;
				// Replace wraps an existing plain item in a new list at its position. When nothing
				// is found it returns null, and addItem then adds directly.
				if (found) createList = !tmpItem.isList;
				if (inAction == 4 && !found) {
					//Always create list when actually searching
					createList = true;
				}
				if (createList) {
					retItem = new DictItem(null, null);
					retItem.iKey = inKeyword;
					retItem.iVal  = new byte[0];
					retItem.iList = new Vector<DictItem>(20, 200);
					retItem.isList = true;
				}
				if (found) {
					if (tmpItem.isList) {
						retItem = tmpItem;
					} else {
						retItem.iList.addElement(tmpItem);
						iList.setElementAt(retItem, iIndex);
					}
				} else if (inAction == 4) {
					iList.addElement(retItem);
				}
				break;
			default: break;
		}

		return retItem;
	};

	private synchronized DictItem lookupItem(
		byte[] inSearch, 
		boolean doValue) {

		DictItem retItem = null;
		if (iList != null) {
			//Search from the last found index, then wrap around
			if (iIndex > iList.size()) iIndex = 0;
			for (int ii=iIndex; retItem == null && ii < iList.size(); ii++) {
				DictItem chkItem = iList.elementAt(ii);
				byte[] chkStr = doValue ? chkItem.iVal : chkItem.iKey;
				if (compare(inSearch, chkStr, false)) {
					iIndex = ii;
					retItem = chkItem;
				}
			}
			for (int ii=0; retItem == null && ii < iIndex; ii++) {
				DictItem chkItem = iList.elementAt(ii);
				byte[] chkStr = doValue ? chkItem.iVal : chkItem.iKey;
				if (compare(inSearch, chkStr, false)) {
					iIndex = ii;
					retItem = chkItem;
				}
			}
		}
		return retItem;
	}
	
	/**
	 * Converts string to an integer
	 * @param inString	String containing integer
	 */
	public static int toInt(String inString){
		int result;
		try {
			result = Integer.valueOf(inString.trim()).intValue();
		} catch (NumberFormatException e) {
			result=0;
		}
		return result;
	}
		
	/**
	 * Converts string to a long
	 * @param inString	String containing long
	 */
	public static long toLong(String inString){
		long result = 0;
		try {
			result = Long.valueOf(inString.trim()).longValue();
		} catch (NumberFormatException e) {
			result=0;
		}
		return result;
	}
	
	/**
	 * Converts string to a string array based on delimeter
	 * @param inString	String containing unparsed array
	 */
	public static String[] toList(String inString, char inDelimeter){
		int startPos, endPos;
		Vector<String>tempList = new Vector<String>();
		String[] outList;
		
		startPos = 0;	
		// "a,,b" gives {"a","","b"} and ",a" gives {"","a"}. A trailing delimiter adds nothing, ""
		// gives an empty array, and parts are trimmed.
		do {
			endPos = inString.indexOf(inDelimeter,startPos);
			if(endPos>startPos) {
				tempList.addElement(inString.substring(startPos,endPos).trim());
			} else if (endPos==startPos) {
				tempList.addElement("");
			} else if (inString.substring(startPos).trim().length() > 0) {
				//append last string
				tempList.addElement(inString.substring(startPos).trim());
			}
			startPos=endPos+1;
		} while (endPos>=0);
		
		outList = new String[tempList.size()];
		for (int ii = 0; ii < tempList.size(); ii++) {
			outList[ii] = tempList.elementAt(ii);
		}
		
		return outList;
	}

	/**
	 * Prints Dictionary Object to stdout
	 */
	public void showMe() {
		System.out.println("!start "+b2s(iKey)+'='+b2s(iVal));
		// A null index array makes saveItems allocate its own buffer and start at level 0.
		saveItems(System.out, new byte[1][], null, (char)'=', null);
		System.out.println("!end ");
	}
	
	/**
	 * Returns a quick 0 based hash given a range
	 * @param inStr	  The string to calculate
	 * @param inRange The Range of the hash ( 0 - (range-1) )
	 */
	public static int getQuickHash(String inStr, int inRange) {
		return getQuickHash(s2b(inStr), inRange);
	}
	
	/**
	 * Returns a quick 0 based hash given a range
	 * @param inBytes The bytes to calculate
	 * @param inRange The Range of the hash ( 0 - (range-1) )
	 */
	public static int getQuickHash(byte[] inBytes, int inRange) {
		int retVal = 0;

		//Case insensitive
		for (int ii=1; ii < inBytes.length; ii++) {
			byte oneByte = inBytes[ii];
			if (oneByte <= 'Z' && oneByte >= 'A') oneByte += 'a' - 'A';
			retVal += oneByte * ii;
		}
		return Math.abs(retVal) % inRange;
	}
	
	/**
	 * Returns the quick hash for the stored value
	 * given a range
	 * @param inRange The Range of the hash ( 0 - (range-1) )
	 */
	public int getQuickHash(int inRange) {
		return getQuickHash(iVal, inRange);
	}
		
	private static byte[] s2b(String inStr) {
		byte[] bites = new byte[inStr.length()];
		// Only the low 8 bits of each char are kept.
		for (int ii=0; ii < bites.length; ii++) bites[ii] = (byte)inStr.charAt(ii);
		return bites;
	}
	
	private static String b2s(byte[] inBites) {
		char[] chars = new char[inBites.length];
		for (int ii=0; ii < chars.length; ii++)
			chars[ii] = (char)((inBites[ii] + 256 ) % 256);
		return(String.valueOf(chars));
	}
	
	//Tequilla String comparison routine
	private static boolean compare(byte[] b1, byte[] b2, boolean isExact) {
		// Arrays of different length never match. Unless isExact, ASCII letters match regardless
		// of case, so "Key" equals "KEY".
		if (b1.length != b2.length) return false;
		for (int ii = b1.length-1; ii >= 0; ii--) {
			if (b1[ii] != b2[ii]) {
				if (isExact) return false;
				//Case insensitive
				int diff = b1[ii] - b2[ii];
				if (diff == 'a'-'A') {
					// A difference of 32 counts only when one byte is an uppercase letter, so '{'
					// and '[' (also 32 apart) do not match.
					if (b2[ii] < 'A' || b2[ii] > 'Z') return false;
				} else if (diff == 'A'-'a') {
					if (b1[ii] < 'A' || b1[ii] > 'Z') return false;
				} else {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Keeps one key array per hash slot so that equal keys share one array. A different key with
	 * the same hash takes over the slot. The exact comparison keeps differently cased keys apart.
	 */
	private byte[] reUse(byte[] inData) {
		int curIdx = getQuickHash(inData, 256);
		byte[] curData = keyIdx[curIdx];
		if (curData != null && compare(inData, curData, true)) {
			return curData;
		}
		keyIdx[curIdx] = inData;
		return inData;
	}

	//*** Following are non runtime dependent helper functions

	/**
	 * Loads dictionary items from InputStream
	 * @param inReader		  InputStream containing data
	 * @param loadBuf	  [0]	Input Buffer
	 * @param bufIdx			Current Index Info
	 *   bufIdx[0]				Stack Level
	 *   bufIdx[1]              Cached newItem level
	 *   bufIdx[2]              Cached newItem keyStart
	 *   bufIdx[3]              Cached newItem keyEnd
	 *   bufIdx[4]              Cached newItem valStart 
	 *   bufIdx[5]              Cached newItem valEnd
	 *   bufIdx[6]              End Flag (0 = No, 1=Yes);
	 *   bufIdx[7]              Line Position Index
	 * @param sepChar	The Seperator Character
	 */
	protected synchronized int loadItems(InputStream inReader,
			                                     byte[][] loadBuf, 
			                                     int[] bufIdx, 
			                                     char sepChar,
												 TqHashSha1CryptoLite outHash) {
		Vector<DictItem> oldList = null;
		// Only the top-level call passes null; nested calls reuse the caller's buffer and index
		// state.
		if (bufIdx == null) {
			if (iList != null) {
				// Cloned before setSize(0) clears the same Vector, so a failed load can restore
				// the previous items.
				oldList = (Vector<DictItem>) iList.clone();
				iList.setSize(0);
			}
			loadBuf[0]   = new byte[4096];
			bufIdx       = new int[8];
		}

		byte[] lBuf    = loadBuf[0];
		int   curLevel = bufIdx[0];
		char  readCh   = ' ';
		boolean done   = false;
		int   retVal = 0;

		//Item to be loaded
		DictItem curItem = this;

		try {
			do {
				//Fill the byte buffer
				int step=(bufIdx[7] == 0 ? 0:3);
				while (!done && step < 3) {
					try {
						int readInt = inReader.read();
						readCh = (char)readInt;
						if(readInt == -1) {
							done = true;
							bufIdx[6] = 1;
						} else {
							// When the buffer is full this store throws after bufIdx[7] has
							// already been advanced, so the catch below places the byte at
							// bufIdx[7]-1 in the doubled buffer.
							lBuf[bufIdx[7]++] = (byte)readInt;
						}
					} catch (Exception e) {
						// Only a full buffer is grown; any other read failure ends the load with
						// result 1.
						if(bufIdx[7]>=loadBuf[0].length) {
							lBuf=new byte[loadBuf[0].length*2];
							for (int jj = 0; jj < loadBuf[0].length ; jj++) lBuf[jj] = loadBuf[0][jj];
							lBuf[bufIdx[7]-1] = (byte)readCh;
							loadBuf[0]=lBuf;
						} else {
							retVal = 1;
							done = true;
							bufIdx[6] = 1;
						}
					}
					// Step 0 counts leading dots as the level, step 1 tracks the key, step 2 the
					// value, and step 3 ends the line. A line break before any key leaves step at
					// 0, so blank lines are skipped.
					if(!done && readCh != '\n' && readCh != '\r') {
						if(step ==0){
							if (readCh == '.') {
								bufIdx[1]++;
							} else if (readCh!=' ') {
								step=1;
								bufIdx[2] = bufIdx[7]-1;
							}
						}
					} else if(step >0) {
						step=3;
					}
					if(step==1) {
						if(readCh == sepChar){
							step=2;
							continue;
						}
						if(readCh != ' ') {
							// Key and value ends move only past non-space bytes, which drops
							// trailing spaces; leading spaces are passed over before a start is
							// recorded.
							bufIdx[3] = bufIdx[7];
						}
					} else if(step==2 && readCh != ' ') {
						if(bufIdx[4] == 0) bufIdx[4] = bufIdx[7]-1;
						bufIdx[5] = bufIdx[7];
					}
				} //end while to fill buffer
	
				//Process current buffer items
				int itemLvl = bufIdx[1];
				boolean reset = false;
				boolean doHash = false;
				
				// Only lines with a key, at most one level deeper than this call, are used. Other
				// lines are discarded and still hashed. A shallower line sets done and stays
				// cached for the caller.
				if(itemLvl <= curLevel+1 && bufIdx[3] != 0){
					if (itemLvl==curLevel) {
						//New item or sub-item
						curItem = new DictItem(null, null);
						//Copy key
						curItem.iKey = new byte[bufIdx[3]-bufIdx[2]];
						for (int ii = 0; ii < curItem.iKey.length; ii++) {
							curItem.iKey[ii] = lBuf[bufIdx[2]+ii];
						}
						curItem.iKey = reUse(curItem.iKey);
						//Copy value
						curItem.iVal = new byte[bufIdx[5]-bufIdx[4]];
						for (int ii = 0; ii < curItem.iVal.length; ii++) {
							curItem.iVal[ii] = lBuf[bufIdx[4]+ii];
						}
						// A top-level "!end" line stops the load without being added or hashed.
						if (curLevel == 0 && curItem.iKey[0] == '!' && curItem.getKey().equals("!end")) {
							bufIdx[6] = 1;
						} else {
							reset = true;
							doHash = outHash != null;
							// Goes through addItem, so a repeated key turns the earlier item into
							// a list holding both.
							addItem(curItem);
						}
					} else if (itemLvl==curLevel+1) {
						//Sub-Items have been detected
						bufIdx[0]++;
						// The cached line is not reset, so the child call takes it as its first
						// item. Nested calls share loadBuf and bufIdx.
						retVal = curItem.loadItems(inReader, loadBuf, bufIdx, sepChar, outHash);
						// The child may have replaced the buffer with a larger one.
						lBuf = loadBuf[0];
						bufIdx[0]--;
						curItem.iList.trimToSize();
					} else if (itemLvl < curLevel) {
						//End of sub-items
						done = true;
					}
				} else {
					reset = true;
					doHash = outHash != null;
				}

				if (doHash) {
					// Each consumed line is hashed as raw bytes, line break included. Lines left
					// cached are hashed by the level that consumes them.
					outHash.update(lBuf, bufIdx[7]);
				}
				if (reset) {
					//Reset for next item
					bufIdx[1] = 0; //Level
					bufIdx[2] = 0; //Cached key start
					bufIdx[3] = 0; //Cached key end
					bufIdx[4] = 0; //Cached val start
					bufIdx[5] = 0; //Cached val end
					bufIdx[7] = 0; //Line Position
				}
			} while (retVal == 0 && !done && bufIdx[6] == 0);
		} catch (OutOfMemoryError e) {
			retVal = 2;
		}

		if (curLevel == 0) {
			//Cap the output buffer and clean up any mess if we have an issue
			lBuf[Math.max(5, bufIdx[5])] = '\n';
			// Results are 0 for success, 1 for a read failure and 2 for out of memory. On failure
			// the top level restores the old items, or drops the list if there were none.
			if (retVal != 0) {
				if (oldList == null) {
					iList = null;
				} else {
					iList = (Vector<DictItem>) oldList.clone();
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Saves objects to buffer
	 * @param outStream   OutputStream
	 * @param saveBuf [0] Output Buffer
	 * @param bufIdx      Current Index Info
	 *   [0]                Stack Level
	 *   [1]                Buffer Position
	 * @param sepChar	Seperator Character
	 */
	protected synchronized int saveItems(OutputStream outStream, 
		                                 byte[][] saveBuf, 
		                                 int[] bufIdx, 
		                                 char sepChar,
										 TqHashSha1CryptoLite outHash){
	
		if (bufIdx == null) {
			saveBuf[0]   = new byte[4096];
			bufIdx         = new int[2];
		}
		byte[] sBuf = saveBuf[0];
		if (null != iList) {
			
			for (int ii=0; ii < iList.size(); ii++) {
				//Add Item
				DictItem oneItem = iList.elementAt(ii);
				int startLen = bufIdx[1];
				// List wrappers write no line of their own. Their elements repeat the same key at
				// the parent's level, and loadItems turns those back into a list.
				if(!oneItem.isList) {
					// A line is retried until it is written. On overflow the buffer doubles and
					// the partial line is discarded by rewinding to startLen.
					while (startLen == bufIdx[1]) {
						//Add overflow detection
						try {
							for(int jj=0; jj < bufIdx[0]; jj++) sBuf[bufIdx[1]++] = (byte)'.';
							for(int jj=0; jj < oneItem.iKey.length; jj++) sBuf[bufIdx[1]++] = oneItem.iKey[jj];
							sBuf[bufIdx[1]++] = (byte)sepChar;

							for (int jj = 0; jj < oneItem.iVal.length; jj++) sBuf[bufIdx[1]++] = oneItem.iVal[jj];
							sBuf[bufIdx[1]++] = (byte)'\n';
						} catch (ArrayIndexOutOfBoundsException e) {
							sBuf=new byte[saveBuf[0].length*2];
							for (int jj = 0; jj < startLen ; jj++) sBuf[jj] = saveBuf[0][jj];
							bufIdx[1]=startLen;
							saveBuf[0]=sBuf;
						}
					}
				}

				//Add sub-list
				if (null != oneItem.iList) {
					// Only non-list items deepen the dot count, matching getDictLength.
					if (!oneItem.isList) bufIdx[0]++;
					int rc = oneItem.saveItems(outStream, saveBuf, bufIdx, sepChar, outHash);
					// A write failure in a sublist stops the save and passes its code up.
					if (rc != 0) return rc;
					sBuf = saveBuf[0];
					if (!oneItem.isList) bufIdx[0]--;
				}

			}

			//Write Buffer
			try {
				// Output goes out in chunks over 2000 bytes, and the top level writes whatever
				// remains.
				if(bufIdx[1]>2000 || (bufIdx[0]==0 && bufIdx[1]>0)) {
					if (outHash != null) outHash.update(sBuf, bufIdx[1]);
					outStream.write(sBuf, 0, bufIdx[1]);
					bufIdx[1]=0;
				}
				if (bufIdx[0] == 0) {
					outStream.flush();
				}
			} catch (SSLHandshakeException e) {
				// SSLHandshakeException is a subclass of IOException, so it is caught first to
				// return 2 instead of 1.
				return(2);
			} catch (IOException e) {
				return(1);
			}
		}
		return 0;

	} //end saveItems

	@Override
	public String toString() {
		ByteArrayOutputStream os = new ByteArrayOutputStream(this.getDictLength(0));
		DictFile newDict = new DictFile(this);
		newDict.save(os, true);
		return("<"+getKey() + "=" +  getVal()+">\n"+os.toString());
	}
}
