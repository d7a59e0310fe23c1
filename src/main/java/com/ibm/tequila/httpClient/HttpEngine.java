package com.ibm.tequila.httpClient;

import com.ibm.tequila.api.TQSslSetup;
import com.ibm.tequila.common.TQconstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * This is for http downloading: 
 * A listener that can start and stop the download<br>. 
 * This is called by HttpUpdateMgr
 * 
 */
public class HttpEngine extends Thread implements RBCWrapperDelegate{

	private FileOutputStream fos;


	/*
	 * This is the class that is registered
	 */
	private List<ProgressListener> listeners = new ArrayList<ProgressListener>();

	// input
	private RBCWrapper rbc;

	private Status engineStatus;  

	private ArrayList<String> downloadFileQueue = new ArrayList<String>();
	
	private Hashtable<String,FileDetail> downloadFileList = new Hashtable<String, FileDetail>();

	private Proxy proxy = null;

	/**
	 * Static, so one flag is shared by every HttpEngine in the process, and each constructor
	 * clears it to false.
	 */
	private static volatile boolean stopRequested = false;

	public HttpEngine() {
		super();
		engineStatus = Status.NEW;
		stopRequested = false;
	}

	
	public void addListener(ProgressListener listener) {
		listeners.add(listener);
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 * 
	 * Starts downloading and waiting for stop or finish
	 * 
	 * Used to avoid blocking the callbacks, runs the task in its own thread
	 */
	public void run(){
		engineStatus = Status.DOWNLOADING;

		// The head of the queue is downloaded before it is removed, because getNextFileFromQueue
		// always reads index 0. A stop request is only checked between files.
		while ( !stopRequested && downloadFileQueue.size()>0) {
			downloadFileEngine( getNextFileFromQueue() );
			if (downloadFileQueue != null && downloadFileQueue.size() > 0) {
				downloadFileQueue.remove(0);
			}
		}

		// Signal the end of the transaction
		for (ProgressListener listener : listeners) {
			listener.transactionComplete(engineStatus);
		}
	}

	/* (non-Javadoc)
	 * This gets the next file on the queue, or null if the queue is empty
	 */
	private FileDetail getNextFileFromQueue() {
		if (downloadFileQueue.size()>0) {
			return downloadFileList.get(downloadFileQueue.get(0));
		}
		return null;
	}
	
	/**
	 * If you want to stop the transaction, call this method
	 */
	public void requestStop() {
		stopRequested = true;
	}


	/**
	 * This method stops the processing Thread<br> 
	 * Use the variable stopRequested<br>
	 */
	public void shutDown() {
		// Every file not yet complete is marked cancelled. Listeners are told about every file,
		// including the completed ones.
		requestStop();
				engineStatus = Status.USER_CANCEL;
		for (FileDetail fileDetail : downloadFileList.values()) {
			if (fileDetail.getStatus() != Status.COMPLETE) {
				fileDetail.setStatus(Status.USER_CANCEL);
			}
			// Signal the end of the file - we were cancelled - roll back
			for (ProgressListener listener : listeners) {
				listener.completed(fileDetail);
			}
		}
	}
	

	
	/**
	 * Once stopped, get the status of the transaction
	 * @return
	 */
	public Status getEngineStatus() {
		return engineStatus;
	}

	/**
	 * This downloads one file
	 * @param fileDetail
	 */
	private void downloadFileEngine( FileDetail fileDetail ) {
		InputStream inStream = null;
		TQconstants.debug(TQconstants.TQ_DEBUG_1, "Starting download '"+fileDetail.getRemoteURL() +"'\n\tTarget file '"+ fileDetail.getLocalFileFullName()+"'");
		// Resume only when all three hold: the file was left paused, it has a nonzero start byte,
		// and a partial hash was carried over. Otherwise the whole file is fetched again from byte
		// 0.
		boolean resumingDownload = (
				fileDetail.getStatus() == Status.USER_PAUSED &&
				fileDetail.getStartByte()>0 &&
				fileDetail.getComputedHash().length()>0);
		
		fileDetail.setStatus(Status.CONNECTING);
		// Signal each listener that we have started the transaction
		for (ProgressListener listener : listeners) {
			listener.startDownloading(fileDetail);
		}
		try {
			URL url = new URL(fileDetail.getRemoteURL());

			URLConnection conn;
			if (proxy==null) {
				conn = url.openConnection();
			} else {
				conn = url.openConnection(proxy);
			}
			if(url.getProtocol().equals("https")){
				((HttpsURLConnection) conn).setSSLSocketFactory(TQSslSetup.getSslSocketFactory());
			}
			conn.setUseCaches(false);


			// this is to set any incoming headers
			Hashtable<String, String> requestHeaders = fileDetail.getRequestHeaders();

			if (resumingDownload){
				// this just adds to any other supplied headers = request headers sent
				if (requestHeaders == null){
					requestHeaders = new Hashtable<String, String>();
				}
				// Asks the server to continue after the bytes already on disk; for example, a
				// start byte of 1000 sends "bytes=1000-".
				requestHeaders.put("Range", "bytes="+ fileDetail.getStartByte()+"-");
			}
			if (requestHeaders != null){
				String debugHeaderInfo = "Additional Request headers sent:\n";
				for (String key : requestHeaders.keySet()) {
					String value = requestHeaders.get(key);
					debugHeaderInfo += key +": " +value+"\n";
					conn.setRequestProperty(key, value);
				}
				TQconstants.debug(TQconstants.TQ_DEBUG_4, debugHeaderInfo);	

			}
			// getHeaderFields below opens the connection, so every request property must be set
			// before this block.
			if(TQconstants.TQ_DEBUG_LEVEL >= TQconstants.TQ_DEBUG_4){

				// These are the headers in the request
				Map<String, List<String>> headerFields = conn.getRequestProperties();
				String debugHeaderInfo = "Request headers sent:\n";
				for (String k : headerFields.keySet()) {
					debugHeaderInfo += k +": " + headerFields.get(k)+"\n";
				}
				TQconstants.debug(TQconstants.TQ_DEBUG_4, debugHeaderInfo);
				
				// These are the headers in the response
				headerFields = conn.getHeaderFields();
						
				debugHeaderInfo = "Response headers received:\n";
				for (String k : headerFields.keySet()) {
					debugHeaderInfo += k +": " + headerFields.get(k)+"\n";
				}
				TQconstants.debug(TQconstants.TQ_DEBUG_4, debugHeaderInfo);	
			}
			// Debug info
			String host = url.getHost();
			InetAddress addr = InetAddress.getByName(host);

			TQconstants.debug(TQconstants.TQ_DEBUG_1, "Connecting to '"+host +"' can=" +addr.getCanonicalHostName() +" @" + addr.toString() );

			/*
			 *  Downloads the file
			 */

			makeParentDir(fileDetail);
			inStream = conn.getInputStream();

			rbc = new RBCWrapper(Channels.newChannel(inStream),
					fileDetail,
					contentLength(fileDetail,url),
					this);
			
			// append data: true, start FROM byte 0: false
			fos = new FileOutputStream(fileDetail.getLocalFileFullName(), resumingDownload);

			// starts at start byte and reads to the end of the stream, at most the expected size when it is known
			long maxBytesToRead = (fileDetail.getExpectedSize() > 0) ? fileDetail.getExpectedSize() : Long.MAX_VALUE;
			
			fos.getChannel().transferFrom(rbc, fileDetail.getStartByte(),maxBytesToRead );
			// engineStatus is changed mid-transfer only by rbcProgressCallback, so pause and
			// cancel keep the partial hash for a later resume. A bad hash stops all remaining
			// files.
			if (engineStatus == Status.USER_CANCEL) {
				fileDetail.setStatus(Status.USER_CANCEL);
				fileDetail.setComputedHash(rbc.getFinalHash());

			} else if (engineStatus == Status.USER_PAUSED) {
				fileDetail.setStatus(Status.USER_PAUSED);
				fileDetail.setComputedHash(rbc.getFinalHash());
			} else {
				if (rbc.validateHash() ) {
					fileDetail.setStatus(Status.COMPLETE);
					fileDetail.setComputedHash(rbc.getFinalHash());
				} else {
					fileDetail.setStatus(Status.ERROR_BADCRC);
					stopRequested = true ;
				}
			}
		} catch (FileNotFoundException fe) {
			System.err.println("Error writting " +"File not found: "+  fe.getMessage() +"\n\t URL="+ fileDetail.getRemoteURL()+"\n\t local target="+ fileDetail.getLocalFileFullName());
			fe.printStackTrace();
			fileDetail.setStatus(Status.ERROR_WRITE);
		} catch (UnknownHostException ue) {
			fileDetail.setStatus(Status.ERROR_READ);
			System.err.println("UnknownHostException " +"HttpEngine Error: "+  ue.getMessage() +"\n\t URL="+ fileDetail.getRemoteURL());
		} catch (IOException ie) {
			fileDetail.setStatus(Status.ERROR_READ);
			String msg = "IOException " +"HttpEngine Error: "+  ie.getMessage(); 
			if ( msg.indexOf(fileDetail.getRemoteURL()) == -1) {
				msg += "\n\t URL="+ fileDetail.getRemoteURL();
			}
			msg += "\n\t local target="+ fileDetail.getLocalFileFullName();
			System.err.println(msg);
		} catch (Exception e) {
			System.err.println("HttpEngine Error: "+  e.getMessage() +"\n\t URL="+ fileDetail.getRemoteURL()+"\n\t local target="+ fileDetail.getLocalFileFullName());
			e.printStackTrace();
			fileDetail.setStatus(Status.ERROR_READ);
		} finally {
			// Make sure to close the outputfile
			try {
				if (fos != null) fos.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			try {
		
				if (inStream != null) inStream.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}

		// run() passes engineStatus to transactionComplete, so the transaction reports the status
		// of the last file processed.
		engineStatus = fileDetail.getStatus();

		// Signal the end of the file
		for (ProgressListener listener : listeners) {
			listener.completed(fileDetail);
		}

	}


	/**
	 * Ensure the path exists
	 * @param fileDetail
	 */
	private void makeParentDir(FileDetail fileDetail) {
		File parentDir = new File(fileDetail.getLocalFileFullName()).getParentFile();
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}

	}

	/**
	 * Callback for the readable byte channel
	 * Reports into the HttpUpdateMgr...
	 */
	public void rbcProgressCallback(RBCWrapper  rbc, double read) {
		// Any listener answering pause or cancel sets the stop flag. If several listeners answer,
		// the last one's answer becomes engineStatus.
		Status status = Status.DOWNLOADING;
		for (ProgressListener listener : listeners) {

			status = listener.progressBytes(rbc.getReadSoFar());
			if (status==Status.USER_CANCEL || status == Status.USER_PAUSED) {
				stopRequested = true;
			}
		} 
		if (stopRequested) {
			engineStatus = status;
			try {
				// terminate the transaction
				rbc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Uses the expected size if known, otherwise asks the server with a HEAD request
	 */
	private long contentLength(FileDetail fDetail, URL url) throws IOException {
		// Any nonzero expected size is returned as is, even a negative one. The HEAD request is
		// made only when the expected size is 0.
		if(fDetail.getExpectedSize() != 0){ 
			return fDetail.getExpectedSize();
		}
		long length = -1 ;

		HttpURLConnection conn ;


		if (proxy==null) {
			conn = (HttpURLConnection)url.openConnection();
		} else {
			conn = (HttpURLConnection)url.openConnection(proxy);
		}
		if(url.getProtocol().equals("https")){
			((HttpsURLConnection) conn).setSSLSocketFactory(TQSslSetup.getSslSocketFactory());
		}
		conn.setUseCaches(false);



		// Redirects are not followed, so a redirect response gives its own Content-Length, or -1
		// when it has none.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("HEAD");
		

		String jval = System.getProperty("java.version");
		// This is a plain string comparison: "1.8" and "11" both compare >= "1.7".
		// getContentLength returns an int and gives -1 for lengths over Integer.MAX_VALUE.
		if (jval.compareTo("1.7")>=0) {
			length =  conn.getContentLengthLong();
		}else {
			length = conn.getContentLength();
		}
	

		return length;
	}


	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}



	public boolean addFileRequest(FileDetail fileDetail) {
	
		// Requests are keyed by the full local file name. A duplicate keeps the FileDetail stored
		// first and is only queued again when the file on disk is missing, unreadable, or of a
		// different length than expected.
		if ( downloadFileList.containsKey(fileDetail.getLocalFileFullName()) ) {
			
			File file = new File( fileDetail.getLocalFileFullName() );
			// Check whether the file was already downloaded
			if (file != null 
					&& file.exists() 
					&& file.canRead() 
					&& file.length() == fileDetail.getExpectedSize() ) {
				// assume it was downloaded, don't download it again
				TQconstants.debug(TQconstants.TQ_DEBUG_1, "Already had it and it was just downloaded, skipping duplicate file "+fileDetail.getLocalFileFullName() );
				return false;
			} else {
				// the file needs to be downloaded, finish the list

				if (!downloadFileQueue.contains(fileDetail.getLocalFileFullName())){

					// Otherwise, the file does not exist or is not as long as expected, so add the item to the stack
					TQconstants.debug(TQconstants.TQ_DEBUG_1, "Re-adding a duplicate file "+ fileDetail.getLocalFileFullName()+" to list, will download again"  );
					downloadFileQueue.add(fileDetail.getLocalFileFullName());
				}
			}
		} else { 
			if (!downloadFileList.containsKey(fileDetail.getLocalFileFullName())) {
				downloadFileList.put(fileDetail.getLocalFileFullName(), fileDetail) ;
				downloadFileQueue.add(fileDetail.getLocalFileFullName());
			}
		}
		// Returns true both for a new request and for a duplicate that will be downloaded again.
		return true;
	}

}
