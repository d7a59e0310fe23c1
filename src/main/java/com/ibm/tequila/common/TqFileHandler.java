/*
 * Keeps a thread-safe map from file name to TqFileBean and moves it to and from the text file at
 * fileName. load reads key=value lines in which a file line opens a record and the .sha, .sha256,
 * .size and .date lines after it fill that record in. Each record is stored when the next file
 * line or the end of input arrives. save writes every bean's toString back to the same path. Both
 * methods return false on failure, and load also leaves the reason in errorMessage.
 */
package com.ibm.tequila.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TqFileHandler extends ConcurrentHashMap<String, TqFileBean> {

	private static final long serialVersionUID = -7699186819385092937L;

	/**
	 * Save the status to the given tq file
	 * 
	 * @return true if no issues
	 */
	public boolean save() {
		boolean success = true;
		File fin = new File(fileName);

		BufferedWriter bw = null;
		try {
			// FileWriter truncates the file, so the map's current contents replace the old text;
			// beans are written in map iteration order with nothing added between them.
			bw = new BufferedWriter(new FileWriter(fin));
			for (Map.Entry<String, TqFileBean> ttFile : this.entrySet()) {

				TqFileBean tqFile = ttFile.getValue();
				bw.write(tqFile.toString());
			}
			bw.flush();
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} finally {
			try {
				if (bw != null)
					bw.close();
			} catch (IOException e) {
			}
		}

		return success;
	}

	private String fileName;
	private String errorMessage;
	private boolean debug = false;

	public TqFileHandler(String fileName) {
		this.fileName = fileName;
		setErrorMessage(null);
	}

	/**
	 * Sets neither fileName nor errorMessage, so fileName stays null until setFileName is called.
	 */
	public TqFileHandler(DictItem dict) {

	}

	/**
	 * Load the status of downloaded files
	 * 
	 * @return true if no issues
	 */
	public boolean load() {

		boolean success = false;

		setErrorMessage(null);

		File fin = new File(fileName);

		if (!fin.exists()) {
			setErrorMessage("File doesn't exist.");
			return false;
		}

		if (!fin.canRead()) {
			setErrorMessage("File can not be read.");
			return false;
		}

		String line = null;
		long lineNumber = 0;

		String fileLine = null;
		String shaLine = null;
		String sha256Line = null;
		// -1 means no file line has been seen yet; each file line resets size and date to 0, which
		// lets its record pass the store check.
		long sizeLine = -1;
		long dateLine = -1;

		BufferedReader bf = null;
		try {

			bf = new BufferedReader(new FileReader(fin));

			while ((line = bf.readLine()) != null) {
				lineNumber++;
				line = line.trim();

				// Skip empty
				if (line.length() == 0) {
					continue;
				}

				// Skip comments
				if (line.startsWith("#")) {
					continue;
				}

				// Skip lines starting with a dash
				if (line.startsWith("-")) {
					continue;
				}

				// Remove any spaces around equal.
				int j = line.indexOf(" =");
				if (j > -1) {
					int i = line.indexOf("=");
					if (j + 1 == i) {
						line = line.replaceFirst("\\s=\\s*", "=");
					}
				}

				// Any line that begins with file, such as filename=x, starts a new record and
				// first stores the previous one; with no '=' the whole line becomes the name.
				if (line.startsWith("file")) {
					if (sizeLine > -1 && dateLine > -1) {

						TqFileBean f = new TqFileBean(fileLine, shaLine, sha256Line, sizeLine, dateLine);
						// put replaces an earlier entry with the same name, and the map is never
						// cleared here, so loaded records merge with existing ones and the last
						// one for a name wins.
						this.put(fileLine, f);
					}
					fileLine = line.substring(line.indexOf("=") + 1);
					sizeLine = 0;
					dateLine = 0;
					shaLine = null;
					sha256Line = null;
				}
				else if (line.startsWith(".sha=")) {
					shaLine = line.substring(line.indexOf("=") + 1);
				}
				else if (line.startsWith(".sha256=")) {
					sha256Line = line.substring(line.indexOf("=") + 1);
				}
				else if (line.startsWith(".size=")) {
					// A non-numeric value ends the load with false; records stored before this
					// line stay in the map.
					sizeLine = Long.valueOf(line.substring(line.indexOf("=") + 1));
				}
				else if (line.startsWith(".date=")) {
					dateLine = Long.valueOf(line.substring(line.indexOf("=") + 1));
				}
				else {
					System.err.println("Ignoring line: '" + line + "'");
				}

			}
			
			// Set the last entry
			if (sizeLine > -1 && dateLine > -1) {
				TqFileBean f = new TqFileBean(fileLine, shaLine, sha256Line, sizeLine, dateLine);
				this.put(fileLine, f);
			}

			success = true;

		} catch (NumberFormatException e) {
			// The message starts with the count of lines read so far, which is the number of the
			// failing line.
			setErrorMessage(lineNumber + " " + e.toString());
			success = false;
			if (debug) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			setErrorMessage(lineNumber + " " + e.toString());
			success = false;
			if (debug) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (bf != null)
					bf.close();
			} catch (IOException e) {
				// A close failure replaces the message but leaves the returned result unchanged.
				setErrorMessage(lineNumber + " " + e.toString());
				if (debug) {
					e.printStackTrace();
				}
			}
		}

		return success;
	}

	/**
	 * Return the message from the last error
	 * 
	 * @return
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public int getItemCount() {
		return size();
	}

	// No-op
	public void replace(DictItem list) {
		

	}
	
	// No-op, always returns null
	public static TqFileHandler convert(TQfileList dlList) {
		return null;
	}

}
