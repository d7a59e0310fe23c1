package com.ibm.tequila.x509;

public class Base64Exception extends Exception {
	/**
	 *  Permits for serialization of this class.
	 */
	private static final long serialVersionUID = -6890775549998176416L;

	public Base64Exception() {
		super();
	}

	public Base64Exception(String message) {
		super(message);
	}
}
