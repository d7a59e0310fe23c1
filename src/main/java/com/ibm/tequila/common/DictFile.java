package com.ibm.tequila.common;

import com.ibm.tequila.security.TqHashSha1CryptoLite;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the class to manipulate a parameter file in Tequila.<br> It inherits from
 * DictItem for most of the function.
 *  
 *********************************************************************************************/

public class DictFile extends DictItem
{
    static String copyright() { return "\r\n\r\n(c) Copyright Sample Works 1998-2016.\r\n\r\n"; }

    private String         fileName        = "";
    private String         errorMsg        = "";
    private String         backupExt       = null;
    private long           fileTime        = 0;
    private String         endValue        = "";
    private char           sepChar         = '=';
    private TqHashSha1CryptoLite dictHash        = null;
    
    private static volatile boolean  isGlobalLock;
    
    /**
     * Constructor - member values are set by code calling this class
     */
    public DictFile()
    {
        super("DictFile","");
    }

    /**
     * Constructor - set file name
     * 
     * @param inFile  The file to be processed.
     */
    public DictFile(String inFile)
    {
        super("DictFile","");
        fileName    = inFile;
    }
    
    /**
     * Constructor - copy from an existing item
     * 
     * @param inItem
     */
    public DictFile(DictItem inItem)
    {
        super(inItem);
    }

    /**
     * Return the file name.
     * @return String
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * Set the file to be processed.
     * 
     * @param inFile
     */
    public void setFileName(String inFile)
    {
        fileName = inFile;
    }
    
    /**
     * Set extension for backup file.
     * 
     * @param inExtension
     */
    public void setBackupExt(String inExtension)
    {
        backupExt = inExtension;
    }

    /**
     * Set the character separating a name from its value.
     * 
     * @param inChar
     */
    public void setSeparator(char inChar)
    {
        sepChar = inChar;
    }
    
    /**
     * Set the files time stamp so it doesn't look modified.
     */
    public void resetTimeCheck()
    {
        fileTime = new File(fileName).lastModified();
    }

    /**
     * This the the public entry to load which takes in the fileName
     * opens the file by stream and processes the lines. Returns true
     * when no error.
     */
    public synchronized boolean load()
    {
        boolean       retCode  = true;
        boolean       opening  = true;

        // Holds the class-wide lock while reading, so a save from any other instance cannot
        // rewrite the file mid-read.
        waitOnLock(true);
        
        try
        {
            InputStream inStream  = new FileInputStream(fileName);
            // The stream overload reports failures through its return code rather than an
            // IOException. An exception while opening is therefore raised by the FileInputStream
            // constructor.
            retCode  = load(new BufferedInputStream(inStream, 2048), false);
            opening  = false;
            inStream.close();
            
            // Records the file time only after a clean load, so that newerFileExists compares
            // against the version actually read.
            if (retCode)
              resetTimeCheck();
        }
        catch (IOException e)
        {
            if (opening)
            {
                errorMsg = "  Error opening ";
                retCode  = false;
            }
            else
            {
                errorMsg = "  Error closing ";
                retCode  = false;
            }
        }
        finally
        {
            waitOnLock(false);
        }

        if (retCode)
        {
            errorMsg  = "";
        }
        else
        {
            errorMsg += fileName;
        }
        
        return retCode;
    }

    /**
     * This is the public entry to load from a stream.
     * It reads in from buffer and loads paths.
     * Returns true when no error.
     */
    public boolean load(InputStream inStream, boolean doHash)
    {
        if (doHash)
          getDictHash().reset();
        
        byte[][] loadBuf = new byte[1][];
        // The hash is passed only when doHash is set. The reset above has already created it
        // through getDictHash, so it is never null here.
        int           rc      = loadItems(inStream, loadBuf, null, sepChar, doHash ? dictHash : null);
        
        if (loadBuf[0] != null)
        {
            StringBuffer endBuf = new StringBuffer();
            int     ii     = 5;

            // Reads the value of a "!end" line: the bytes "!end" plus the separator fill indexes 0
            // to 4, so the value starts at index 5 and runs to the newline. For example,
            // "!end=42\n" gives "42".
            while(loadBuf[0][ii] != '\n')
            {
                endBuf.append((char)loadBuf[0][ii++]);
            }
            endValue = endBuf.toString();
        }
        
        // The result is 0 on success. Codes 1 and 2 get a specific message, and any other nonzero
        // code keeps the previous message.
        if (rc == 1)
        {
            errorMsg = "  Error reading stream ";
        }
        else if (rc == 2)
        {
            errorMsg = "  Error - out of memory reading stream ";
        }
        
        return (rc == 0);
    }

    /**
     * Check if new file has arrived by comparing the file's time
     * stamp to the time stamp retrieved at open.
     */
    public synchronized boolean newerFileExists()
    {
        // A zero time means nothing has been loaded or reset yet, so any file counts as new.
        // File.lastModified also returns 0 for a missing file.
        if (fileTime == 0)
          return true;
        
        return (new File(fileName).lastModified() > fileTime);
    }

    /**
     * Writes out the dictionary to disk. Returns true
     * when no error occurs.
     */
    public synchronized boolean save()
    {
        boolean   retCode  = true;
        boolean   opening  = true;
        // With a backup extension the data is written beside the target first, for example
        // "app.ini" plus ".bak" gives "app.ini.bak". It is then moved over the real file.
        String saveName = (backupExt == null ? fileName : fileName+backupExt);
        
        waitOnLock(true);
        
        try
        {
            OutputStream       outStream  = new FileOutputStream(saveName);
            BufferedOutputStream bufWriter  = new BufferedOutputStream(outStream, 2048);
            retCode  = save(bufWriter, false);
            opening  = false;
            bufWriter.close();
        }
        catch (IOException e)
        {
            if (opening)
            {
                errorMsg = "  Error saving ";
                retCode  = false;
            }
            else
            {
                errorMsg = "  Error closing ";
                retCode  = false;
            }
        }
        finally
        {
            waitOnLock(false);
        }

        if (retCode)
        {
            errorMsg  = "";
        }
        else
        {
            errorMsg += saveName;
        }

        if (retCode && (backupExt != null))
          retCode  = moveBackupFile(saveName);
        
        // Runs on failure too, so the file just written is not reported as newer by
        // newerFileExists.
        resetTimeCheck();

        return retCode;
    }

    /**
     * Writes out the dictionary to an OutputStream.
     */
    public boolean save(OutputStream outStream, boolean doHash)
    {
        if (doHash)
          getDictHash().reset();
        
        byte[][] saveBuf = new byte[1][];
        int           rc      = saveItems(outStream, saveBuf, null, sepChar, doHash ? dictHash : null);
        
        if (rc == 1)
        {
            errorMsg = "  Error writing to stream ";
        }
        else if (rc == 2)
        {
            errorMsg = "  SSL handshake error writing to stream ";
        }
        
        return (rc == 0);
    }
    
    /**
     * Writes the end tag with the given value to an OutputStream.
     */
    public boolean saveEndTag(OutputStream outStream, String inValue)
    {
        endValue = inValue;
        boolean retCode = true;
        
        // For example, value "42" with separator '=' writes "!end=42\n", which is 8 bytes.
        String workBuf = "!end" + sepChar + endValue + '\n';

        int    bufLen   = workBuf.length();
        byte[] writeBuf = new byte[bufLen];

        for (int ii = 0; ii < bufLen; ii++)
          writeBuf[ii] = (byte) workBuf.charAt(ii);
        
        try
        {
            outStream.write(writeBuf);
            outStream.flush();
        }
        catch (IOException e1)
        {
            retCode  = false;
        }

        return retCode;
    }
    
    public String getEndValue()
    {
        return endValue;
    }

    /**
     * Returns reference to crypto hash object.
     */
    public TqHashSha1CryptoLite getDictHash()
    {
        if (dictHash == null)
          dictHash = new TqHashSha1CryptoLite();
        
        return dictHash;
    }
    
    /**
     * Return error message when return from
     * a load or save is false.
     */
    public String getErrorMessage()
    {
        return errorMsg;
    }

    /**
     * Move the temp file to the real file.
     * 
     * @param inTempFile
     * @return true when the move succeeded
     */
    private boolean moveBackupFile(String inTempFile)
    {
        File tempFile = new File(inTempFile);
        File thisFile = new File(fileName);
        
        // The old file is deleted first because File.renameTo can fail when the target exists.
        // Between the delete and the rename, no file exists under fileName.
        if (thisFile.exists())
        {
            if (!thisFile.delete())
            {
                errorMsg = "  Error replacing "+fileName;
                return false;
            }
        }
        
        if (!tempFile.renameTo(thisFile))
        {
            errorMsg = "  Error renaming '"+inTempFile+"' to '"+fileName+"'";
            return false;
        }

        return true;
    }

    /**
     * Wait around for dict file operation to complete for a max of 5 minutes
     * 
     * @param inLockIt
     */
    private void waitOnLock(boolean inLockIt)
    {
        int waitSeconds = 0;
        
        synchronized (DictFile.class)
        {
            // All DictFile instances share one lock flag. A waiter polls once a second. After
            // about 300 waits it logs a message and takes the lock anyway. Passing false clears
            // the flag at once without waiting.
            while ((isGlobalLock) && (inLockIt) && (waitSeconds++ <= 300))
            {
                // wait releases the DictFile.class monitor, so a releasing caller can get in while
                // this one sleeps.
                try { DictFile.class.wait(1000); }
                catch (Exception ex) { ; }
                
                if (waitSeconds == 300)
                {
                  TQconstants.println("Handle DictFile error: Clear old lock, lock "+fileName+" after waiting "+waitSeconds+" seconds");
                }
            }
            
            isGlobalLock = inLockIt;
        }
    }
}
