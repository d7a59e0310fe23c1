/*
 * Runs one HTTP-style exchange with a server over a socket: a POST header and a request
 * dictionary, optionally signed, then optional upload file bodies, then a reply made of an HTTP
 * header and a response dictionary whose file lists update the family. After construction, init
 * must wrap the socket streams and store the signer, header URL and host, and symmetric keys
 * before any other call. sendFiles writes the request and uploads and reads the reply;
 * receiveFiles then reads the downloaded file bodies from the same input stream. miniReq runs a
 * short request and reply with the mini dictionary. currentItem is shared by sending, receiving
 * and cancel, so cancel reaches the file in progress.
 */
package com.ibm.tequila.client;

import com.ibm.tequila.api.TQconnection;
import com.ibm.tequila.api.TQfamily;
import com.ibm.tequila.common.DictFile;
import com.ibm.tequila.common.DictItem;
import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.common.TQdataDict;
import com.ibm.tequila.common.TQfile;
import com.ibm.tequila.common.TQfileList;
import com.ibm.tequila.common.TQsecureSignerExtension;
import com.ibm.tequila.common.TqHashType;
import com.ibm.tequila.security.TQcommonHLS2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

public class TQclientStream {
	
    static String copyright() {
    	return  "\r\n\r\n(c) Copyright Example Corp. 1998-2016.\r\n\r\n";
      }

	private TQfamily theFamily;
	
	private InputStream 	inStream = null;
	private OutputStream	outStream = null;

	private TQdataDict 	miniDict = null;
	private TQdataDict	sendDict;
	private TQdataDict	receiveDict;
	private TQfileList  uploadList;
	private TQfileList  downloadList;
	private TQconnection theConnection;
	private TQfile previousItem = null;
	/**
	 * Starts as an empty file item so cancel() can set its quitting flag before any transfer has
	 * begun.
	 */
	private TQfile currentItem = new TQfile("", "");
	private boolean cancelFlag = false;
	/**
	 * Pending upload size seen by the previous monitored sendFiles call; if the next call sees the
	 * same size and loses the connection, the error is reported as connection refused instead.
	 */
	private long prevULsize = 0;
	private TQsecureSignerExtension dictSigner = null;
	private String headerURL = null;
	private String headerHost = null;
	private DictItem se_SymKeys = null;
	
	/**
	 * The upload list is whatever list the send dictionary holds now; sendFiles later refills that
	 * same list rather than replacing this reference.
	 */
	public TQclientStream(TQdataDict inSendDict, TQdataDict inReceiveDict, TQdataDict inMiniDict, TQfileList inDlList, TQconnection inConnection) {
		sendDict = inSendDict;
		receiveDict = inReceiveDict;
		miniDict = inMiniDict;
		uploadList = inSendDict.getUlList();
		downloadList = inDlList;
		theConnection = inConnection;
	}

	/**
	 * Returns TQ_OK, or connection refused if either socket stream can't be obtained; the send and
	 * receive methods need the streams set here.
	 */
	public int init(Socket inSocket, TQsecureSignerExtension inSigner, String inHdrURL, String inHdrHost, DictItem inSymKeys) {
		theFamily = theConnection.getFamily();
		dictSigner = inSigner;
		headerURL = inHdrURL;
		headerHost = inHdrHost;
		se_SymKeys = inSymKeys;
        try {
        	inStream = new BufferedInputStream(inSocket.getInputStream());
        	outStream = new BufferedOutputStream(inSocket.getOutputStream());
        } catch (IOException e) {
            TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error1(TQclientStream): " + e);
            return TQconstants.TQ_ERROR_CONNECTION_REFUSED;
        }
		return TQconstants.TQ_OK;
	}
	
	/**
	 * Both directions use the mini dictionary and no file bodies are sent; the normal dictionaries
	 * are put back whatever the result, and the send error wins over the receive code.
	 */
	public int miniReq() {
		TQdataDict tmpSndDict = sendDict;	// Save normal dict's
		TQdataDict tmpRcvDict = receiveDict;
		
		sendDict = miniDict;
		receiveDict = miniDict;
		
		int sendRC = sendRequestDict(false);
		if (sendRC == TQconstants.TQ_OK) sendRC = getResponseDict();	
		
		sendDict = tmpSndDict;				// Restore normal dict's
		receiveDict = tmpRcvDict;

		return sendRC;
	}
	
	
	private int sendRequestDict(boolean doUpdate) {

		boolean sendOK = true;
		
		// The end tag takes 11 bytes unsigned, plus the signature length when signing;
		// Content-Length is upload bytes plus end tag plus dictionary length.
		int signatureLen = (dictSigner == null) ? 11 : dictSigner.getSignatureLength() + 11;
		long uploadSize = (doUpdate) ? uploadList.getSize(false) : 0;
		long contentSize = uploadSize + signatureLen + sendDict.getDictLength(0);
		
		// In a secure exchange each file that will be uploaded is followed by a 21-byte CRC
		// dictionary, written in sendFiles. Example: unsigned, dictionary 300 bytes, two files of
		// 100 and 50 bytes: 150 + 11 + 300 + 2*21 = 503.
		for (int ii = 0; uploadSize > 0 && theConnection.doSecureExchange && ii < uploadList.getItemCount(); ii++) {
			if (uploadList.getFileItem(ii).checkForDownload(false)) contentSize += 21;	// final CRC of each file
		}

		String familyTag;
		// An empty SID sends "!test!" in the query string in place of the family value.
		if (sendDict.getSID().length() == 0) familyTag = "!test!";
		else familyTag = theFamily.getVal();

		String httpHeader = "POST " + headerURL + "/update?"
				+ TQconstants.TQ_APP_VERSION_STRING + ',' + familyTag + " HTTP/1.1\r\n"
				+ TQconstants.HTTP_HOST + headerHost + "\r\n"
				+ ((TQconstants.HTTP_USER_LINE == null) ? "" : TQconstants.HTTP_USER_LINE)
				+ theFamily.getParent().getProxyHeader()
				+ TQconstants.HTTP_CONNECTION
				+ TQconstants.HTTP_CONTENT
				+ TQconstants.HTTP_LENGTH + contentSize + "\r\n\r\n!end\n";
		
		if (TQconstants.TQ_DEBUG_LEVEL == TQconstants.TQ_DEBUG_4) {
			/* Output the header without the CR's */
			String[] headerLines = DictItem.toList(httpHeader.replace('\n', ' '), '\r');
			// Splitting on CR after turning LF into spaces; the last two pieces, the blank
			// separator and the marker, are not logged.
			for (int ii = 0; ii < headerLines.length - 2; ii++) {
				TQconstants.debug(TQconstants.TQ_DEBUG_4, "   " + headerLines[ii]);
			}
		}

		try {
			// Each char is cast to a byte, so characters above 255 would lose their high bits.
			byte[] writeBuf = new byte[httpHeader.length()];
			for (int ii = 0; ii < httpHeader.length(); ii++) {
				writeBuf[ii] = (byte) httpHeader.charAt(ii);
			}
			outStream.write(writeBuf);
		} catch (IOException e) {
			sendOK = false;
		}

		/* Send the request dict */
		if (sendOK) sendOK = sendDict.save(outStream, dictSigner != null);
		
		/* Send signature */
		if (sendOK) {
			// The hash is read after save, so it covers the dictionary exactly as written to the
			// stream.
			String dictSignature = (dictSigner == null) ? "" : dictSigner.sign(sendDict.getDictHash().getSHAvalue());
			sendOK = sendDict.saveEndTag(outStream, dictSignature);
		}
 
		/* Clear the identity and signature fields after sending */
		sendDict.setEID(null);
		// These clears run even when sending failed, so identity, signatures and the au entry are
		// used up by any attempt.
		sendDict.setUID(null);
		sendDict.setSignatureList(null);
		sendDict.removeDict("au");	// Make sure this can only be sent once
		
		if (sendOK) {
			return TQconstants.TQ_OK;
		} else {
			// The failure text is appended only when the connection already keeps a session
			// message.
			if (theConnection.sessionErrorMsg != null) {
				theConnection.sessionErrorMsg += " send to proxy or server failed";
			}
			return TQconstants.TQ_ERROR_CONNECTION_REFUSED;
		}
	}

	/**
	 * Reads a header dictionary split on ':' and then the response dictionary from the same
	 * stream; a response return code of 0 means the dictionary gave none, so the HTTP status
	 * decides the result.
	 */
	private int getResponseDict() {
		int sendRC = TQconstants.TQ_ERROR_CONNECTION_REFUSED;
		boolean showHeader = (TQconstants.TQ_DEBUG_LEVEL == TQconstants.TQ_DEBUG_4);

		receiveDict.removeAllItems();
		
		DictFile headerDict = new DictFile();
		headerDict.setSeparator(':');
		String connectErrMsg = "";
		String topLine = "";
		
		// If the header can't be read, the response dictionary is not read at all.
		if (!headerDict.load(inStream, false) || !receiveDict.load(inStream, dictSigner != null)) {
			connectErrMsg = " -- no response from proxy or server";
		} else {
			sendRC = receiveDict.getRC();
		}
		DictItem[] headerList = headerDict.getDictArray();
		
		/* No return code in the response dict: inspect the HTTP status */

		if (sendRC == 0) {
			int httpRC = 0;
			if (headerList.length == 0) {
				TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error2(TQclientStream): no response from server");
				connectErrMsg = " -- no response from server";
			} else {
				topLine = headerList[0].getKey();
				String[] words = DictItem.toList(topLine, ' ');
				// The status code is the second word of the status line, e.g. "HTTP/1.1 302 Found"
				// gives 302.
				if (words.length > 1) httpRC = DictItem.toInt(words[1]);
				showHeader = (TQconstants.TQ_DEBUG_LEVEL >= TQconstants.TQ_DEBUG_1);
				TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error3(TQclientStream): httpRC=" + httpRC);
			}
			// A 200 or unreadable status with no return code in the dictionary still counts as a
			// bad response.
			if (httpRC == 0 || httpRC == 200) {
				sendRC = TQconstants.TQ_ERROR_CONNECTION_REFUSED;
				connectErrMsg = " -- bad response: (" + topLine + ')';

			} else if (httpRC == 301 || httpRC == 302 || httpRC == 307) {
				sendRC = TQconstants.TQ_ERROR_REDIRECT;
				// The Location value becomes the family server URL, so the next connection goes
				// there.
				String redirectTo = headerDict.getVal("Location");
				theFamily.setServerURL(redirectTo);
				connectErrMsg = " -- redirect to: " + redirectTo;
			
			} else if (httpRC == 407) {
				sendRC = TQconstants.TQ_ERROR_PROXY_UNAUTHORIZED;
				connectErrMsg = " -- require proxy auth: (" + topLine + ')';
				
			} else if (httpRC == 502 || httpRC == 503 || httpRC == 504) {
				sendRC = TQconstants.TQ_ERROR_SERVER_BUSY;
				connectErrMsg = " -- gateway error: (" + topLine + ')';
				
			} else {
				sendRC = TQconstants.TQ_ERROR_CONNECTION_REFUSED;
				connectErrMsg = " -- bad response: (" + topLine + ')';
			}
			
		} else if (sendRC == TQconstants.TQ_OK) {
			// A successful reply may name a direct target; this is checked before the signature
			// test below.
			checkForReTarget(receiveDict.getTargetServerURL());
 
			/* Validate the returned header */
			if (dictSigner != null && !dictSigner.verify(receiveDict.getDictHash().getSHAvalue(), receiveDict.getEndValue())) {
				TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error5(TQclientStream): bad receive dict hash");
				sendRC = TQconstants.TQ_ERROR_BAD_DICT;
			}

		}
		if (theConnection.sessionErrorMsg != null) {
			theConnection.sessionErrorMsg += connectErrMsg;
		}

		// At debug level 4 the header is always shown; when the HTTP status had to be inspected,
		// it is shown from level 1. At most 20 header lines are printed.
		if (showHeader) {
			TQconstants.debug(TQconstants.TQ_DEBUG_4, "Info3(TQclientStream): server response:");
			for (int ii = 0; ii < 20 && ii < headerList.length; ii++) {
				DictItem hdr = headerList[ii];
				TQconstants.debug(TQconstants.TQ_DEBUG_1, "   " + hdr.getKey() + ((hdr.getVal().length() == 0) ? "" : "=") + hdr.getVal());
			}
		}
		
		return sendRC;
	}
	
	/**
	 * newTarget has the form name:port and either part may be empty. With a port, the URL built
	 * from old protocol, chosen name and new port is probed and kept as the direct URL if it
	 * answers. Otherwise a given name replaces only the host in the old server URL, keeping its
	 * port and path text; with neither, the direct URL is cleared.
	 */
	private void checkForReTarget(String newTarget) {
		if (newTarget.length() > 0) {
			String[] newTgtParts = DictItem.toList(newTarget, ':');
			String oldServerURL = theFamily.getServerURL();
			boolean useDirectName = newTgtParts[0].length() > 0;
			boolean useDirectPort = newTgtParts.length > 1 && newTgtParts[1].length() > 0;
			try {
				URL oldURL = new URL(oldServerURL);
				String useTgtName = (useDirectName) ? newTgtParts[0] : oldURL.getHost();
				String useTgtPort = (useDirectPort) ? newTgtParts[1] : Integer.toString(oldURL.getPort()); 
				String newTgtURLport = oldURL.getProtocol() + "://" + useTgtName + ':' + useTgtPort;
				// No probe when this URL is already the direct URL.
				if (useDirectPort && !newTgtURLport.equals(theFamily.getDirectURL())) {
					
					// Anonymous subclass so the probe's monitor callbacks do nothing.
					TQconnection tester = new TQconnection(theFamily) {		// inner class to override monitor method
						@Override
						public void monitor(int mrc, long transferred) {
						}
					};					
					TQconstants.debug(TQconstants.TQ_DEBUG_2, "Info2(TQclientStream): try re-target to: " + newTgtURLport);
					// The family points at the candidate only while testConnection runs, then the
					// old server URL is restored.
					theFamily.setServerURL(newTgtURLport);
					int testRC = tester.testConnection(8);
					theFamily.setServerURL(oldServerURL);
					
					if(testRC == TQconstants.TQ_OK) theFamily.setDirectURL(newTgtURLport);
					else useDirectPort = false;			// Will let server name stand-alone test
				}
				if(!useDirectPort) {
					if(useDirectName) {
						// Mask this in the suffix of the oldServerURL
						String oldSuffix = oldServerURL.substring(oldServerURL.indexOf(oldURL.getHost()) + 
								oldURL.getHost().length());
						String newTgtURLname = oldURL.getProtocol() + "://" + useTgtName + oldSuffix;
						theFamily.setDirectURL(newTgtURLname);
					}
					else theFamily.setDirectURL("");
				}
			} catch (MalformedURLException e) {
				// On a malformed old URL the direct URL is left unchanged.
				TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error4(TQclientStream): bad URL from client (" + oldServerURL + "): " + e);
			}
		}
	}
	
	
	/**
	 * doConnect writes the request and reads the reply; doMonitor streams upload bodies. Bodies
	 * are sent only for the update action with the base flag clear.
	 */
	public int sendFiles(boolean doConnect, boolean doMonitor, int inAction) {
		int sendRC = TQconstants.TQ_OK;
		String familyDir = theFamily.getFamilyDir();

		boolean doUpdate = (inAction == TQconstants.TQ_RUN_ACTION_UPDATE) &&
			!theConnection.isSerranoBase;

		if (doConnect) {
			sendDict.setAction(inAction);
			sendRC = sendRequestDict(doUpdate);
		}

		if (doMonitor) {

			long curUlSize = (doUpdate) ? uploadList.getSize(false) : 0;
			
			TQsecureSignerExtension newSigner = null;		// signer for this input stream
			// One content signer serves all uploaded files and is reset after each.
			if (doUpdate && dictSigner != null && dictSigner.doContentEncoding()) {
				newSigner = dictSigner.getContentSigner();
			}
			for (int ii = 0; sendRC == TQconstants.TQ_OK && ii < uploadList.getItemCount(); ii++) {
				currentItem = uploadList.getFileItem(ii);
				theConnection.monitor(TQconstants.TQ_RUN_STATE_FILE_START, ii);
				
				if (doUpdate && currentItem.checkForDownload(false)) {
					sendRC = currentItem.fileToStream(outStream, familyDir, theConnection, newSigner);
					// Records the tag of the last file streamed in the mini dictionary.
					miniDict.setVal("file", currentItem.getVal());

	                if (sendRC == TQconstants.TQ_OK && newSigner != null) {					
	                	if (theConnection.doSecureExchange) {
	                		DictFile crcDict = new DictFile();
	                		// The CRC is left-padded and cut to its last 10 chars, e.g. "12345678"
	                		// becomes "000012345678" then "0012345678".
	                		String paddedCRC = "0000" + newSigner.getCRC();
	                		crcDict.setVal("crc", paddedCRC.substring(paddedCRC.length() - 10));
	                		if (!crcDict.save(outStream, false) || !crcDict.saveEndTag(outStream, "")) {
	                			sendRC = TQconstants.TQ_ERROR_CONNECTION_LOST;		// end of content signature not accepted
								TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error6(TQclientStream): error sending final CRC");
	                		}
	                	}
	                	newSigner.resetContentEncoder();
	                }
				}
			}
			if (curUlSize == prevULsize && sendRC == TQconstants.TQ_ERROR_CONNECTION_LOST) sendRC = TQconstants.TQ_ERROR_CONNECTION_REFUSED;
			prevULsize = curUlSize;
		}
			
	
		if (sendRC == TQconstants.TQ_OK && doConnect) {
			sendRC = getResponseDict();
			// For runs without uploads, the server's upload list replaces the send dictionary's
			// list and uploadList gets a new array of those items, with block info removed unless
			// the base flag is set.
			if (sendRC == TQconstants.TQ_OK && !doUpdate) {
				TQfileList ulList = receiveDict.getUlList();
				sendDict.getUlList().replace(ulList);
				TQfile[] uploadArray = new TQfile[ulList.getItemCount()];
				uploadList.setFileArray(uploadArray);
				for (int ii = 0; ii < uploadArray.length; ii++) {
					TQfile ulFile = ulList.getFileItem(ii);
					if (!theConnection.baseConn.isSerranoBase) ulFile.removeBlockInfo();
					uploadArray[ii] = ulFile;
				}
			}
			
			TQfileList reqList = sendDict.getRequestList();
			TQfileList famList = theFamily.getFileList();
			
			if (sendRC == TQconstants.TQ_OK && inAction != TQconstants.TQ_RUN_ACTION_DELETE) {
				String profileDir = theFamily.getParent().getFileName();
				int lastSlashPos = profileDir.replace('\\', '/').lastIndexOf('/');
				// Directory of the parent's file, accepting either slash; "." when the name has no
				// slash.
				profileDir = (lastSlashPos < 0) ? "." : profileDir.substring(0, lastSlashPos);
				TQfileList dlList = receiveDict.getDlList();
				TQfile[] downloadArray = new TQfile[dlList.getItemCount()];
				downloadList.setFileArray(downloadArray);
				for (int ii = 0; ii < downloadArray.length; ii++) {
					TQfile rcvItem = dlList.getFileItem(ii);
					String rcvTag = rcvItem.getVal();
					// Download entries are the family's own items looked up by tag, with the tag
					// normalised to forward slashes.
					currentItem = famList.getFileItem(rcvTag);
					downloadArray[ii] = currentItem;
					String fixedTag = rcvTag.replace('\\', '/');
					if (!currentItem.getVal().equals(fixedTag)) currentItem.setVal(fixedTag);
					boolean dlFlag = theConnection.getRunAction() == TQconstants.TQ_RUN_ACTION_UPDATE;
					
					// Files the client did not request are registered as downloads, get a hash
					// type from the hash length (64 hex chars for SHA-256, 40 for SHA-1), are
					// refreshed from disk, and are not downloaded here.
					if (reqList.getItemIndex(rcvTag) < 0) {		// not in the request list
						theConnection.addDownloadFile(rcvTag);
						if (rcvItem.getHashSha256().length() == 64) {
							currentItem.setHashType(TqHashType.SHA256);
						} else if (rcvItem.getHashSha1().length() == 40) {
							currentItem.setHashType(TqHashType.SHA1);
						}
						currentItem.updateFileInfo(familyDir);
						dlFlag = false;
					}
					
					currentItem.checkServerResponse(profileDir, rcvItem, dlFlag);		// Down load the file if requested
					// Items left in unknown state after the check are dropped from the family
					// list.
					if (currentItem.getState() == TQconstants.TQ_FILE_STATE_UNKNOWN) famList.removeItem(rcvTag);
				}
				
			} else {
				for (int ii = 0; ii < reqList.getItemCount(); ii++) {
					currentItem = reqList.getFileItem(ii);
					if (inAction == TQconstants.TQ_RUN_ACTION_DELETE) {
						
						// After a delete, only requested files that no longer exist on disk (size
						// -1) are dropped.
						if (currentItem.getActualSize(familyDir) == -1) famList.removeItem(currentItem.getVal());
					} else if (currentItem.getState() == TQconstants.TQ_FILE_STATE_UNKNOWN) {
						famList.removeItem(currentItem.getVal());
					}
				}
			}
		}
		
		return sendRC;
	}
	
	/**
	 * Reads file bodies in download list order from the stream sendFiles left; the loop stops at
	 * the first non-OK result.
	 */
	public int receiveFiles(boolean doUpdate) {
		cancelFlag = false;
		int rcvRC = TQconstants.TQ_OK;
		String familyDir = theFamily.getFamilyDir();
		boolean keepDate = theFamily.getFileDatesFlag();
		
		// Tags received successfully, kept only when the base flag is clear.
		StringBuffer clientOKfiles = (theConnection.baseConn.isSerranoBase) ? null : new StringBuffer();
			
		TQsecureSignerExtension newSigner = null;		// signer for this input stream
		if (doUpdate && dictSigner != null && dictSigner.doContentEncoding()) {
			newSigner = dictSigner.getContentSigner();
		}

		for (int ii = 0; rcvRC == TQconstants.TQ_OK && ii < downloadList.getItemCount(); ii++) {
			currentItem = downloadList.getFileItem(ii);
			theConnection.monitor(TQconstants.TQ_RUN_STATE_FILE_START, ii);
			// Cancel is checked between files; the file in progress stops through its quitting
			// flag.
			if (cancelFlag) rcvRC = TQconstants.TQ_USER_CANCEL;
				
			if (doUpdate && rcvRC == TQconstants.TQ_OK && currentItem.checkForDownload(false)) {
				
				// Family changes are saved before each file, and a failed save stops the loop.
				if (!theFamily.saveFamilyChanges(false)) {
					rcvRC = TQconstants.TQ_ERROR_CANT_SAVE_PROPERTIES;
				} else {
					
					if (theConnection.doSecureExchange) {
						String toESK = currentItem.getVal("toESK");
						// The item's toESK names the symmetric key in se_SymKeys; the hex key is
						// loaded into the content signer.
						String symKey = se_SymKeys.getVal(toESK);
						if (symKey.length() == 0) {
							rcvRC = TQconstants.TQ_ERROR_SE_NO_KEY_SUPPORT;
							TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error7(TQclientStream): no key found for toESK=" + toESK);
						} else {
							newSigner.setContentKey(TQcommonHLS2.hex2bytes(symKey));
						}
					
					} else {
						// With a zero block size, hashing of existing local data is seeded from
						// the previous item; a mismatch marks the file and stops the loop.
						if (currentItem.getIval("blockSize") == 0) {
							currentItem.initHash(previousItem);
							if (!currentItem.genHash(familyDir, 1, 0)) {
								rcvRC = TQconstants.TQ_ERROR_BAD_HASH;
								currentItem.setState(TQconstants.TQ_FILE_STATE_MISMATCH, "", true);
								TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error8(TQclientStream): Bad hash on resume: " + currentItem.getVal());
							}
						}
					}

					if (rcvRC == TQconstants.TQ_OK) {
						rcvRC = currentItem.streamToFile(inStream, familyDir, theConnection, newSigner, keepDate);
						// Kept so the next file's hash can start from this one.
						previousItem = currentItem;
					}

					if (clientOKfiles != null && rcvRC == TQconstants.TQ_OK) clientOKfiles.append(currentItem.getVal() + ',');

	                if (newSigner != null) newSigner.resetContentEncoder();
				}
			}
		}
		// On failure the mini dictionary gets the failing tag, then the tags received, each
		// followed by a comma.
		if (clientOKfiles != null && rcvRC != TQconstants.TQ_OK) {
			miniDict.setVal("file", currentItem.getVal() + ',' + clientOKfiles.toString());
		}

		return rcvRC;
	}
	
	/**
	 * quitting stops the transfer now running and cancelFlag stops receiveFiles before its next
	 * file.
	 */
	public void cancel() {
		currentItem.quitting = true;
		cancelFlag = true;
	}

}
