package com.ibm.tequila.httpClient;

import com.ibm.tequila.common.DictItem;
import com.ibm.tequila.security.TqHashSha1CryptoLite;
import com.ibm.tequila.security.TqHashSha256;
import com.ibm.tequila.security.TqHasherInterface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * @category HTTPDownloader
 * Wrapper for ReadableByteChannel, holds the byte count read so far
 * and hash value so far, also invoke rbcProgressCallback at certain intervals (usually once per second)
 * 
 */
public class RBCWrapper implements ReadableByteChannel {
	
	private ReadableByteChannel rbc;
	private RBCWrapperDelegate delegate;
	private FileDetail fileDetail;
	private long readSoFar = 0;	
	private long lastTimeReported = 0;
	private long expectedSize;
	private TqHasherInterface hasher;

	/**
	 * @param rbc the ReadableByteChannel that wrapped
	 * @param fileDetail details of the file being downloaded (expected hash, start byte, local file name)
	 * @param fileSize the size of file in byte - used when calculating %
	 * @param delegate object which implements rbcProgressCallback
	 * @throws IOException if a partially downloaded file cannot be hashed
	 */
	RBCWrapper(ReadableByteChannel rbc, FileDetail fileDetail, long fileSize, RBCWrapperDelegate delegate) throws IOException
	{
		this.delegate = delegate;
		this.expectedSize = fileSize;
		this.rbc = rbc;
		this.fileDetail = fileDetail;
		hasher = getHasher(fileDetail);
		// Starts at the resume offset so progress counts bytes already on disk.
		readSoFar += fileDetail.getStartByte();
	}

	private TqHasherInterface getHasher(FileDetail fileDetail) throws IOException {
		// A 40-character expected hash selects SHA-1; any other length selects SHA-256.
		boolean isSha1 = fileDetail.getExpectedHash().length() == 40;
		// When resuming, the hasher is first fed the existing partial file; a null result means
		// that file could not be hashed.
		if (fileDetail.getStartByte() > 0 && fileDetail.getComputedHash().length() > 0) {
			TqHasherInterface h = Hasher.getFileSHAHasher(fileDetail.getExpectedHash(), fileDetail.getLocalFileFullName(), fileDetail.getStartByte());
			if (h != null) {
				return h;
			} else {
				throw new IOException("Bad partial file");
			}
		} else {
			return isSha1 ? new TqHashSha1CryptoLite() : new TqHashSha256();
		}
	}
	
	@Override
	public void close() throws IOException {
		rbc.close();
	}
	
	public long getReadSoFar() { 
		return readSoFar;
	}
	
	@Override
	public boolean isOpen() {
		return rbc.isOpen();
	}
	
    @Override
    public int read(ByteBuffer bb) throws IOException {
        
    	// The duplicate keeps the position from before the read, so after the read it points at
    	// exactly the n new bytes without disturbing the caller's buffer.
    	ByteBuffer dupFBB = bb.duplicate();
    	int n;

        if ((n = rbc.read(bb)) > 0) {

        	byte[] bytesRead = new byte[n];
        	dupFBB.get(bytesRead);
        	hasher.update(bytesRead, n);
        	
        	readSoFar += n;
        	// Gives -1 when the size is unknown or zero, which avoids dividing by zero; 50 of 200
        	// bytes gives 25.0.
        	double progress = expectedSize > 0 ? (double)readSoFar / expectedSize * 100 : -1 ;
        	long currentTime = System.currentTimeMillis();
        	// Reports at most about once per second, but always above 99% so the final progress is
        	// not skipped.
        	if ( currentTime - lastTimeReported > 1000 || progress > 99) {
            	delegate.rbcProgressCallback(this, progress);
            	lastTimeReported = currentTime;
        	}        	
        }
        return n;
    }

	public boolean validateHash() {
		DictItem inDict = new DictItem("", "");
		if (fileDetail.getExpectedHash().length() == 64) {
			inDict.setVal("sha256", fileDetail.getExpectedHash());
		} else {
			inDict.setVal("sha", fileDetail.getExpectedHash());
		}
		return hasher.checkHashValue(inDict);
	}
	
	public String getFinalHash() {
		// The cast relies on the hasher type matching the expected hash length.
		if (fileDetail.getExpectedHash().length() == 64) {
			return ((TqHashSha256)hasher).getSha256value();
		} else {
			return ((TqHashSha1CryptoLite) hasher).getSHAvalue();
		}
	}
}
