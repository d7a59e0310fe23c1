/*
 * Holds one file's transfer record as dictionary entries (name, path, size, date, stat, sha,
 * sha256, resume, block, blockSize) and moves the file's bytes between disk and streams, checking
 * them against a SHA-1 or SHA-256 digest. A whole-file transfer can resume: the "resume" sub-entry
 * records how many bytes are already hashed and the running digest, and can be mirrored to a .rsm
 * file. When blockSize is set, each transfer covers one block instead and records its progress in
 * that block's "bsize". streamToFile writes received bytes at an offset while feeding the hasher,
 * fileToStream sends from an offset, and the genHash methods rebuild a digest from disk, starting
 * at the hasher's byte count. getState, getResume and getBlockInfo fill the cached block and
 * resume fields on demand; methods that read those fields directly see block data only after one
 * of them has run.
 */
package com.ibm.tequila.common;

import com.ibm.tequila.Copyright;
import com.ibm.tequila.api.TQconnection;
import com.ibm.tequila.security.TqHashSha1CryptoLite;
import com.ibm.tequila.security.TqHashSha256;
import com.ibm.tequila.security.TqHasherInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class TQfile extends DictItem {

    /**
     * Cached "resume" sub-entry, filled by getResume. removeBlockInfo, manageResume action 0 and
     * checkServerResponse set it back to null so the next getResume reads it again.
     */
    private DictItem resumeInfo = null;
    /**
     * Current block entry: the single "block" entry, or the item picked from the "block" list by
     * number. Its value is the block number and its "bsize" is the byte offset already written.
     */
    private DictItem blockInfo = null;
    /**
     * Created on first use by getHasherSha1; initHashSha1 may instead point it at another TQfile's
     * hasher so that digest carries on.
     */
    private TqHashSha1CryptoLite hasherSha1 = null;
    private TqHashSha256 hasherSha256 = null;
    /**
     * PREFERED_SHA256 is a provisional choice; getHash, genHash, getHasher, isHashUpToDate and
     * createHash replace it with SHA256 or SHA1 once they decide.
     */
    private TqHashType hashType = TqHashType.PREFERED_SHA256;
    /**
     * Bytes moved by the most recent streamToFile or fileToStream call; reset to 0 when either
     * starts.
     */
    private long transferSize = 0;
    /**
     * streamToFile clears this around its own delete call so that delete does not recompute state
     * and hashes halfway through a transfer.
     */
    private boolean updateAfterDelete = true;
    /**
     * Volatile so another thread can set it to stop a running copy or hash loop; streamToFile,
     * fileToStream and the genHash methods reset it to false when they start.
     */
    public volatile boolean quitting = false;
    /**
     * Zero means whole-file mode. getBlockInfo loads it from the "blockSize" entry while it is
     * still zero.
     */
    private long blockSize = 0;
    private int blockNumber = 0;
    /**
     * Result of the last digest check. genHashSha1 and genHashSha256 return false at once while it
     * is false, and initHashSha1 and initHashSha256 set it back to true.
     */
    public boolean hashOK = true;
    public boolean isRunning = false;
    public long shaLapTimeMSecs = 0;
    public long sha256LapTimeMSecs = 0;

    static String copyright() {
        return Copyright.IBM_COPYRIGHT;
    }

    /**
     * Backslashes in the tag become forward slashes, so the item value is the same on every
     * platform. A non-empty name goes through setName, which stores it only when it differs from
     * the tag.
     */
    public TQfile(final String inTag, final String inName) {
        super("file", inTag.replace('\\', '/'));
        if (inName.length() > 0) {
            setName(inName);
        }
    }

    /**
     * The cached fields (block, resume, hashers) start at their defaults and are filled again on
     * demand from the copied entries.
     */
    public TQfile(final DictItem inItem) {
        super(inItem);
    }

    /**
     * Falls back to the item value (the tag) when no "name" entry exists. This matches setName,
     * which removes "name" whenever it would equal the tag.
     */
    public String getName() {
        final String theName = getVal("name");
        if (theName.length() > 0) {
            return theName;
        }
        return getVal();
    }

    /**
     * Joins the stored path, or inBaseDir when none is stored, with the name, then converts every
     * separator to the platform's own. On Windows, path "C:/data" and name "sub/a.txt" give
     * "C:\data\sub\a.txt".
     */
    public String getFullName(final String inBaseDir) {
        final char goodSep = File.separatorChar;
        final char badSep = (goodSep == '/') ? '\\' : '/';
        final String fullName = getPath(inBaseDir) + goodSep + getName();
        return fullName.replace(badSep, goodSep);
    }

    public String getPath(final String inDefault) {
        final String thePath = getVal("path");
        if (thePath.length() > 0) {
            return thePath;
        }
        return inDefault;
    }

    public long getSize() {
        return getLval("size");
    }

    /**
     * Returns -1 when the file is absent. updateFileInfo and createHash test for this sentinel.
     */
    public long getActualSize(final String inBaseDir) {
        final File chkFile = new File(getFullName(inBaseDir));
        if (chkFile.exists()) {
            return chkFile.length();
        }
        return -1;
    }

    /**
     * Counts the bytes still to fetch. Calling getState first matters, because a partial state
     * loads the resume and block fields that the branches below read.
     */
    public long getDownloadSize() {
        final long totalSize = getSize();
        if (getState() == TQconstants.TQ_FILE_STATE_PARTIAL) {
            // Whole-file partial case: total size minus bytes already recorded in the resume
            // entry.
            if (blockSize == 0) {
                return totalSize - resumeInfo.getLval("size");
            }
            // Block case: the span from the larger of the block start and the saved "bsize" up to
            // the block end, capped at the file size. With blockSize 1000, block 3, size 3500 and
            // bsize 3200, the result is 3500 - 3200 = 300. A block already in MATCH state yields
            // 0.
            if (checkForDownload(false)) {
                return Math.min(blockSize * (blockNumber + 1), totalSize) - Math.max(blockSize * blockNumber, blockInfo.getLval("bsize"));
            }
        } else if (checkForDownload(true)) {
            return totalSize;
        }
        return 0;
    }

    public String getHttpURL() {
        return getVal("httpUrl");
    }

    /**
     * True for the four states that still need data from the server. When block mode is on and
     * inFileOnly is false, the current block must also not be in MATCH state; getBlockState(-1)
     * keeps whichever block is current.
     */
    public boolean checkForDownload(final boolean inFileOnly) {
        final int curState = getState();
        boolean chkVal = (curState == TQconstants.TQ_FILE_STATE_PARTIAL) || (curState == TQconstants.TQ_FILE_STATE_MISMATCH) || (curState == TQconstants.TQ_FILE_STATE_SERVER_ONLY) || (curState == TQconstants.TQ_FILE_STATE_KEY_MISMATCH);
        if (!inFileOnly && chkVal && blockSize > 0) {
            chkVal = getBlockState(-1) != TQconstants.TQ_FILE_STATE_MATCH;
        }
        return chkVal;
    }

    public long getTransferedSize() {
        return transferSize;
    }

    public long getDate() {
        return getLval("date");
    }

    /**
     * Clears the stored path once no file is left at the location, even if the delete call itself
     * reported failure. It then recomputes state and hashes unless a transfer has turned that off.
     */
    public boolean delete(final String inBaseDir) {
        boolean retVal = true;
        final File chkFile = new File(getFullName(inBaseDir));
        if (chkFile.exists()) {
            retVal = chkFile.delete();
        }
        if (!chkFile.exists()) {
            setPath("", true);
        }
        if (updateAfterDelete) {
            updateFileInfo(inBaseDir);
        }
        return retVal;
    }

    /**
     * SHA1_SHA256 reports the SHA-256 value. In the provisional case a 64-character sha256 wins
     * over a 40-character sha1, and hashType is narrowed to match. An empty string is returned
     * when neither value has full length.
     */
    public String getHash() {
        switch (hashType) {
        case SHA1:
            return getHashSha1();
        case SHA256:
            return getHashSha256();
        case SHA1_SHA256:
            return getHashSha256();
        default: {
            final int sha1Len = getHashSha1().length();
            final int sha256Len = getHashSha256().length();
            if (sha256Len == 64) {
                setHashType(TqHashType.SHA256);
                return getHashSha256();
            } else if (sha1Len == 40) {
                setHashType(TqHashType.SHA1);
                return getHashSha1();
            } else {
                return "";
            }
        }
        }
    }

    public String getHashSha1() {
        return getVal("sha");
    }

    public String getHashSha256() {
        return getVal("sha256");
    }

    /**
     * The other file's hashes decide which comparisons run. When it has both (40 and 64 hex
     * characters), both must match. When it has only one, only that one is compared. When it has
     * neither, or a value of the wrong length, the result is false.
     */
    public boolean checkHash(final TQfile inFile) {
        final int sha1inFileLen = inFile.getHashSha1().length();
        final int sha256inFileLen = inFile.getHashSha256().length();
        if ((sha1inFileLen == 40) && (sha256inFileLen == 64)) {
            return checkHashSha256(inFile) && checkHashSha1(inFile);

        } else if ((sha1inFileLen == 0) && (sha256inFileLen == 64)) {
            return checkHashSha256(inFile);
        } else if ((sha1inFileLen == 40) && (sha256inFileLen == 0)) {
            return (checkHashSha1(inFile));
        } else {
            return false;
        }
    }

    /**
     * A blank local value never counts as a match, even against a blank remote value.
     */
    private boolean checkHashSha1(final TQfile inFile) {
        final String hashSha = getHashSha1();
        return ((hashSha.length() > 0) && (hashSha.equals(inFile.getHashSha1())));
    }

    private boolean checkHashSha256(final TQfile inFile) {
        final String hashSha256 = getHashSha256();
        return ((hashSha256.length() > 0) && (hashSha256.equals(inFile.getHashSha256())));
    }

    /**
     * SHA1_SHA256 needs both checks to pass. The provisional type tries SHA-256 first, then SHA-1,
     * and fixes hashType to whichever passed.
     */
    public boolean isHashUpToDate(final File inFile) {
        switch (hashType) {
        case SHA1:
            return isSha1HashUpToDate(inFile);
        case SHA256:
            return isSha256HashUpToDate(inFile);
        case SHA1_SHA256:
            return (isSha1HashUpToDate(inFile) && isSha256HashUpToDate(inFile));
        case PREFERED_SHA256:
            if (isSha256HashUpToDate(inFile)) {
                setHashType(TqHashType.SHA256);
                return true;
            } else if (isSha1HashUpToDate(inFile)) {
                setHashType(TqHashType.SHA1);
                return true;
            } else {
                return false;
            }
        default:
            return isSha256HashUpToDate(inFile);
        }
    }

    /**
     * A partial file always counts as current, since its digest lives in the resume entry.
     * Otherwise a full-length hash is needed, and the recorded date and size must equal the file's
     * lastModified and length.
     */
    private boolean isSha1HashUpToDate(final File inFile) {
        final String hashSha1 = getHashSha1();
        final boolean hasHash = (hashSha1.length() == 40);
        return ((getState() == TQconstants.TQ_FILE_STATE_PARTIAL) || (hasHash && (getDate() == inFile.lastModified()) && (getSize() == inFile.length())));
    }

    private boolean isSha256HashUpToDate(final File inFile) {
        final String hashSha256 = getHashSha256();
        final boolean hasHash = (hashSha256.length() == 64);
        return ((getState() == TQconstants.TQ_FILE_STATE_PARTIAL) || (hasHash && (getDate() == inFile.lastModified()) && (getSize() == inFile.length())));
    }

    /**
     * Reading a partial state also loads the resume and block fields, which getDownloadSize,
     * updateFileInfo and streamToFile go on to read.
     */
    public int getState() {
        final int curState = getIval("stat");
        if (curState == TQconstants.TQ_FILE_STATE_PARTIAL) {
            getResume();
        }
        return curState;
    }

    /**
     * Passing -1 reads the current block. The result is UNKNOWN when getBlockInfo has no block
     * entry to return.
     */
    public int getBlockState(final int inBlockNo) {
        int curState = TQconstants.TQ_FILE_STATE_UNKNOWN;
        if (getBlockInfo(inBlockNo) != null) {
            curState = blockInfo.getIval("stat");
        }
        return curState;
    }

    /**
     * An empty name, or one equal to the tag, removes the entry so getName falls back to the tag.
     */
    public void setName(final String inName) {
        if ((inName.length() == 0) || inName.equals(getVal())) {
            removeDict("name");
        } else {
            setVal("name", inName);
        }
    }

    /**
     * Without inForce an existing path is kept. A single trailing separator is removed from any
     * path longer than one character, so "dir/" or "dir\" is stored as "dir", while "/" stays as
     * it is.
     */
    public void setPath(final String inPath, final boolean inForce) {
        if (inForce || (getVal("path").length() == 0)) {
            final int checkLen = inPath.length();
            if (checkLen == 0) {
                removeDict("path");
            } else {
                String thePath = inPath;
                // The replace call only normalizes the character being tested; the stored path
                // keeps its own separators.
                if ((checkLen > 1) && (thePath.replace('\\', '/').charAt(checkLen - 1) == '/')) {
                    thePath = thePath.substring(0, checkLen - 1);
                }
                setVal("path", thePath);
            }
        }
    }

    /**
     * Pushes the recorded date onto the disk file. It then reads the time back, because the file
     * system may store it at a coarser precision, and the later equality test in isHashUpToDate
     * must compare against what was actually stored.
     */
    public boolean setDate(final String inBaseDir) {
        final long date = getDate();
        final File chkFile = new File(getFullName(inBaseDir));
        if ((date > 0) && chkFile.exists()) {
            try {
                if (!chkFile.setLastModified(date)) {
                    return false;
                }
                setVal("date", chkFile.lastModified());
                return true;
            } catch (final Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Moving into PARTIAL from another state sets up a resume entry (manageResume action 1). A
     * file-level move to any other state drops the resume entry and all block data.
     */
    public void setState(final int inState, final String inBaseDir, final boolean inFileOnly) {
        if (inState == TQconstants.TQ_FILE_STATE_PARTIAL) {
            if (getState() != TQconstants.TQ_FILE_STATE_PARTIAL) {
                manageResume(inBaseDir, 1);
            }
        } else if (inFileOnly) {
            manageResume(inBaseDir, 0);
            removeBlockInfo();
        }
        // A file-level mismatch hands this entry to the current hasher's setDictVals with false.
        if (inFileOnly && (inState == TQconstants.TQ_FILE_STATE_MISMATCH)) {
            getHasher().setDictVals(this, false);
        }
        // The top-level "stat" changes for file-level calls, in whole-file mode, and for any
        // PARTIAL state. In block mode the block's own "stat" is also set, which needs blockInfo
        // to be loaded first.
        if (inFileOnly || (blockSize == 0) || (inState == TQconstants.TQ_FILE_STATE_PARTIAL)) {
            setVal("stat", inState);
        }
        if (!inFileOnly && (blockSize > 0)) {
            blockInfo.setVal("stat", inState);
        }
    }

    /**
     * Null or empty URLs are ignored, so an earlier URL is kept.
     */
    public void setHttpURL(final String inHttpUrl) {
        if ((inHttpUrl != null) && (inHttpUrl.length() > 0)) {
            setVal("httpUrl", inHttpUrl);
        }
    }

    /**
     * resumeInfo is cleared too, because getResume reloads block info before the resume entry.
     */
    public void removeBlockInfo() {
        removeDict("block");
        removeDict("blocksize");
        blockSize = 0;
        blockInfo = null;
        resumeInfo = null;
    }

    /**
     * Compares the record with the disk and returns whether it changed. A SERVER_ONLY record or a
     * missing file always counts as changed. For a partial file the resume entry is first
     * refreshed from its .rsm file (action 3), and a change means the recorded resume size is
     * larger than the file on disk. Otherwise a size difference or a missing hash counts.
     */
    public boolean updateFileInfo(final String inBaseDir) {
        boolean infoChanged = false;
        final long actualSize = getActualSize(inBaseDir);
        int curState = getState();
        if ((curState == TQconstants.TQ_FILE_STATE_SERVER_ONLY) || (actualSize == -1)) {
            infoChanged = true;
        } else if (curState == TQconstants.TQ_FILE_STATE_PARTIAL) {
            manageResume("", 3);
            final long resumeSize = resumeInfo.getLval("size");
            infoChanged = resumeSize > actualSize;
        } else {

            infoChanged = (actualSize != getSize()) || (getHash().length() == 0);
        }
        if (infoChanged) {
            // Rehashes whenever the file exists. createHash removes "date", so isHashUpToDate then
            // reports stale until a date is stored again.
            if (actualSize > -1) {
                createHash(inBaseDir, false);
            }
            // Any of these four states becomes SERVER_ONLY, with both hashes removed, when the
            // file is gone, or MISMATCH when it changed. Example: a MATCH file edited to a new
            // size becomes MISMATCH. Other states change only to UNKNOWN, and only when the file
            // is missing.
            if ((curState == TQconstants.TQ_FILE_STATE_MATCH)
                    || (curState == TQconstants.TQ_FILE_STATE_PARTIAL)
                    || (curState == TQconstants.TQ_FILE_STATE_MISMATCH)
                    || (curState == TQconstants.TQ_FILE_STATE_SERVER_ONLY)) {
                if (actualSize == -1) {
                    curState = TQconstants.TQ_FILE_STATE_SERVER_ONLY;
                    removeDict("sha");
                    removeDict("sha256");
                } else {
                    curState = TQconstants.TQ_FILE_STATE_MISMATCH;
                }
            } else if (actualSize == -1) {
                curState = TQconstants.TQ_FILE_STATE_UNKNOWN;
            }
            setState(curState, "", true);
        }
        return infoChanged;
    }

    /**
     * Merges the server's reply into this record. The server block is taken only when both sides
     * use the same block size; getBlockInfo with the server's block number also makes that block
     * the local current one.
     */
    public void checkServerResponse(final String inResumeDir, final TQfile inServerFile, final boolean inDlFlag) {
        final int curState = getState();
        final int newState = inServerFile.getState();
        DictItem srvBlock = null;
        if ((blockSize > 0) && (blockSize == inServerFile.blockSize)) {
            srvBlock = getBlockInfo(inServerFile.blockNumber);
        }
        // No download, or a final answer from the server: adopt its state and keep a single hash
        // on each side.
        if (!inDlFlag
                || (newState == TQconstants.TQ_FILE_STATE_CLIENT_ONLY)
                || (newState == TQconstants.TQ_FILE_STATE_UNKNOWN)
                || (newState == TQconstants.TQ_FILE_STATE_MATCH)) {
            setState(newState, inResumeDir, true);
            String oldSha1 = inServerFile.getHashSha1();
            String oldSha256 = inServerFile.getHashSha256();

            // When the server copy has both hashes, its SHA-256 is dropped and its type set to
            // SHA1.
            if ((oldSha256.length() == 64) && (oldSha1.length() == 40)) {
                inServerFile.removeDict("sha256");
                inServerFile.setHashType(TqHashType.SHA1);
            }

            oldSha1 = getHashSha1();
            oldSha256 = getHashSha256();

            // Locally, a full SHA-256 is kept over SHA-1, and the other value is removed.
            if (oldSha256.length() == 64) {
                setHashType(TqHashType.SHA256);
                setVal("sha256", oldSha256);
                removeDict("sha");
            } else if (oldSha1.length() == 40) {
                setHashType(TqHashType.SHA1);
                setVal("sha", oldSha1);
                removeDict("sha256");
            }
            // A local partial record takes the server's total size.
            if (curState == TQconstants.TQ_FILE_STATE_PARTIAL) {
                setVal("size", inServerFile.getSize());
            }
        } else if (newState == TQconstants.TQ_FILE_STATE_PARTIAL) {
            // The server is mid-transfer: copy its block entry over the matching local block, and
            // mark the local block partial unless the server's block is complete.
            if (srvBlock != null) {
                srvBlock.replace(inServerFile.blockInfo);
                if (inServerFile.getBlockState(-1) != TQconstants.TQ_FILE_STATE_MATCH) {

                    setState(TQconstants.TQ_FILE_STATE_PARTIAL, inResumeDir, false);
                }
            }
        } else {
            // Any other download state: drop local block data and take the server's entries,
            // except that the local path is kept and a name is taken only when none is stored
            // locally. The resume cache is then cleared and the state set to partial at block
            // level.
            removeDict("block");
            final DictItem[] serverInfo = inServerFile.getDictArray();
            for (int ii = 0; ii < serverInfo.length; ii++) {
                final DictItem serverPart = serverInfo[ii];
                final String serverKeyWord = serverInfo[ii].getKey();
                if (serverKeyWord.equalsIgnoreCase("path")) {
                    // the local path is kept
                } else if (serverKeyWord.equalsIgnoreCase("name")) {
                    if (getVal("name").length() == 0) {
                        setName(serverPart.getVal());
                    }
                } else {
                    getDict(serverKeyWord).replace(serverPart);
                }
            }
            resumeInfo = null;
            setState(TQconstants.TQ_FILE_STATE_PARTIAL, inResumeDir, false);
        }
    }

    /**
     * A missing file returns false and leaves stored hashes untouched. The provisional type is
     * fixed to SHA256 here.
     */
    public boolean createHash(final String inBaseDir, final boolean inAddDate) {
        if (getActualSize(inBaseDir) == -1) {
            return false;
        }
        switch (hashType) {
        case SHA1:
            return createHashSha1(inBaseDir, inAddDate);
        case SHA256:
            return createHashSha256(inBaseDir, inAddDate);
        case SHA1_SHA256:
            return createHashSha1(inBaseDir, inAddDate) && createHashSha256(inBaseDir, inAddDate);
        default:
            setHashType(TqHashType.SHA256);
            return createHashSha256(inBaseDir, inAddDate);
        }
    }

    /**
     * Resets the hasher and hashes the whole file (action 0, end -1 means the file length), then
     * writes the digest into this entry. The date is stored only when inAddDate is set and hashing
     * succeeded; in every other case it is removed. The elapsed time goes into sha256LapTimeMSecs.
     */
    private boolean createHashSha256(final String inBaseDir, final boolean inAddDate) {
        final long startTime = System.currentTimeMillis();
        sha256LapTimeMSecs = 0;
        initHashSha256(null);
        final boolean genOK = genHashSha256(inBaseDir, 0, -1);
        getHasherSha256().setDictVals(this, true);
        if (inAddDate && genOK) {
            setVal("date", new File(getFullName(inBaseDir)).lastModified());
        } else {
            removeDict("date");
        }
        final long endTime = System.currentTimeMillis();
        sha256LapTimeMSecs = endTime - startTime;
        return genOK;
    }

    /**
     * Same steps as createHashSha256 with the SHA-1 hasher, timed into shaLapTimeMSecs.
     */
    private boolean createHashSha1(final String inBaseDir, final boolean inAddDate) {
        final long startTime = System.currentTimeMillis();
        shaLapTimeMSecs = 0;
        initHashSha1(null);
        final boolean genOK = genHashSha1(inBaseDir, 0, -1);
        getHasherSha1().setDictVals(this, true);
        if (inAddDate && genOK) {
            setVal("date", new File(getFullName(inBaseDir)).lastModified());
        } else {
            removeDict("date");
        }
        final long endTime = System.currentTimeMillis();
        shaLapTimeMSecs = endTime - startTime;
        return genOK;
    }

    /**
     * Prepares the hasher or hashers for hashType, reusing inFile's digest where initHashSha1 or
     * initHashSha256 allow it. The provisional type prepares SHA-256 only.
     */
    public void initHash(final TQfile inFile) {
        switch (hashType) {
        case SHA1:
            TQconstants.debug(TQconstants.TQ_DEBUG_1, "initHasher for SHA-1");
            initHashSha1(inFile);
            break;
        case SHA256:
            TQconstants.debug(TQconstants.TQ_DEBUG_1, "initHasher for SHA-256 inFile");
            initHashSha256(inFile);
            break;
        case SHA1_SHA256:
            TQconstants.debug(TQconstants.TQ_DEBUG_1, "initHasher both hashers for SHA-1 and SHA-256");
            initHashSha1(inFile);
            initHashSha256(inFile);
            break;
        default:
            TQconstants.debug(TQconstants.TQ_DEBUG_1, "initHasher for SHA-256 for prefrered type.");
            initHashSha256(inFile);
        }
    }

    /**
     * Reuses inFile's hasher object only when all of these hold: inFile's last check passed, it
     * has hashed more bytes than ours, it has the same tag, and it stores the same SHA-1.
     * Otherwise our own hasher is reset to empty. The assignment shares the object rather than
     * copying its state.
     */
    private void initHashSha1(final TQfile inFile) {
        if ((inFile == null)
                || !inFile.hashOK
                || (getHasherSha1().getByteCount() >= inFile.getHasherSha1().getByteCount())
                || !getVal().equals(inFile.getVal())
                || !checkHashSha1(inFile)) {
            getHasherSha1().reset();
            hashOK = true;
        } else {
            hasherSha1 = inFile.hasherSha1;
        }
        hashOK = true;
    }

    /**
     * Same rule as initHashSha1, applied to the SHA-256 hasher and stored value.
     */
    private void initHashSha256(final TQfile inFile) {
        if ((inFile == null)
                || !inFile.hashOK
                || (getHasherSha256().getByteCount() >= inFile.getHasherSha256().getByteCount())
                || !getVal().equals(inFile.getVal())
                || !checkHashSha256(inFile)) {
            getHasherSha256().reset();
            hashOK = true;
        } else {
            hasherSha256 = inFile.hasherSha256;
        }
        hashOK = true;
    }

    /**
     * inAction meanings: 0 hashes plainly; 1 and 2 first catch up to the resume size; 1 then
     * stores the result in the resume entry; 2 checks the final digest against this entry's hash;
     * 3 checks against a snapshot of the resume entry. inEndSize -1 means hash to the current file
     * length.
     */
    public boolean genHash(final String inBaseDir, final int inAction, final long inEndSize) {
        switch (hashType) {
        case SHA1:
            return genHashSha1(inBaseDir, inAction, inEndSize);
        case SHA256:
            return genHashSha256(inBaseDir, inAction, inEndSize);
        case SHA1_SHA256:
            return genHashSha1(inBaseDir, inAction, inEndSize) && genHashSha256(inBaseDir, inAction, inEndSize);
        default: {
            if (getHashSha256().length() == 64) {
                setHashType(TqHashType.SHA256);
                return genHashSha256(inBaseDir, inAction, inEndSize);
            } else if (getHashSha1().length() == 40) {
                setHashType(TqHashType.SHA1);
                return genHashSha1(inBaseDir, inAction, inEndSize);
            } else {
                return genHashSha256(inBaseDir, inAction, inEndSize);
            }
        }

        }
    }

    /**
     * Checks quitting and hashOK once before taking the lock and again inside it, because another
     * thread may change either while this one waits. Action 1 treats a cancel as nothing to do and
     * returns true.
     */
    private boolean genHashSha1(final String inBaseDir, final int inAction, long inEndSize) {

        if ((inAction == 1) && quitting) {
            return true;
        }

        if (!hashOK) {
            return false;
        }

        hasherSha1 = getHasherSha1();
        synchronized (this) {
            if ((inAction == 1) && quitting) {
                return true;
            }

            if (!hashOK) {
                return false;
            }
            quitting = false;

            // Catch-up step: if the resume entry records more bytes than the hasher holds, a
            // nested action 3 call hashes up to that size and compares the result with the resume
            // digest. For example, with resume size 5000 and a fresh hasher, bytes 0 to 5000 are
            // hashed and checked, then this call carries on from 5000.
            if ((inAction == 1) || (inAction == 2)) {
                final long resumeSize = getResume().getLval("size");
                if ((resumeSize > hasherSha1.getByteCount()) && !genHashSha1(inBaseDir, 3, resumeSize)) {

                    return false;
                }
            }
            long fileHashSize = hasherSha1.getByteCount();
            // Snapshot of the resume entry taken before hashing, for the action 3 comparison.
            final DictItem oldHashInfo = (inAction == 3) ? getResume().copy() : null;
            final File chkFile = new File(getFullName(inBaseDir));
            if (inEndSize == -1) {
                inEndSize = chkFile.length();
                hashOK = inEndSize > -1;
            }
            if (inEndSize > fileHashSize) {
                TQconstants.debug(TQconstants.TQ_DEBUG_2, "Info1(TQfile) genHash SHA-1: action=" + inAction + " " + fileHashSize + " to " + inEndSize + "  for: " + getVal());
                try {
                    final BufferedInputStream fileIStream = new BufferedInputStream(new FileInputStream(chkFile));
                    int fileBufferSize = TQconstants.TQ_FILE_BUFFER_SIZE;
                    final byte[] streamBuf = new byte[fileBufferSize];
                    int readByteCount = 0;

                    int ii = 0;
                    // skip may move fewer bytes than asked, so it repeats in steps of at most
                    // 200000000 bytes, giving up after 1000 tries.
                    for (long skipped = 0; (skipped < fileHashSize) && (ii < 1000); ii++) {
                        skipped += fileIStream.skip(Math.min(200000000, fileHashSize - skipped));
                    }
                    while (!quitting && (fileHashSize < inEndSize)) {
                        // The last read is cut down to the bytes left, so hashing stops exactly at
                        // inEndSize.
                        if ((inEndSize - fileHashSize) <= fileBufferSize) {
                            fileBufferSize = (int) (inEndSize - fileHashSize);
                        }

                        readByteCount = fileIStream.read(streamBuf, 0, fileBufferSize);

                        // End of file before inEndSize sets quitting, so the loop ends and the
                        // call returns false.
                        if (readByteCount < 0) {
                            TQconstants.println("Error16(TQfile) can't gen hash for " + getVal()
                                    + ": action=" + inAction + " at " + fileHashSize + " rsmSize=" + getResume().getLval("size"));
                            quitting = true;
                        } else {
                            hasherSha1.update(streamBuf, readByteCount);
                            fileHashSize += readByteCount;
                        }
                    }
                    fileIStream.close();
                    // Action 1 copies the hasher's state into the resume entry and deletes any
                    // .rsm file (manageResume action 2).
                    if (inAction == 1) {
                        hashOK = (manageResume("", 2) == TQconstants.TQ_OK);
                    }
                } catch (final IOException e) {
                    TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error1(TQfile): " + e);
                    hashOK = false;
                }
            }
            if (quitting) {
                return false;
            } else if ((inAction == 2) && hashOK) {
                hashOK = hasherSha1.checkHashValue(this);

                if (!hashOK) {
                    hasherSha1.setDictVals(this, false);
                }

            } else if ((inAction == 3) && hashOK) {
                hashOK = hasherSha1.checkHashValue(oldHashInfo);
            }

            if (!hashOK && (inEndSize > 0)) {
                TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error2(TQfile) bad SHA-1 hash: action=" + inAction + " at " + fileHashSize + " rsmSize=" + getResume().getLval("size") + "  for: " + getVal());
            }
            return hashOK;
        }
    }

    /**
     * Same steps as genHashSha1, with the SHA-256 hasher and its own buffer size.
     */
    private boolean genHashSha256(final String inBaseDir, final int inAction, long inEndSize) {

        if ((inAction == 1) && quitting) {
            return true;
        }

        if (!hashOK) {
            return false;
        }

        hasherSha256 = getHasherSha256();
        synchronized (this) {
            if ((inAction == 1) && quitting) {
                return true;
            }

            if (!hashOK) {
                return false;
            }
            quitting = false;

            if ((inAction == 1) || (inAction == 2)) {

                final long resumeSize = getResume().getLval("size");
                if ((resumeSize > hasherSha256.getByteCount()) && !genHashSha256(inBaseDir, 3, resumeSize)) {

                    return false;
                }
            }
            long fileHashSize = hasherSha256.getByteCount();
            final DictItem oldHashInfo = (inAction == 3) ? getResume().copy() : null;
            final File chkFile = new File(getFullName(inBaseDir));
            if (inEndSize == -1) {
                inEndSize = chkFile.length();
                hashOK = inEndSize > -1;
            }
            if (inEndSize > fileHashSize) {
                TQconstants.debug(TQconstants.TQ_DEBUG_2, "Info1(TQfile) genHashSha256: action=" + inAction + " " + fileHashSize + " to " + inEndSize + "  for: " + getVal());
                try {
                    final BufferedInputStream fileIStream = new BufferedInputStream(new FileInputStream(chkFile));
                    int fileBufferSize = TQconstants.TQ_FILE_SHA256_BUFFER_SIZE;
                    final byte[] streamBuf = new byte[fileBufferSize];
                    int readByteCount = 0;

                    int ii = 0;
                    for (long skipped = 0; (skipped < fileHashSize) && (ii < 1000); ii++) {
                        skipped += fileIStream.skip(Math.min(200000000, fileHashSize - skipped));
                    }
                    while (!quitting && (fileHashSize < inEndSize)) {
                        if ((inEndSize - fileHashSize) <= fileBufferSize) {
                            fileBufferSize = (int) (inEndSize - fileHashSize);
                        }

                        readByteCount = fileIStream.read(streamBuf, 0, fileBufferSize);

                        if (readByteCount < 0) {
                            TQconstants.println("Error17(TQfile) can't gen SHA-256 hash for " + getVal()
                                    + ": action=" + inAction + " at " + fileHashSize + " rsmSize=" + getResume().getLval("size"));
                            quitting = true;

                        } else {
                            hasherSha256.update(streamBuf, readByteCount);
                            fileHashSize += readByteCount;
                        }
                    }
                    fileIStream.close();
                    if (inAction == 1) {
                        hashOK = (manageResume("", 2) == TQconstants.TQ_OK);
                    }
                } catch (final IOException e) {
                    TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error1(TQfile): " + e);
                    hashOK = false;
                }
            }

            if (quitting) {
                return false;
            } else if ((inAction == 2) && hashOK) {
                hashOK = hasherSha256.checkHashValue(this);

                if (!hashOK) {
                    hasherSha256.setDictVals(this, false);
                }

            } else if ((inAction == 3) && hashOK) {
                hashOK = hasherSha256.checkHashValue(oldHashInfo);
            }

            if (!hashOK && (inEndSize > 0)) {
                TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error2(TQfile) bad SHA256 hash: action=" + inAction + " at " + fileHashSize + " rsmSize=" + getResume().getLval("size") + "  for: " + getVal());
            }
            return hashOK;
        }
    }

    /**
     * Loads block info first so blockSize and the current block are known, then caches the
     * "resume" entry.
     */
    private DictItem getResume() {
        if (resumeInfo == null) {
            getBlockInfo(-1);
            resumeInfo = getDict("resume");
        }
        return resumeInfo;
    }

    /**
     * Picks the hasher for the current type. SHA1_SHA256 goes through the default branch, where
     * SHA-256 is chosen unless only a 40-character SHA-1 is stored; hashType is fixed to the
     * choice.
     */
    private TqHasherInterface getHasher() {
        switch (hashType) {
        case SHA1:
            return getHasherSha1();
        case SHA256:
            return getHasherSha256();
        default: {
            if (getHashSha256().length() == 64) {
                setHashType(TqHashType.SHA256);
                return getHasherSha256();
            } else if (getHashSha1().length() == 40) {
                setHashType(TqHashType.SHA1);
                return getHasherSha1();
            } else {
                setHashType(TqHashType.SHA256);
                return getHasherSha256();
            }
        }
        }
    }

    private TqHashSha1CryptoLite getHasherSha1() {
        if (hasherSha1 == null) {
            hasherSha1 = new TqHashSha1CryptoLite();
        }
        return hasherSha1;
    }

    private TqHashSha256 getHasherSha256() {
        if (hasherSha256 == null) {
            hasherSha256 = new TqHashSha256();
        }
        return hasherSha256;
    }

    /**
     * Reads blockSize from "blockSize" while it is still zero. A block number of 0 or more selects
     * that item from the "block" list. With -1, the current block is kept, or the single "block"
     * entry is used, given value "0" when it has none. blockNumber is parsed from the chosen
     * entry. Returns null when block mode is off and no block was loaded before.
     */
    public DictItem getBlockInfo(final int inBlockNo) {
        if (blockSize == 0) {
            blockSize = getLval("blockSize");
        }
        if (blockSize > 0) {
            if (inBlockNo >= 0) {
                blockInfo = getList("block").getItem(String.valueOf(inBlockNo));
            } else if (blockInfo == null) {
                blockInfo = getDict("block");
                if (blockInfo.getVal().length() == 0) {
                    blockInfo.setVal("0");
                }
            }
            blockNumber = DictItem.toInt(blockInfo.getVal());
        }
        return blockInfo;
    }

    /**
     * inAction 0 drops the resume entry, 1 starts one, 2 stores the hasher state in it, 3 merges
     * progress from the .rsm file, and 4 stores the hasher state and writes the .rsm file. With
     * resume files on, 0, 1 and 2 delete any .rsm file. Returns TQ_OK, or TQ_ERROR_CANT_WRITE when
     * action 4 cannot save.
     */
    private int manageResume(final String inResumeDir, final int inAction) {
        int retVal = TQconstants.TQ_OK;
        String resumeName = getResume().getVal();

        // A .rsm name is made only when resume files are on, for actions 0 to 2, with a directory
        // given and no name yet: the first 8 characters of the hash plus ".rsm". A hash starting
        // "a1b2c3d4" gives "<dir>/a1b2c3d4.rsm".
        if (TQconstants.useResumeFile && (inAction < 3) && (inResumeDir.length() > 0) && (resumeName.length() == 0)) {
            // padded so that at least 8 characters are available for the name
            resumeName = getHash() + "12345678";
            resumeName = inResumeDir + File.separatorChar + resumeName.substring(0, 8) + ".rsm";
            resumeInfo.setVal(resumeName);
        }
        // Action 0 clears the cache, but resumeName still holds the .rsm name for the delete
        // below.
        if (inAction == 0) {
            resumeInfo = null;
            removeDict("resume");
        } else if ((inAction == 2) || (inAction == 4)) {
            getHasher().setDictVals(resumeInfo, true);
        }
        if (TQconstants.useResumeFile) {
            DictFile resumeFile;
            switch (inAction) {
            case 0:
            case 1:
            case 2:
                if (resumeName.length() > 0) {
                    new File(resumeName).delete();
                }
                break;
            // Adopts the file's size and hash only when it records more progress than the
            // in-memory entry.
            case 3:
                resumeFile = new DictFile(resumeName);
                resumeFile.load();
                if (resumeFile.getLval("size") > resumeInfo.getLval("size")) {
                    resumeInfo.setVal("size", resumeFile.getLval("size"));
                    if (resumeFile.getVal("sha").length() > 0) {
                        resumeInfo.setVal("sha", resumeFile.getVal("sha"));
                    } else {
                        resumeInfo.setVal("sha256", resumeFile.getVal("sha256"));
                    }
                }
                break;
            case 4:
                resumeFile = new DictFile(resumeInfo);
                resumeFile.setFileName(resumeName);
                if (resumeName.length() > 0) {
                    if (!resumeFile.save()) {
                        retVal = TQconstants.TQ_ERROR_CANT_WRITE;
                        TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error3(TQfile): Can't write resume file " + resumeName);
                    }
                } else {
                    TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error4(TQfile): Can't write resume file-no name");
                }
                break;
            default:
                break;
            }
        }
        return retVal;
    }

    /**
     * Creates the parent directory of the full name. A directory that exists after a failed mkdirs
     * still counts as success.
     */
    public boolean makeDir(final String inBaseDir) {
        boolean retVal = true;
        final String makeFile = getFullName(inBaseDir);
        final int lastPos = makeFile.lastIndexOf(File.separatorChar);
        if (lastPos >= 0) {
            final File makePath = new File(makeFile.substring(0, lastPos));
            if (!makePath.exists() && !makePath.mkdirs() && !makePath.exists()) {
                retVal = false;
                TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error5(TQfile): Can't create dir: " + makePath);
            }
        }
        return retVal;
    }

    /**
     * Copies the file from its stored path (empty when unset) to the same name under inBaseDir. A
     * missing or unreadable source is only logged, and the result stays true.
     */
    public boolean copyFileToDiffDir(final String inBaseDir) {
        boolean retVal = true;
        InputStream inStream = null;
        OutputStream outStream = null;
        int length;

        final String srcFilename = getPath("") + File.separatorChar + getName();
        final String dstFilename = inBaseDir + File.separatorChar + getName();

        try {

            final File file1 = new File(srcFilename);
            final File file2 = new File(dstFilename);

            if (file1.exists() && file1.canRead()) {
                file2.getParentFile().mkdirs();
                file2.createNewFile();
                inStream = new FileInputStream(file1);
                outStream = new FileOutputStream(file2);

                final byte[] buffer = new byte[1024];
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }

                if (inStream != null) {
                    inStream.close();
                }

                if (outStream != null) {
                    outStream.close();
                }

                TQconstants.debug(TQconstants.TQ_DEBUG_1, "File Copied..");
            } else {
                TQconstants.debug(TQconstants.TQ_DEBUG_1, "File '" + srcFilename + "' can not be read to copy to '" + dstFilename + "'");
            }
        } catch (final IOException e) {
            e.printStackTrace();
            retVal = false;
        }
        return retVal;
    }

    /**
     * Receives bytes from inIStream into the file at disk offset floorSize until ceilingSize. In
     * whole-file mode floorSize is the hasher's byte count, so writing resumes where the digest
     * stopped. Returns a TQconstants code and sets the record's state from it.
     */
    public int streamToFile(final InputStream inIStream, final String inBaseDir,
            final TQconnection inMonitor, final TQsecureSignerExtension inSigner, final boolean inSetDate) {
        isRunning = true;
        quitting = false;
        int rcvRC = TQconstants.TQ_OK;
        final String fullFileName = getFullName(inBaseDir);
        RandomAccessFile targetFile = null;
        long lastMonitorTime = System.currentTimeMillis();
        long lastSaveTime = lastMonitorTime;
        long monitorBytes = 0;
        int fileBufferSize = TQconstants.TQ_FILE_BUFFER_SIZE;
        final byte[] streamBuf = new byte[fileBufferSize];
        int readByteCount = 0;
        final TqHasherInterface hasher = getHasher();
        long curSize;
        long floorSize = hasher.getByteCount();
        long ceilingSize = getSize();
        transferSize = 0;
        final boolean doSecureExchange = ((inSigner != null) && inSigner.doSecureExchange());
        // On the server side of a secure exchange the digest is neither built nor checked.
        final boolean skipHashCheck = (TQconstants.runOnServer && doSecureExchange);

        boolean foundWinBug = false;
        // Block mode writes only the current block, starting from its saved "bsize" when that is
        // past the block start. With blockSize 1000, block 3, size 3500 and bsize 3200, bytes 3200
        // to 3500 are written.
        if (blockSize > 0) {
            curSize = ceilingSize;
            floorSize = Math.max(blockSize * blockNumber, blockInfo.getLval("bsize"));
            ceilingSize = Math.min(blockSize * (blockNumber + 1), curSize);
        }
        // Only the first three blocks create the directory (trying twice) and remove a disk file
        // larger than the expected size.
        if (blockNumber <= 2) {
            if (!makeDir(inBaseDir) && !makeDir(inBaseDir)) {
                rcvRC = TQconstants.TQ_ERROR_CANT_CREATE_DIR;
            } else if (getActualSize(inBaseDir) > getSize()) {
                updateAfterDelete = false;
                if (!delete(inBaseDir)) {
                    rcvRC = TQconstants.TQ_ERROR_CANT_WRITE;
                    TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error6(TQfile): Can't delete: " + fullFileName);
                }
                updateAfterDelete = true;
            }
        }
        if (rcvRC == TQconstants.TQ_OK) {
            try {
                targetFile = new RandomAccessFile(fullFileName, "rw");
                targetFile.seek(floorSize);
            } catch (final IOException e) {
                rcvRC = TQconstants.TQ_ERROR_CANT_WRITE;

                TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error7(TQfile): " + e);
            }
        }
        while ((floorSize < ceilingSize) && (rcvRC == TQconstants.TQ_OK)) {
            if ((ceilingSize - floorSize) <= fileBufferSize) {
                fileBufferSize = (int) (ceilingSize - floorSize);
            }

            try {
                // An IOException becomes 0 and any other exception becomes -9; both end the loop
                // as a lost connection.
                readByteCount = inIStream.read(streamBuf, 0, fileBufferSize);
            } catch (final IOException e) {
                readByteCount = 0;
            } catch (final Exception e) {
                readByteCount = -9;
            }

            if (TQconstants.TQ_SERVER_WRITE_DELAY > 0) {
                try {
                    Thread.sleep(TQconstants.TQ_SERVER_WRITE_DELAY);
                } catch (final Exception e) {
                }
            }

            if (readByteCount <= 0) {
                rcvRC = TQconstants.TQ_ERROR_CONNECTION_LOST;
                // Flags a negative read on Windows that was not a cancel. The progress report
                // below then backs out this call's bytes.
                foundWinBug = (readByteCount < 0) && !quitting
                        && (File.separatorChar == '\\');
                TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error8(TQfile): Read error - curSize=" + floorSize + "  readSize=" + readByteCount
                        + "  block#=" + blockNumber + " backup=" + foundWinBug);
            } else {

                if (inSigner != null) {
                    inSigner.decodeContent(streamBuf, readByteCount);
                }
                try {
                    targetFile.write(streamBuf, 0, readByteCount);
                    floorSize += readByteCount;
                    transferSize += readByteCount;
                    monitorBytes += readByteCount;
                    // Whole-file mode feeds the digest as bytes are written, so the final check
                    // needs no re-read.
                    if ((blockSize == 0) && !skipHashCheck) {
                        hasher.update(streamBuf, readByteCount);
                    }
                } catch (final IOException e) {
                    rcvRC = TQconstants.TQ_ERROR_CANT_WRITE;
                    TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error9(TQfile): " + fullFileName + "  " + e);
                }
                final long currentTime = System.currentTimeMillis();
                if ((inMonitor != null) && (currentTime >= (lastMonitorTime + TQconstants.TQ_FILE_MONITOR_INTERVAL))) {
                    inMonitor.monitor(TQconstants.TQ_RUN_STATE_FILE_BYTES, monitorBytes);
                    lastMonitorTime = currentTime;
                    monitorBytes = 0;
                }
                // Outside a secure exchange, progress is saved at most once per
                // TQ_FILE_SAVE_INTERVAL: the hasher state to the .rsm file, or the block's
                // "bsize".
                if (!doSecureExchange && (currentTime > (lastSaveTime + TQconstants.TQ_FILE_SAVE_INTERVAL))) {
                    lastSaveTime = currentTime;
                    if (blockSize == 0) {
                        rcvRC = manageResume("", 4);
                    } else {
                        blockInfo.setVal("bsize", floorSize);
                    }
                }
            }
            if (quitting) {
                rcvRC = TQconstants.TQ_USER_CANCEL;
            }
        }
        if ((inMonitor != null) && (monitorBytes != 0)) {
            // When the bytes are not being kept, the final report subtracts this call's
            // transferSize so the monitor's running total drops back.
            if (foundWinBug || (doSecureExchange && (rcvRC != TQconstants.TQ_OK))) {
                floorSize -= transferSize;
                monitorBytes -= transferSize;

            }
            inMonitor.monitor(TQconstants.TQ_RUN_STATE_FILE_BYTES, monitorBytes);
        }
        if (targetFile != null) {
            try {
                targetFile.close();
            } catch (final IOException e) {
                rcvRC = TQconstants.TQ_ERROR_CANT_WRITE;
                TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error10(TQfile): " + e);
            }
        }
        if (quitting) {
            rcvRC = TQconstants.TQ_USER_CANCEL;
        } else if ((rcvRC == TQconstants.TQ_OK) && (!skipHashCheck) && (blockSize == 0) && !hasher.checkHashValue(this)) {
            rcvRC = TQconstants.TQ_ERROR_BAD_HASH;
        }
        if (rcvRC == TQconstants.TQ_OK) {
            setState(TQconstants.TQ_FILE_STATE_MATCH, "", (blockSize == 0));
            if (blockSize == 0) {
                if (inSetDate) {
                    setDate(inBaseDir);
                }
            }
        } else if (rcvRC == TQconstants.TQ_ERROR_BAD_HASH) {
            setState(TQconstants.TQ_FILE_STATE_MISMATCH, "", true);

            TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error11(TQfile): Bad file hash - " + getVal());
        } else if (!doSecureExchange) {
            if (blockSize == 0) {
                manageResume("", 2);
            } else if (!TQconstants.runOnServer) {
                blockInfo.setVal("bsize", floorSize);
            }
        }
        isRunning = false;

        return rcvRC;
    }

    /**
     * Sends the file from floorSize to ceilingSize: one block in block mode, or from the resume
     * size for a partial file. Returns a TQconstants code.
     */
    public int fileToStream(final OutputStream inOStream, final String inBaseDir,
            final TQconnection inMonitor, final TQsecureSignerExtension inSigner) {
        isRunning = true;
        quitting = false;
        int sendRC = TQconstants.TQ_OK;
        final String fullFileName = getFullName(inBaseDir);
        BufferedInputStream sourceFile = null;
        try {
            sourceFile = new BufferedInputStream(new FileInputStream(fullFileName));
        } catch (final IOException e) {
            sendRC = TQconstants.TQ_ERROR_CANT_OPEN_FILE;
            TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error12(TQfile): " + e);
        }
        long lastMonitorTime = System.currentTimeMillis();
        long monitorBytes = 0;
        int fileBufferSize = TQconstants.TQ_FILE_BUFFER_SIZE;
        final byte[] streamBuf = new byte[fileBufferSize];
        int readByteCount = 0;
        long floorSize = 0;
        long ceilingSize = getSize();
        transferSize = 0;
        // blockInfo must already be loaded in block mode; getState, which runs only in the else
        // branch, does that for whole-file partials.
        if (blockSize > 0) {
            floorSize = Math.max(blockSize * blockNumber, blockInfo.getLval("bsize"));
            ceilingSize = Math.min(blockSize * (blockNumber + 1), ceilingSize);
        } else if (getState() == TQconstants.TQ_FILE_STATE_PARTIAL) {
            floorSize = getResume().getLval("size");
        }

        if (sendRC == TQconstants.TQ_OK) {
            try {
                int ii = 0;
                for (long skipped = 0; (skipped < floorSize) && (ii < 1000); ii++) {
                    skipped += sourceFile.skip(Math.min(200000000, floorSize - skipped));
                }
                while ((floorSize < ceilingSize) && (sendRC == TQconstants.TQ_OK)) {
                    if ((ceilingSize - floorSize) <= fileBufferSize) {
                        fileBufferSize = (int) (ceilingSize - floorSize);
                    }

                    // Preset before every read, so the catch can tell a failed read (value still
                    // -9) from a failed write to the stream.
                    readByteCount = -9;
                    readByteCount = sourceFile.read(streamBuf, 0, fileBufferSize);

                    if (TQconstants.TQ_SERVER_WRITE_DELAY > 0) {
                        try {
                            Thread.sleep(TQconstants.TQ_SERVER_WRITE_DELAY);
                        } catch (final Exception e) {
                        }
                    }

                    if (readByteCount <= 0) {
                        sendRC = TQconstants.TQ_ERROR_CANT_READ;

                        TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error13(TQfile): Can't read file " + fullFileName);
                    } else {
                        if (inSigner != null) {
                            inSigner.encodeContent(streamBuf, readByteCount);
                        }
                        inOStream.write(streamBuf, 0, readByteCount);
                        floorSize += readByteCount;
                        transferSize += readByteCount;
                        monitorBytes += readByteCount;
                        if (quitting) {
                            sendRC = TQconstants.TQ_USER_CANCEL;
                        }
                        if (inMonitor != null) {
                            final long currentTime = System.currentTimeMillis();

                            if (currentTime >= (lastMonitorTime + TQconstants.TQ_FILE_MONITOR_INTERVAL)) {
                                inMonitor.monitor(TQconstants.TQ_RUN_STATE_FILE_BYTES, monitorBytes);
                                lastMonitorTime = currentTime;
                                monitorBytes = 0;
                            }
                        }
                    }
                }
                inOStream.flush();
            } catch (final IOException e) {
                TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error14(TQfile): " + e);
                if (quitting) {
                    sendRC = TQconstants.TQ_USER_CANCEL;
                } else if (readByteCount == -9) {
                    sendRC = TQconstants.TQ_ERROR_CANT_READ;

                    TQconstants.debug(TQconstants.TQ_DEBUG_1, "Error15(TQfile): Can't read file " + fullFileName);
                } else {
                    sendRC = TQconstants.TQ_ERROR_CONNECTION_LOST;
                }
            }
            if ((inMonitor != null) && (monitorBytes > 0)) {
                inMonitor.monitor(TQconstants.TQ_RUN_STATE_FILE_BYTES, monitorBytes);
            }
            try {
                sourceFile.close();
            } catch (final IOException e) {
            }
        }
        isRunning = false;
        return sendRC;
    }

    public TqHashType getHashType() {
        return hashType;
    }

    public void setHashType(final TqHashType hashType) {
        this.hashType = hashType;
    }

    /**
     * Returns the cached entry as it stands, without loading; it is null until getResume or
     * getState has run.
     */
    public DictItem getResumeInfo() {
        return resumeInfo;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public DictItem getBlockInfo() {
        return blockInfo;
    }

}
