/*
 * Holds a full and a short license notice as string constants; main prints a version banner with
 * the full notice appended to standard output.
 */
package com.ibm.tequila;

public class Copyright {
  /**
   * Begins and ends with blank CRLF lines, so appended text sits apart from whatever precedes it.
   */
  public static final String IBM_COPYRIGHT =
    "\r\n\r\n"+
    "Licensed Materials - Property of IBM\r\n" +
    "Package: com.ibm.tequila\r\n" +
    "(c) Copyright IBM Corp. 1998-2016. All Rights Reserved.\r\n"+
    "US Government Users Restricted Rights - Use, duplication or\r\n"+
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\r\n"+
    "\r\n";

  public static final String IBM_COPYRIGHT_SHORT =
    "\r\n\r\n"+
    "(c) Copyright IBM Corp. 1998-2016.\r\n"+
    "\r\n";

  public static void main(String[] argv) {
    System.out.println("Tequila version: 3.24  (2016/04/01)" + IBM_COPYRIGHT);
  }
}
