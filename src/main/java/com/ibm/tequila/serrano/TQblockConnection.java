package com.ibm.tequila.serrano;

import com.ibm.tequila.api.TQconnection;
import com.ibm.tequila.api.TQfamily;
import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.common.TQfile;
import com.ibm.tequila.common.TQfileList;

/**
 * Manages a single block transfer. <p>
 * If the install parameter has a blocksize>0 then the client's multi-threaded
 * transfers will send and receive (download) a block at a time.
 */
public class TQblockConnection extends TQconnection
{
  private int threadNumber = 0;
  protected int blockNumber = 0;
  private String debugMsg = null;
  private TQblockManager blockMgr;
  private TQmultiConnection connectionMgr;
  private long bytesRemaining ;
  private long debugBytes;
  private boolean retryAdjust;
  
  protected boolean isAvailable = true;
  protected long avgBytesN = 0;
  protected long avgTimeN  = 0;
  protected long totalReadTime  = 0;
  private int receiveOn = 0;
  protected long lastTime; // Add stability for short downloads
  protected long[] avgArray; // Add stability for short downloads
  protected int sampleCount = 0; // Add stability for short downloads
  protected int quiesSamples = 10000; // Add stability for short downloads
  protected int numSamples; // Add stability for short downloads
  protected static int maxSamples; // Add stability for short downloads
  protected long blockBytes = 0;
  protected String rateString;
  
  protected long startBytes;
  protected long startTime ;
  protected long createTime;
  protected long threadSetTime;

/**
 * Returns a fixed notice string; nothing in this class calls it.
 */
static String copyright() {
	  return "\r\n\r\n(c) Copyright Example Corp. 1998-2016.\r\n\r\n";
}
	
/**
 * Create a connection manager for a thread of a multi-connection.
 * @param inFamily the family that is using this connection.
 * @param inConnectionMgr the the multiConnection manager of this thread.
 * @param inThreadNo the multiConnection thread number of this thread.
 */
protected TQblockConnection (TQfamily inFamily, TQmultiConnection inConnectionMgr,
                             int inThreadNo)
{
super(inFamily);
baseConn = inConnectionMgr;
connectionMgr = inConnectionMgr;
threadNumber = inThreadNo;
// Holds the recent rate samples used by measureRate, so numSamples must stay at or below 20.
avgArray = new long[20];
createTime = System.currentTimeMillis();
} //constructor


/**
 * Start a block transfer on this thread
 * @param inBlockMgr the multiConnection manager of this thread.
 * @param inRequestFile the multiConnection 1-to-1 file configured for the block.
 * @param inBlockNumber current block number 0-N within this file request.
 * @param inBlockBytes current position of where in this block to start
 * @param inBlockSize maximum bytes in this block
 */
protected void startBlock (TQblockManager inBlockMgr,
                           TQfile inRequestFile, 
                           int inBlockNumber,
                           long inBlockBytes,
                           long inBlockSize)
{
blockMgr = inBlockMgr;
blockNumber = inBlockNumber;
blockBytes = inBlockBytes;
startBytes = inBlockBytes;
retryAdjust = false;
isAvailable = false;
bytesRemaining = inRequestFile.getDownloadSize();
debugBytes = bytesRemaining;
// Compute the number of samples
maxSamples = Math.max(maxSamples,3);
// Lower-numbered threads keep fewer samples: with maxSamples 3, thread 1 gets max(2, 3-4) = 2 and
// thread 9 gets 3. maxSamples is static, so it is shared by every block connection.
numSamples = Math.max(2,maxSamples-((9-threadNumber)/2));
TQfileList uploadList = super.getServerUploadList();
TQfileList requestList = super.getSendDict().getRequestList();
// Both lists are emptied so that this block's file is the only entry sent.
uploadList.removeAllItems();
requestList.removeAllItems();
if (blockMgr.isUpload)
  uploadList.addItem(inRequestFile);
else
  {super.getClientDownloadList().removeAllItems();
  requestList.addItem(inRequestFile);
  }
startTime = System.currentTimeMillis();
start(TQconstants.TQ_RUN_ACTION_UPDATE);
} //function startBlock


/**
 * Handles the status messages sent by the thread while it
 * processes the block
 * @param msgNo publication number
 * @param msgVal long value associated with publication
 */
@Override
public void monitor (int msgNo, long msgVal)
{
  int blockNo;
  switch (msgNo)
  {

  case TQconstants.TQ_RUN_STATE_FILE_START:

    connectionMgr.addNewThread();
    if (TQconstants.TQ_DEBUG_LEVEL >= TQconstants.TQ_DEBUG_2) {
      debugMsg = "TQblockConnection thread="+threadNumber+" block="+blockNumber+" - ";
      TQconstants.debug(TQconstants.TQ_DEBUG_2, debugMsg+"start "+blockMgr.getVal());}
    else debugMsg = null;
    // A restart of the same block credits the bytes that already went through. With 1,000
    // remaining before and 600 reported now, 400 are passed to the block manager.
    if (retryAdjust) // started before, adjust by the bytes already counted
      {long bytesToGo;
      // get bytes remaining
      if (blockMgr.isUpload)
        bytesToGo = super.getServerUploadList().getFileItem(0).getDownloadSize();
      else
        bytesToGo = super.getServerDownloadList().getFileItem(0).getDownloadSize();
      blockMgr.receiveBytes(bytesRemaining-bytesToGo);
      bytesRemaining = bytesToGo;
      debugBytes = bytesToGo;
      }
    else
      retryAdjust = blockMgr.isUpload ||connectionMgr.doSecureExchange;
    break;

  case TQconstants.TQ_RUN_STATE_FILE_BYTES:
    // receiveOn is 0 or 1, so each thread adds to rcvCount once per receive period.
    if (0== receiveOn){
      // If no bytes have moved in this unit yet, the time spent setting up the connection is left
      // out of the rate.
      if (blockBytes == startBytes)
        startTime = System.currentTimeMillis(); // Call it started now
      connectionMgr.threadChangeTime = -1500;
      connectionMgr.rcvCount += receiveOn == 0 ? 1: 0;
      connectionMgr.numBlocks += receiveOn == 0 ? 1: 0;
      connectionMgr.multiMonitor(TQconstants.TQ_RUN_STATE_THREADS,
                          connectionMgr.rcvCount);
      receiveOn = 1;
    }
    blockBytes += msgVal;
    bytesRemaining -= msgVal;
    blockMgr.receiveBytes(msgVal);
    break;

  case TQconstants.TQ_RUN_STATE_DONE:
    // A later block that ended OK but is not marked done is reported as incomplete
    if ((!blockMgr.isUpload) && msgVal == TQconstants.TQ_OK && blockNumber > 0  &&
       getClientDownloadList().getFileItem(0).getBlockState(-1)
          != TQconstants.TQ_FILE_STATE_MATCH)
      msgVal = TQconstants.TQ_ERROR_CONNECTION_LOST;
    // The first 3000 ms are left out of the elapsed time, and the result is at least 1 ms. For
    // example, 2,000,000 bytes over 8,000 ms gives a time of 5,000 and a rate of 400 bytes per ms.
    long time = System.currentTimeMillis() - (startTime+3000);
    long bytes = blockBytes - startBytes;
    time = time > 0 ? time : 1; // Prevent divide by zero
    long rate = bytes / time;
    if (bytes > 500000) // Only compute sum of rates for big transfers
      {
      connectionMgr.sumSingleRates +=  rate;
      connectionMgr.numRates += 1L;
      }
    // The offset is kept when the block failed and cleared only on success.
    startBytes = blockBytes; // reset for another "unit of work"
    if (msgVal == TQconstants.TQ_OK)
      blockBytes = 0; // reset to zero for next block
    if (debugMsg != null) TQconstants.debug(TQconstants.TQ_DEBUG_2, debugMsg+"done("+msgVal+") xfer="+(debugBytes-bytesRemaining));
    // Subtracting receiveOn rather than 1 leaves rcvCount unchanged for a thread that never
    // received bytes.
    connectionMgr.rcvCount -= receiveOn;
    connectionMgr.multiMonitor(TQconstants.TQ_RUN_STATE_THREADS,
                          connectionMgr.rcvCount);
    receiveOn = 0;
    blockNo = blockNumber;   // save block number;
    isAvailable =  true;
    blockMgr.blockDone(blockNo,(int)msgVal);
    break;

  case TQconstants.TQ_RUN_STATE_RETRY_WAIT:
    connectionMgr.rcvCount -= receiveOn;
    connectionMgr.multiMonitor(TQconstants.TQ_RUN_STATE_THREADS,
                          connectionMgr.rcvCount);
    receiveOn = 0;
    TQconstants.debug(TQconstants.TQ_DEBUG_2, debugMsg+" wait "+msgVal+"  xfer="+(debugBytes-bytesRemaining));
    connectionMgr.monitor(TQconstants.TQ_RUN_STATE_RETRY_WAIT, msgVal);
    break;

  default:
    break;

  } //switch
} //function monitor

/**
 * Get the averaged transfer rate of this thread, once enough has been measured.
 * @param inReadTime read time to compare against the total read time of this thread
 * @param inFastStart true to report before the rate has settled
 * @return the averaged rate, or -1 if not ready
 */
public long getThreadsRate (long inReadTime, boolean inFastStart)
{
// reduceThreadTime is used when it is non-zero; otherwise transferTime is used.
long time = connectionMgr.reduceThreadTime;
time  = 0==time ? connectionMgr.transferTime: time;
// If no sample has arrived for more than 180000 ms, no rate is reported.
if (time - lastTime > 180000 && totalReadTime > 0)
  return -1; // no recent samples
// quiesSamples stays at 10000 until the rate has settled, so without a fast start no rate is
// reported before then.
if (inReadTime <  totalReadTime && (inFastStart || sampleCount >= quiesSamples)) {
  return avgBytesN / avgTimeN; // averaged bytes per time unit
}
else
  return -1;
} //function getThreadsRate
  
/**
 * Resets the rate measurement samples
 */
protected void resetThreadsRate ()
{
  sampleCount = 0;
  // 10000 marks that no stable point has been found yet.
  quiesSamples = 10000;
  avgTimeN = 0;
  avgBytesN = 0;
  totalReadTime = 0;
}

/**
 * implements a moving average to smooth the thread performance
 * @param inBytes bytes of data being measured
 * @param inTime time in milliseconds to transfer the data
 * @return true if the performance stays within a narrow band for a long enough interval
 */
protected boolean measureRate (int threads, long inBytes, long inTime, long transferTime) {
    
	lastTime = transferTime;
	// If createTime runs more than 120000 ms ahead of transferTime while numSamples is under 8,
	// the shared maxSamples grows by one.
	if (createTime - lastTime > 120000 && numSamples < 8)
	  {createTime = lastTime;
	  numSamples = Math.max(2,++maxSamples-((9-threadNumber)/2));
	  }
	  
	totalReadTime += inTime;
	// Bytes and time are smoothed with the same weight, so their ratio is the average rate.
	avgBytesN = connectionMgr.computeExponential(990,avgBytesN,inBytes);
	avgTimeN = connectionMgr.computeExponential(990,avgTimeN,inTime);
	long expAvg = avgBytesN/avgTimeN;

	// short download stabilization
	avgArray[sampleCount % numSamples] = expAvg;
	sampleCount++; // bump the number of samples
	int avgDelta= 0;
	if (sampleCount < numSamples)
	  return false; // wait until filled
	for (int i=0; i!=numSamples; i++)
	  avgDelta += Math.abs(avgArray[i]-expAvg);

	// The rate counts as stable when the summed deviation is within a tolerance that widens with
	// the rate. At 1000 the limit is 1000*20/100 = 200 (20%); at 100 it is 11.
	boolean bReturn = expAvg * (10 + expAvg / 100 ) / 100 >= avgDelta;
	// Only the first stable sample count is recorded.
	if (bReturn && 10000 == quiesSamples)
      quiesSamples = sampleCount;
	// end of short download stabilization
	rateString = "threads: expAvg, sampleCount, quiesSamples, readTime "+
			  threads + ": " + expAvg + ',' + sampleCount + ',' + quiesSamples +','+ totalReadTime;
	return bReturn;
} // measureRate

} // class TQblockConnection
