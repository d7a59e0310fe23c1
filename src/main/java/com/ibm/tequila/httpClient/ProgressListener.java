/*
 * Callbacks for reporting bytes written, per-file start and completion, and final transaction
 * status.
 */
package com.ibm.tequila.httpClient;

public interface ProgressListener {
	public Status progressBytes(long written);
	public void startDownloading(FileDetail file);
	public void completed(FileDetail fileDetail);
	void transactionComplete(Status status);
}
