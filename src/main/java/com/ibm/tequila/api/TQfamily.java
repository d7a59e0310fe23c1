/*
 * Represents one family entry of the shared family list file, with its settings and file list, and
 * merges local file changes back into that file. Each getter returns the entry's own value when it
 * is non-empty and otherwise falls back to the default held by the parent list. Files reported
 * through addChangedFile are queued in familyChanges. saveFamilyChanges runs at most once per save
 * interval unless forced: it reloads the parent when the file on disk is newer, replays the queued
 * files onto the reloaded list, then saves the parent.
 */
package com.ibm.tequila.api;

import com.ibm.tequila.copyright;
import com.ibm.tequila.common.DictItem;
import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.common.TQfile;
import com.ibm.tequila.common.TQfileList;

public class TQfamily extends DictItem {
  private TQfileList fileList = null;
  /**
   * Queued changed files, replayed after a reload so local changes survive; only passing null to
   * addChangedFile empties it.
   */
  private TQfileList familyChanges = new TQfileList();
  private TQfamilyList parentList = null;
  /**
   * Millisecond time of the last save attempt; starting at 0 lets the first unforced save run.
   */
  private long saveTime = 0;

  static String copyright() {
    return copyright.IBM_COPYRIGHT_SHORT;
  }
  public TQfamily(DictItem inItem, TQfamilyList inParent) {
    super(inItem);
    parentList = inParent;
    fileList = new TQfileList(this);
    fileList.useQuickIndex(true);
  }
  public synchronized boolean loadFamily(boolean inForce) {
    boolean retVal = true;
    // Unforced calls reload only when the parent's file on disk is newer; otherwise they report
    // success without doing anything.
    if (!inForce && !parentList.newerFileExists()) return retVal;
    retVal = parentList.load();
    if (retVal) {
      TQfamily newFamily = parentList.getFamily(getVal());
      // Adopts the reloaded entry's data and file list, so callers already holding this object see
      // the reloaded state.
      this.replace(newFamily);
      fileList = newFamily.fileList;
    }
    return retVal;
  }
  public TQfamilyList getParent() {
    return parentList;
  }
  public int validate() {
    if (getVal().length() == 0) return TQconstants.TQ_ERROR_NO_FAMILY_TAG;
    if (getServerURL().length() == 0) return TQconstants.TQ_ERROR_NO_SERVER_NAME;
    if (getFamilyDir().length() == 0) return TQconstants.TQ_ERROR_NO_FAMILY_PATH;
    return TQconstants.TQ_OK;
  }
  public String getTag() {
    return getVal();
  }
  public String getFamilyDir() {
    String chkStr = getVal("dir");
    if (chkStr.length() > 0) return chkStr;
    return parentList.getDefaultFamilyDir();
  }
  public String getServerURL() {
    String chkStr = getVal("srvURL");
    if (chkStr.length() > 0) return chkStr;
    return parentList.getDefaultServerURL();
  }
  public String getDirectURL() {
    return getVal("directURL");
  }
  public boolean getFileDatesFlag() {
    String chkStr = getVal("setFileDates");
    if (chkStr.length() > 0) return chkStr.equals("true");
    return parentList.getDefaultFileDatesFlag();
  }
  public void setFamilyDir(String inStr) {
    setVal("dir", TQconstants.fixPath(inStr));
  }
  public void setServerURL(String inStr) {
    // The check uses the effective URL, including the parent default, so a stored direct URL is
    // dropped only when the server really changes.
    if (!inStr.equals(getServerURL())) removeDict("directURL");
    setVal("srvURL", inStr);
  }
  public void setDirectURL(String inStr) {
    setVal("directURL", inStr);
  }
  public void setFileDatesFlag(boolean inKeep) {
    setVal("setFileDates", inKeep);
  }
  public TQfileList getFileList() {
    return fileList;
  }
  public synchronized boolean saveFamilyChanges(boolean inForce) {
    boolean retVal = true;
    long currentTime = System.currentTimeMillis();
    // For example, after a save at t=1000, unforced calls before 1000 plus the interval return
    // true without saving.
    if (!inForce && ((saveTime + TQconstants.TQ_FILE_SAVE_INTERVAL) > currentTime)) return retVal;
    if (parentList.newerFileExists()) {
      fileList.useQuickIndex(false);
      retVal = this.loadFamily(true);
      if (retVal) {
        for (int ii = 0; ii < familyChanges.getItemCount(); ii++) {
          TQfile changedFile = familyChanges.getFileItem(ii);
          // Each queued file is put into the reloaded list, so local changes win over what was
          // read from disk.
          fileList.replaceListItem(changedFile);
        }
      }
    }
    if (retVal) {
      retVal = parentList.save();
      // The time is recorded even when save returns false, so an unforced retry still waits a full
      // interval.
      saveTime = currentTime;
    }
    return retVal;
  }
  public void addChangedFile(DictItem inFile) {
    if (inFile == null) {
      familyChanges.removeAllItems();
    } else {
      familyChanges.addItem(inFile);
    }
  }
}
