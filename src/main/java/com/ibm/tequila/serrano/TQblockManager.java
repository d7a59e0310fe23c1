package com.ibm.tequila.serrano;

import com.ibm.tequila.common.DictItem;
import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.common.TQfile;
import com.ibm.tequila.common.TqHashType;

/**
 * Handles API-specific client file requests and updates.<br> Extends
 * TQfile into TQblockManager for up/download requests.<br>
 */
public class TQblockManager extends TQfile
{
  protected int blockSize = 0; // user requested size
  private int minBlock = 0;
  private int maxBlock = 0;
  private int finalBlock = 0; // index of the last block of the file
  private int blocksLeft = 0;
  private long blockStartSize = 0; // initial offset of started block
  private long blockEndSize = 0;   // end of the started block
  private long downloadSize = 0;   // bytes remaining to be xfered, decremented
  private TQfile baseReqFile;
  private DictItem blockList;
  private TQmultiConnection connectionMgr;
  /** variable used to determin whether all blocks have been handled */
  protected boolean fileDone = false;
  /** variable used to determine whether this is a download or upload */
  protected boolean isUpload = false;


static String copyright() {
  return
   "\r\n\r\n(c) Copyright Example Corp. 1998-2016.\r\n\r\n";
} //function copyright


/**
 * Constructor for the blockManager
 * @param inConnectionMgr the multiConnection manager for this family/file.
 * @param inFile the multiConnection file whose block is implemented implemented.
 * @param inBlockSize user requested blocksize
 * @param inForceNewSize true if block sizes have been changed
 * @param inUpload true if this is uploading
 */
protected TQblockManager (TQmultiConnection inConnectionMgr,
                          TQfile inFile, 
                          int inBlockSize,
                          boolean inForceNewSize,
                          boolean inUpload)
{
super(inFile);
// The file better have a block size even if it is 0
connectionMgr = inConnectionMgr;
blockSize = getIval("blockSize");
long fullSize = super.getSize();
isUpload = inUpload;
// fileDone starts true when the file needs no download.
fileDone = ! super.checkForDownload(true);

// Force block size on downloads in secure mode
if (inConnectionMgr.doSecureExchange && ! inUpload)
  {inBlockSize = blockSize;
  inForceNewSize = true;
  }
// If installed, and a user request, then set new sub-block sizes
if (!fileDone && inForceNewSize || (blockSize==0 && super.getDownloadSize() == fullSize))
  {if (inBlockSize >= fullSize)
    inBlockSize = 0; // size is over the entire file
    // Old block records are dropped only when the size changes, because their offsets no longer
    // line up.
    if (inBlockSize != blockSize)
      {blockSize = inBlockSize;
      setVal("blocksize",blockSize);
      // remove the old sub-file record
      removeDict("block");
      }
  }

if (blockSize > 0)
{
// Index of the last block. For example, a 10,000,000-byte file with 4,000,000-byte blocks gives 2,
// so blocks are 0..2.
finalBlock = (int)((fullSize - 1)/ blockSize);
blockList = getList("block");

if (blockList.getItemCount() > 0)
  {minBlock = DictItem.toInt(blockList.getItem(0).getVal());
  maxBlock = DictItem.toInt(blockList.getItem(blockList.getItemCount()-1).getVal());
  // This counts the blocks past maxBlock plus the listed ones. With finalBlock 9 and entries 3, 4
  // and 7: 9 - 7 + 3 = 5.
  blocksLeft = finalBlock - maxBlock + blockList.getItemCount();
  }
else blocksLeft = finalBlock + 1;

// This is the template copied for each block request. A 64-character SHA-256 is preferred; a
// 40-character SHA-1 is used otherwise.
baseReqFile = new TQfile(getVal(),"");
baseReqFile.setVal("path",getPath(""));
baseReqFile.setVal("size",fullSize);
String oldSha1 = getHashSha1();
String oldSha256 = getHashSha256();
if (oldSha256.length()==64){
  baseReqFile.setHashType(TqHashType.SHA256);
  baseReqFile.setVal("sha256",oldSha256);
}
else if (oldSha1.length()==40){
  baseReqFile.setHashType(TqHashType.SHA1);
  baseReqFile.setVal("sha",oldSha1);
}
baseReqFile.setVal("blocksize",blockSize);
baseReqFile.setVal("stat",TQconstants.TQ_FILE_STATE_PARTIAL);
} //if

initDownloadSize();

} //constructor


/**
 * Computes the bytes left to transfer if this file is to be downloaded.
 */
private void initDownloadSize ()
{
if (checkForDownload(true))
  {
  
  int oldMin = minBlock;
  long fileSize = getSize();
  if (blockSize == 0) downloadSize = super.getDownloadSize();
  else
    if (blockList.getItemCount() == 0) downloadSize = fileSize;
    else
    for (; minBlock <= finalBlock; incrementBlock())
      {
      DictItem chkBlockDict = null;
      int blockState = 0;
      int blockIndex = blockList.getItemIndex(String.valueOf(minBlock));
      if (blockIndex >= 0)
        {chkBlockDict = blockList.getItem(blockIndex);
        blockState = getBlockState(minBlock);
        }
      // The multiplication is done in long, because blockSize*minBlock can exceed an int.
      long blockStartSize = (long) blockSize * minBlock;
      long blockEndSize = Math.min((long) blockSize * (minBlock+1),fileSize);

      if (blockState == TQconstants.TQ_FILE_STATE_PARTIAL) {
        long resumeSize = chkBlockDict.getLval("bsize");
        blockStartSize = Math.max(blockStartSize,resumeSize);
        downloadSize += blockEndSize - blockStartSize;
      }
      else if (blockState != TQconstants.TQ_FILE_STATE_MATCH) // finished blocks add nothing
      downloadSize += blockEndSize - blockStartSize;

       
      } //for
  // The scan advances minBlock, so it is restored afterwards for startNextBlock.
  minBlock = oldMin;
  } //if
} //function initDownloadSize


/**
 * Overrides for getDownloadSize()
 * @return downloadSize in bytes of file.
 */
@Override
public long getDownloadSize()
{
  return downloadSize;
}


/**
 * Starts the currently incremented block on this thread
 * @param inBlockConnection the block connection to run the block on.
 * @return true if a block was started
 */
protected boolean startNextBlock (TQblockConnection inBlockConnection)
{
boolean retVal = false;
if ( !fileDone && minBlock <= finalBlock)
  {retVal = true;
  // minBlock is advanced only after the block is started, so it always names the next block to
  // hand out.
  setBlockSizeLimits(minBlock);
  if (blockSize == 0) inBlockConnection.startBlock(this, this, 0, 
          blockStartSize, blockSize);
  else
    {
    TQfile requestFile =
         new TQfile(baseReqFile.copy());
    requestFile.getDict("block").replace(blockList.getItem(String.valueOf(minBlock)));
        
    // The offset passed is the position inside the block. Resuming at 9,500,000 with
    // 4,000,000-byte blocks gives 1,500,000.
    inBlockConnection.startBlock(this,requestFile,minBlock,
        blockStartSize % blockSize, blockSize);
    }
  incrementBlock();
  } //if
return retVal;
} //function startNextBlock

/**
 * This adds this file's bytes to the multiConnection transfer.
 * @param inBytes number of bytes received for this file
 */
protected void receiveBytes (long inBytes)
{
downloadSize -= inBytes;
connectionMgr.monitor(TQconstants.TQ_RUN_STATE_FILE_BYTES, inBytes);
} //function receiveBytes
    
/**
 * Finishes the current block.
 * @param inBlockNo the block number finished.
 * @param inBlockRC the RC of the block finished.
 */
protected void blockDone (int inBlockNo, int inBlockRC)
{
int hashBlock = 0; // Doesn't do hash
// blockList, blocksLeft and fileDone are shared by the threads finishing blocks of this file.
synchronized (connectionMgr)
{
if (blockSize == 0)
  fileDone = inBlockRC == TQconstants.TQ_OK;
else //1st level encoded block
  if (inBlockRC == TQconstants.TQ_OK && hashOK)
    {if (inBlockNo < finalBlock) // never removes the final size entry
      blockList.removeItem(String.valueOf(inBlockNo));
    fileDone = --blocksLeft == 0;
    if (! isUpload){
      if (fileDone)
        {if (super.genHash(connectionMgr.getFamily().getFamilyDir(),
                            2,-1L))
          {super.setState(TQconstants.TQ_FILE_STATE_MATCH,"",true);
        	if (connectionMgr.getFamily().getFileDatesFlag())
        	  super.setDate(connectionMgr.getFamily().getFamilyDir());
          }
        }
        else hashBlock = blockList.getItemCount() == 0 ? 
                                       inBlockNo + 1 :
                                       DictItem.toInt(blockList.getItem(0).getVal());
        }
     } //if block ok
  
// Unless quitting is set, a failed hash turns any result into a bad-hash error and marks the file
// for a fresh download.
if (! hashOK && !quitting) // Don't clear quitting
  {hashBlock = 0; // No hash
  inBlockRC = TQconstants.TQ_ERROR_BAD_HASH;
  super.setState(TQconstants.TQ_FILE_STATE_MISMATCH,"",true);    // download again  
  }
connectionMgr.finishThread(inBlockRC, getVal(), fileDone && !isUpload);
}// synchronized

// Do the hash outside the synchronized region
if (hashBlock > 0)
  super.genHash(connectionMgr.getFamily().getFamilyDir(),
                    1,(long)blockSize * hashBlock);
  
} //function blockDone

/**
 * Increments the block counter. Sets the variables used for start/stop.
 */
private void incrementBlock()
{
boolean done = false;
do
  {minBlock++;
  if (minBlock <= maxBlock)
    {
    int blockIndex = blockList.getItemIndex(String.valueOf(minBlock));
    done = blockIndex > 0;
    }
  else done = true;
  } while (! done);
} //function incrementBlock

/**
 * Sets the variables used for start/stop limits.
 * @param inBlockNo the block number to get limits on.
 */
private void setBlockSizeLimits(int inBlockNo)
{
if (blockSize == 0) 
{
  blockEndSize = getSize();
  // For an unblocked file, the start is the bytes already present. A size of 10,000 with 4,000
  // remaining gives 6,000.
  blockStartSize = blockEndSize - super.getDownloadSize();
} // if not blocked
else
{
  DictItem chkBlockDict = null;
  int blockState = 0;
  int blockIndex = blockList.getItemIndex(String.valueOf(inBlockNo));
  if (blockIndex >= 0)
    {chkBlockDict = blockList.getItem(blockIndex);
    blockState = getBlockState(inBlockNo);
    }

  blockStartSize = (long) blockSize * inBlockNo;
  blockEndSize = Math.min((long) blockSize * (inBlockNo+1),getSize());
  if (blockState == TQconstants.TQ_FILE_STATE_PARTIAL) {
    long resumeSize = chkBlockDict.getLval("bsize");
    blockStartSize = Math.max(blockStartSize,resumeSize);
  }
  else if (blockState == TQconstants.TQ_FILE_STATE_MATCH)
    blockStartSize = blockEndSize;
} // if blocked
} //function setBlockSizeLimits
} // class TQblockManager
