/*
 * Plain mutable bean: the constructor fills in the descriptive and expected values and sets status
 * to NEW. startByte, computedHash and requestHeaders keep their defaults until the setters change
 * them. getLastModified is the only member that reads the file system.
 */
package com.ibm.tequila.httpClient;

import java.io.File;
import java.util.Hashtable;

/**
 * Keeps information about a file listed in a .tq file and its local copy
 * 
 */
public class FileDetail {
	
	private String tqFileName;
	private String fileTag;
	private String fileTitle;
	private String localFileFullName;
	private String remoteURL;
	private Status status;
	/**
	 * Starts at 0 and is not set by the constructor; only setStartByte changes it.
	 */
	private long startByte = 0;
	private long expectedSize = 0;
	private String expectedHash;
	/**
	 * Null until setComputedHash is called; the constructor only takes the expected hash.
	 */
	private String computedHash;
	private long serverDate;
	private boolean doEncryption;
	private Hashtable<String, String> requestHeaders; // no request headers by default	
	
	
	/**
	 * Every argument is stored as given, with no check for null or negative values.
	 */
	public FileDetail(String tqFileName, String fileTag, String fileTitle, String localFileFullName, String remoteURL,
			long expectedSize, String expectedHash, long serverDate, boolean doEncryption) {
		
		this.tqFileName = tqFileName;
		this.fileTag = fileTag;
		this.fileTitle = fileTitle;
		this.localFileFullName = localFileFullName;
		this.remoteURL = remoteURL;
		this.status = Status.NEW;
		this.expectedSize = expectedSize;
		this.expectedHash = expectedHash;
		this.serverDate = serverDate;
		this.doEncryption = doEncryption;
	}

	public String getTqFileName() {
		return tqFileName;
	}

	public void setTqFileName(String tqFileName) {
		this.tqFileName = tqFileName;
	}

	public String getLocalFileFullName() {
		return localFileFullName;
	}

	public void setLocalFileFullName(String localFileFullName) {
		this.localFileFullName = localFileFullName;
	}

	public String getRemoteURL() {
		return remoteURL;
	}

	public void setRemoteURL(String remoteURL) {
		this.remoteURL = remoteURL;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public long getExpectedSize() {
		return expectedSize;
	}

	public void setExpectedSize(long expectedSize) {
		this.expectedSize = expectedSize;
	}

	public String getExpectedHash() {
		return expectedHash;
	}

	public void setExpectedHash(String expectedHash) {
		this.expectedHash = expectedHash;
	}

	public String getComputedHash() {
		return computedHash;
	}

	public void setComputedHash(String computedHash) {
		this.computedHash = computedHash;
	}

	

	public String getFileTag() {
		return fileTag;
	}

	public void setFileTag(String fileTag) {
		this.fileTag = fileTag;
	}

	public String getFileTitle() {
		return fileTitle;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	public boolean isDoEncryption() {
		return doEncryption;
	}

	public void setDoEncryption(boolean doEncryption) {
		this.doEncryption = doEncryption;
	}
	

	/**
	 * Reads the local copy's modification time on every call. It returns 0 when no local name is
	 * set, and File.lastModified also gives 0 when the file does not exist or cannot be read.
	 */
	public long getLastModified() {
		
		if (getLocalFileFullName() != null) {
			File file = new File(getLocalFileFullName());
			if (file != null) {
				return file.lastModified();
			}
		}
		
		return 0;
	}

	public long getServerDate() {
		return serverDate;
	}
	

	public void setServerDate(long serverDate) {
		this.serverDate = serverDate;
	}
	

	public long getStartByte() {
		return startByte;
	}
	

	public void setStartByte(long startByte) {
		this.startByte = startByte;
	}
	
	public Hashtable<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	/**
	 * Stores the given table itself, so later changes to it show through getRequestHeaders;
	 * passing null restores the default.
	 */
	public void setRequestHeaders(Hashtable<String, String> requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

}
