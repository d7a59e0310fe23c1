package com.ibm.tequila.serrano;

import com.ibm.tequila.api.TQconnection;
import com.ibm.tequila.api.TQfamily;
import com.ibm.tequila.api.TQfamilyList;
import com.ibm.tequila.api.TQrequest;
import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.common.TQfile;

import java.io.FileOutputStream;
import java.util.Vector;

/**
 * <b>TQmultiConnection</b> extends <b>TQconnection</b> and provides multi-threaded block transfers
 * of the files of a request.<br>
 */
public abstract class TQmultiConnection extends TQconnection
{
	static String copyright()
	{
		return
			"\r\n" +
			"\r\n" +
			"Licensed Materials - Property of Example Vendor\r\n" +
			"Package: com.ibm.tequila\r\n" +
			"(c) Copyright Example Vendor Ltd. 1998-2016. All Rights Reserved.\r\n" +
			"US Government Users Restricted Rights - Use, duplication or\r\n" +
			"disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.\r\n" +
			"\r\n";
	}


	/* ------------------------------------------ instance data members ----------------------------------------- */

	/** Path/Name of log file, includes URI mapped paths (optional) */
	public String logFile = null;
	/** Option to save log entries to the file specified by <b>logFile</b> (string); default=<b>FALSE</b> */
	public boolean bSaveLog = false;
	/** Option to report trace info to the System.out console; default=<b>FALSE</b> */
	public boolean bSysOut = false;
	/** FileOutputStream for <b>logFile</b> */
  public FileOutputStream logOut = null;

	private long startTime;
	private int runRC = TQconstants.TQ_OK;
	private int runState = TQconstants.TQ_RUN_STATE_DONE;
	private int currentFileInx = 0;
	private int nextActiveInx = 0;
	private int threadCount = 0;
	private int maxThreadLimit = 1;
	private int minBlockSize = -1;
	private int maxBlockSize = -1;
	private int retryErrorCount;
	private Vector<TQblockConnection> threadList = new Vector<TQblockConnection>();
	private TQblockManager[] activeList = null;
	private TQblockManager[] uploadList = null;
	private TQblockManager[] downloadList = null;
	private TQblockManager activeBlkMgr = null;
	private TQrequest uriHandler = null;
	/**
	 * new String() gives this connection its own lock object for the wait/notify between
	 * runTransaction() and finishThread().
	 */
	private String syncObject = new String();
	private long bytesTransfered = 0L;		// bytes transfered since the last notification
	private long lastNotifyTime = 0L;
	private boolean forceNewSize = false;
	private boolean allDone = false;
	private StringBuffer clientOKfiles = null;

	/** Tag of the file on which the transfer failed */
	public String errorFile = null;

	/*
	** ------------------------------------------------------------------------
	** The following data members are modifiable by subclasses
	** ------------------------------------------------------------------------
	*/
	/** Current limit of block threads transfering concurrently */
  protected int dynamicThreadLimit = 2;
	/** Fixed thread limit; 0 when the limit is computed dynamically */
	protected int lockedThreadLimit = 0;
  /** Time when last thread was added. */
  protected long threadChangeTime;
  /** Time when a thread is requesting a recalculation of the thread count */
  protected long transferTime;
	/** Rate in bytes / mSec */
	protected long currentRate;
  /** exponential moving average bytes number */
  protected long avgBytesN;
  /** exponential moving average time number */
  protected long avgTimeN;		

  private long lastTime = 0L;
  private int targetThreadLimit = 0;
  private long dataBytes;
  private long dataTime;
  /**
   * Milliseconds a thread level may last before the limit is moved; 180000 ms is 3 minutes.
   */
  private long stagnantWait = 180000L;
  private long stagnantTime;
  private int stagnantLevel = -1;
  private int threadLevelMax;
  private int[] threadLevels;
  private int hysteresis = -1;
  private int nFastReads = 20;

  /* Reference rate measured at the current thread limit; -1 when it has to be measured again */
  private long setRate = -1;
  /* sumSingleRates / numRates gives the average single thread rate... this number can be used to know how slow 1 thread may be */
  protected long sumSingleRates = 0L;

  protected long numRates = 0L;
  protected int rcvCount = 0;
  private long slowCheckTime = 0L;
  private long avgThreadsN = 0L;
  private long readsN = 0L;
  private long totalTransfered = 0L;
  private long totalBytes = 0L;
  /**
   * Turbo average -> average number of threads per read
   */
  protected int turboAvg;
  protected boolean dynamicsOn = false;
  protected int numBlocks = 0;

  private long lastRetryTime = 0L;
  private int retryThreadLevel = 0;

  protected long reduceThreadTime = 0;

  /* ------------------------------------------ constructor ----------------------------------------- */

  /**
   * <b>TQmultiConnection</b> constructor defines a multi-threaded file transfer connection to a Tequila server.
   *
   * @param inFamily <b>TQfamily</b> identifying the address and processing for the request.
   * 
   * @see #getRunState()
   * @see #isRunning() 
   * @see #getRC()
   * @see #getLastLine()
   */
  public TQmultiConnection(TQfamily inFamily)
  {
    super(inFamily);
    isSerranoBase = true;
    setThreadLimit(8, true);
  }

  /**
   * getRunState returns the current status of the connection.
   *
   * <blockquote><pre>
   * int getRunState()
   * </pre></blockquote>
   *
   * @return One of the following values is returned:
   *   <p>
   *   <ul>
   *     <li><b>TQ_RUN_STATE_SENDING</b> Blocks are being uploaded
   *     <li><b>TQ_RUN_STATE_RECEIVING</b> Blocks are being downloaded
   *     <li><b>TQ_RUN_STATE_DONE</b> No transaction is in process
   *     <li>else the run state of the connection (<b>TQconnection.getRunState</b>)
   *   </ul>
   *
   * @see #cancel
   * @see #getRC
   */
  public int getRunState()
  {
    // Only the sending and receiving states belong to this class. Every other state comes from
    // TQconnection.
    if (runState != TQconstants.TQ_RUN_STATE_SENDING && runState != TQconstants.TQ_RUN_STATE_RECEIVING) return super.getRunState();

    return runState;
  }

  /**
   * <b>getRC</b> returns the higest level, multi-thread return code for the current transaction.
   *
   * @return <b>int</b> return code for current transaction
   * 
   * @see #getRunState
   * @see #getLastLine
   */
  public int getRC() { return runRC; }   // interrogate runRC

  /**
   * <b>isRunning</b> checks if the current request should continue execution.<br>
   * A returning a value of <b>TRUE</b> indicates the current request should continue and
   * <b>FALSE</b> indicates the current request should quit or terminate execution.<br>
   * Request loops should periodically call the isRunning() method.
   *
   * <blockquote><pre>
   * boolean isRunning()
   * </pre></blockquote>
   *
   * @return <b>TRUE</b> executing<br>
   * <b>FALSE</b> not executing
   *  
   * @see #cancel
   * @see #getRunState
   * @see #getRC
   * @see #getLastLine
   */
  public boolean isRunning()
  {
    // Still running while blocks transfer, even after the base connection has finished.
    if (super.isRunning() || runState != TQconstants.TQ_RUN_STATE_DONE) return true;

    return false;
  }

  /**
   *
   * @param inMinBlockSize
   * @param inMaxBlockSize
   * @param inForceNewSize
   */
  public void setBlockSize(int inMinBlockSize, int inMaxBlockSize, boolean inForceNewSize)
  {
    // -1 selects the default range of 1 MiB to 10 MiB. A minimum of 0, or one not below the
    // maximum, makes getBlockSize() return the minimum unchanged.
    minBlockSize = inMinBlockSize;
    maxBlockSize = inMaxBlockSize;
    forceNewSize = inForceNewSize;
  }

  /**
   *
   * @return block size for the transfer, 0 when the transfer is too small to be split into blocks
   *
   */
  public int getBlockSize()
  {
    /*
    ** -----------------------------------------------
    ** Calculate the size of the blocks to be transfered
    ** -----------------------------------------------
    */
    long totalSize = 0L;

    // Each new file list starts its averages, thread target and startTime again, because monitor()
    // calls this as the list becomes ready.
    avgBytesN = 0;
    avgTimeN = 0;
    avgThreadsN = 0;
    readsN = 0;
    targetThreadLimit = 0;
    numBlocks = 0;
    hysteresis = -1;
    startTime = System.currentTimeMillis();
    if (minBlockSize == -1)
    {
      // default block size range
      minBlockSize = 1048576;
      maxBlockSize = 10485760;
    }
    else if (minBlockSize == 0 || minBlockSize >= maxBlockSize)
    {
      // 0 means files are not split. Any other value is used as a fixed block size.
      return minBlockSize;
    }

    if (super.getRunState() == TQconstants.TQ_RUN_STATE_SENDING)
    {
      totalSize = super.getServerUploadList().getSize(true);
    }
    else
    {
      totalSize = super.getClientDownloadList().getSize(true);
    }

    // Compute average block Size to reach max thread count
    long dynamicBlockSize = 0L;
    int minBlockCount = (int)(totalSize / maxBlockSize);
    int maxBlockCount = (int)(totalSize / minBlockSize);
    int blockCount = maxThreadLimit;
    // Up to twice the minimum block size (2 MiB by default) the transfer is not split.
    if (totalSize <= (minBlockSize * 2))
    {
      blockCount = 0;
    }
    else if (minBlockCount >= maxThreadLimit)
    {
      // Example: 100 MiB with 8 threads gives minBlockCount 10 and 8 + 8 × 1 = 16 blocks.
      blockCount = blockCount + maxThreadLimit * (minBlockCount / maxThreadLimit);
    }
    else if (maxBlockCount / maxThreadLimit < maxThreadLimit)
    {
      while (blockCount * minBlockSize > totalSize) blockCount = blockCount / 2;
    }

    if (blockCount > 0)
    {
      dynamicBlockSize = totalSize / blockCount;
      // Dividing by 0.2 less than the block count makes blocks slightly larger, so the last one is
      // not a sliver. For 100 MiB in 16 blocks, proof is 15.8 and the size rounds down to 6635520
      // bytes (a multiple of 2048): 15 full blocks and one of 5324800 bytes.
      float proof = totalSize / dynamicBlockSize - .2F;
      if (dynamicBlockSize < 4096L)
      {
        dynamicBlockSize = (int)(totalSize / proof);
      }
      else
      {
        dynamicBlockSize = 2048 * (int)(totalSize / proof / 2048.0F);
      }
    }

    return (int)dynamicBlockSize;
  }

  /**
   *
   * @param inThreadLimit
   * @param useDynamicAlgorithm
   */
  public void setThreadLimit(int inThreadLimit, boolean useDynamicAlgorithm)
  {
    // With the dynamic algorithm the client computes the best number of
    // threads itself, using no more than inThreadLimit (rounded to a power
    // of 2, at least 4). Otherwise the limit is fixed at inThreadLimit.
    maxThreadLimit = inThreadLimit;
    // Example for 8: the limit stays 8 and threadLevels becomes [1, 1, 2, 3, 4, 6, 8, 12, 0, 0],
    // each power of two followed by 1.5 times its value. A limit of 10 is rounded down to 8.
    dynamicsOn = useDynamicAlgorithm;
    if (useDynamicAlgorithm && maxThreadLimit > 1)
    {
      dynamicsOn = true;
      maxThreadLimit = Math.max(maxThreadLimit, 4);
      int x = 1;
      int numLevels = 1;
      while (x <= maxThreadLimit)
      {
        x *= 2;
        numLevels += 2;
      }
      maxThreadLimit = x / 2;

      threadLevels = new int[numLevels + 1];
      x = 1;
      int y = 0;
      while (x <= maxThreadLimit)
      {
        threadLevels[y] = x;
        threadLevels[y + 1] = x + (x / 2);
        x *= 2;
        y += 2;
      }

      dynamicThreadLimit = 2;
      lockedThreadLimit = 0;
   }
    else
    {
      lockedThreadLimit = inThreadLimit;
      dynamicThreadLimit = inThreadLimit;
    }

    // During a transfer this can start a thread at once. While runState is DONE it starts none.
    addNewThread();
  }

  /**
   *
   * @param inRequest
   * @param inFamilies
   */
  public void setTQrequest(TQrequest inRequest, TQfamilyList inFamilies)
  {
    uriHandler = inRequest;

    // -----------------------------------------------------------------------
    // add first request.
    // -----------------------------------------------------------------------
    super.setTQrequest(uriHandler.getRequestItem(0), inFamilies);
  }


  /** ---------------------------------------------------------------------------
   *  Run the multi-thread transfer manager.
   *
   *  This method runs one transaction for each item of the request, transfering
   *  blocks of the files over several <i>TQblockConnection</i> threads.
   *  ---------------------------------------------------------------------------
   */
  public void run()
  {
    // A connection runs one request list at a time. A call while a transaction is active returns
    // at once.
    if (runState != TQconstants.TQ_RUN_STATE_DONE) return;

    // Item 0 was set by setTQrequest(), so the loop continues from item 1 and stops after the last
    // item or the first non-OK return code.
    int nextIndex = 1;
    TQrequest initialRequestList = uriHandler;
    do
    {
      runTransaction();
      if  (  initialRequestList == null 
      			 ||
      			 nextIndex >= initialRequestList.getRequestCount() )
      {
        nextIndex = -1;
      }
      else
      {
        super.setTQrequest(initialRequestList.getRequestItem(nextIndex++), super.getFamily().getParent());
      }
    }
    // continue with the next request as long as no error occurred.
    // ------------------------------------------------------------
    while (nextIndex > 1 && runRC == TQconstants.TQ_OK);
  }

  /**
   * Holds syncObject for the whole transaction. Byte reports in monitor() need the same lock, so
   * they enter only while this thread waits in syncObject.wait().
   */
  private void runTransaction()
  {
    synchronized (syncObject)
    {
      runState = TQconstants.TQ_RUN_STATE_VALIDATING;
      activeList = null;
      uploadList = null;
      downloadList = null;
      errorFile = null;
      clientOKfiles = new StringBuffer();
      boolean restartSession;
      do
      {
      	// the session is run again when the connection to the server was lost (153)
      	restartSession = false;
        super.run();
        if (0 == lockedThreadLimit)
        {
          // Each session restarts at two threads under the dynamic algorithm, or at the fixed
          // limit.
          dynamicThreadLimit = Math.min(2, maxThreadLimit);
        }
        else
        {
          dynamicThreadLimit = maxThreadLimit;
        }
        
        if (runRC == TQconstants.TQ_OK && super.getRunAction() == TQconstants.TQ_RUN_ACTION_UPDATE)
        {
          // These are static members of TQconstants, so the change applies to every connection in
          // the process.
          TQconstants.TQ_FILE_MONITOR_INTERVAL = 500;

          TQconstants.TQ_FILE_BUFFER_SIZE = 32*1024;
          lastNotifyTime = System.currentTimeMillis();

          if ((uploadList != null) && (uploadList.length > 0)) {
            runState = TQconstants.TQ_RUN_STATE_SENDING;
            activeList = uploadList;
          } else {
           if ((downloadList != null) && (downloadList.length > 0)) {
             runState = TQconstants.TQ_RUN_STATE_RECEIVING;
             activeList = downloadList;
             // Must run before nextActiveInx is reset below. It passes the hash of the last upload
             // manager to the matching download manager.
             if (nextActiveInx > 0 && nextActiveInx <= downloadList.length) {
				  		 // Set hash code from incomming blockManager
               downloadList[nextActiveInx - 1].initHash(activeBlkMgr);
             }
           }
          }

          bytesTransfered = 0L;
          currentFileInx = 0;
          nextActiveInx = 0;
          retryErrorCount = 0;
          // start the fun
          if (activeList != null)
          {
            addNewThread();
          }
          // wait for session to end either from completion, cancel, or (god forbid) an
          // unrecoverable error
          if (threadCount > 0)
          {
            allDone = false;
            int pingFailCount = 0;
            while (!allDone)
            {
            	try
            	{
	              // TQ_PING_SERVER_INTERVAL is in seconds. The wait releases syncObject and
	              // returns on notify from finishThread(), on timeout, or on interrupt.
	              syncObject.wait(TQconstants.TQ_PING_SERVER_INTERVAL * 1000);
	              // see if we need to ping the server...
	              // allDone may be modified in finishThread so we must double check it
	              // -----------------------------------------------------------------
	              if (!allDone && runState == TQconstants.TQ_RUN_STATE_RECEIVING)
	              {
	                // send the message on the open socket to force the server to do
	                // a ping
	               	// ----------------------------------------------------------
	                int pingRC = super.sendRC(TQconstants.TQ_PING_SERVER, null);
	                if (pingRC == TQconstants.TQ_ERROR_NO_FAMILY_ACCESS)
	                {
	                  // We've lost our connection to the server
	                  // see if we need to shut down
	                  // ---------------------------------------
	                  allDone = ++pingFailCount > 4;
	                }
	              }
	            }
	            catch (InterruptedException e)
	            {
	              // keep waiting
	            }
	          }
          }
          if (runRC == TQconstants.TQ_ERROR_NO_FAMILY_ACCESS)
            restartSession = true;
          else
	      // In case of good or holding error, update server accordingly!
	      // ---------------------------------------------------------------
	      if (runRC == TQconstants.TQ_OK || runRC == TQconstants.TQ_USER_CANCEL || runRC == TQconstants.TQ_ERROR_BAD_CRC || runRC == TQconstants.TQ_ERROR_CANT_WRITE || runRC == TQconstants.TQ_ERROR_SERVER_BUSY)
	      {
	      	// Without an error tag, the file of the current block manager is reported.
	      	if (errorFile == null && activeBlkMgr != null)
	      		errorFile = activeBlkMgr.getVal();
	        // on success an empty string, else the failed file and the completed files
	        super.sendRC(runRC, runRC == TQconstants.TQ_OK ? "" : errorFile + ',' + clientOKfiles.toString());
	      }
        }
      } while (restartSession);

  	TQconstants.debug(TQconstants.TQ_DEBUG_2, "Info1(TQmultiConnection): done rc=" + runRC);
      runState = TQconstants.TQ_RUN_STATE_DONE;
      multiMonitor(TQconstants.TQ_RUN_STATE_DONE, runRC);
    }
  }

  /**
   * <b>cancel</b> cancels the current file transfer request.
   * <p>
   * Canceling a connection may take time, especially if
   * it is waiting for a remote connection to the server.
   * Therefore the buffer reader/writer threads may be
   * still running when cancel() returns.
   * <p><blockquote><pre>
   * void cancel(boolean inWaitUntilDone)
   * </pre></blockquote>
   *
   * @param inWaitUntilDone <b>boolean</b> <b>TRUE</b>=do not return until all threads are finished.
   *
   * @see #getRunState
   * @see #getRC
   * @see #getLastLine
   */
  public void cancel(boolean inWaitUntilDone)
  {
    // runRC is set before the block threads are cancelled, so finishThread() and addNewThread()
    // see a non-OK code and start no new thread. An existing error code is kept.
    if (activeBlkMgr != null)  activeBlkMgr.quitting = true;

    // issue cancel to all threads to make sure they'll all get it (fast)
    if (runRC == TQconstants.TQ_OK) runRC = TQconstants.TQ_USER_CANCEL;
    for (int ii = 0; ii < threadList.size(); ii++)
    {
      threadList.elementAt(ii).cancel(false);
    }

    // issue cancel to this connection
    // --------------------------------------------------------------------------------
    super.cancel(inWaitUntilDone);
    if (runRC == TQconstants.TQ_OK) runRC = TQconstants.TQ_USER_CANCEL;

    // when asked to wait, cancel each block thread again and wait for it
    for (int ii = 0; inWaitUntilDone && ii < threadList.size(); ii++)
    {
      threadList.elementAt(ii).cancel(true);
    }

  }

  /**
   * <b>monitor</b> handles the following events:
   *  <ul>
   *    <li><b>112</b> the upload list is ready, block managers are created for the files to upload
   *    <li><b>113</b> the download list is ready, block managers are created for the files to download
   *    <li><b>115</b> a block thread reports the number of bytes transfered
   *    <li><b>116</b> the transaction ended, msgVal is the return code
   *    <li><b>117</b> a block thread is retrying
   *  </ul>
   * <p><blockquote><pre>
   * void monitor(int msgNo, long msgVal)
   * </pre></blockquote>
   *
   * @param msgNo  <b>int</b> value defining the next action
   * @param msgVal <b>long</b> value associated with the msgNo code
   */
  public void monitor(int msgNo, long msgVal)
  {
    int mgrBlockSize = 0;
    switch (msgNo)
    {
      case TQconstants.TQ_RUN_STATE_SENDING:
        mgrBlockSize = getBlockSize();
        targetThreadLimit = 0;

        uploadList = new TQblockManager[super.getServerUploadList().getItemCount()];

        for (int ii = 0; ii < uploadList.length; ii++)
        {
          TQfile oneFile = super.getServerUploadList().getFileItem(ii);
          uploadList[ii] = new TQblockManager(this, oneFile, mgrBlockSize, forceNewSize, true);
        }
        super.getServerUploadList().setFileArray(uploadList);
        multiMonitor(TQconstants.TQ_RUN_STATE_SENDING, 0L);
        break;
      case TQconstants.TQ_RUN_STATE_RECEIVING:
        mgrBlockSize = getBlockSize();
        
        downloadList = new TQblockManager[super.getClientDownloadList().getItemCount()];
        for (int ii = 0; ii < downloadList.length; ii++)
        {
          TQfile oneFile = super.getClientDownloadList().getFileItem(ii);
          downloadList[ii] = new TQblockManager(this, oneFile, mgrBlockSize, forceNewSize, false);
        }
        super.getClientDownloadList().setFileArray(downloadList);
        // when uploads run first in this session, the download is notified after them
        if ((uploadList == null) || (uploadList.length == 0) || (super.getRunAction() != TQconstants.TQ_RUN_ACTION_UPDATE)) {
          multiMonitor(TQconstants.TQ_RUN_STATE_RECEIVING, 0L);
        }
        break;

      case TQconstants.TQ_RUN_STATE_DONE:
        runRC = (int)msgVal;
        if (dynamicsOn) lockedThreadLimit = 0;
        avgThreadsN = 0;
        readsN = 0;
        break;

      // ** from thread process, bytes of a file block have been transfered
      // ** adds to running total.
      // ---------------------------------------------------------
      case TQconstants.TQ_RUN_STATE_FILE_BYTES:
        synchronized (syncObject)
        {
          bytesTransfered += msgVal;
          long currentTime = System.currentTimeMillis();
          // Bytes flowing 5 minutes after the last retry wait lower the retry count. Below 5 the
          // saved maxThreadLimit is restored and the limit unlocked. The break skips the rate
          // check and notification for this report.
          if (retryThreadLevel > 0 && currentTime - lastRetryTime > 300000L)  // 5 minutes
          {
            retryErrorCount--;

            if (retryErrorCount < 5)
            {
        	    maxThreadLimit = retryThreadLevel;
            	retryThreadLevel = 0;
      	    	lockedThreadLimit = 0;
        	    retryErrorCount = 0;
              if (dynamicThreadLimit < maxThreadLimit )
              {
                dynamicThreadLimit++;

                addNewThread();
                break;
              }
            }
          }

          if (bytesTransfered > 0L)
          {
            int listSize = threadList.size();
            totalTransfered += msgVal;
            transferTime = currentTime;
            long deltaTime = transferTime - lastTime;
            if (rcvCount > 0)
            {
              if  (  0 == lockedThreadLimit
              			 &&
              			 listSize > 0
              			 &&
              			 (transferTime - slowCheckTime) > 60000L
              		 &&
              		 reduceThreadLimit(dynamicThreadLimit - 1, true)  
              		 )
              {
                // -------------------------------------------------
                // A very slow thread was found and cancelled.
                // -------------------------------------------------
                break;
              }

              // The gap allowed between reports depends on nFastReads: 2600 ms at 20, 14000 ms
              // after a reset to 1, and toward 2000 ms as it grows. Each report within 1 s of
              // dataTime adds 3.
              if (deltaTime < 2000 + (12000 / nFastReads))
              {
                dataBytes += msgVal;

                deltaTime = transferTime - dataTime;
                nFastReads += deltaTime < 1000 ? 3 : 0;
                // --------------------------------------------------------------
                // After more than 1.5 seconds worth of data, measure the
                // throughput (rate) and check the thread limit
                // --------------------------------------------------------------
                if (1500L < deltaTime)
                {
                  dataTime = transferTime;
                  // After a reset with rcvCount different from the limit, threadChangeTime starts
                  // at -2000, so about 2 s of data pass before a rate is used.
                  threadChangeTime += deltaTime;
                  if (threadChangeTime > 0)
                  {
                    // rcvCount is above 0 here and is clamped to the list size before it is used
                    // as an index.
                    rcvCount = Math.min(listSize, rcvCount);
                    TQblockConnection blockConn = threadList.elementAt(rcvCount - 1);
                    boolean fastStart = 0 == targetThreadLimit;
                    if  (  (  blockConn.measureRate(rcvCount, dataBytes, deltaTime, transferTime)
                          	   ||
                          	     fastStart
                             )
                     			 &&
                     			 checkNewThreadLimit(fastStart)
                     		)
                    {
                      addNewThread();
                    }
                  }
                  dataBytes = 0L;
                }
              }
              else
              {
                // -----------------------------------------
                // The reader has switched sources or speeds
                // reset data calculations
                // -----------------------------------------
                threadChangeTime = (rcvCount != dynamicThreadLimit) ? -2000 : 0;
                dataTime = transferTime;
                dataBytes = 0L;
                nFastReads = 1;
              }
            }
            lastTime = transferTime;
          }

          // A report of 0 or fewer bytes flushes any bytes still pending to multiMonitor at once.
          boolean monitorNow = msgVal <= 0L && bytesTransfered != 0L;
          if (monitorNow || currentTime >= lastNotifyTime + TQconstants.TQ_FILE_MULTI_MONITOR_INTERVAL)
          {
            if (lastNotifyTime > 0 && bytesTransfered > 0)
            {
              // compute an exponential moving average
              // --------------------------------------
              avgBytesN = computeExponential(970, avgBytesN, bytesTransfered);
              // The +1 keeps the divisor of currentRate above zero.
              avgTimeN = computeExponential(970, avgTimeN, transferTime - lastNotifyTime) + 1;
              currentRate = avgBytesN / avgTimeN;
              avgThreadsN = computeExponential(970, avgThreadsN , threadCount);
              readsN = computeExponential(970, readsN , 1);
              // Every report adds 1 to readsN, so this is the weighted average threadCount,
              // rounded. Example: avgThreadsN = 3.6 × readsN gives 4.
              turboAvg = (int)(((avgThreadsN) + (readsN / 2)) / readsN);
            }
            lastNotifyTime = currentTime;
            multiMonitor(TQconstants.TQ_RUN_STATE_FILE_BYTES, bytesTransfered);
            bytesTransfered = 0;
          }
        }
        break;
      case TQconstants.TQ_RUN_STATE_FILE_START:
        multiMonitor(TQconstants.TQ_RUN_STATE_FILE_START, (int)msgVal);
        break;
      case TQconstants.TQ_RUN_STATE_RETRY_WAIT:
        // Only retries within 5 minutes of the previous one are counted. transferTime is the time
        // of the last byte report, not the current clock.
        if (transferTime - lastRetryTime > 300000L)  // 5 minutes
        {
        	lastRetryTime = transferTime;
        }
        else
        {
        	lastRetryTime = transferTime;
        	retryErrorCount++;
        	if (5 < retryErrorCount)
        	{
        		if (0 == retryThreadLevel)
        		{
        			retryThreadLevel = maxThreadLimit;  // save starting maxThreadLimit
        		}
        		// lock the thread limit to the number of threads currently receiving
        		// ----------------------------------------------------------------------------
        		maxThreadLimit = Math.max(1, rcvCount);
        		lockedThreadLimit = maxThreadLimit;
        	}
          multiMonitor(TQconstants.TQ_RUN_STATE_RETRY_WAIT, retryErrorCount);
        }
        break;
      default:
        multiMonitor(msgNo, msgVal);
    }
  }

  public abstract void multiMonitor(int msgNo, long msgVal);

  /**
   * Moves activeBlkMgr to the next file once the previous one is done, switching from uploads to
   * downloads at the end of the upload list. It then starts one block thread if the limit, runRC
   * and run state allow it.
   */
  protected void addNewThread()
  {
    if (runState == TQconstants.TQ_RUN_STATE_SENDING || runState == TQconstants.TQ_RUN_STATE_RECEIVING)
    {
      boolean done  = false;
      while (!done)
      {
        if (nextActiveInx < activeList.length)
        {
          if (nextActiveInx == 0 || activeList[nextActiveInx - 1].fileDone)
          {
            activeBlkMgr = activeList[nextActiveInx];
            multiMonitor(TQconstants.TQ_RUN_STATE_FILE_START, nextActiveInx++);
          }
          else
          {
            done = true;
          }
        }
        else
        {
          done = true;
        }

        // all uploads done: switch to the download list
        if (runState == TQconstants.TQ_RUN_STATE_SENDING && nextActiveInx >= activeList.length && activeList[activeList.length - 1].fileDone
            && downloadList != null && downloadList.length > 0)
        {
          done = false;
          nextActiveInx = 0;
          currentFileInx = 0;
          activeList = downloadList;
          runState = TQconstants.TQ_RUN_STATE_RECEIVING;
          // Flushes pending upload byte counts before the download notification.
          monitor(TQconstants.TQ_RUN_STATE_FILE_BYTES, 0L);

          multiMonitor(TQconstants.TQ_RUN_STATE_RECEIVING, 0L);
        }
      }
    }

    if (threadCount < dynamicThreadLimit && runRC == TQconstants.TQ_OK && runState != TQconstants.TQ_RUN_STATE_DONE)
    {
      // threadCount is raised before the lock and rechecked inside it, so two callers cannot both
      // pass the limit for the last slot.
      threadCount++;
      synchronized (this)
      {
        TQblockConnection blockConn = null;
        boolean done = false;
        if (threadCount > dynamicThreadLimit)
        {
          threadCount--;
          return;
        }
        for (int ii = 0; !done && ii < threadList.size(); ii++)
        {
          TQblockConnection chkConn = threadList.elementAt(ii);
          if (chkConn.isAvailable)
          {
            blockConn = chkConn;

            // Such a thread is restarted and gets no block here. An available thread with any
            // other RC stays in blockConn and is handed the next block below, with no new thread
            // created.
            if  (  blockConn.getRC() == TQconstants.TQ_ERROR_SERVER_BUSY
            			 ||
            			 blockConn.getRC() == TQconstants.TQ_USER_CANCEL
            		) // thread is available
            {
              done = true;
              chkConn.isAvailable = false;
              blockConn.start(TQconstants.TQ_RUN_ACTION_UPDATE);
            }
          }
        }

        if (blockConn == null)
        {
          blockConn = new TQblockConnection(getFamily(), this, threadList.size() + 1);
          threadList.addElement(blockConn);
          blockConn.threadSetTime = dataTime;
        }

        while (!done && currentFileInx < activeList.length)
        {
          TQblockManager fileMgr = activeList[currentFileInx];
          if (fileMgr.startNextBlock(blockConn))
          {
            done = true;
          }
          else currentFileInx++;
        }
        // With no block left, the limit is locked to the threads still running, so later rate
        // checks no longer add threads.
        if (!done)
        {
          // no block left to start: lock the limit to the running threads
          threadCount--;
          dynamicThreadLimit = threadCount;
          lockedThreadLimit = threadCount;
        }
      }
    }
  }

  /**
   * Called as each block thread ends. Successful download tags collect in clientOKfiles.
   * SERVER_BUSY with threads still running only lowers the limit. Any other error sets runRC and
   * cancels the transfer. The last thread to end wakes runTransaction().
   */
  protected void finishThread(int inRC, String inTag, boolean downloadDone)
  {
    threadCount--;

    if (inRC == TQconstants.TQ_OK && downloadDone)
    {
      clientOKfiles.append(inTag + ',');
    }

    if (threadCount == dynamicThreadLimit)
    {
      reduceThreadTime = 0;
    }

    if (runRC == TQconstants.TQ_OK)
    {
      if (inRC != TQconstants.TQ_OK && inRC != TQconstants.TQ_USER_CANCEL)
      {
        // SERVER_BUSY from the last running thread falls to the else branch and becomes runRC.
        if (inRC == TQconstants.TQ_ERROR_SERVER_BUSY && threadCount > 0)
        {
          // lower the thread limit to the threads still running... then give up
          // if all active threads end in 154.
        	dynamicThreadLimit = threadCount;
        	if (0 == lockedThreadLimit)
        	{
        	  threadLevelMax = 0;
        	  // Finds the highest level not above the new limit. Example: 5 threads left gives
        	  // level 4 as maxThreadLimit.
        	  while (dynamicThreadLimit >= threadLevels[++threadLevelMax])
        	  {
        	  	setRate = -1;
        	  }
        	  maxThreadLimit = threadLevels[--threadLevelMax];
        	  setRate = -1;
        	 }
        }
        else
        {
          // any other error ends the transfer
          runRC = inRC;
          cancel(false);
          errorFile = inTag;
          
          if (inRC == TQconstants.TQ_ERROR_BAD_CRC)
          {
            activeBlkMgr = null;
          }
        }
      }
      else
      {
    	  addNewThread();  	// start another thread to continue the transfer
      }
    }

    if (threadCount == 0)
    {

      boolean debugThreadRate = false;
      for (int n = 0; n < threadList.size(); n++)
      {
        long rate = threadList.elementAt(n).getThreadsRate(1500L, false);
        if (debugThreadRate)
        {
          System.out.println ("Thead count of," + (n + 1) + ", running at a rate of, " + rate);
        }
      }
      if (runRC != TQconstants.TQ_OK && runRC != TQconstants.TQ_USER_CANCEL)
        cancel(true);
      super.getFamily().saveFamilyChanges(true);
      // msgVal 0 forces a final byte notification for whatever was counted since the last one.
      monitor(TQconstants.TQ_RUN_STATE_FILE_BYTES, 0L);
      threadList.removeAllElements();
      // Set before notify so the wait loop in runTransaction() ends even after a ping timeout
      // wakeup.
      allDone = true;
			// alert the parent thread
			// -----------------------
			synchronized(syncObject)
			{
				try
				{
	      	syncObject.notify();
				}
				catch(IllegalMonitorStateException e)
				{
					// report the exception and continue
					System.out.println("Error1(TQmultiMonitor) " + e);
				}
			}
    }
  }

  /**
   * Cancels running block threads to bring their number down to inLimit. The cancel candidates are
   * the running threads with the largest blockBytes, kept in descending order in bytes/idxs. A
   * thread whose current block has more than 7×1024 times the average single-thread rate takes
   * part in a rate comparison. If the slowest of these runs at no more than half the fastest, it
   * replaces a candidate, or keeps its own place if it is already one. With bTest4SlowThreads only
   * that slow thread is cancelled. Returns true only when a slow thread was found.
   */
  private boolean reduceThreadLimit(int inLimit, boolean bTest4SlowThreads)
  {
    int excessThreads = Math.max(1, threadCount - inLimit);
    long bytes[] =  new long[excessThreads];
    int idxs[] =  new int[excessThreads];
    int foundThreads = 0;
    int idrs = -1;
    long maxRate = 0;
    long minRate = 10000000;
    int slowOnes = 0;
    int n = 0;

    long threadRate = 0;
    if (numRates > 0)
    {
    	threadRate = sumSingleRates / numRates;
    }

    for (int jj = 0; jj < excessThreads; jj++)
    {
      bytes[jj] = -1;
      idxs[jj] = 0;
    }
    // Set before any check, so monitor() runs this slow-thread test at most once per 60 seconds,
    // even when nothing is cancelled.
    slowCheckTime = transferTime;

    for (int jj = 0; jj < threadList.size(); jj++)
    {
      TQblockConnection chkConn = threadList.elementAt(jj);

      if (chkConn.isRunning())
      {
        // rate of the current block of this thread
        // ---------------------------------------------------------------
        long b = chkConn.blockBytes - chkConn.startBytes;
        // Adding 1 keeps the divisor at least 1 for a block that started in the same millisecond.
        long T = 1 + transferTime - chkConn.startTime;
        if (T == 0) T = 1;
        long rate = b / T;

        for (n = 0; n < excessThreads; n++)
        {
        	if (threadRate > 0 && b > 7 * threadRate * 1024)
        	{
            // The thread has read enough to compare its rate
            // ---------------------
            maxRate = Math.max(maxRate, rate);
            // Zeroing b means only the first pass of the inner loop compares rates, so a thread is
            // counted at most once.
            b = 0;
            if (rate < minRate)
            {
              minRate = rate;
              idrs = jj;
            }
          }

          // Slots start at -1, so any running thread fills an empty slot before larger blockBytes
          // start displacing entries.
          if (chkConn.blockBytes >= bytes[n])
          {
            for (int i = excessThreads - 1; i > n; i--)
            {
              bytes[i] = bytes[i - 1];
              idxs[i] = idxs[i - 1];
            }
            bytes[n] = chkConn.blockBytes;
            idxs[n] = jj;
            foundThreads++;
            break;
          }
        }
      }
    }

    excessThreads = Math.min(foundThreads, excessThreads);

    if (minRate <= (maxRate / 2))
    {
      // put the slowest thread on the cancel list
      // -------------------------------------------------------
      n = excessThreads - 1;
      for (int x = 0; x < excessThreads; x++)
      {
        if (idrs == idxs[x])
        {
          n = x;  // this guy's on the list, prevent replacing a possible lesser count thread
          break;
        }
      }
      slowOnes++;
      idxs[n] = idrs;
    }

    if (bTest4SlowThreads)
    {
      excessThreads = slowOnes;
    }

    for (n = 0; n < excessThreads; n++)
    {
      TQblockConnection chkConn = threadList.elementAt(idxs[n]);
      chkConn.cancel(false);
    }
    return slowOnes > 0;
  }

  /**
   * Signed change from lower to upper, in percent of upper, capped at 8×d for t up to 2 and 4×d
   * above. A rise also adds d/5. Example: upper 120, lower 100, t 4 gives min(80, 16) + 4 = 20.
   * Upper 100, lower 120 gives -20. Upper 10, lower 5 gives min(20, 50) + 1 = 21, so the cap rules
   * at small rates. An upper of 0 counts as 1.
   */
  private long computeDelta(long upper, long lower, int t)
  {
    /*
    ** ----------------------------------------------------------------------
    ** Compute the difference in rates as a percentage of the upper rate,
    **  capped at a multiple of the absolute difference. The delta is negative
    **  if upper rate < lower, else a fifth of the difference is added.
    ** ----------------------------------------------------------------------
    */
    long d = Math.abs(upper - lower);
    long x = t <= 2 ? 8 : 4;
    upper = 0 == upper ? 1 : upper;
    long delta = (Math.min(x * d, (100L * d) / upper)) * (lower > upper ? -1 : 1);
    return delta + (upper > lower ? ((upper - lower) / 5) : 0);
  }

  /**
   * Applies computeThreadLimit() unless the limit is locked. Returns true only when the limit
   * rose, so the caller starts one more thread.
   */
  private boolean checkNewThreadLimit(boolean fastStart)
  {
  	if (0 != lockedThreadLimit)
  	{
  		return false;
  	}
    // addNewThread() sets the limit to 0 when no block was left to start; 1 keeps the level
    // lookups at a valid index.
    if (dynamicThreadLimit == 0)
    {
      dynamicThreadLimit = 1;
    }

    int newLimit = Math.min(maxThreadLimit, computeThreadLimit(3000, 30, 30, fastStart));
    TQblockConnection blockConn;
    if (newLimit != dynamicThreadLimit && newLimit <= threadList.size())
    {
      blockConn = threadList.elementAt(newLimit - 1);
      // Stamps the thread at the new limit for the stagnation test in computeThreadLimit().
      blockConn.threadSetTime = dataTime;
    }

    boolean bAddThreads = newLimit > dynamicThreadLimit;

    if (newLimit < dynamicThreadLimit)
    {
      // reduce the thread limit now...
      // ---------------------------------------------------
      dynamicThreadLimit = newLimit;
      // In the first 60 s the excess threads are cancelled at once. Later the lower limit only
      // stops new threads from starting, so running threads finish their blocks.
      if (transferTime - startTime < 60000L)
      {
        // at startup time, stop the excess threads at once
        reduceThreadLimit(newLimit, false);
      }
      else
      {
        reduceThreadTime = transferTime;
      }
    }

    if (bAddThreads)
    {
      reduceThreadTime = 0;
    }

    dynamicThreadLimit = newLimit;
    return bAddThreads;
  }

  /**
   * Returns the next thread limit. Before targetThreadLimit is set, the fast-start path uses the
   * rate of the second thread (threadList element 1), so at least two threads are needed.
   * Otherwise the loop walks down threadLevels in windows of three levels y < x < n, beginning at
   * threadLevelMax, and compares their rates.
   */
  private int computeThreadLimit(int sTime, int sTarget1, int sTarget2, boolean fastStart)
  {
    TQblockConnection blockConn;
    int newLimit = dynamicThreadLimit;

    int listSize = threadList.size();
    if (listSize < 2)
    {
      return newLimit;
    }

    long startRate = threadList.elementAt(1).getThreadsRate(sTime, true);
    int n = 0;

    if (!fastStart)
    {
      /*
      ** -----------------------------------------------------------------------------------
      ** This is the dynamic section of the algorithm, originally it starts the thread limit
      **  at 2, and then continues thread assignment based on analysis of transfer metrics.
      ** -----------------------------------------------------------------------------------
      */
      int maxThread = 0;
      long maxRate = 1;
      long upperRate = -1;
      long middleRate = -1;
      boolean first = true;
      boolean checkMax = true;
      long lowerRate = -1;
      // Within the first 60 seconds after getBlockSize() set startTime, every rate in this pass is
      // read with the fastStart flag.
      fastStart = 60000 > (transferTime - startTime);
      int r = -1;
      int m = dynamicThreadLimit;

      // q > 2 keeps y = threadLevels[q - 2] a real level. For q = 3 the window is levels 1, 2, 3.
      for (int q = threadLevelMax; q > 2 && q < threadLevels.length; q--)
      {
        int y = threadLevels[q - 2];
        int x = threadLevels[q - 1];
        n = threadLevels[q];
        if (listSize < n)
        {
          if  (  -1 != hysteresis
          	     &&
          	     hysteresis != dynamicThreadLimit 
          )
          {
            // --------------------------------------------------------------------------------------
            // This level has not been reached yet; keep the current limit while
            // another level is held by the hysteresis.
            // --------------------------------------------------------------------------------------
            return dynamicThreadLimit;
          }

        }
        else
        {
          // Only the highest level that already has threads, and only below maxThreadLimit, may
          // push the limit upward.
          checkMax = first && n < maxThreadLimit;
          int firstN;
          if (first)
          {
            // ------------------------------------------------------------------
            // Rates of the highest level that has threads and the level below it.
            // ------------------------------------------------------------------
            upperRate = threadList.elementAt(n - 1).getThreadsRate(1500L, fastStart);
            middleRate = threadList.elementAt(x - 1).getThreadsRate(1500L, fastStart);

            if (-1 == upperRate)
            {
              if (q == 3)
              {
                m = dynamicThreadLimit;
                if (dynamicThreadLimit < 3)
                {
                	// lowerRate is still -1 while no level has given an upper rate, so mlDelta
                	// stays 100 and a limit below 3 is raised by one.
                	long mlDelta = 100;
                	if  (  -1 != middleRate
                			 &&
                			 -1 != lowerRate
                		 )
                	{
                		mlDelta = computeDelta(middleRate, lowerRate, x);
                	}
                  m += (mlDelta > 15 ? 1:0);
                }
                break;
              }
              continue;
            }
            first = false;
            firstN = n;

            if (8 == n)
            {
            	// If 8 threads give less than 2.3 times the rate of the second thread (10 × upper
            	// / start < 23), maxThreadLimit is capped at 8.
            	if  (  startRate < 25
            			   ||
            			   10 * upperRate / startRate < 23
            		 )
            	{
            		// little gain from more threads... cap the max thread count...
            		maxThreadLimit = 8;
            	}
            }

            /*
            ** -------------------------------------------------------------------
            ** Compare the rate at the current thread limit with the reference
            ** rate. Move one level up or down when the level has stagnated for
            ** more than stagnantWait or the rate changed by more than 20.
            ** -------------------------------------------------------------------
            */
            if (dynamicThreadLimit <= listSize)
            {

            	if (-1 == setRate)
            	{
            		setRate = threadList.elementAt(dynamicThreadLimit - 1).getThreadsRate(1500L, false);
            	}
            	else
            	{
            		long curRate = threadList.elementAt(dynamicThreadLimit - 1).getThreadsRate(1500L, false);
            		long setDelta = computeDelta(curRate, setRate, dynamicThreadLimit);
            		int newT = 0;
            		// threadSetTime is stamped when a thread becomes the limit thread, so this
            		// measures how long the limit has stayed at this level.
            		if (dataTime - threadList.elementAt(dynamicThreadLimit - 1).threadSetTime > stagnantWait)
            		{
            			// Stagnated thread level... use the hysteresis to choose
            			// the direction.
            			// ------------------------------------------------------------
            			stagnantLevel = dynamicThreadLimit;
            			stagnantTime = dataTime;
            			newT = (-1 != hysteresis && dynamicThreadLimit < maxThreadLimit) ? 1 : -1;
            		}
            		else if (20 < setDelta)
            		{
            			// rate rose above the reference rate, go one level down
            			// -------------------------------------------------------------
            			setRate = -1;
            			newT =  -1;
            		}
            		else if (-20 > setDelta)
            		{
            			// rate fell below the reference rate, go one level up
            			// -------------------------------------------------------------
            			newT =  1;
            			setRate = 1;
            		}

            		if (0 != newT)
            		{
            			// Moves the current limit one step along threadLevels and clamps it. Index
            			// 0 is skipped because threadLevels[0] and [1] both hold 1. This break and
            			// the one after it also leave the outer level loop.
            			for (q = threadLevelMax; q > 0; q--)
            			{
            				if (dynamicThreadLimit == threadLevels[q])
            				{
            					q += newT;

            					if (q > threadLevelMax)
            					{
            						q = threadLevelMax - 1;
            					}
            					if (0 == q)
            					{
            						q = 1 + (-1 == newT ?  1 : 0);
            					}
            					m = threadLevels[q];
            					break;
            				}
            			}
            			break;
            		}
            	}
            }

          }
          else
          {
            firstN = -1;
          }

          lowerRate = threadList.elementAt(y - 1).getThreadsRate(1500L, fastStart);

          // A 7-point bias toward the level that hysteresis holds, so that level needs a larger
          // rate change to be left.
          int thisH = hysteresis == n ? 7 : 0;
          int maxH = hysteresis == maxThread ? 7 : 0;
          long midDelta = computeDelta(upperRate, middleRate, n);
          long lowDelta = computeDelta(upperRate, lowerRate, n);
          long maxDelta = computeDelta(maxRate, lowerRate, m);
          long mlDelta = computeDelta(middleRate, lowerRate, x);

          // -------------------------------------------------------
          // Go ahead and back-off one level if we are the end of the
          // line without a rate for the lower rung.
          // -------------------------------------------------------
          if (-1 == lowerRate)
          {
            if (-1 == firstN && (n <= m || -1 == upperRate))
            {
              break;
            }
            m = y;
            // The level picked by the fast start has been reached. Setting targetThreadLimit to -2
            // (not 0) keeps monitor() from taking the fast-start path again.
            if (targetThreadLimit == firstN)
            {
                numBlocks = 7;
                if  (  totalBytes > 0L && upperRate > 0L
                	     &&
                	     ((totalBytes - totalTransfered) / upperRate) < 180000L
                	 )
                {
                    // -------------------------------------------------------------
                    // Little left to transfer, lock the thread limit.
                    // -------------------------------------------------------------
                    lockedThreadLimit = n;
                    return n;
                }
                // ----------------------------------------------------------------------------
                // Reset the target thread count and pick a level from the improvement
                // of the upper rate over the start rate
                // ----------------------------------------------------------------------------
                targetThreadLimit = -2;

                if (-1 != middleRate)
                {
                  int minImprovement = 0;
                  int upLimit = 4;
                  int downLimit = 2;
                  switch (firstN)
                  {
                    case 8:
                      minImprovement = 30;
                      upLimit = 12;
                      downLimit = 6;
                      break;
                    case 4:
                      minImprovement = 16;
                      upLimit = 6;
                      downLimit = 3;
                      break;
                    case 3:
                      minImprovement = 13;
                      upLimit = 4;
                      downLimit = 2;
                      break;
                  }

                  // 10 × upperRate / startRate compares against minImprovement in tenths. At 8
                  // threads less than a 3.0× gain, at 4 less than 1.6×, at 3 less than 1.3× steps
                  // down to downLimit. Other levels keep minImprovement 0 and step down only when
                  // startRate is below 1.
                  if (startRate < 1 || 10 * upperRate / startRate < minImprovement)
                  {
                    m = downLimit;
                  }
                  else if (upLimit < maxThreadLimit)
                  {
                    // Leaves threadLevelMax at the first level not below upLimit.
                    threadLevelMax = 1;
                    while (upLimit > threadLevels[++threadLevelMax])
                    {
                      m = upLimit;
                    }
                    m = upLimit;
                  }
                  else
                  {
                    m = downLimit;
                  }
                }
            }

            if  (  !checkMax
            			 &&
            			 -1 == middleRate
            		 )
            {
              // --------------------------------------------------------------
              // There are not enough threads to verify that there's an
              // upper limit set, drop down to the middle level...
              // ---------------------------------------------------------------------
              numBlocks = 7;
              m = x;
              break;
            }
            else if  (  midDelta < 15
            						 &&
            						 -1 != upperRate
            					 )
            {
              // --------------------------------------------------------------
              // Little difference between the upper two rates, keep the
              // backed-off level.
              // --------------------------------------------------------------
              numBlocks = 7;
              break;
            }
            else
            {
            	// Example: n = 4 becomes 5 and the loop stops at level 6, so m = 6 and
            	// threadLevelMax points at it.
            	n += n < maxThreadLimit ? 1 : 0;
            	threadLevelMax = 1;
              while (n > (m = threadLevels[++threadLevelMax]))
              {
                x = n;
              }
            }
            break;
          }

          // ----------------------------------------------------------
          // Strongly negative delta between the upper two levels at the
          // current thread limit: settle on n and reset the rate of the
          // other level.
          // ----------------------------------------------------------
          if  (  (  n == dynamicThreadLimit
          			    ||
          			    x == dynamicThreadLimit
          		   )
          		   &&
          		 midDelta < -20
            )
          {
            if (n == dynamicThreadLimit)
            {
              r = x;
            }
            else
            {
              r = n;
            }
            m = n;
            break;
          }

          if  (  maxThread > 0
          			 &&
          			 maxDelta > 25 - maxH
          		 )
          {
            m = maxThread;
            break;
          }

          // The upper level beats the lower one by more than 25. If the middle level is within 15
          // of the upper one, it gives the same rate with fewer threads and is chosen. Otherwise,
          // at the top level, one step up is taken (up = n + 1 when midDelta > 15, e.g. 4 → 5 →
          // level 6).
          if  (  -1 != upperRate
          		   &&
          		   lowDelta > 25 - thisH
          	 )
          {
            maxThread = n;
            if (-1 == middleRate)
            {
              maxThread = x;
            }

            if  (  -1 != middleRate
            			 &&
            			 midDelta < 15 - thisH
            		 )
            {
              m = x;
              break;
            }
            if (checkMax && n < maxThreadLimit)
            {
              int up = n;
              if (midDelta > 15)
              {
                up++;
              }
              int tLMax = 1;
              while (up > (m = threadLevels[++tLMax]))
              {
                n = up;
              }

              threadLevelMax = Math.max(tLMax, threadLevelMax);
              break;
            }
          }
          else
          {
            if  (  -1 != middleRate
            			 &&
            			 midDelta > 15 - thisH
            		 )
            {
              m = n;
              break;
            }
            thisH = hysteresis == n ? 6 : 0;
            if  (  -1 != middleRate
            			 &&
            			 mlDelta > 15 - thisH
            		 )
            {
              m = x;
              break;
            }

            // No clear gain at this window: remember the best rate and its level, then shift the
            // window one level down.
            maxRate = Math.max(maxRate, middleRate);
            maxRate = Math.max(maxRate, lowerRate);
            maxThread = -1 == middleRate ? x : y;

          }
          m = maxThread;
          maxRate = Math.max(maxRate, upperRate);
          upperRate = middleRate;
          middleRate = lowerRate;
        }
      }

      /*
      ** ---------------------------------------------------------------------------------
      ** After many blocks at the same low level, try a few more threads.
      ** ---------------------------------------------------------------------------------
      */
      boolean numB = false;
      // Example: 2 → 3, 3 → 4, 4 → 6. Other levels are left unchanged.
      if (numBlocks > 8 && m == dynamicThreadLimit)
      {
        switch (m)
        {
          case 3:
          case 2:
            m++;
            numB = true;
            break;
          case 4:
            m++;
            m++;
            numB = true;
            break;
        }
      }
      if (m != dynamicThreadLimit)
      {
        // hysteresis holds the level just raised to, and -1 after lowering. setRate is cleared so
        // the reference rate is measured again at the new limit.
        hysteresis = dynamicThreadLimit < m ? m : -1;
        setRate = -1;
        numBlocks = numB ? numBlocks : Math.min(6, numBlocks);
        if (m == stagnantLevel)
        {
          // ---------------------------------------------------------------------------
          // Ok, we regained level with one of our stagnated thread levels, double the
          // stagnated time if the add thread occored sooner than 45 seconds,
          // else reset to 3 minutes.
          // ---------------------------------------------------------------------------
          if (45000L > (dataTime - stagnantTime))
          {
          	// The stagnation wait starts at 180000 ms and doubles on each quick return to the same
          	// stagnated level.
          	stagnantWait = 2L * stagnantWait;
          }
          else
          {
          	stagnantWait = 180000L;
          }
          stagnantLevel = -1;
        }
      }
      if (-1 != r && r <= listSize)
      {
        blockConn = threadList.elementAt(r - 1);
        blockConn.resetThreadsRate();
      }
      return m;
    }

    /*
    ** ------------------------------------------------------------------------------------
    ** Fast start: pick an initial thread limit from the rate of the second thread,
    **   measured over growing time windows.
    ** ------------------------------------------------------------------------------------
    */
    if (-1 == startRate)
    {
      // -----------------------------------------------------------------------------------------
      // no data, keep truckin, it sometimes takes var amounts of time to spool up data thru
      // multiple threads - could be a recursive file, whatever...
      // -----------------------------------------------------------------------------------------
      return newLimit;
    }
    else if (startRate > sTarget1)
    {
      // -----------------------------------------------------------------------------------------
      // rate above the first target, continue on with 3 threads
      // -----------------------------------------------------------------------------------------
      switch (sTarget1)
      {
        case 7:
        case 30:
        case 40:
          newLimit = 3;
          break;
      }
    }
    else if (startRate > sTarget2)
    {
      // -----------------------------------------------------------------------------------------
      // rate above the second target, continue on with 3 threads
      // -----------------------------------------------------------------------------------------
      newLimit = 3;
    }
    else
    {
      // slow start: measure again over a longer time, finally fall back to one thread
      switch(sTime)
      {
        case 3000:
          // A slow second thread is measured again over 8 s and then over 20 s, with lower targets
          // each time, before falling back to one thread.
          return computeThreadLimit(8000, 40, 15, true);
        case 8000:
          return computeThreadLimit(20000, 7, 1, true);
        case 20000:
          newLimit = 1;
          break;
      }
    }
    newLimit = Math.min(newLimit, maxThreadLimit);
    // A non-zero targetThreadLimit ends the fast-start path in monitor(). When startRate is -1 it
    // stays 0, so the next measurement tries the fast start again.
    targetThreadLimit = newLimit;
    threadLevelMax = 1;
    // Leaves threadLevelMax at the first level not below newLimit, e.g. index 3 for a limit of 3.
    // It is never below 2.
    while (newLimit > threadLevels[++threadLevelMax])
    {
      n = newLimit;
    }
    return newLimit;
  }

	protected long computeExponential(int coefficient, long orgValue, long newValue)
	{
		// Weighted sum with weight coefficient/1000 on the old value and 1000 on the new one. At
		// 970, a steady input v converges to about 33333 × v. Bytes and times use the same
		// weights, so their ratio is still a rate.
		return ((coefficient * orgValue) / 1000) + (1000 * newValue);
	}

  /**
   * Returns "-2" when there is no thread at position inThreadCount.
   */
  public String getThreadRate(int inThreadCount, boolean bSingleThread)
  {
  	if (inThreadCount > 0 && threadList.size() > inThreadCount - 1)
  	{
  	  TQblockConnection blockConn = threadList.elementAt(inThreadCount - 1);
    	long rate = -1;
    	if (bSingleThread)
    	{
      	if (blockConn.isRunning())
      	{
      		rate = (blockConn.blockBytes - blockConn.startBytes) / (1 + System.currentTimeMillis() - blockConn.startTime);
      	}
      	return  blockConn.rateString + " n,bytes,rate " + ',' +
  					  blockConn.blockNumber + ',' + blockConn.blockBytes + ',' + rate;
      }
      else
      {
      	return "" + threadList.elementAt(inThreadCount - 1).getThreadsRate(1000L, true);
      }
    }
  	return "-2";
  }

  protected boolean setLogFile(String inLogFile)
  {
  	return true;
  }

}
