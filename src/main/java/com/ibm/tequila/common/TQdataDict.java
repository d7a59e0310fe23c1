/*
 * Presents a DictFile as a set of typed fields, each getter and setter reading or writing one
 * fixed key such as "action", "rc", "sid" or "url". It also offers three TQfileList views over the
 * "ulList", "reqList" and "dlList" sub-dictionaries. Each view is created on first request and
 * then cached. After load or removeAllItems changes the underlying data, any view already created
 * is pointed at the fresh "file" entries, so callers holding a view keep seeing current data.
 */
package com.ibm.tequila.common;

import java.io.InputStream;

public class TQdataDict extends DictFile {
  /**
   * These three stay null until their getter is first called, and load and removeAllItems refresh
   * only the ones that are non-null.
   */
  private TQfileList uploadList     = null;
  private TQfileList requestList    = null;
  private TQfileList downloadList   = null;
  
  static String copyright() {
    return "\r\n\r\n(c) Copyright IBM Corp. 1998-2016.\r\n\r\n";
  }
  
  public int getAction() {
    return getIval("action");
  }
  
  public String getDownloadMask() {
    return getVal("dlMask");
  }
  
  public boolean getNewSessionFlag() {
    return getBval("newID");
  }
  
  public int getRC() {
    return getIval("rc");
  }
  
  public String getEID() {
    return getVal("eid");
  }
   
  public String getSID() {
    return getVal("sid");
  }
  
  public String getUID() {
    return getVal("uid");
  }
  
  public String getSignatureList() {
    return getVal("reqSig");
  }
  
  public String getRcMessage() {
    return getVal("rcMsg");
  }
  
  public String getTargetServerURL() {
   return getVal("url");
  }
  
  public String getTargetServerName() {
    return getVal("srv");
  }
  
  public void setAction(int inComp) {
    setVal("action", inComp);
  }
  
  public void setDownloadMask(String inMask) {
    setVal("dlMask", inMask);
  }
  
  public void setNewSessionFlag(boolean inFlag) {
    setVal("newID", inFlag);
  }
  
  public void setRC(int inComp) {
    setVal("rc", inComp);
  }
  
  /**
   * A null id removes the "eid" entry instead of storing a null value. setUID, setSignatureList
   * and setTargetServerURL behave the same way, while setSID, setRcMessage and setTargetServerName
   * pass the value straight to setVal.
   */
  public void setEID(String inID) {
    if (inID == null) {
      removeDict("eid");
    } else {
      setVal("eid", inID);
    }
  }
  
  public void setSID(String inID) {
    setVal("sid", inID);
  }
  
  public void setUID(String inID) {
    if (inID == null) {
      removeDict("uid");
    } else {
      setVal("uid", inID);
    }
  }
  
  public void setSignatureList(String inList) {
    if (inList == null) {
      removeDict("reqSig");
    } else {
      setVal("reqSig", inList);
    }
  }
  
  public void setRcMessage(String inMsg) {
    setVal("rcMsg", inMsg);
  }
  
  public void setTargetServerURL(String inURL) {
    if (inURL == null) {
      removeDict("url");
    } else {
      setVal("url", inURL);
    }
  }
  
  public void setTargetServerName(String inName) {
    setVal("srv", inName);
  }
  
  /**
   * Built once from the "reqList" sub-dictionary and cached, so every later call returns the same
   * object; load and removeAllItems keep it current through replace.
   */
  public TQfileList getRequestList() {
    if (requestList == null) {
      requestList = new TQfileList(getDict("reqList"));
    }
    return requestList;
  }
  
  public TQfileList getUlList() {
    if (uploadList == null) {
      uploadList = new TQfileList(getDict("ulList"));
    }
    return uploadList;
  }
  
  public TQfileList getDlList() {
    if (downloadList == null) {
      downloadList = new TQfileList(getDict("dlList"));
    }
    return downloadList;
  }
  
  public boolean load(InputStream inStream, boolean doHash) {
    // The superclass load replaces the dictionary contents, so each cached list is re-pointed at
    // the new "file" entries. Without this, a list obtained earlier from getUlList, getRequestList
    // or getDlList would keep its previous items.
    boolean retVal = super.load(inStream, doHash);
    if (uploadList != null) {
      uploadList.replace(getDict("ulList").getList("file"));
    }
    if (requestList != null) {
      requestList.replace(getDict("reqList").getList("file"));
    }
    if (downloadList != null) {
      downloadList.replace(getDict("dlList").getList("file"));
    }
    return retVal;
  }
  public void removeAllItems() {
    // Clearing the dictionary leaves fresh, empty sub-lists, and each existing view is switched to
    // them for the same reason as in load.
    super.removeAllItems();
    if (uploadList != null) {
      uploadList.replace(getDict("ulList").getList("file"));
    }
    if (requestList != null) {
      requestList.replace(getDict("reqList").getList("file"));
    }
    if (downloadList != null) {
      downloadList.replace(getDict("dlList").getList("file"));
    }
  }
} // class
