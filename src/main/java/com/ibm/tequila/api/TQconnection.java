package com.ibm.tequila.api;

import com.ibm.tequila.Copyright;
import com.ibm.tequila.client.TQclientStream;
import com.ibm.tequila.common.DictItem;
import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.common.TQdataDict;
import com.ibm.tequila.common.TQdirLister;
import com.ibm.tequila.common.TQfile;
import com.ibm.tequila.common.TQfileList;
import com.ibm.tequila.common.TQfileMatch;
import com.ibm.tequila.common.TQsecureSignerExtension;
import com.ibm.tequila.common.TqHashType;
import com.ibm.tequila.security.TQcommonHLS2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Maintains connection with Serrano server.
 * 
 * @see com.ibm.tequila.api.TQapplet
 * @see com.ibm.tequila.api.TQfamily
 * @see com.ibm.tequila.api.TQrequest
 */
public abstract class TQconnection implements Runnable {

    //--------------------------------------------------------------
    static String copyright() {
        return Copyright.IBM_COPYRIGHT;
    }

    public TQconnection baseConn;
    public boolean isSerranoBase = false;
    public boolean doSecureExchange = false;
    public String sessionErrorMsg = null;
    private Socket socketConnection = null;
    private TQfamily theFamily = null;
    private TQclientStream theStream;
    private DictItem reqSigDict = new DictItem("", "").getList("sig");
    private int runRC = TQconstants.TQ_OK;
    private int runState = TQconstants.TQ_RUN_STATE_DONE;
    private int runAction = 0;
    private int retryCount = 0;
    private int retryWaitTime = 0;
    private int readTimeout = 0;
    private volatile boolean startingFlag = false;
    private volatile boolean cancelFlag = false;
    private TQfile currentItem = new TQfile("", "");
    private TQsecureSignerExtension dictSigner = null;
    private String userID = "";
    protected static Object theAU = null;
    private TQdataDict miniDict = new TQdataDict();
    private TQdataDict sendDict = new TQdataDict();
    private TQdataDict receiveDict = new TQdataDict();
    private TQfileList downloadList = new TQfileList();
    private TQrequest uriHandler = null;
    private static volatile long sessionSeed = new SecureRandom().nextLong();
    private String sessionURL0 = null;
    private String sessionURL1 = null;
    private String sessionID = null;
    private String serverPath = "";
    private String se_sendToID = null;
    private String se_ToCode = null;
    private String se_ToESK = null;
    private DictItem se_SymKeys = new DictItem("", "");
    private TqSocket socketOpener = new TqSocket();

    /**
     * Initializes the default connection.
     */
    public TQconnection(TQfamily inFamily) {
        baseConn = this;
        // The stream shares these dictionaries and lists, so changes made here are what it sends
        // and receives.
        theStream = new TQclientStream(sendDict, receiveDict, miniDict, downloadList, this);

        setFamily(inFamily);
    }

    /**
     * Indicates the TQfamily which this connection will use to send and
     * receive a transaction.
     *
     * @param   inFamily    the TQfamily that will be used to send and
     *                      receive the transaction.
     */
    public void setFamily(TQfamily inFamily) {
        // Changing the family drops both lists and the pinned session URLs, so the next connect
        // starts from the new family's server URL.
        theFamily = inFamily;
        clearDownloadList();
        clearUploadList();
        sessionURL0 = null;
        sessionURL1 = null;
    }

    /**
     * Indicates the TQfamily which this connection will use to send and
     * receive a transaction.
     */
    public TQfamily getFamily() {
        return theFamily;
    }

    /**
     * Indicates the path on the server that will be used for the
     * transactions.  If this path is not blank, then the specified
     * path will be added to all requested files for download, and
     * the request files that are uploaded.
     *
     * @param   inPath  the path that will be used.  A blank path does not prefix
     *                  any values, so files (even directories) at the Serrano
     *                  root level directory can be accessed.
     */
    public void setServerPath(String inPath) {
        // Separators are normalised, one leading slash is stripped and a trailing slash is added.
        // For example, "\data\in" becomes "data/in/". Anything shorter than two characters, such
        // as "/", becomes blank.
        serverPath = inPath.replace('\\', '/');
        if (serverPath.length() > 0 && serverPath.charAt(0) == '/') {
            serverPath = serverPath.substring(1);
        }
        if (serverPath.length() > 0 && serverPath.charAt(serverPath.length() - 1) != '/') {
            serverPath += '/';
        }
        if (serverPath.length() < 2) {
            serverPath = "";
        }
    }

    /**
     * Add one file to the upload list using the filename from the
     * request file list (based on the filename and the filename()
     * method).
     *
     * @param   inPath  the relative path from the client's family base.
     *                  Caution - this relative path is based on the
     *                  client PC's path separator and not the Java "/".
     *                  This is the path for the local file that will be uploaded.
     * @param   inFile  the name of the file that will be uploaded.
     * @param   addToFamily true indicates to add the file to the family,
     *          if the file was successfully uploaded.  Using "false" is
     *          more efficient, but the file might be needed after the
     *          run has terminated.
     *
     * @return  true, if the file was added to the upload list.
     */
    public boolean addUploadFile(String inPath, String inFile, boolean addToFamily) {
        boolean retVal = false;
        String fileTag = serverPath + inFile;
        TQfileList uploadList = sendDict.getUlList();

        // A tag that is already queued is rejected.
        if (uploadList.findFileItem(fileTag) != null) {
            return false;
        }

        // With addToFamily the item comes from the family's file list. Otherwise it is a
        // standalone entry that the family does not hold.
        currentItem = addToFamily
            ? theFamily.getFileList().getFileItem(fileTag) : new TQfile(fileTag, "");
        currentItem.setPath(inPath, true);

        // The tag carries the server prefix, so the local name is set on its own.
        if (serverPath.length() > 0) {
            currentItem.setName(inFile);
        }

        // A size of -1 and partial files keep a file out of the upload list.
        if (currentItem.getActualSize(theFamily.getFamilyDir()) > -1L
            && currentItem.getState() != TQconstants.TQ_FILE_STATE_PARTIAL) {

            uploadList.addItem(currentItem);
            retVal = true;
        }

        return retVal;
    }

    /**
     * Adds files to the upload list using the file name from the
     * actual file's names (based on their filename and the filename()
     * method).
     *
     * @param   inPath  the relative path from the client's family base.
     *                  Caution - this relative path is based on the
     *                  client PC's path separator and not the Java "/".
     *                  This is the path for the local file that will be uploaded.
     * @param   inMask  the file pattern that will be used to determine the
     *                  files to be uploaded.  This can be nulls, specific
     *                  files or a search parameter like ".LOG|XML".
     * @param   addToFamily true indicates to add the files to the family,
     *          if the file was successfully uploaded.  Using "false" is
     *          more efficient, but the files might be needed after the
     *          run has terminated.
     *
     * @return  the number of files that will be uploaded (usually used
     *          to check for "nothing to do").
     */
    public int addUploadFiles(String inPath, String inMask, boolean addToFamily) {
        int retCount = 0;
        Vector<String> fList = new Vector<String>();
        // An empty path lists the family directory.
        TQdirLister lister = new TQdirLister(inPath.length() > 0 ? inPath : theFamily.getFamilyDir());

        lister.getList(inMask, null, fList);
        for (int ii = 0; ii < fList.size(); ii++) {
            if (addUploadFile(inPath, fList.elementAt(ii), addToFamily)) {
                retCount++;
            }
        }

        return retCount;
    }

    /**
     * Clears the upload list.
     */
    public void clearUploadList() {
        sendDict.getUlList().removeAllItems();
        sendDict.getUlList().useQuickIndex(true);
    }

    /**
     * Add one file to the request download list using the filename from the
     * request file list (based on the filename and the filename()
     * method).  If a run is in progress, the path is assumed to be
     * already added.
     *
     * @param   inTag   the tag to use for fetching the file from the server.
     */
    public void addDownloadFile(String inTag) {
        // During a run, tags already carry the server path, so it is not added a second time.
        String fileTag = isRunning() ? inTag : serverPath + inTag;
        addDownloadFile(theFamily.getFileList().getFileItem(fileTag));
    }

    /**
     * Adds files to the request download list using a file mask
     * with wildcards.
     *
     * @param   inMask  the file pattern that will be used to determine the
     *                  files to be downloaded.  This can include * and ?
     *                  wildcards.  Also, if this string begins with a "+",
     *                  it will be treated as a partial reset request.
     */
    public void addDownloadFiles(String inMask) {
        String fileTagMask;

        if (serverPath.length() > 0 && inMask.startsWith("+")) {
            fileTagMask = "+ " + serverPath + inMask.substring(1).trim();
        } else {
            fileTagMask = serverPath + inMask;
        }
        // Masks build up as a comma-separated list. A non-empty mask makes the run use pass one.
        sendDict.setDownloadMask(sendDict.getDownloadMask() + fileTagMask + ',');

        TQfileMatch checker = new TQfileMatch(fileTagMask);
        // Only files already in the family list are matched here; the mask itself is also sent to
        // the server.
        for (int ii = 0, fileCount = theFamily.getFileList().getItemCount(); ii < fileCount; ii++) {

            TQfile oneFile = theFamily.getFileList().getFileItem(ii);
            if (checker.checkMatch(oneFile.getVal())) {
                addDownloadFile(oneFile);
            }
        }
    }

    /**
     * Adds the specified file to the download list.
     *
     * @param   inFile      the TQfile to add to the download list.
     */
    public void addDownloadFile(TQfile inFile) {
        TQfileList requestList = sendDict.getRequestList();

        // A tag that is already requested is ignored.
        if (requestList.findFileItem(inFile.getVal()) == null) {

            requestList.addItem(inFile);
            theFamily.addChangedFile(inFile);

            // The local name is taken by stripping the prefix. For example, "a/" with "a/b.txt"
            // gives "b.txt".
            if (serverPath.length() > 0 && inFile.getVal("name").length() == 0
                && inFile.getVal().length() > serverPath.length()) {

                String actualName = inFile.getVal().substring(serverPath.length());
                inFile.setName(actualName);
            }
        }
    }

    /**
     * Adds a server Signature to the download request.
     *
     * @param   inSignature     the file's signature that will be sent to
     *                          the server in order to download the file.
     */
    public void addSignature(String inSignature) {
        reqSigDict.addItem(new DictItem("sig", inSignature));
    }

    /**
     * Clears the download list.
     */
    public void clearDownloadList() {
        reqSigDict.removeAllItems();
        sendDict.setDownloadMask("");
        sendDict.getRequestList().removeAllItems();
        sendDict.getRequestList().useQuickIndex(true);

        if (theFamily != null) {
            theFamily.addChangedFile(null);
        }
    }

    /**
     * Removes the specified file from the request download list.
     *
     * @param   inFile      the tag for the file to remove from the download list.
     */
    public void removeDownloadFile(String inFile) {
        TQfileList reqList = sendDict.getRequestList();

        // Signatures are treated as one per requested file in the same order. They are removed by
        // position only when there is no mask and the counts match.
        if (sendDict.getDownloadMask().length() == 0 && reqList.getItemCount() == reqSigDict.getItemCount()) {
            int fileNo = reqList.getItemIndex(inFile);
            reqSigDict.removeItem(fileNo);
        }
        reqList.removeFileItem(inFile);
    }

    /**
     * Indicates what processing will be performed.
     *
     * @param   inRunAction     the action to be performed: zero (0) means
     *                          that both upload and download are done
     *                          (normal case), one (1) deletes files,
     *                          two (2) checks status and three (3) updates.
     */
    public void setRunAction(int inRunAction) {
        runAction = inRunAction;
    }

    /**
     * Indicates what processing is being performed.
     *
     * @return  The runAction setting
     */
    public int getRunAction() {
        return runAction;
    }

    /**
     * @return The current run state for this connection.
     */
    public int getRunState() {
        return runState;
    }

    /**
     * @return The last return code (RC) for this connection.
     */
    public int getRC() {
        return runRC;
    }

    /**
     * @return The TQdataDict object used to manage the send side of the transmission.
     */
    public TQdataDict getSendDict() {
        return sendDict;
    }

    /**
     * @return The TQdataDict object used to manage the receive side of the transmission.
     */
    public TQdataDict getReceiveDict() {
        return receiveDict;
    }

    /**
     * @return The TQfileList of files being uploaded.
     */
    public TQfileList getServerUploadList() {
        return sendDict.getUlList();
    }

    /**
     * @return The TQfileList of files requested for download.
     */
    public TQfileList getClientDownloadList() {
        return downloadList;
    }

    /**
     * @return The TQfileList of files being downloaded.
     */
    public TQfileList getServerDownloadList() {
        return receiveDict.getDlList();
    }

    /**
     * Indicates what retry and other connection options will be used.
     *
     * @param   inRetryCount        the number of times we will retry the transmission
     *                              for retryable errors (like proxy and no route
     *                              to host).
     * @param   inRetryWaitTime     the number of seconds between each retry.
     * @param   inReadTimeout       the number of seconds before we detect
     *                              a read time out.
     */
    public void setUpdateOptions(int inRetryCount, int inRetryWaitTime, int inReadTimeout) {
        retryCount = inRetryCount;
        retryWaitTime = inRetryWaitTime;
        readTimeout = inReadTimeout;
    }

    /**
     * Indicates the user associated with this transaction.
     *
     * @param   inUserID            the ID of the user.
     */
    public void setUserID(String inUserID) {
        userID = inUserID;
    }

    /**
     * Indicates the signer that will be used.
     */
    public void setSigner(TQsecureSignerExtension inSigner) {
        dictSigner = inSigner;
        // This is true only with a signer that supports secure exchange.
        doSecureExchange = dictSigner != null && dictSigner.doSecureExchange();
    }

    public void setTQrequest(TQrequest inRequest, TQfamilyList inFamilies) {

        uriHandler = inRequest;
        if (uriHandler == null) {

            setFamily(inFamilies.getFamily(""));

        } else {

            TQfamily reqFamily = inFamilies.getFamily(uriHandler.getFamilyName());
            reqFamily.setServerURL(uriHandler.getServerURL());
            setFamily(reqFamily);

            setUserID(uriHandler.getUserID());

            DictItem getList = uriHandler.getGetList();
            for (int ii = 0; ii < getList.getItemCount(); ii++) {
                DictItem oneItem = getList.getItem(ii);
                String oneFile = oneItem.getVal();
                // Names with wildcards, or starting with "+", are added as masks; the rest are
                // added as single files.
                if (oneFile.indexOf('*') < 0 && oneFile.indexOf('?') < 0 && oneFile.indexOf('+') != 0) {
                    addDownloadFile(oneFile);
                } else {
                    addDownloadFiles(oneFile);
                }
            }

            DictItem tktList = uriHandler.getTicketList();
            for (int ii = 0; ii < tktList.getItemCount(); ii++) {
                addSignature(tktList.getItem(ii).getVal());
            }
        }
    }

    /**
     * @return returns true if we are processing a request.
     *
     * @see addUploadFile
     * @see addDownloadFile
     */
    public boolean isRunning() {
        return startingFlag || runState != TQconstants.TQ_RUN_STATE_DONE;
    }

    /**
     * Starts the processing of the files, asynchronously in a separate thread.
     *
     * @param   inRunAction     the action to be performed: zero (0) means
     *                          that both upload and download are done
     *                          (normal case), one (1) deletes files,
     *                          two (2) checks status and three (3) updates.
     */
    public void start(int inRunAction) {
        if (!isRunning()) {
            // The flag is set before the thread starts, so isRunning() is already true when this
            // call returns.
            startingFlag = true;
            runAction = inRunAction;
            new Thread(this).start();
        }
    }

    /**
     * Starts the processing of the files, synchronously on the current thread.
     *
     * @param   inRunAction     the action to be performed: zero (0) means
     *                          that both upload and download are done
     *                          (normal case), one (1) deletes files,
     *                          two (2) checks status and three (3) updates.
     */
    public int run(int inRunAction) {
        if (isRunning()) {
            // A busy connection returns -1 instead of a return code.
            return -1;
        }

        runAction = inRunAction;
        run();

        return runRC;
    }

    /**
     * Starts the processing of the files, called by start() and run(int).
     */
    public void run() {
        // Request item 0 was already applied through setTQrequest, so chaining starts at item 1.
        int nextIndex = 1;
        TQrequest initialReqList = uriHandler;

        startingFlag = false;
        if (runState != TQconstants.TQ_RUN_STATE_DONE) {
            return;
        }

        do {
            runTransaction();
            if (initialReqList != null && nextIndex < initialReqList.getRequestCount()) {
                // setTQrequest replaces uriHandler with the single item, so the full request list
                // is restored afterwards for the next round.
                setTQrequest(initialReqList.getRequestItem(nextIndex++), theFamily.getParent());
                uriHandler = initialReqList;
            } else {
                nextIndex = -1;
            }
        } while (nextIndex > 1 && runRC == TQconstants.TQ_OK);
    }

    /**
     * Runs one transaction: prepares the request, sends and receives the
     * files (retrying retryable errors) and saves the family changes.
     */
    private void runTransaction() {
        runState = TQconstants.TQ_RUN_STATE_VALIDATING;
        monitor(runState, 0);

        // The base connection is the one whose baseConn points to itself. Only it starts a new
        // session and prepares hashes; other connections reuse its session, URLs, signer and retry
        // settings.
        boolean isBaseConn = (this == baseConn);
        boolean isSingleBase = (isBaseConn && ! isSerranoBase);
        boolean isFirstTry = isBaseConn;
        TQfileList uploadList = sendDict.getUlList();
        TQfileList requestList = sendDict.getRequestList();
        boolean doUpload = (uploadList.getItemCount() > 0);
        boolean doDlTwoPass = (0 < sendDict.getDownloadMask().length());
        boolean doUlTwoPass = doUpload && (isBaseConn || (runRC != TQconstants.TQ_OK && !isBaseConn));
        boolean actionStatus = (runAction == TQconstants.TQ_RUN_ACTION_STATUS);
        boolean actionUpdate = (runAction == TQconstants.TQ_RUN_ACTION_UPDATE);
        boolean actionDelete = (runAction == TQconstants.TQ_RUN_ACTION_DELETE);
        boolean actionStatusOrDelete = (actionStatus || actionDelete);
        boolean done, doConnect, isNewSession, doPassOne, doPassTwo, doFinalRC;

        isNewSession = (isBaseConn);
        runRC = TQconstants.TQ_OK;
        sessionErrorMsg = null;
        // Every connection takes the signer from the base connection, which also refreshes
        // doSecureExchange.
        setSigner(baseConn.dictSigner);

        //------------- check files & get hashes --------------------
        runRC = theFamily.validate();

        if (isNewSession && runRC == TQconstants.TQ_OK) {
            runRC = prepareRequest();
        }

        done = (runRC != TQconstants.TQ_OK);

        // Any other run action skips the server exchange and goes straight to saving family
        // changes.
        if (actionStatus || actionUpdate || actionDelete) {
            boolean useSecureExchange = (isBaseConn && doSecureExchange);
            for (int retry = 1; !done; retry++) {
                // A secure-exchange upload needs a recipient from se_getRecipientKey first.
                if (useSecureExchange && doUpload && se_sendToID == null) {
                    runRC = TQconstants.TQ_ERROR_SE_NO_RECIPIENT_KEY;
                }

                // connect() runs under the family lock, which is shared with sendRC, the se_
                // methods and disconnect().
                synchronized (theFamily) {
                    runState = TQconstants.TQ_RUN_STATE_CONNECTING;
                    monitor(runState, 0);
                    if (runRC == TQconstants.TQ_OK && !cancelFlag) {
                        runRC = connect();
                    }
                }

                boolean serranoUpdate = (isSerranoBase && actionUpdate);
                doConnect = true;  //always do connect of first pass if request needed
                // Pass one is a status-only request, skipped for deletes. It is needed for
                // base-server runs, for download masks and for uploads that need two passes.
                doPassOne = ((isSerranoBase || doDlTwoPass || doUlTwoPass) && !actionDelete);
                doPassTwo = !serranoUpdate;
                doFinalRC = (isSingleBase
                          || (isSerranoBase && actionStatusOrDelete));

                if (runRC == TQconstants.TQ_OK && !cancelFlag && doPassOne) {
                    int initialRequestCount = requestList.getItemCount();

                    // For status or delete without a mask, the OK code travels in this request, so
                    // no separate final code is sent.
                    if (actionStatusOrDelete && ! doDlTwoPass) {
                        getSendDict().setRC(TQconstants.TQ_OK);
                        doFinalRC = false;
                    }

                    updateRequest(sendDict, isNewSession, (useSecureExchange && doUpload));
                    runRC = theStream.sendFiles(doConnect, false, TQconstants.TQ_RUN_ACTION_STATUS);
                    disconnect();

                    // A second connection is needed when pass one has grown the request list, or
                    // when an update still has bytes to move.
                    doConnect = ((!isSerranoBase && actionUpdate && uploadList.getSize(false) > 0L)
                             || (initialRequestCount != requestList.getItemCount())
                             || (isSingleBase && actionUpdate && downloadList.getSize(false) > 0L)
                                );
                    doPassTwo = doPassTwo || doConnect;
                    doDlTwoPass = false;
                    // The new-session flag survives pass one only if pass one failed.
                    isNewSession = isNewSession && (runRC != TQconstants.TQ_OK);
                    if (runRC == TQconstants.TQ_OK && doConnect) {
                        synchronized (theFamily) {
                            runRC = connect();
                        }
                    }
                }

                if (runRC == TQconstants.TQ_OK && !cancelFlag && doUpload) {
                    runState = TQconstants.TQ_RUN_STATE_SENDING;
                    monitor(runState, 0);
                }

                if (runRC == TQconstants.TQ_OK && !cancelFlag && doPassTwo) {
                    if (actionStatusOrDelete && doConnect) {
                        getSendDict().setRC(TQconstants.TQ_OK);
                        doFinalRC = false;
                    }
                    if (doConnect) {
                        updateRequest(sendDict, isNewSession, false);
                    }
                    runRC = theStream.sendFiles(doConnect, doUpload, runAction);
                }

                boolean doDownload = (downloadList.getItemCount() > 0 && !actionDelete);

                // Symmetric keys must be ready before receiving secure-exchange files on update.
                if (useSecureExchange && doDownload && runRC == TQconstants.TQ_OK && !cancelFlag && actionUpdate) {
                    runRC = se_loadSymKeys();
                }
                if (runRC == TQconstants.TQ_OK && !cancelFlag && doDownload) {
                    runState = TQconstants.TQ_RUN_STATE_RECEIVING;
                    monitor(runState, 0);
                    if (!cancelFlag && !serranoUpdate) {
                        runRC = theStream.receiveFiles(actionUpdate && !isSerranoBase);
                    }
                }

                disconnect();
                // "rc" is removed so a retry or later pass does not resend it.
                getSendDict().removeDict("rc");

                isNewSession = false;
                if (cancelFlag) {
                    runRC = TQconstants.TQ_USER_CANCEL;
                }

                boolean retryable1 = ((runRC == TQconstants.TQ_ERROR_CONNECTION_REFUSED ||
                                       runRC == TQconstants.TQ_ERROR_PROXY_REFUSED ||
                                       runRC == TQconstants.TQ_ERROR_SOCKS_REFUSED) && !isFirstTry);
                boolean retryable2 = (runRC == TQconstants.TQ_ERROR_CONNECTION_LOST);

                // A lost connection is retried on any attempt. A refused connection is retried
                // only after the first try of the base connection; non-base connections start with
                // isFirstTry false, so they may retry it at once.
                if (retry <= baseConn.retryCount && (retryable1 || retryable2)) {
                    if (retryable2) {
                        // The counter is reset to 1 and the loop then raises it to 2. With
                        // retryCount of 2 or more, repeated lost connections therefore keep
                        // retrying, and the limit only ends runs of refusals.
                        retry = 1;    //allow full retry cycles
                    }
                    monitor(TQconstants.TQ_RUN_STATE_RETRY_WAIT, retry);
                    isFirstTry = false;
                    doUlTwoPass = doUpload;

                    runRC = TQconstants.TQ_OK;
                    // The wait is made of one-second sleeps so that a cancel is noticed within a
                    // second. Setting done also stops the outer loop.
                    for (int ii = 0; ! done && ii < baseConn.retryWaitTime; ii++) {
                        done = cancelFlag;
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                    }
                } else
                if (isFirstTry && runRC == TQconstants.TQ_ERROR_REDIRECT) {    //start new session
                        retry = 0;
                        isFirstTry = false;
                        isNewSession = true;
                        baseConn.sessionURL0 = null;
                        baseConn.sessionURL1 = null;
                        runRC = TQconstants.TQ_OK;
                } else {
                        done = true;
                        // The final return code is reported to the server only for these outcomes
                        // and only when doFinalRC is still set. The passes clear doFinalRC when
                        // the code travels in the request instead.
                        if (doFinalRC && (runRC == TQconstants.TQ_OK
                                    || runRC == TQconstants.TQ_USER_CANCEL
                                    || runRC == TQconstants.TQ_ERROR_BAD_CRC
                                    || runRC == TQconstants.TQ_ERROR_CANT_WRITE
                                    || runRC == TQconstants.TQ_ERROR_SERVER_BUSY)) {
                                    sendRC((cancelFlag ? TQconstants.TQ_USER_CANCEL : runRC), null);

                        } else if (retryable1) {
                            baseConn.sessionURL0 = null;
                            baseConn.sessionURL1 = null;
                            theFamily.setDirectURL("");
                        }
                }
            }
        }

        if (cancelFlag) {
            runRC = TQconstants.TQ_USER_CANCEL;
        }

        //----------- write family changes --------------------------
        if ((requestList.getItemCount() > 0 || uploadList.getItemCount() > 0) &&
             !theFamily.saveFamilyChanges(isBaseConn)) {

            runRC = TQconstants.TQ_ERROR_CANT_SAVE_PROPERTIES;
        }

        //----------- cleanup --------------------------------------
        cancelFlag = false;
        // The state is set to done before the last monitor call, so the callback already sees the
        // connection as idle.
        runState = TQconstants.TQ_RUN_STATE_DONE;

        if (isSingleBase) {
            TQconstants.debug(TQconstants.TQ_DEBUG_2, "Info1(TQconnection): done rc=" + runRC);
        }
        monitor(runState, runRC);
    }

    /**
     * Updates the fileLength and hashes for all elements in the file list.
     *
     * @return  the return code for the processing.
     */
    private int prepareRequest() {
        int retVal = TQconstants.TQ_OK;
        String familyDir = theFamily.getFamilyDir();
        TQfileList requestList = sendDict.getRequestList();
        TQfileList uploadList = sendDict.getUlList();

        // The client download list is rebuilt on every new session. A refresh fills it from the
        // request list, and a delete uploads nothing.
        downloadList.removeAllItems();
        uploadList.setFileArray(null);

        if (runAction == TQconstants.TQ_RUN_ACTION_REFRESH) {
            downloadList.replace(requestList); //transfer requested files to "downloadList"
        } else if (runAction == TQconstants.TQ_RUN_ACTION_DELETE) {
            clearUploadList();      //delete remote files (no upload)
        }

        //----------- prepare upload list ---------------------------------------------
        for (int ii = 0; retVal == TQconstants.TQ_OK && ii < uploadList.getItemCount(); ii++) {
            currentItem = uploadList.getFileItem(ii);
            File actualFile = new File(currentItem.getFullName(familyDir));

            //-------------- hash type -----------------------------------
            String hashesNeeded = theFamily.getParent().getVal("hashesNeeded");
            // Any value other than "sha256" or "sha1", including empty, asks for both hashes.
            if (hashesNeeded.equals("sha256")) {
                currentItem.setHashType(TqHashType.SHA256);
            } else {
                if(hashesNeeded.equals("sha1")) {
                    currentItem.setHashType(TqHashType.SHA1);
                } else {
                    currentItem.setHashType(TqHashType.SHA1_SHA256);
                }
            }

            //-------------- get actual file hashes if file has changed ----
            if (!currentItem.isHashUpToDate(actualFile)
                && ! currentItem.createHash(familyDir, true)) {
                retVal = (cancelFlag ? TQconstants.TQ_USER_CANCEL : TQconstants.TQ_ERROR_CANT_READ);
            }
        }

        //----------- prepare request files -----------------
        if (runAction != TQconstants.TQ_RUN_ACTION_DELETE) {
            for (int ii = 0; retVal == TQconstants.TQ_OK && ii < requestList.getItemCount(); ii++) {
                currentItem = requestList.getFileItem(ii);
                int curState = currentItem.getState();

                // Block details of a partial file are dropped except when talking to the base
                // server.
                if (! isSerranoBase && curState == TQconstants.TQ_FILE_STATE_PARTIAL
                    && currentItem.getIval("blockSize") > 0) {

                    currentItem.removeBlockInfo();
                }
                if (runAction == TQconstants.TQ_RUN_ACTION_REFRESH) {
                    monitor(TQconstants.TQ_RUN_STATE_FILE_START, ii);
                }
                currentItem.updateFileInfo(familyDir);

                // On refresh, a family entry that is not server-only and has no local file is
                // removed from the family list.
                if (runAction == TQconstants.TQ_RUN_ACTION_REFRESH && currentItem.getState() != TQconstants.TQ_FILE_STATE_SERVER_ONLY
                    && currentItem.getActualSize(familyDir) == -1L) {

                    theFamily.getFileList().removeItem(currentItem.getVal());
                }
                if (cancelFlag) {
                    retVal = TQconstants.TQ_USER_CANCEL;
                }
            }
        }

        return retVal;
    }

    /**
     * Sub-class will override.
     * Communicates progress information about the current request.
     * The inState and inValue parameters are defined below.
     *
     * <p>
     *
     * inState values:
     * <UL>
     *   <LI>TQ_RUN_STATE_CONNECTING = 111;
     *   <LI>TQ_RUN_STATE_SENDING = 112;
     *   <LI>TQ_RUN_STATE_RECEIVING = 113;
     *   <LI>TQ_RUN_STATE_FILE_START = 114;
     * </UL>
     *
     * <p>
     *
     * For TQ_RUN_STATE_FILE_START, inValue is the item number in the request list
     * that is being processed; the other states above pass zero.
     *
     * @param   inState     number indicating the state of this transmission.
     * @param   inValue     number indicating the progress of where we are
     *                      in the specified state.
     */
    public abstract void monitor(int inState, long inValue);

    /**
     * Cancels the currently running transaction.
     *
     * <p>
     *
     * Cancelling a transmission leaves the connection in an unpredictable
     * state.  It should be discareded and recreated before the next run
     * is made.
     *
     * @param   inWaitUntilDone     a flag indicating that processing should
     *                              pass control back to the caller only
     *                              after the transmission has been cancelled.
     */
    public void cancel(boolean inWaitUntilDone) {
        // The worker thread reads cancelFlag, and marking the current item lets any file step in
        // progress stop.
        cancelFlag = true;
        currentItem.quitting = true;

        theStream.cancel();
        disconnect();

        // The waits grow by 20 ms each time: 40, 60, 80 ms and so on.
        int sleepTime = 20;
        while (inWaitUntilDone && runState != TQconstants.TQ_RUN_STATE_DONE) {
            try {
                sleepTime += 20;
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
            TQconstants.debug(TQconstants.TQ_DEBUG_2, "Info2(TQconnection): Wait for cancel runState=" + runState);
        }

        // When the caller does not wait and the run is still active, the flag stays set for the
        // worker. runTransaction clears it at the end.
        if (inWaitUntilDone || runState == TQconstants.TQ_RUN_STATE_DONE) {
            cancelFlag = false;
        }
    }

    /**
     * Uses miniDict to send the specified return code to the Serrano server.
     *
     * @param   inRC        the return code to send.
     * @param   inTag       the file that this return code applies to.  (optional)
     *
     * @return  the return code for the processing (connect, send, etc).
     */
    public int sendRC(int inRC, String inTag) {
        int retVal;

        synchronized (theFamily) {
            miniDict.setRC(inRC);
            if (inTag != null) {
                miniDict.setVal("file", inTag);
            }
            retVal = miniRun(true, true, false);
        }
        return retVal;
    }

    /**
     * Uses miniDict to send a request to the Serrano server, in
     * order to validate the connection.  Generally, this will be called just
     * before the connection will be used to process TQfiles.
     *
     * @param   openTimeout the timeout if no answer is received when
     *                      opening a connection to Serrano.  A value of zero
     *                      will cause the default for this connection to be used.
     *
     * @return  the return code for the processing (connect, send, etc).
     */
    public int testConnection(int openTimeout) {
        // The timeout is swapped on the base connection because the opener reads it from there. A
        // value of 0 falls back to 300 seconds in the opener.
        int saveTimeout = baseConn.readTimeout;
        baseConn.readTimeout = openTimeout;
        int retVal = miniRun(false, true, true);
        baseConn.readTimeout = saveTimeout;

        // A server that answers but does not know the family still counts as reachable.
        if (retVal == TQconstants.TQ_ERROR_NO_FAMILY) {
            retVal = TQconstants.TQ_OK;
        }
        return retVal;
    }

    /**
     * Performs connect, send and cleanup using the miniDict dictionary.
     *
     * @param   doPrep      to prepare the pending request variables in
     *                      the miniDict dictionary.
     * @param   doClean     to remove all data from the miniDict dictionary.
     * @param   doNewSession to indicate if this is a new session.
     *
     * @return  the return code for the processing (connect, send, etc).
     */
    private int miniRun(boolean doPrep, boolean doClean, boolean doNewSession) {

        // A new mini session is refused while a run is active, and the refusal code is reused for
        // that case. runState is set so isRunning() reports busy during the mini request.
        if (doNewSession && isRunning()) {
            return TQconstants.TQ_ERROR_CONNECTION_REFUSED;
        }
        if (doNewSession) {
            runState = TQconstants.TQ_RUN_STATE_CONNECTING;
        }

        int retVal = connect();
        if (retVal == TQconstants.TQ_OK) {
            if (doPrep) {
                updateRequest(miniDict, doNewSession, false);
            }
            retVal = theStream.miniReq();
        }

        if (doClean) {
            miniDict.removeAllItems();
        }

        disconnect();
        if (doNewSession) {
            runState = TQconstants.TQ_RUN_STATE_DONE;
        }
        return retVal;
    }

    //==============================================================
    // socket interface
    //--------------------------------------------------------------

    /**
     * Opens a socket to the target Serrano server, directly or through
     * the configured proxy.
     *
     * @return  the return code for the processing.
     */
    private int connect() {
        int retVal = TQconstants.TQ_OK;
        TQfamilyList theFamilies = theFamily.getParent();
        int connectType = theFamilies.getConnectType();
        String serverProtocol = null;
        String serverName = null;
        int serverPort = 0;
        String headerURL = null;
        String headerHost = null;
        String currentURL = null;
        boolean setMsg = false;


        // The first connect of a session uses the family's server URL. Later connects use the
        // direct URL, or the server URL again if the direct URL is blank. Both are stored on the
        // base connection, so every connection of the session talks to the same server.
        if (this.baseConn.sessionURL0 == null) {
            this.baseConn.sessionURL0 = theFamily.getServerURL();

            currentURL = this.baseConn.sessionURL0;
            setMsg = true;

        } else {

            if (this.baseConn.sessionURL1 == null) {

                this.baseConn.sessionURL1 = theFamily.getDirectURL();
                if (this.baseConn.sessionURL1.length() == 0) {
                    this.baseConn.sessionURL1 = this.baseConn.sessionURL0;
                }
                setMsg = true;
            }
            currentURL = this.baseConn.sessionURL1;
        }

        try {
            URL srvURL = new URL(currentURL);
            serverName = srvURL.getHost();
            serverPort = srvURL.getPort();
            headerURL = srvURL.getFile();
            serverProtocol = srvURL.getProtocol();

            if (serverPort > 0) {
                headerHost = serverName + ':' + serverPort;

            } else {
                headerHost = serverName;
                if (serverProtocol.equals("https")) {
                    serverPort = 443;
                } else {
                    serverPort = 80;
                }
            }

        } catch (MalformedURLException e) {
            TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error2(TQconnection): " + e);
            retVal = TQconstants.TQ_ERROR_CONNECTION_REFUSED;
        }

        String proxyName = null;
        int proxyPort = 0;
        if(retVal == TQconstants.TQ_OK) {
            Proxy proxy = null;
            String srvName = serverName;
            int srvPort = serverPort;

            if(connectType == TQconstants.TQ_CONNECT_TYPE_DIRECT) {
                proxy = Proxy.NO_PROXY;
            } else {
                String proxyUser = theFamilies.getProxyUID();
                String proxyPassword = theFamilies.getProxyPW();

                if (connectType == TQconstants.TQ_CONNECT_TYPE_PROXY) {
                    proxyName = theFamilies.getProxyName();
                    proxyPort = theFamilies.getProxyPort();
                    // Through an HTTP proxy, a plain-http request line must carry the absolute
                    // URL. For https the path alone is kept, because the request travels inside a
                    // tunnel.
                    if (!"https".equals(serverProtocol)) {
                        headerURL = currentURL;
                    }

                    proxy = createAuthenticatedProxy(proxyName, proxyPort, Proxy.Type.HTTP, proxyUser, proxyPassword);
                } else if (connectType == TQconstants.TQ_CONNECT_TYPE_SOCKS) {
                    proxyName = theFamilies.getSocksName();
                    proxyPort = theFamilies.getSocksPort();

                    proxy = createAuthenticatedProxy(proxyName, proxyPort, Proxy.Type.SOCKS, proxyUser, proxyPassword);
                } else if (connectType == TQconstants.TQ_CONNECT_TYPE_SYSTEM) {
                    // This sets a JVM-wide property. If several proxies have an address, the last
                    // one in the list is used.
                    System.setProperty("java.net.useSystemProxies","true");
                    List<Proxy> proxyList = null;
                    try {
                        proxyList = ProxySelector.getDefault().select(new URI(currentURL));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    if (proxyList != null) {
                        for (Iterator<Proxy> iter = proxyList.iterator(); iter.hasNext(); ) {
                            Proxy sysProxy = iter.next();
                            InetSocketAddress addr = (InetSocketAddress) sysProxy.address();

                            if (addr == null) {
                                System.out.println("No Proxy");
                            } else {
                                System.out.println("proxy type : " + sysProxy.type());
                                System.out.println("proxy hostname : " + addr.getHostName());
                                System.out.println("proxy port : " + addr.getPort());

                                proxyName = addr.getHostName();
                                proxyPort = addr.getPort();

                                proxy = createAuthenticatedProxy(proxyName, proxyPort, sysProxy.type(), proxyUser, proxyPassword);
                            }
                        }
                    }
                }
            }
            // The socket is opened by the base connection's opener with the base read timeout, so
            // all connections share the same resolved address and timeout.
            socketConnection = this.baseConn.socketOpener.open(serverProtocol, srvName, srvPort,
                    this.baseConn.readTimeout, proxy, proxyName, proxyPort);
            if (socketConnection != null) {
                retVal = TQconstants.TQ_OK;
            } else if(connectType == TQconstants.TQ_CONNECT_TYPE_PROXY) {
                retVal = TQconstants.TQ_ERROR_PROXY_REFUSED;
            } else if(connectType == TQconstants.TQ_CONNECT_TYPE_SOCKS) {
                retVal = TQconstants.TQ_ERROR_SOCKS_REFUSED;
            } else {
                retVal = TQconstants.TQ_ERROR_CONNECTION_REFUSED;
            }

            // The message is recorded when a URL is first chosen for the session, or on every
            // connect at higher debug levels.
            if (setMsg || TQconstants.TQ_DEBUG_LEVEL > TQconstants.TQ_DEBUG_1) {
                this.baseConn.sessionErrorMsg = "connect to '" + currentURL + "'";
                if (retVal == TQconstants.TQ_ERROR_CONNECTION_REFUSED) {
                    this.baseConn.sessionErrorMsg += " - ERROR_CONNECTION_REFUSED";
                } else if(retVal == TQconstants.TQ_ERROR_PROXY_REFUSED) {
                    this.baseConn.sessionErrorMsg += " (proxy=" + proxy.address() + "@" + proxyName + ":" +
                        proxyPort + ") - ERROR_PROXY_REFUSED";
                } else if(retVal == TQconstants.TQ_ERROR_SOCKS_REFUSED) {
                    this.baseConn.sessionErrorMsg += " (socks=" + proxy.address() + "@" + proxyName + ":" +
                        proxyPort + ") - ERROR_SOCKS_REFUSED";
                }
                TQconstants.debug(TQconstants.TQ_DEBUG_2, "Info3(TQconnection): " + this.baseConn.sessionErrorMsg);
            }
        }

        if (retVal == TQconstants.TQ_OK) {
            retVal = theStream.init(socketConnection, dictSigner, headerURL, headerHost, this.baseConn.se_SymKeys);
        }

        return retVal;
    }

    private Proxy createAuthenticatedProxy(String proxyName, int proxyPort, Proxy.Type proxyType, String proxyUser,
                                           String proxyPassword) {
        Proxy proxy = Proxy.NO_PROXY;

        // A blank name or a port of 0 or less leaves the connection without a proxy.
        if(proxyName.length() > 0 && proxyPort > 0) {
            try {
                SocketAddress addr = new InetSocketAddress(proxyName, proxyPort);

                proxy = new Proxy(proxyType, addr);
                if( proxyUser != null
                   && proxyPassword != null
                   && proxyUser.length() > 0
                   && proxyPassword.length() > 0) {
                    // Authenticator.setDefault is JVM-wide, so the last proxy with both user and
                    // password non-empty replaces any earlier authenticator.
                    Authenticator.setDefault(new TqProxyAuthenticator(proxyUser, proxyPassword,
                                                                      proxyName, proxyPort));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return proxy;
    }

    class TqProxyAuthenticator extends Authenticator {
        private String user;
        private String password;
        private String host;
        private int port;

        public TqProxyAuthenticator(String user, String password, String host, int port) {
            this.user = user;
            this.password = password;
            this.host = host;
            this.port = port;

            TQconstants.debug(TQconstants.TQ_DEBUG_4, "Installed proxy authentication for: '" + user
                              + "@" + host + ":" + port + "'");
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // Credentials are returned only to proxy requests whose host (ignoring case) and port
            // match the installed proxy. All other requests get null.
            if(getRequestorType() == Authenticator.RequestorType.PROXY) {
                String prot = getRequestingProtocol().toLowerCase();

                System.setProperty(prot + ".proxyHost", host);
                System.setProperty(prot + ".proxyPort", port+"");
                System.setProperty(prot + ".proxyUser", user);
                System.setProperty(prot + ".proxyPassword", password);

                if(getRequestingHost().equalsIgnoreCase(host)) {
                    if(port == getRequestingPort()) {
                        return new PasswordAuthentication(user, password.toCharArray());
                    }
                }
            }
            TQconstants.debug(TQconstants.TQ_DEBUG_1, "TQconnection(" + getRequestingProtocol().toLowerCase()
                + ") - " + getRequestingHost()+":"+getRequestingPort()
                + " type ["+getRequestorType() + "] was no match for installed authentication of "
                + user + "@'" + host + ":" + port + "'");
            return null;
        }
    }

    private int socksConnect(String inTgtName, int inTgtPort) {

        int retVal = TQconstants.TQ_OK;
        int errNo = 0;
        int bufLen;
        byte[] socksRequest;
        OutputStream socksOutStream = null;
        InputStream socksInStream = null;

        try {
            socksOutStream = socketConnection.getOutputStream();
            socksInStream = socketConnection.getInputStream();

            // Version 5, 1 authentication method, method 0 is no authentication
            socksRequest = new byte[]{0x5, 0x1, 0x0};
            socksOutStream.write(socksRequest, 0, socksRequest.length);

            if(socksInStream.read() != 0x5 || socksInStream.read() != 0) {
                retVal = TQconstants.TQ_ERROR_SOCKS_REFUSED;
                errNo = 1;
            }
        } catch(IOException e) {
            retVal = TQconstants.TQ_ERROR_SOCKS_REFUSED;
            errNo = 2;
        }

        if(retVal == TQconstants.TQ_OK) {
            bufLen = 7 + inTgtName.length();
            socksRequest = new byte[bufLen];
            socksRequest[0] = 0x5; // Version5
            socksRequest[1] = 0x1; // Connect command
            socksRequest[2] = 0x0; // reserved
            socksRequest[3] = 0x3; // name type address
            socksRequest[4] = (byte)inTgtName.length();
            for(int ii = 0; ii < inTgtName.length(); ii++) {
                socksRequest[ii+5] = (byte)inTgtName.charAt(ii);
            }
            socksRequest[bufLen-2] = (byte)(inTgtPort / 256);
            socksRequest[bufLen-1] = (byte)(inTgtPort % 256);
            try {
                socksOutStream.write(socksRequest, 0, socksRequest.length);
            } catch(IOException e) {
                // ignored; reading the response below reports the failure
            }

            int responseLen = 10; // Assumes ipv4 address binding
            int addrType = -1;
            for(int ii = 0; retVal == TQconstants.TQ_OK && ii < responseLen; ii++) {
                int readInt = -1;
                try {
                    readInt = socksInStream.read();
                } catch (IOException e) {
                    retVal = TQconstants.TQ_ERROR_SOCKS_REFUSED;
                    errNo = 3;
                }
                if(readInt == -1 || (ii == 0 && readInt != 0x5)) {
                    retVal = TQconstants.TQ_ERROR_SOCKS_REFUSED;
                    errNo = 4;
                } else {

                    switch(ii) {
                        case 1 :
                            if(readInt != 0) {
                                retVal = TQconstants.TQ_ERROR_CONNECTION_REFUSED;
                                errNo = 5;
                            }
                            break;
                        case 2 :
                            break;
                        case 3 :
                            addrType = readInt;
                            break;
                        case 4 :
                            if(addrType == 3) {
                                responseLen = 7 + readInt;
                            }
                            break;
                        default :
                    }
                }
            }
        }
        if(errNo > 0) {
            TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error3(TQconnection): Error (" + errNo + ") from socks connection");
        }
        return retVal;
    }

    /**
     * Closes the previously opened socket connection.
     */
    private void disconnect() {
        // This unlocked check only skips the lock; the check is repeated under the family lock,
        // which connect callers also hold.
        if (null == socketConnection) {
            return;
        }

        synchronized (theFamily) {
            if (null != socketConnection) {
                try {
                    socketConnection.close();
                } catch (IOException e) {
                    // Connection already terminated, so ignore error
                }

                socketConnection = null;
            }
        }
    }

    //==============================================================
    // internal methods
    //--------------------------------------------------------------

    /**
     * Initializes curDict before its contents are sent to a Serrano server.
     *
     * @param   curDict the dictionary structure that contains the
     *                  elements that will be on the request.
     * @param   doNewSession to indicate if this is a new session.
     * @param   se_addToID  to add the secure exchange recipient entries.
     */
    private void updateRequest(TQdataDict curDict, boolean doNewSession, boolean se_addToID) {
        curDict.setNewSessionFlag(doNewSession);
        if(doNewSession) {
            // Each new session takes the next value of the static seed, shared by all connections
            // in the process, so sessions never repeat one another's IDs. For example, a seed of
            // 41 gives session "41", and the next new session gets "42".
            String sessionStr = String.valueOf(sessionSeed++);
            sessionID = sessionStr;
            String uidString = userID;

            if (dictSigner != null) {
                // The order matters here. The session ID is encoded with an empty init value, then
                // the signer is re-initialised with the raw session string. The user ID, recipient
                // ID, signature list and "au" value are all encoded under that second init.
                dictSigner.init("");
                sessionID = dictSigner.encode(sessionStr);
                dictSigner.init(sessionStr);
                uidString = dictSigner.encode(uidString);
                curDict.setEID(dictSigner.getID());

                if (se_addToID) {
                    curDict.setVal("se_toID", dictSigner.encode(se_sendToID));
                    curDict.setVal("se_toCode", se_ToCode);
                    curDict.setVal("se_toESK", se_ToESK);
                }
            }

            curDict.setUID(uidString);
            // Signatures are joined with a trailing comma after each one, e.g. "a,b,".
            if (reqSigDict.getItemCount() > 0) {
                String reqSignatures = "";
                for (int ii = 0; ii < reqSigDict.getItemCount(); ii++) {
                    reqSignatures += (reqSigDict.getItem(ii).getVal() + ',');
                }
                curDict.setSignatureList(dictSigner == null ? reqSignatures : dictSigner.encode(reqSignatures));
            }

            // A target server URL is sent only with a new session and is cleared on every other
            // request.
            sendDict.setTargetServerURL(sessionURL0);

        } else {
            sendDict.setTargetServerURL(null);
        }

        // The session ID always comes from the base connection, so secondary connections join the
        // base connection's session rather than starting their own.
        curDict.setSID(baseConn.sessionID);

        String urlString = null;

        // The applet document base is used while an applet is registered and active. Otherwise the
        // value falls back to a file URL of the current working directory.
        if (theAU != null && ((TQapplet) theAU).isActive()) {
            urlString = ((TQapplet) theAU).getDocumentBase().toString();
        }
        if (urlString == null) {
            urlString = "file://" + (new File(".")).getAbsolutePath();
        }
        if (dictSigner != null) {
            urlString = dictSigner.encode(urlString);
        }

        curDict.setVal("au", urlString);
    }

    private int se_loadSymKeys() {
        int retVal = TQconstants.TQ_OK;

        // Keys are cached by encrypted key value, so each distinct key is derived once. The
        // default se_genSKey returns null, so without an override any file that needs a key fails
        // here.
        se_SymKeys.removeAllItems();
        for (int ii = 0; retVal == TQconstants.TQ_OK && ii < downloadList.getItemCount(); ii++) {
            TQfile oneFile = downloadList.getFileItem(ii);

            if (oneFile.checkForDownload(true)) {

                String toCode = oneFile.getVal("toCode");
                String toESK = oneFile.getVal("toESK");
                byte[] se_symKey = null;
                DictItem chkItem = se_SymKeys.getDict(toESK);

                if (chkItem.getVal().length() == 0) {
                    se_symKey = se_genSKey(toCode, toESK);
                    if (se_symKey != null) {
                        chkItem.setVal(TQcommonHLS2.bytes2hex(se_symKey));
                    }
                }
                if (chkItem.getVal().length() == 0) {
                    retVal = TQconstants.TQ_ERROR_SE_NO_KEY_SUPPORT;
                    TQconstants.debug(TQconstants.TQ_DEBUG_1,
                                      "Error4(TQconnection): se_genSKey() returns null for code=" + toCode
                                      + " file=" + oneFile.getVal());
                }
            }
        }
        return retVal;
    }
    /*
    miniDict entries:
    rc=100, action=11 (addSKey)
    se_code     ---> key code
    se_PK       ---> encoded public key
    */

    public int se_registerKey(String keyCode, String publicKey) {
        int retVal;

        if (! doSecureExchange) {
            return TQconstants.TQ_ERROR_SE_NO_KEY_SUPPORT;
        }
        synchronized (theFamily) {
            miniDict.setRC(TQconstants.TQ_OK);
            miniDict.setAction(TQconstants.TQ_RUN_ACTION_SE_REGISTER_KEY);
            // The request is prepared here, so miniRun is called without preparing again.
            updateRequest(miniDict, true, false);

            miniDict.setVal("se_code", keyCode);
            miniDict.setVal("se_PK", dictSigner.encode(publicKey));
            retVal = miniRun(false, true, true);
        }
        return retVal;
    }

    /*
    rc=100, action=12 (removeSKey)
    se_code     ---> key code
    */

    public int se_removeKey(String keyCode) {
        int retVal;

        synchronized (theFamily) {
            miniDict.setRC(TQconstants.TQ_OK);
            miniDict.setAction(TQconstants.TQ_RUN_ACTION_SE_REMOVE_KEY);
            miniDict.setVal("se_code", keyCode);
            retVal = miniRun(true, true, true);
        }
        return retVal;
    }

    /*
    rc=100, action=13 (listSKey)
    */

    public int se_listKeys(DictItem outList) {
        int retVal;

        synchronized (theFamily) {
            miniDict.setRC(TQconstants.TQ_OK);
            miniDict.setAction(TQconstants.TQ_RUN_ACTION_SE_LIST_KEYS);
            // The reply is kept long enough to copy the code list, and only then cleared.
            retVal = miniRun(true, false, true);
            outList.replace(miniDict.getList("code"));
            miniDict.removeAllItems();
        }
        return retVal;
    }

    /*
    rc=100, action=14 (getKey)
    se_toID     ---> encoded ID of recipient
    ====>
    se_code     ---> key code
    se_PK       ---> encoded public key
    */

    public int se_getRecipientKey(String toID) {
        int retVal;

        if (! doSecureExchange) {
            return TQconstants.TQ_ERROR_SE_NO_KEY_SUPPORT;
        }
        synchronized (theFamily) {
            miniDict.setRC(TQconstants.TQ_OK);
            miniDict.setAction(TQconstants.TQ_RUN_ACTION_SE_REQUEST_KEY);
            // The recipient is kept only if the key exchange succeeds. Otherwise it is cleared,
            // and a later secure upload fails for lack of a recipient.
            se_sendToID = toID;
            updateRequest(miniDict, true, false);
            miniDict.setVal("se_toID", dictSigner.encode(toID));

            retVal = miniRun(false, false, true);
            if (retVal == TQconstants.TQ_OK) {
                String toPubKey = dictSigner.decode(miniDict.getVal("se_PK"));
                se_ToCode = miniDict.getVal("se_code");
                byte[] symKey = dictSigner.setContentKey(null);
                String encSymKey = se_genESKey(symKey, toPubKey);

                if (encSymKey == null) {
                    retVal = TQconstants.TQ_ERROR_SE_NO_KEY_SUPPORT;
                    se_sendToID = null;
                    TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error5(TQconnection): se_genESKey() returns null");

                } else {
                    // This is sent as se_toESK with the next new session that adds the recipient.
                    se_ToESK = encSymKey;
                }

            } else {
                se_sendToID = null;
            }

            miniDict.removeAllItems();
        }
        return retVal;
    }

    //--------------------------------------------------------------
    public String se_genESKey(byte[] symKey, String publicKey) {

        // Subclasses override this to encrypt the symmetric key with the public key.

        return null;
    }

    //--------------------------------------------------------------
    public byte[] se_genSKey(String keyCode, String encryptedSymKey) {

        // Subclasses override this to recover the symmetric key.

        return null;
    }

    private class TqSocket implements Runnable {

        private String sProtocol = "";
        private String sName = "";
        private int sPort;
        private InetAddress sAddr;
        private int timeoutSec;
        private Socket socketConnection = null;
        private Thread sleepingThread = null;
        private Proxy proxy = null;
        private String proxyName = null;
        private int proxyPort;

        /**
         * The connect runs on a helper thread while this thread sleeps up to the timeout; the
         * helper interrupts the sleep when it finishes. A timeout of 0 becomes 300 seconds. The
         * same value is the read timeout, so 30 gives up to 30 s to connect and a 30,000 ms read
         * timeout.
         */
        private synchronized Socket open(String inProtocol, String inServerName, int inServerPort, int inTimeout,
                Proxy inProxy, String proxyName, int proxyPort) {

            //re-use the resolved address while the server name is unchanged.
            if (! inServerName.equals(sName)) {
                sAddr = null;
            }
            sProtocol = inProtocol;
            sName = inServerName;
            sPort = inServerPort;
            timeoutSec = inTimeout;
            if (timeoutSec == 0) {
                timeoutSec = 300;
            }
            proxy = inProxy;
            if (proxy == null) {
                proxy = Proxy.NO_PROXY;
            }
            this.proxyName = proxyName;
            this.proxyPort = proxyPort;

            sleepingThread = Thread.currentThread();
            new Thread(this).start();
            try {
                Thread.sleep(timeoutSec * 1000);
            } catch (InterruptedException e) {
                //interrupted when the opening thread has finished.
            } catch (Exception e) {
                e.printStackTrace();
            }
            sleepingThread = null;

            return socketConnection;
        }

        /**
         * Actually creates the connection.
         */
        public void run() {
            try {
                // With a proxy the target name is never resolved locally, and the proxy resolves
                // it.
                if (sAddr == null && proxyName == null) {
                    sAddr = InetAddress.getByName(sName);
                }
                if(proxyName != null) {
                    TQconstants.debug(TQconstants.TQ_DEBUG_1, "Open socket='" +
                        sProtocol + " @ " + sAddr + ":" + sPort + "' proxy='" +
                        proxy.toString() + "'");
                } else {
                    TQconstants.debug(TQconstants.TQ_DEBUG_1, "Open socket='" +
                        sProtocol + " @ " + sAddr + ":" + sPort + "'");
                }

                if(sProtocol.equals("http") && proxyName == null) {
                    socketConnection = new Socket(proxy);
                    socketConnection.connect(new InetSocketAddress(sAddr, sPort));
                } else if(sProtocol.equals("https") && proxyName == null) {
                    Socket plainSocket = new Socket();
                    plainSocket.connect(new InetSocketAddress(sAddr, sPort));
                    socketConnection = openTls(plainSocket);
                } else if(proxy.type() == Proxy.Type.HTTP) {
                    // This must be HTTP Proxy
                    if (sProtocol.equals("http")) {
                        // Plain http through an HTTP proxy connects to the proxy itself. This
                        // pairs with the absolute URL set as the request line in connect().
                        socketConnection = new Socket(proxyName, proxyPort);
                    } else {
                        // For https, the proxy socket tunnels to the unresolved target and TLS is
                        // layered on top, so the TLS session is with the server, not the proxy.
                        Socket tunnelSocket = new Socket(proxy);
                        tunnelSocket.connect(InetSocketAddress.createUnresolved(sName, sPort));
                        socketConnection = openTls(tunnelSocket);
                    }
                } else if(proxy.type() == Proxy.Type.SOCKS) {
                    // This must be Socks Proxy

                    Socket proxySocket = new Socket(proxy);
                    proxySocket.connect(InetSocketAddress.createUnresolved(sName, sPort));
                    socketConnection = sProtocol.equals("https") ? openTls(proxySocket) : proxySocket;
                }
                if (socketConnection != null) {
                    // Without this, reads on the stream could block forever.
                    socketConnection.setSoTimeout(timeoutSec * 1000);   //enable read timeout
                    socketConnection.setTcpNoDelay(true);
                }

            //----------------------------------------------
            } catch (UnknownHostException e) {
                TQconstants.debug(TQconstants.TQ_DEBUG_0, "UnknownHost (TQsocket): " + e.toString() + " port=" + sPort);
                socketConnection = null;
            } catch (SocketException cnfe) {
                TQconstants.debug(TQconstants.TQ_DEBUG_0, "Error7(TQsocket): " + cnfe);
                cnfe.printStackTrace();
                socketConnection = null;
            } catch (Exception e) {
                TQconstants.debug(TQconstants.TQ_DEBUG_0, "Error8(TQsocket): " + e.getMessage());
                e.printStackTrace();
                socketConnection = null;
            }
            // This ends the opener's sleep early. If the opener has already timed out,
            // sleepingThread is null and nothing is interrupted.
            if (sleepingThread != null) {
                sleepingThread.interrupt();
            }
        }

        private Socket openTls(Socket plainSocket) throws IOException {
            SSLSocketFactory ssf = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // With autoClose set to true, closing the TLS socket also closes the underlying
            // socket. HTTPS endpoint identification checks the certificate against sName.
            SSLSocket sslSocket = (SSLSocket) ssf.createSocket(plainSocket, sName, sPort, true);
            SSLParameters params = sslSocket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);
            return sslSocket;
        }
    }

}
