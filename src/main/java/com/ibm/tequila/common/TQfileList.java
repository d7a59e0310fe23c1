/*
 * Holds the "file" list of a DictItem as a dictionary of file entries and offers three lookup
 * modes: plain DictFile operations, an optional quick list of hash buckets keyed by tag, and an
 * optional caller-supplied TQfile array. When the array is set, it takes over counts, indexing and
 * lookups. baseAction is the synchronized dispatcher for find, get, add and remove; it keeps the
 * buckets and the base dictionary in step and rebuilds the buckets as the list grows. setFileArray
 * drops the quick list, and useQuickIndex builds none while an array is set. replace and
 * removeAllItems clear the array and rebuild the buckets if the quick index is enabled.
 */
package com.ibm.tequila.common;

public class TQfileList extends DictFile {
  private TQfile fileArray[]         = null;
  /**
   * Each slot is a DictItem list holding the items whose quick hash maps to that slot; baseAction
   * takes its bucket path whenever this is non-null.
   */
  private DictItem quickList[]       = null;        // if set, this must contain all items (size >= 4)
  /**
   * Number of buckets. It can be positive while quickList is null (fewer than 4 buckets), which
   * keeps the index enabled so baseAction retries building it as items are added.
   */
  private int qlRange                = 0;           // if 0, quick list is disabled
  
  private static int qlCapacity = 50;               // items/bucket (must be at least 1)
  
  private static final int ACTION_REMOVE   = 0;
  private static final int ACTION_FIND_ITEM= 1;
  private static final int ACTION_GET_ITEM = 2;
  private static final int ACTION_ADD_ITEM = 3;
  
  static String copyright() {
    return "\r\n\r\n(c) Copyright IBM Corp. 1998-2016.\r\n\r\n";
  }
  
  public TQfileList() {
    this(new DictItem("", ""));
  }
  
  public TQfileList(DictItem inItem) {
    super(inItem.getList("file"));
  }
  
  public DictItem findItem(String inTag) {  
    return baseAction(inTag, null, ACTION_FIND_ITEM);
  }
  
  public DictItem getItem(String inTag) {  
    return baseAction(inTag, null, ACTION_GET_ITEM);
  }
  
  public void addItem(DictItem inItem) {
    baseAction(null, inItem, ACTION_ADD_ITEM);
  }
  
  public DictItem removeItem(String inTag) {      // faster when quick list enabled
    return baseAction(inTag, null, ACTION_REMOVE);
  }
  
  /**
   * The index travels in the action argument. baseAction recognises this case by inTag and inItem
   * both being null, because the index can equal an ACTION_ constant.
   */
  public DictItem removeItem(int inIndex) {       // index is passed in the action argument
    return baseAction(null, null, inIndex);
  }
  
  public void removeAllItems() {
    super.removeAllItems();
    fileArray = null;
    // Passing qlRange > 0 keeps the quick index enabled or disabled as before, and the buckets are
    // rebuilt from the remaining items.
    useQuickIndex(qlRange > 0);
  }
  
  public void replace(DictItem inItem) {
    super.replace(inItem);
    fileArray = null;
    useQuickIndex(qlRange > 0);        // recreate quick list when replacing file list
  }
  
  public int getItemCount() {
    return (fileArray == null) ? super.getItemCount() : fileArray.length;
  }
  
  public int getItemIndex(String inTag) {
    // Backslashes are turned into forward slashes. The array search is linear and
    // case-insensitive, and the first match wins.
    inTag = inTag.replace('\\', '/');  // normalize
    if (fileArray == null) {           // without a file array use the dictionary index
      return super.getItemIndex(inTag);
    }
    int outIndex = -1;
    for (int ii = 0; outIndex == -1 && ii < fileArray.length; ii++) {
      if (fileArray[ii].getVal().equalsIgnoreCase(inTag)) {
        outIndex = ii;
      }
    }
    return outIndex;
  }
  
  private synchronized DictItem baseAction(String inTag, DictItem inItem, int action) {
    DictItem retItem = null;
    boolean  adding  = false;
    
    if (quickList == null) {
      if (inItem != null) {
        super.addItem(inItem);
        // Flags an add so that, when the index is enabled but unbuilt, the size check below can
        // build it once the list is large enough.
        adding = (fileArray == null);        // only without a file array may the quick list be built
      } else if (inTag == null)  {           // removeItem(int)
        retItem = super.removeItem(action);
      } else if (action == ACTION_REMOVE) {  // removeItem(String)
        retItem = super.removeItem(inTag);
      } else if (action == ACTION_FIND_ITEM) {  // findItem(String)
        retItem = super.findItem(inTag);
      } else if (action == ACTION_GET_ITEM) {  // getItem(String)
        retItem = super.getItem(inTag);
        adding  = (fileArray == null);       // getItem may have added an item
      }
    } else {                     // quick list is enabled
      if (inItem != null) {
        inTag = inItem.getVal();
      } else if (inTag == null)  {  // removeItem(int) - convert to removeItem(String)
        retItem = super.removeItem(action);
        if (retItem == null) {
          return null;
        }
        inTag  = retItem.getVal();
        action = -1;
      }
      
      int qIndex = DictItem.getQuickHash(inTag, qlRange);
      DictItem qList = quickList[qIndex];
      
      // Both ACTION_REMOVE (0) and the converted index removal (-1) take this branch, but only
      // ACTION_REMOVE also removes the item from the dictionary.
      if (action <= ACTION_REMOVE) {    // remove must remove from dictionary also
        if (qList != null) {
          retItem = qList.removeItem(inTag);
          if (action == ACTION_REMOVE && retItem != null) {
            super.removeItem(inTag);
          }
        }
      } else {                          // find, get or add
        if (qList != null) {
          if (action <= ACTION_GET_ITEM) {
            retItem = qList.findItem(inTag);
          }
        } else if (action >= ACTION_GET_ITEM) {
          qList = (new DictItem("", "")).getList("file");
          quickList[qIndex] = qList;
        }
        if (retItem == null && action == ACTION_GET_ITEM) {       // create item for get
          // The new item takes this list's own key, so it is stored under the same key as the
          // existing entries.
          retItem = new DictItem(super.getKey(), inTag);          // danger: must be same key as this list when adding
          qList.addItem(retItem);
          super.addItem(retItem);
          adding = true;
        } else if (action == ACTION_ADD_ITEM) {
          qList.addItem(inItem);
          super.addItem(inItem);
          adding = true;
        }
      }
    }
    // Example: with qlRange 1 the list is rebuilt after 100 items; at 101 items qlRange becomes 3,
    // still under 4 so no buckets are built. The next rebuild comes after 300 items, giving
    // qlRange 7 and a real quick list.
    if (adding && qlRange > 0 && super.getItemCount() > (2 * qlRange * qlCapacity)) { 
      useQuickIndex(true);             // rebuild with a larger range
    }
    return retItem;
  }
  
  public TQfile findFileItem(String inTag){
    return fileAction(inTag, ACTION_FIND_ITEM);
  }
  
  public TQfile getFileItem(String inTag){
    return fileAction(inTag, ACTION_GET_ITEM);
  }
  
  /**
   * Without an array, each call wraps the dictionary item in a new TQfile. Past the end it returns
   * null, which getSize uses to stop its loop.
   */
  public TQfile getFileItem(int inIndex){
    TQfile oneFile = null;
    if (fileArray == null) {
      DictItem oneItem = super.getItem(inIndex);
      if (oneItem != null) {
        oneFile = new TQfile(oneItem);
      }
    } else if (inIndex < fileArray.length) {
      oneFile = fileArray[inIndex];
    }
    return oneFile;
  }
  
  public TQfile removeFileItem(String inTag){
    return fileAction(inTag, ACTION_REMOVE);
  }

  private TQfile fileAction(String inTag, int action){
    TQfile retFile = null;
    
    String fixedTag = inTag.replace('\\', '/');
    // In array mode every action becomes an index lookup in fileArray, and the dictionary is not
    // changed.
    if (fileArray == null)
    {
      DictItem oneItem = baseAction(fixedTag, null, action);
      if (oneItem != null) {
        retFile = new TQfile(oneItem);
      }
    } else {
      int fileIndex = getItemIndex(fixedTag);   // assumes sorted
      if (fileIndex >= 0) {
        retFile = fileArray[fileIndex];
      }
    }
    return retFile;
  }
  
  public void setFileArray(TQfile inArray[]) {
    fileArray = inArray;
    // qlRange is left as it is, so a later replace or removeAllItems, which clears the array,
    // rebuilds the buckets.
    quickList = null;                       // quick list conflicts
  }
  
  public long getSize(boolean inAllFlag) {
    long totalSize = 0;
    TQfile oneItem;
    // Iterates by index until getFileItem returns null. A false flag sums getDownloadSize instead
    // of getSize.
    for (int ii = 0; null != (oneItem = getFileItem(ii)); ii++) {
      if (inAllFlag) {
        totalSize += oneItem.getSize();
      } else {
        totalSize += oneItem.getDownloadSize();
      }
    }
    return totalSize;
  }
  
  public void useQuickIndex(boolean useIndex) {
    quickList = null;
    if (!useIndex) {
      qlRange = 0;
      return;
    }
    // Example: 230 items give qlRange 1 + 230/50 = 5, so 5 buckets holding about 46 items each.
    qlRange = 1 + super.getItemCount() / qlCapacity;
    if (qlRange < 4 || fileArray != null) {     // too few items, or a file array is set
      return;
    }

    quickList = new DictItem[qlRange];
    for (int ii = 0; ii < super.getItemCount(); ii++) {
      // This calls the inherited index-based getItem, not this class's getItem(String), so
      // building the buckets does not recurse into baseAction.
      DictItem oneItem = getItem(ii);
      int qIndex       = oneItem.getQuickHash(qlRange);
      DictItem oneList = quickList[qIndex];
      if (oneList == null) {
        oneList = (new DictItem("", "")).getList("file");
        quickList[qIndex] = oneList;
      }
      oneList.addItem(oneItem);
    }
  }
  
} // class
