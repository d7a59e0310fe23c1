package com.ibm.tequila.httpClient;

import com.ibm.tequila.api.TQconnection;
import com.ibm.tequila.api.TQfamily;
import com.ibm.tequila.api.TQfamilyList;
import com.ibm.tequila.common.DictItem;
import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.common.TQfile;
import com.ibm.tequila.common.TQfileList;
import com.ibm.tequila.serrano.TQmultiConnection;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Hashtable;

public class HttpUpdateMgr implements ProgressListener{
	private TQconnection baseConn;
	private TQfamily theFamily;
	private TQfileList tqFileList;
	private  boolean doEncryption = false;
	private  boolean pause = false;
	private  boolean cancel = false;
	private HttpEngine httpEngine = null;
	private TQfile currentFile;
	private int currentFileIndex;
	/**
	 * This is written from the engine thread's callbacks and holds the cumulative byte count from
	 * the last progress report.
	 */
	private volatile long bytesLastReported = 0;
	
	
	public HttpUpdateMgr(TQconnection baseConn, boolean doEncryption){
		this.baseConn = baseConn;
		this.doEncryption = doEncryption;
		theFamily = baseConn.getFamily();
		baseConn.monitor(TQconstants.TQ_RUN_STATE_CONNECTING, 0L);
		baseConn.monitor(TQconstants.TQ_RUN_STATE_THREADS, 1L);
		//TQfamily comes from TQconnection
		tqFileList = baseConn.getClientDownloadList();
	}
	
	
	
	public void pauseConnection(){
		pause = true;
		TQconstants.debug(TQconstants.TQ_DEBUG_1, "HTTP Pause the download  -- ");
		
	}
	public void cancelConnection(){
		TQconstants.debug(TQconstants.TQ_DEBUG_1, "HTTP Cancel the download -- ");
		cancel = true;
		pause = false;
		// A paused engine has already finished its thread, so no further callbacks will arrive.
		// The cancel must be reported here instead. While a transfer is running, cancel is seen at
		// the next progressBytes call.
		if(httpEngine != null){
			if(httpEngine.getEngineStatus() == Status.USER_PAUSED ){
				httpEngine.shutDown();
				transactionComplete(Status.USER_CANCEL);
			}
		}
	}
	
	
	public  void startDownloading(FileDetail fileDetail) {
		// Seeded with the start byte so the first progress delta counts only newly received bytes.
		// For example, resuming at 1000, a first report of 1500 adds 500.
		bytesLastReported = fileDetail.getStartByte();
		currentFileIndex = tqFileList.getItemIndex(fileDetail.getTqFileName());
		currentFile = tqFileList.getFileItem(currentFileIndex);
		
		// Change the state to downloading and mark a httpUrl
		currentFile.setState(TQconstants.TQ_FILE_STATE_PARTIAL, theFamily.getFamilyDir(), true);
		currentFile.setVal("httpUrl", fileDetail.getRemoteURL());
		// Notify downloadFiles we are starting
		baseConn.monitor(TQconstants.TQ_RUN_STATE_FILE_START, currentFileIndex);
		TQconstants.debug(TQconstants.TQ_DEBUG_1, "HttpUpdateMgr - startDownloading " + fileDetail.getRemoteURL() +" into " + fileDetail.getLocalFileFullName());
	}
	
	
	public  Status progressBytes(long written) {
		
		long curBytes = written;
		long bytesSinceLast = 0;
		
		// compute the number of bytes since the last report
		// the interface is cumulative
		bytesSinceLast = curBytes - bytesLastReported;
		
		DictItem resumeInfo;
		resumeInfo = currentFile.getDict("resume");
		
		resumeInfo.setVal("size", written);
		
		// update the bytes
		baseConn.monitor(TQconstants.TQ_RUN_STATE_FILE_BYTES, bytesSinceLast);
		// Store the last location
		bytesLastReported = curBytes;

		// Monitor user cancelation
		if (pause){
			return Status.USER_PAUSED;
		}else if (cancel){
			return Status.USER_CANCEL;
		} else {
			return Status.DOWNLOADING;
		}

		
	}


	public  void completed(FileDetail fileDetail) {
		// Signal the device monitor of one file download
		TQconstants.debug(TQconstants.TQ_DEBUG_1, "HttpUpdateMgr - completed " + fileDetail.getLocalFileFullName() + " Status="+fileDetail.getStatus().name());
		// If the lookup by name fails, the item is found by the suffix of its file tag. When
		// several items match, the last one wins.
		TQfile tQFile =theFamily.getFileList().findFileItem(fileDetail.getTqFileName()); // We don't have the file item so we have to find it again
		if (tQFile == null) {
			for (int i =0; i <  theFamily.getFileList().getItemCount(); i++) {
				TQfile tempTQFile =theFamily.getFileList().getFileItem(i);
				if (tempTQFile != null
						&& tempTQFile.getName() != null
						&& tempTQFile.getName().endsWith(fileDetail.getFileTag())) {
					tQFile = tempTQFile;
				}
			}
		}
		if (tQFile != null) {
			// Set the file attributes from the file detail info we captured
			// Keep only the hash entry matching the hash length
			String xhash = fileDetail.getExpectedHash();
			// A 64-character hash is stored under "sha256" and any other length under "sha". The
			// other key is removed so only one hash entry remains.
			tQFile.setVal( (xhash.length()==64 ? "sha256" : "sha"), xhash );
			tQFile.removeDict((xhash.length()==64 ? "sha" : "sha256"));
			
			tQFile.setVal("size", fileDetail.getExpectedSize());
			tQFile.setVal("path",theFamily.getFamilyDir());
			tQFile.setVal("date", "" + fileDetail.getServerDate() );
			if (fileDetail.getStatus() == Status.COMPLETE) {
				tQFile.setVal("stat", TQconstants.TQ_FILE_STATE_MATCH);  // Means we found the file on the client
				tQFile.removeDict("resume");		
				// Remove the temp variable used for HTTP only (kept while paused, for the resume)
				tQFile.removeDict("httpUrl");
			} else if (fileDetail.getStatus() == Status.ERROR_BADCRC) {
				tQFile.setVal("stat", TQconstants.TQ_FILE_STATE_MISMATCH);  // Means the hash check failed
				tQFile.removeDict("resume");
				try {
						((TQmultiConnection) baseConn).errorFile = currentFile.getName();
				 } catch (Exception e){
					 e.printStackTrace();
				 }
				 
			} else if (fileDetail.getStatus() == Status.USER_PAUSED || fileDetail.getStatus() == Status.USER_CANCEL) {
				tQFile.setVal("stat", TQconstants.TQ_FILE_STATE_PARTIAL);  // Means we paused or cancelled
				// Store the resume info
				addPauseResumeDictInfo(tQFile, fileDetail.getComputedHash());
			}

			// Any file that ends without COMPLETE stops the engine after this file.
			if (fileDetail.getStatus() != Status.COMPLETE ) {
				// we paused, cancelled or failed, stop the remaining files
				httpEngine.requestStop();
			}
		} else {
			// We don't know the filename to set the information
			TQconstants.debug(TQconstants.TQ_DEBUG_1, "File '"+fileDetail.getFileTag()+"' not found on the incoming inFamily.");
		}
		
		// Save the current file info we have 
		theFamily.saveFamilyChanges(false);
	}

	/*
	* Maps the final status to a return code, saves the family and reports the end of the download
	*/
	public void transactionComplete(Status status) {
		// Signal the end of the document
		TQconstants.debug(TQconstants.TQ_DEBUG_1, "HttpUpdateMgr - transactionComplete " + status.name());
		int rc = TQconstants.TQ_OK;
		switch (status){
			case ERROR_BADCRC:
				rc = TQconstants.TQ_ERROR_BAD_CRC;
				break;
			case ERROR_READ:
				rc = TQconstants.TQ_ERROR_CANT_READ; //HTTP Specific error
				break;
			case ERROR_WRITE:
				rc = TQconstants.TQ_ERROR_CANT_WRITE;//HTTP Specific error
				break;
			case USER_CANCEL:
			// Pause and cancel both report TQ_USER_CANCEL. Statuses not listed here report TQ_OK.
			case USER_PAUSED:
				rc = TQconstants.TQ_USER_CANCEL; //HTTP Specific error
				break;
			case COMPLETE:
				rc = TQconstants.TQ_OK;
				break;
			default:
				rc = TQconstants.TQ_OK;
				break;

		}
		// Last call to save the final state -> success or failure
		if (!theFamily.saveFamilyChanges(true)) {
			rc = TQconstants.TQ_ERROR_CANT_SAVE_PROPERTIES;
			baseConn.sessionErrorMsg = "Can't save file";
		}
		baseConn.monitor(TQconstants.TQ_RUN_STATE_DONE, rc);

	}
	
	
	/*
	 * Queues every file of the download list and starts the engine
	 */
	public  void download() {
		// Flags from a previous pause or cancel are cleared, so the new engine does not stop at
		// its first progress report.
		pause = false;
		cancel = false;
		
		//Setup Engine
		httpEngine = new HttpEngine();
		httpEngine.addListener(this);
		
		int connType = theFamily.getParent().getConnectType();
		
		// Connect type 1 goes through the configured HTTP proxy
		if (connType == TQconstants.TQ_CONNECT_TYPE_PROXY){
			TQfamilyList theFamilies = theFamily.getParent();
			String proxyName = theFamilies.getProxyName();
			int proxyPort = theFamilies.getProxyPort();
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyName, proxyPort));
			httpEngine.setProxy(proxy);
		}
		for (int i =0; i< tqFileList.getItemCount();i++){
			TQfile file = tqFileList.getFileItem(i);
			String tqFileName = file.getVal();
			String fileTag = file.getName();
			File targetFile = new File(theFamily.getFamilyDir(),file.getName());
			// Names that resolve outside the family directory, such as "../x", are never queued.
			if (!isWithinDir(new File(theFamily.getFamilyDir(), ""), targetFile)) {
				TQconstants.debug(TQconstants.TQ_DEBUG_1, "HTTP Download of file '"+fileTag+"' skipped, it resolves outside the family directory.");
				continue;
			}
			String localFileFullName = targetFile.getAbsolutePath();
			String remoteURL = file.getHttpURL();
			String expectedSha = file.getHash();
			long expectedFileSize = file.getSize();
			long serverDate = file.getDate();
			long startByte = 0;
			String currentHash = "";
			Status status = Status.NEW;
			TQfile tQFile = theFamily.getFileList().findFileItem(tqFileName);
			
			// A partial file is resumed only when the recorded resume size is positive and equals
			// the size on disk. Any other size drops the resume info and downloads the whole file.
			if (tQFile !=null && tQFile.getState() == TQconstants.TQ_FILE_STATE_PARTIAL){
				long actualFileSize = tQFile.getActualSize(localFileFullName);
				DictItem resume = tQFile.getDict("resume");
				long sizeVal = resume.getLval("size");
				if ( sizeVal != actualFileSize ){
					tQFile.removeDict("resume");
					TQconstants.debug(TQconstants.TQ_DEBUG_1, "HTTP Download of file '"+localFileFullName+"' size missmatch, starting entire file.");
					// dont use as its the wrong size
				} else {
					if ( sizeVal > 0 && sizeVal == actualFileSize){
						try {
							startByte = sizeVal;
							// The stored hash is picked by the expected hash length. If reading it
							// throws, the download falls back to a full restart.
							currentHash = resume.getVal(expectedSha.length()==64 ? "sha256" : "sha" );
							status = Status.USER_PAUSED;
							TQconstants.debug(TQconstants.TQ_DEBUG_1, "HTTP Resume Download of file '"+localFileFullName+"' from " + sizeVal+" (actual="+actualFileSize+") Total bytes are " + expectedFileSize);
			
						} catch (Exception e) {
							startByte = 0;
							currentHash = "";
							status = Status.NEW;
							tQFile.removeDict("resume");
							TQconstants.debug(TQconstants.TQ_DEBUG_1, "HTTP Download of file '"+localFileFullName+"' size error, starting entire file." +e.getMessage());	
						}
					}
				}
			}
			
			
			if(localFileFullName!= null && !localFileFullName.trim().equals("") ){
				if(remoteURL!= null && !remoteURL.trim().equals("")){
					String fileTitle = "";
					if(file.getVal("title").length()> 0){
						fileTitle = file.getVal("title");
					} else {
						if(theFamily.getVal("title").length() > 0){
							fileTitle = theFamily.getVal("title");
						}
					}
					
					//Check for https with doEncrypt setting.
					if(remoteURL.startsWith("https://")){
						if(!doEncryption){
							doEncryption = true;
						}
					}
					if(doEncryption){
						remoteURL = remoteURL.replaceAll("^http://", "https://");
					}
					
					FileDetail fileDetail = new FileDetail(tqFileName, fileTag, fileTitle , localFileFullName, remoteURL, expectedFileSize, expectedSha, serverDate, doEncryption);
					// Support HTTP pause and resume
					fileDetail.setStartByte(startByte);
					fileDetail.setComputedHash(currentHash);
					fileDetail.setStatus(status);
					
					//A sample header value:  "Optional_SDFDL_Header Content-Type: text/xml; charset=utf-8",
					if (theFamily.getParent() != null ){
						DictItem dictHeaders = theFamily.getParent().getList("optional_SDFDL_header");
						if (dictHeaders  != null && dictHeaders.getItemCount()>0 ){

						Hashtable<String,String>requestHeaders = new Hashtable<String,String>();
						for (int h = 0; h < dictHeaders.getItemCount(); h++) {
							String header = dictHeaders.getItem(h).getVal();
							// Each entry must contain a colon, or substring throws. It is split at
							// the first colon: "Accept: text/xml" gives key "Accept" and value
							// "text/xml".
							String key = header.substring(0, header.indexOf(":")).trim();
							String value = header.substring(header.indexOf(":")+1).trim();
							requestHeaders.put(key, value);
						}
						fileDetail.setRequestHeaders(requestHeaders);
						}
					}
					// Queue the file for download
					httpEngine.addFileRequest(fileDetail );
				}
			}
		}
		// This is the download start information
		baseConn.monitor(TQconstants.TQ_RUN_STATE_RECEIVING, tqFileList.getItemCount());
		// Start the download, the engine loops through the file list
		httpEngine.start();
	}



	private static boolean isWithinDir(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The separator is appended so that "/data/fam" does not match "/data/family2". The
			// base directory itself never qualifies. Canonical paths resolve ".." and symbolic
			// links.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (java.io.IOException e) {
			// A path that cannot be resolved is treated as outside the directory.
			return false;
		}
	}

	private void addPauseResumeDictInfo(TQfile tQFile, String hashLastReported) {
		DictItem resumeInfo;
		resumeInfo = tQFile.getDict("resume");
		if(hashLastReported.length() == 64){ //SHA256 length
			resumeInfo.setVal("sha256", hashLastReported);
		} else {
			resumeInfo.setVal("sha", hashLastReported);
		}
		// Bytes don't change unless progressBytes is called by ProgressListener
		resumeInfo.setVal("size", bytesLastReported);
	}

	public boolean isDoEncryption() {
		return doEncryption;
	}



}
