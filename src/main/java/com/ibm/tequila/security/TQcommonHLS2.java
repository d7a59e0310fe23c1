/*
 * Converts between byte arrays and lowercase hex text, two digits per byte.
 */
package com.ibm.tequila.security;

/**
 * Hex conversions of key bytes.
 */
public class TQcommonHLS2 {

  public static String bytes2hex(byte[] inBytes) {
    StringBuffer retVal = new StringBuffer();
    for (int ii = 0; ii < inBytes.length; ii++) {
      // Adding 0x100 forces three digits, e.g. byte 0x0a gives "10a", and dropping the first keeps
      // "0a".
      retVal.append(Integer.toString((inBytes[ii] & 0xff) + 0x100, 16).substring(1));
    }
    return retVal.toString();
  }

  public static byte[] hex2bytes(String inHex) {
    // An odd trailing character is dropped by the integer division.
    byte[] retVal = new byte[inHex.length() / 2];
    for (int ii = 0; ii < retVal.length; ii++) {
      retVal[ii] = (byte) Integer.parseInt(inHex.substring(2 * ii, 2 * ii + 2), 16);
    }
    return retVal;
  }
}
