/*
 * Walks a directory tree under basePath recursively and collects two things: the relative paths of
 * files that pass a TQfileMatch expression, and the relative directories that directly contain
 * such a file. getList builds the matcher, then starts findFiles at the empty relative path.
 * findFiles descends only into subdirectories accepted by checkPath. The matcher field persists
 * between calls, so a null expression reuses the previous matcher, or matches everything if none
 * was ever set.
 */
package com.ibm.tequila.common;

import java.io.File;
import java.util.Vector;

public class TQdirLister {
  
  private String        basePath;
  private TQfileMatch matchSpec = null;
  
  static String copyright() {
    return "\r\n\r\n(c) Copyright IBM Corp. 1998-2016.\r\n\r\n";
  }
  
  public TQdirLister(String inDir) {
    basePath = inDir;
  }

  
  // Gets all entries in base path that match match expression.
  //   Returns true/false if it worked.
  //   Directory is all directories at lower levels of tree that contain matches.
  //   File is all files at any lower level that match.
  public boolean getList(String expression, Vector<String> outDirs, Vector<String> outFiles) {
    if (expression != null) {
      matchSpec = new TQfileMatch(expression);
    }
    try {
      // On OutOfMemoryError, outFiles is emptied and false is returned, but outDirs keeps whatever
      // had been collected before the error.
      return findFiles("", outDirs, outFiles);
    } catch (OutOfMemoryError e) {
      String matchMsg = (expression==null) ? "*" : expression;
      TQconstants.println("Error1(TQdirLister): Path = '" + basePath + '/' + matchMsg + "' - " + e + " - " +
        (Runtime.getRuntime().freeMemory() / 1000) + " KB free");
      outFiles.clear();
      return false;
    }
  }
  
  private boolean findFiles(String inDir, Vector<String> outDirs, Vector<String> outFiles) {
    if (TQconstants.TQ_DEBUG_LEVEL >= TQconstants.TQ_DEBUG_2) {
      TQconstants.debug(TQconstants.TQ_DEBUG_2, "get dir for  " + basePath + '/' + inDir);
    }
    
    // Paths are joined with '/'. At the top call inDir is "", so the directory listed is basePath
    // followed by a trailing '/'.
    String[] entries = (new File(basePath + '/' + inDir)).list();
    String   oneStr;
    boolean  matches = false;
    
    if (null == entries) {
      TQconstants.println("Error2(TQdirLister): File(" + basePath + '/' + inDir + ").list() returned null.");
      // A null listing returns false only for this level. Recursive calls ignore the return value,
      // so only a failure at the starting directory reaches getList's result.
      return false;
    }

    for (int ii = 0; ii < entries.length; ii++) {
      if (inDir.length() == 0) {
        oneStr = entries[ii];
      } else {
        oneStr = inDir + '/' + entries[ii];
      }
      File oneFile = new File(basePath + '/' + oneStr);
      if (oneFile.isDirectory()) {
        if (matchSpec == null || matchSpec.checkPath(oneStr)) {
          findFiles(oneStr, outDirs, outFiles);
        }
      } else {
        if (matchSpec == null || matchSpec.checkMatch(oneStr)) {
          matches = true;
          if (null != outFiles) {
            outFiles.addElement(oneStr);
          }
        }
      }
    }
    // A directory is recorded after all its subdirectories and only if it directly holds a
    // matching file. The starting directory appears as "".
    if (null != outDirs && matches) {
      outDirs.addElement(inDir);
    }
    return true;
  }

} // class
