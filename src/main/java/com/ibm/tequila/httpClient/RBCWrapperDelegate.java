/*
 * Callback an RBCWrapper uses to report progress as a percentage.
 */
package com.ibm.tequila.httpClient;

/**
 * @category HTTPDownloader
 */
public interface RBCWrapperDelegate {
	void rbcProgressCallback(RBCWrapper rbc, double percentage);
}
