package com.ibm.tequila.ext;

/**
 * The server side's log: TQconstants.debug writes here when runOnServer is set.
 */
public class TQserverConstants {

  public static void println(String inMsg) {
    // Standard output, so server messages go wherever the server's console goes.
    System.out.println(inMsg);
  }
}
