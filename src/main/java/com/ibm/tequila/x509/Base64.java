package com.ibm.tequila.x509;

/**
 * Base64 text of bytes, as the profile keeps the proxy authentication.
 */
public class Base64 {

	public static String encode(byte[] inBytes) {
		return java.util.Base64.getEncoder().encodeToString(inBytes);
	}

	public static byte[] decode(String inText) {
		return java.util.Base64.getMimeDecoder().decode(inText);
	}
}
