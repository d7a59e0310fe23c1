/*
 * Loads and saves the family list file: family entries keyed by tag under "family", defaults for
 * directory, server URL and file dates, and proxy and SOCKS connection settings. load clears the
 * cached proxy credentials. On success it decodes them from the Base64 "proxyAuth" value, reads
 * the default file-dates flag, and applies the debug level and log file globally through
 * TQconstants. The proxy user, password and save flag are kept in fields. The proxy header is
 * built lazily and cached until the credentials or the connect type change. getFamily wraps an
 * entry in a new TQfamily on each call.
 */
package com.ibm.tequila.api;

import com.ibm.tequila.copyright;
import com.ibm.tequila.common.DictFile;
import com.ibm.tequila.common.DictItem;
import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.common.TQfile;
import com.ibm.tequila.common.TQfileList;
import com.ibm.tequila.x509.Base64;

public class TQfamilyList extends DictFile {
  private String proxyUID = "";
  private String proxyPW = "";
  private boolean proxyPWFlag = false;
  /**
   * Null means not yet built; an empty string means no credentials are set.
   */
  private String proxyHeader = null;
  private boolean setFileDates = false;

  static String copyright() {
    return copyright.IBM_COPYRIGHT_SHORT;
  }
  public TQfamilyList(String inFileName) {
    super(inFileName);
  }
  public boolean load() {
    // Cleared before loading so that stale credentials never outlive a reload, whether or not it
    // succeeds.
    proxyUID = "";
    proxyPW = "";
    proxyPWFlag = false;
    proxyHeader = null;
    boolean retVal = super.load();
    if (retVal) {
      // The value holds "id:password:flag" as written by setProxyAuthentication; anything not
      // splitting into exactly three parts leaves the credentials empty.
      String authStr = new String(Base64.decode(getVal("proxyAuth")));
      String[] authArray = DictItem.toList(authStr, ':');
      if (authArray.length == 3) {
        proxyUID = authArray[0];
        proxyPW = authArray[1];
        proxyPWFlag = authArray[2].equals("true");
      }
      setFileDates = super.getBval("setFileDates");
      // The debug level is static, so loading any family list changes logging for the whole
      // process.
      TQconstants.TQ_DEBUG_LEVEL = (short)getIval("debug");
      if (!TQconstants.setLogName(getVal("debugLog"))) {
        TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error1(TQfamilyList): Can't open log file "+getVal("debugLog"));
      }
    }
    return retVal;
  }
  public TQfamily getFamily(String inTag) {
    // An empty tag yields a blank family that is not part of the stored list.
    if (inTag.length() == 0) return new TQfamily(new DictItem("family", ""), this);
    return new TQfamily(getList("family").getItem(inTag), this);
  }
  public void removeFamily(String inTag) {
    TQfileList remFiles = getFamily(inTag).getFileList();
    for (int ii = 0; ii < remFiles.getItemCount(); ii++) {
      TQfile oneFile = remFiles.getFileItem(ii);
      // Files in the partial state are reset before the entry is dropped: their path becomes
      // "!none!" and their file info is cleared.
      if (oneFile.getState() == TQconstants.TQ_FILE_STATE_PARTIAL) {
        oneFile.setPath("!none!", true);
        oneFile.updateFileInfo("");
      }
    }
    getList("family").removeItem(inTag);
  }
  public String[] getFamilyList() {
    DictItem familyGroup = getList("family");
    String[] outlist = new String[familyGroup.getItemCount()];
    for (int ii = 0; ii < outlist.length; ii++) {
      outlist[ii] = familyGroup.getItem(ii).getVal();
    }
    return outlist;
  }
  public String getDefaultFamilyDir() {
    return getVal("dir");
  }
  public String getDefaultServerURL() {
    return getVal("srvURL");
  }
  public boolean getDefaultFileDatesFlag() {
    return setFileDates;
  }
  public int getConnectType() {
    return getIval("proxyType");
  }
  public String getProxyName() {
    return getVal("proxyName");
  }
  public int getProxyPort() {
    int portNo = getIval("proxyPort");
    // A stored 0 means unset, so the default port 8080 is returned; getSocksPort does the same
    // with 1080.
    return (portNo==0) ? 8080 : portNo;
  }
  public String getProxyUID() {
    return proxyUID;
  }
  public String getProxyPW() {
    return proxyPW;
  }
  public boolean getProxySavePW() {
    return proxyPWFlag;
  }
  public String getProxyHeader() {
    if (proxyHeader == null) {
      String idPwString = proxyUID+':'+proxyPW;
      // Length 1 means only the ':' separator, that is, both ID and password are empty; otherwise,
      // for example, "joe:pw" is Base64-encoded after HTTP_PROXY_AUTH and ended with CRLF.
      if (idPwString.length() == 1) {
        proxyHeader = "";
      } else {
        String encodedString = Base64.encode(idPwString.getBytes());
        proxyHeader = TQconstants.HTTP_PROXY_AUTH+encodedString+"\r\n";
      }
    }
    return proxyHeader;
  }
  public String getSocksName() {
    return getVal("socksName");
  }
  public int getSocksPort() {
    int portNo = getIval("socksPort");
    return (portNo==0) ? 1080 : portNo;
  }
  public void setDefaultFamilyDir(String inStr) {
    setVal("dir", TQconstants.fixPath(inStr));
  }
  public void setDefaultServerURL(String inStr) {
    setVal("srvURL", inStr);
  }
  public void setDefaultFileDatesFlag(boolean inKeep) {
    // The field and the stored value are kept in step, because load reads the field back from the
    // stored value.
    setFileDates = inKeep;
    setVal("setFileDates", inKeep);
  }
  public void setConnectType(int inVal) {
    // Discards the cached header so that the next getProxyHeader call rebuilds it.
    proxyHeader = null;
    setVal("proxyType", inVal);
  }
  public void setProxyName(String inStr) {
    setVal("proxyName", inStr);
  }
  public void setProxyPort(int inVal) {
    setVal("proxyPort", inVal);
  }
  public void setProxyAuthentication(String inID, String inPW, boolean inSave) {
    proxyUID = inID;
    proxyPW = inPW;
    proxyPWFlag = inSave;
    proxyHeader = null;
    if ((inID.length() == 0) && (inPW.length() == 0)) {
      removeDict("proxyAuth");
    } else {
      // The password is stored only when inSave is true. For example, ("joe","pw",false) stores
      // "joe::false", while proxyPW still holds "pw" for the current session.
      String encodedStr = inID+':'+(inSave?inPW:"")+':'+inSave;
      encodedStr = Base64.encode(encodedStr.getBytes());
      setVal("proxyAuth", encodedStr);
    }
  }
  public void setSocksName(String inStr) {
    setVal("socksName", inStr);
  }
  public void setSocksPort(int inVal) {
    setVal("socksPort", inVal);
  }
}
