package com.ibm.tequila.api;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class TQSslSetup {

	private static SSLContext sslContext = null;
	private static String tlsLevel = null;

	private static KeyManagerFactory kmf = null;
	private static TrustManagerFactory tmf = null;

	public static SSLSocketFactory getSslSocketFactory() {
		SSLSocketFactory socketFactory;
		if (sslContext != null) {
			socketFactory = sslContext.getSocketFactory();
		} else {
			socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		return socketFactory;
	}

	public static String getTlsLevel() {
		return tlsLevel;
	}

	public static boolean hasCustomSslContext() {
		return sslContext != null;
	}

	public static void resetSslContext() {
		sslContext = null;
		kmf = null;
		tmf = null;
		tlsLevel = null;
	}

	/**
	 * Assign new TLS level and rebuild the SSL context. If a keystore was set before, its key and trust managers
	 * are reused.
	 * 
	 * @param _tlsLevel
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public static void setTlsLevel(String _tlsLevel) throws KeyManagementException, NoSuchAlgorithmException {
		tlsLevel = _tlsLevel;

		// Create a TLS context for the chosen TLS level
		sslContext = SSLContext.getInstance(TQSslSetup.tlsLevel);

		// Initialize the KeyManager and TrustManager if they exist
		if (kmf != null && tmf != null) {
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} else {
			sslContext.init(null, null, null);
		}
	}

	/**
	 * Assign new SSL Keystore together with the TLS level.
	 * 
	 * @param trustStoreFile, usually should be in cacerts.jks format
	 * @param trustStorePassword
	 * @param trustStoreType, use 'JKS' if in cacerts.jks format
	 * @param _tlsLevel, e.g. TLSv1.2
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws UnrecoverableKeyException
	 */
	public static void setTrustStore(String trustStoreFile, String trustStorePassword, String trustStoreType, String _tlsLevel)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, KeyManagementException,
			UnrecoverableKeyException {

		// Allows to set both keystore and TLS level at once
		tlsLevel = _tlsLevel;

		// Load the Java keystore
		KeyStore keystore = KeyStore.getInstance(trustStoreType);
		keystore.load(new FileInputStream(trustStoreFile), trustStorePassword.toCharArray());

		// Create a KeyManagerFactory with the password
		String algorithm = KeyManagerFactory.getDefaultAlgorithm();
		kmf = KeyManagerFactory.getInstance(algorithm);
		kmf.init(keystore, trustStorePassword.toCharArray());

		// Create a trust manager for the certificate
		tmf = TrustManagerFactory.getInstance(algorithm);
		tmf.init(keystore);

		// Create a TLS context for the chosen TLS level
		sslContext = SSLContext.getInstance(tlsLevel);

		// Initialize with the custom KeyManager and TrustManager
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	}

}
