package com.ibm.tequila.httpClient;

import com.ibm.tequila.security.TqHashSha1CryptoLite;
import com.ibm.tequila.security.TqHashSha256;
import com.ibm.tequila.security.TqHasherInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Hasher {

	/**
	 * Calculates the SHA/SHA256 sum for the provided file.
	 * 
	 * @param expectedHash
	 * @param fileName
	 * @return empty string if the hash can not be calculated
	 * @throws IOException
	 */
	public static String getFileSHA(String expectedHash, String fileName) throws IOException {

		// Calculate SHA
		TqHasherInterface hasher = getFileSHAHasher(expectedHash, fileName, -1);
		if (hasher == null) {
			return "";
		}

		if (hasher instanceof TqHashSha256) {
			return ((TqHashSha256) hasher).getSha256value();
		} else {
			return ((TqHashSha1CryptoLite) hasher).getSHAvalue();
		}
	}

	/**
	 * Get the SHA hash for the file.
	 * 
	 * @param expectedHash to determine if the expected hash is SHA1 or SHA2
	 * @param fileName file to get the SHA
	 * @param maxPosition if positive, the max number of bytes to read, used to get the hash of part of the file
	 * @return null if hash can not be calculated
	 * @throws IOException
	 */
	public static TqHasherInterface getFileSHAHasher(String expectedHash, String fileName, long maxPosition) throws IOException {

		File file = new File(fileName);

		// Validate file
		if (!file.exists()) {
			System.out.println("Can not get hash, file '" + fileName + "' not found");
			return null;
		}
		if (!file.canRead()) {
			System.out.println("Can not get hash, file '" + fileName + "' is not readable");
			return null;
		}
		if (maxPosition <= 0) {
			maxPosition = Long.MAX_VALUE;
		}

		TqHasherInterface tQHasher;

		if (expectedHash.length() == 64) {
			tQHasher = new TqHashSha256();
		} else {
			tQHasher = new TqHashSha1CryptoLite();
		}

		// Get hash
		FileInputStream fis = null;
		FileChannel fc = null;
		ByteBuffer bbf = null;
		try {
			fis = new FileInputStream(file);
			fc = fis.getChannel();
			bbf = ByteBuffer.allocateDirect((int) (maxPosition > 8192 ? 8192 : maxPosition));

			int b = 0;
			long bytesRead = 0;
			b = fc.read(bbf);
			bytesRead += b;
			while ((b != -1) && (b != 0)) {

				if (bytesRead > maxPosition) {
					break;
				}

				bbf.flip();

				byte[] bytes = new byte[b];
				bbf.get(bytes);
				tQHasher.update(bytes, b);
				bbf.clear();

				// Shrink the buffer so no more than maxPosition bytes are read
				if (maxPosition - bytesRead < 8192) {
					bbf = ByteBuffer.allocateDirect((int) (maxPosition - bytesRead));
				}

				b = fc.read(bbf);
				bytesRead += b;
			}

			fis.close();
			return tQHasher;
			
		} catch (FileNotFoundException e) {
			System.out.println("Can not get hash, file '" + fileName + "' was not found.");
			return null;
		} catch (IOException e) {
			throw e;
		}
	}

}
