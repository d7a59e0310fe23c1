/*
 * Holds the shared, process-wide settings of the tequila code: numeric result, run-state,
 * connection, action and file-state codes; HTTP header fragments; tunable intervals and buffer
 * sizes; and a debug level. It also provides a small logging path: debug filters by
 * TQ_DEBUG_LEVEL, adds a timestamp and routes the text either to TQserverConstants.println when
 * runOnServer is set or to the local println. The local println writes to the stream opened by
 * setLogName, or to standard output while none is open. fixPath trims a trailing separator, and
 * getStatusMsg turns a code back into readable text.
 */
package com.ibm.tequila.common;

import com.ibm.tequila.ext.TQserverConstants;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

final public class TQconstants {
  /**
   * Open log stream, or null while output goes to System.out; only setLogName opens, closes or
   * replaces it.
   */
  private static FileOutputStream logFile     = null;
  /**
   * One shared formatter used by debug to stamp every message with the pattern shown.
   */
  private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  
  /**
   * Chooses where debug sends its text; it does not affect direct calls to println.
   */
  public static boolean runOnServer          = false;
  public static boolean useResumeFile        = true;
  public static boolean useNetscapePriviledgeMgr = false;
  
  public static final String TQ_VERSION_STRING = "3.24";
  
  static String copyright() {
    return "\r\n\r\n(c) Copyright IBM Corp. 1998-2016.\r\n\r\n";
  }
  
  /**
   * Starts equal to TQ_VERSION_STRING but, unlike it, is not final and can be reassigned.
   */
  public static String TQ_APP_VERSION_STRING          = TQ_VERSION_STRING;
  public static final String TQ_VERSION_DATE          = "2016/06/27";
  
  /**
   * Result and run-state codes lie in 100 to 161: run states take 110 to 119 and the error range
   * starts at 120, with 140 and 141 for ping and cancel; getStatusMsg maps most of them back to
   * names.
   */
  public static final short TQ_OK                =               100;
  public static final short TQ_RUN_STATE_VALIDATING =            110;
  public static final short TQ_RUN_STATE_CONNECTING =            111;
  public static final short TQ_RUN_STATE_SENDING =               112;
  public static final short TQ_RUN_STATE_RECEIVING =             113;
  public static final short TQ_RUN_STATE_FILE_START =            114;
  public static final short TQ_RUN_STATE_FILE_BYTES =            115;
  public static final short TQ_RUN_STATE_DONE =                  116;
  public static final short TQ_RUN_STATE_RETRY_WAIT =            117;
  public static final short TQ_RUN_STATE_THREADS =               118;
  public static final short TQ_RUN_STATE_FILE_END  =             119;
  public static final short TQ_ERROR_NO_FAMILY_TAG =             120;
  public static final short TQ_ERROR_NO_SERVER_NAME =            121;
  public static final short TQ_ERROR_NO_FAMILY_PATH =            123;
  public static final short TQ_ERROR_CANT_SAVE_PROPERTIES =      124;
  public static final short TQ_ERROR_NO_FAMILY_FILE =            125;
  public static final short TQ_ERROR_CONNECTION_REFUSED =        130;
  public static final short TQ_ERROR_CONNECTION_LOST =           131;
  public static final short TQ_ERROR_CANT_CREATE_DIR =           132;
  public static final short TQ_ERROR_CANT_OPEN_FILE =            133;
  public static final short TQ_ERROR_CANT_READ =                 134;
  public static final short TQ_ERROR_CANT_WRITE =                135;
  public static final short TQ_ERROR_BAD_CRC =                   136;
  public static final short TQ_ERROR_BAD_HASH =                  136;  // shares the code of TQ_ERROR_BAD_CRC
  public static final short TQ_ERROR_PROXY_REFUSED =             137;
  public static final short TQ_ERROR_SOCKS_REFUSED =             138;
  public static final short TQ_ERROR_PROXY_UNAUTHORIZED =        139;
  public static final short TQ_PING_SERVER =                     140;
  public static final short TQ_USER_CANCEL =                     141;
  public static final short TQ_ERROR_NO_FAMILY =                 150;
  public static final short TQ_ERROR_BAD_VERSION =               151;
  public static final short TQ_ERROR_NO_FAMILY_ACCESS =          153;
  public static final short TQ_ERROR_SERVER_BUSY =               154;
  public static final short TQ_ERROR_BAD_DICT =                  155;
  public static final short TQ_ERROR_CANT_UPLOAD =               156;
  public static final short TQ_ERROR_SE_NO_KEY_SUPPORT =         157;
  public static final short TQ_ERROR_SE_NO_RECIPIENT_KEY =       158;
  public static final short TQ_ERROR_SE_DUP_KEY =                159;
  public static final short TQ_ERROR_CANT_DELETE =               160;
  public static final short TQ_ERROR_REDIRECT =                  161;
  
  /**
   * Connection types are numbered 0 to 3.
   */
  public static final short TQ_CONNECT_TYPE_DIRECT =     0;
  public static final short TQ_CONNECT_TYPE_PROXY  =     1;
  public static final short TQ_CONNECT_TYPE_SOCKS  =     2;
  public static final short TQ_CONNECT_TYPE_SYSTEM =     3;
  
  /**
   * Regular actions use 0 to 3 and the SE key actions start at 11.
   */
  public static final short TQ_RUN_ACTION_REFRESH   =    0;
  public static final short TQ_RUN_ACTION_DELETE =       1;
  public static final short TQ_RUN_ACTION_STATUS =       2;
  public static final short TQ_RUN_ACTION_UPDATE =       3;
  public static final short TQ_RUN_ACTION_SE_REGISTER_KEY = 11;
  public static final short TQ_RUN_ACTION_SE_REMOVE_KEY =   12;
  public static final short TQ_RUN_ACTION_SE_LIST_KEYS  = 13;
  public static final short TQ_RUN_ACTION_SE_REQUEST_KEY = 14;
  
  /**
   * File states 0 to 5 reuse the same small numbers as the connection types and run actions, so a
   * value only has meaning in context; getStatusMsg always reads 0 to 5 as file states.
   */
  public static final short TQ_FILE_STATE_UNKNOWN   =    0;
  public static final short TQ_FILE_STATE_MATCH  =       1;
  public static final short TQ_FILE_STATE_PARTIAL =      2;
  public static final short TQ_FILE_STATE_MISMATCH =     3;
  public static final short TQ_FILE_STATE_SERVER_ONLY =  4;
  public static final short TQ_FILE_STATE_CLIENT_ONLY =  5;

  /**
   * These two share values 11 and 12 with TQ_RUN_ACTION_SE_REGISTER_KEY and
   * TQ_RUN_ACTION_SE_REMOVE_KEY and have no case in getStatusMsg.
   */
  public static final short TQ_FILE_STATE_KEY_NOT_REG =  11;
  public static final short TQ_FILE_STATE_KEY_MISMATCH = 12;
  
  /**
   * Entries ending in CRLF are complete header lines; the others are only prefixes, and the caller
   * must append the value and the line end. The agent line is built once at class load, giving
   * "User-Agent: tequila 3.24\r\n".
   */
  public static final String HTTP_AGENT        =         "User-Agent: tequila " + TQ_VERSION_STRING + "\r\n";
  public static final String HTTP_CONTENT      =         "Content-Type: application/octet-stream\r\n";
  public static final String HTTP_IBM_FORWARD  =         "X-IBM-Forwarded-For: ";
  public static final String HTTP_FORWARD      =         "X-Forwarded-For: ";
  public static final String HTTP_REMOTE_ADDR  =         "REMOTE_ADDR: ";
  public static final String HTTP_AUTHORIZATION =        "Authorization: ";
  public static final String HTTP_PROXY_AUTH   =         "Proxy-Authorization: Basic ";
  public static final String HTTP_LENGTH       =         "Content-Length: ";
  public static final String HTTP_HOST         =         "Host: ";
  public static final String HTTP_CONNECTION   =         "Connection: close\r\n";
  public static final String HTTP_REDIRECT     =         "Location: ";
  
  public static String HTTP_USER_LINE = null;
  
  /**
   * These tunables are plain mutable statics, so any code can change them at run time; the SHA-256
   * buffer is four times the general file buffer size.
   */
  public static int TQ_FILE_MONITOR_INTERVAL =         500;         
  public static int TQ_FILE_MULTI_MONITOR_INTERVAL =   500;         
  public static int TQ_FILE_SAVE_INTERVAL =           5000;       
  public static int TQ_FILE_BUFFER_SIZE =             2048;
  public static int TQ_FILE_SHA256_BUFFER_SIZE =      8192;
  public static int TQ_SERVER_WRITE_DELAY =              0;
  public static int TQ_PING_SERVER_INTERVAL =          120;
  
  /**
   * A message passed to debug at level L prints only when TQ_DEBUG_LEVEL >= L. With the default of
   * 0, only level-0 messages appear; raising the level to 4 shows all of them.
   */
  public static final short TQ_DEBUG_0 = 0;
  public static final short TQ_DEBUG_1 = 1;
  public static final short TQ_DEBUG_2 = 2;
  public static final short TQ_DEBUG_3 = 3;
  public static final short TQ_DEBUG_4 = 4;
  
  public static short TQ_DEBUG_LEVEL = TQ_DEBUG_0;
  
  /**
   * For example, a level-2 call while TQ_DEBUG_LEVEL is 3 passes the check and emits
   * "TQ(<yyyy/MM/dd HH:mm:ss>) " followed by the message. A level-4 call at the same setting
   * prints nothing and never formats the date.
   */
  public static void debug(short inLevel, String inMsg) {
    if (TQ_DEBUG_LEVEL >= inLevel) {
      String debugMsg = "TQ(" + dateFormatter.format(new Date()) + ") " + inMsg;
      if (TQconstants.runOnServer) {
        TQserverConstants.println(debugMsg);
      } else {
        TQconstants.println(debugMsg);
      }
    }
  }
  
  /**
   * Closes any current log before opening a new one, so only one stream is held at a time. A null
   * or empty name leaves logFile null and sends output back to standard output. The file is opened
   * in append mode, and the start marker goes through println, which already targets the new file.
   * An IOException, including a failed open, yields false.
   */
  public static boolean setLogName(String inName) {
    try {
      if (logFile != null) {
        logFile.close();
        logFile = null;
      }
      if (inName != null && inName.length() > 0) {
        logFile = new FileOutputStream(inName, true);
        TQconstants.println("\n>>> " + (new Date()).toString() + " - start logging...");
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }
  
  /**
   * Writes to the log file use the platform default encoding and end each line with a bare '\n',
   * while the console path uses System.out.println's line separator. Write failures on the file
   * are dropped without notice.
   */
  public static void println(String inMsg) {
    if (logFile == null) {
      System.out.println(inMsg);
    } else {
      try {
        logFile.write(inMsg.getBytes());
        logFile.write('\n');
      } catch (IOException e) {}
    }
  }
  
  /**
   * Removes at most one trailing '/' or '\\'. For example, "C:\\data\\" becomes "C:\\data" and
   * "a//" becomes "a/". A one-character input such as "/" is returned unchanged, so a root path
   * survives. A null argument throws NullPointerException at the length call.
   */
  public static String fixPath(String inDir) {
    int checkLen = inDir.length();
    if (checkLen > 1) {
      // The replace is used only to test the last character; the substring comes from the original
      // string, so inner backslashes are kept.
      if (inDir.replace('\\','/').charAt(checkLen - 1) == '/') {
        return inDir.substring(0, checkLen - 1);
      }
    }
    return inDir;
  }
  
  /**
   * File states return labels padded to the same width of 14 characters, e.g. "(MATCH)       ", so
   * they line up in columns; other known codes return the constant's own name.
   */
  public static String getStatusMsg(long inCode) {
    String msg;
    switch ((int) inCode) {
      case TQconstants.TQ_FILE_STATE_UNKNOWN:
        msg = "(UNKNOWN)     ";
        break;
      case TQconstants.TQ_FILE_STATE_MATCH:
        msg = "(MATCH)       ";
        break;
      case TQconstants.TQ_FILE_STATE_PARTIAL:
        msg = "(PARTIAL)     ";
        break;
      case TQconstants.TQ_FILE_STATE_MISMATCH:
        msg = "(MISMATCH)    ";
        break;
      case TQconstants.TQ_FILE_STATE_SERVER_ONLY:
        msg = "(SERVER ONLY) ";
        break;
      case TQconstants.TQ_FILE_STATE_CLIENT_ONLY:
        msg = "(CLIENT ONLY) ";
        break;
      case TQconstants.TQ_OK:
        msg = "TQ_OK";
        break;
      case TQconstants.TQ_RUN_STATE_VALIDATING:
        msg = "TQ_RUN_STATE_VALIDATING";
        break;
      case TQconstants.TQ_RUN_STATE_CONNECTING:
        msg = "TQ_RUN_STATE_CONNECTING";
        break;
      case TQconstants.TQ_RUN_STATE_SENDING:
        msg = "TQ_RUN_STATE_SENDING";
        break;  
      case TQconstants.TQ_RUN_STATE_RECEIVING:
        msg = "TQ_RUN_STATE_RECEIVING";
        break;  
      case TQconstants.TQ_RUN_STATE_FILE_START:
        msg = "TQ_RUN_STATE_FILE_START";
        break;  
      case TQconstants.TQ_RUN_STATE_FILE_BYTES:
        msg = "TQ_RUN_STATE_FILE_BYTES";
        break;  
      case TQconstants.TQ_RUN_STATE_DONE:
        msg = "TQ_RUN_STATE_DONE";
        break;  
      case TQconstants.TQ_RUN_STATE_RETRY_WAIT:
        msg = "TQ_RUN_STATE_RETRY_WAIT";
        break;  
      case TQconstants.TQ_RUN_STATE_THREADS:
        msg = "TQ_RUN_STATE_THREADS";
        break;
      case TQconstants.TQ_RUN_STATE_FILE_END:
        msg = "TQ_RUN_STATE_FILE_END";
        break;    
      case TQconstants.TQ_ERROR_NO_FAMILY_TAG:
        msg = "TQ_ERROR_NO_FAMILY_TAG";
        break;
      case TQconstants.TQ_ERROR_NO_SERVER_NAME:
        msg = "TQ_ERROR_NO_SERVER_NAME";
        break;
      case TQconstants.TQ_ERROR_NO_FAMILY_PATH:
        msg = "TQ_ERROR_NO_FAMILY_PATH";
        break;
      case TQconstants.TQ_ERROR_CANT_SAVE_PROPERTIES:
        msg = "TQ_ERROR_CANT_SAVE_PROPERTIES";
        break;
      case TQconstants.TQ_ERROR_NO_FAMILY_FILE:
        msg = "TQ_ERROR_NO_FAMILY_FILE";
        break;
      case TQconstants.TQ_ERROR_CONNECTION_REFUSED:
        msg = "TQ_ERROR_CONNECTION_REFUSED";
        break;
      case TQconstants.TQ_ERROR_CONNECTION_LOST:
        msg = "TQ_ERROR_CONNECTION_LOST";
        break;
      case TQconstants.TQ_ERROR_CANT_CREATE_DIR:
        msg = "TQ_ERROR_CANT_CREATE_DIR";
        break;
      case TQconstants.TQ_ERROR_CANT_OPEN_FILE:
        msg = "TQ_ERROR_CANT_OPEN_FILE";
        break;
      case TQconstants.TQ_ERROR_CANT_READ:
        msg = "TQ_ERROR_CANT_READ";
        break;
      case TQconstants.TQ_ERROR_CANT_WRITE:
        msg = "TQ_ERROR_CANT_WRITE";
        break;
      // Because TQ_ERROR_BAD_HASH has the same value, a second case label for it is not allowed
      // here, and a hash failure is reported as "TQ_ERROR_BAD_CRC".
      case TQconstants.TQ_ERROR_BAD_CRC:
        msg = "TQ_ERROR_BAD_CRC";
        break;
      case TQconstants.TQ_ERROR_PROXY_REFUSED:
        msg = "TQ_ERROR_PROXY_REFUSED";
        break;
      case TQconstants.TQ_ERROR_SOCKS_REFUSED:
        msg = "TQ_ERROR_SOCKS_REFUSED";
        break;
      case TQconstants.TQ_ERROR_PROXY_UNAUTHORIZED:
        msg = "TQ_ERROR_PROXY_UNAUTHORIZED";
        break;
      case TQconstants.TQ_USER_CANCEL:
        msg = "TQ_USER_CANCEL";
        break;
      case TQconstants.TQ_ERROR_NO_FAMILY:
        msg = "TQ_ERROR_NO_FAMILY";
        break;
      case TQconstants.TQ_ERROR_BAD_VERSION:
        msg = "TQ_ERROR_BAD_VERSION";
        break;
      case TQconstants.TQ_ERROR_NO_FAMILY_ACCESS:
        msg = "TQ_ERROR_NO_FAMILY_ACCESS";
        break;
      case TQconstants.TQ_ERROR_SERVER_BUSY:
        msg = "TQ_ERROR_SERVER_BUSY";
        break;
      case TQconstants.TQ_ERROR_BAD_DICT:
        msg = "TQ_ERROR_BAD_DICT";
        break;
      case TQconstants.TQ_ERROR_CANT_UPLOAD:
        msg = "TQ_ERROR_CANT_UPLOAD";
        break;
      case TQconstants.TQ_ERROR_SE_NO_KEY_SUPPORT:
        msg = "TQ_ERROR_SE_NO_KEY_SUPPORT";
        break;
      case TQconstants.TQ_ERROR_SE_NO_RECIPIENT_KEY:
        msg = "TQ_ERROR_SE_NO_RECIPIENT_KEY";
        break;
      case TQconstants.TQ_ERROR_SE_DUP_KEY:
        msg = "TQ_ERROR_SE_DUP_KEY";
        break;
      case TQconstants.TQ_ERROR_CANT_DELETE:
        msg = "TQ_ERROR_CANT_DELETE";
        break;
      // Codes without a case, such as TQ_PING_SERVER, TQ_ERROR_REDIRECT and the key states 11 and
      // 12, end up here. For example, 161 gives "  Error: unknown message (161)".
      default:
        msg = "  Error: unknown message (" + Long.toString(inCode) + ")";
    }
    return msg;
  }

} // class
