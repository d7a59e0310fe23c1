package com.ibm.tequila.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import serrano.SerranoServer;

class RoutesTest extends StandInFixture {

  @TempDir
  static Path trustDir;
  static Path trustedKeys;

  /**
   * The JVM trusts the certificate of trustedKeys (this class runs in a JVM of its own),
   * and allows Basic proxy authentication for CONNECT tunnels (the JDK disables it by default).
   */
  @BeforeAll
  static void trustTheStandIn() throws Exception {
    // Set here, before any connection, because the JDK reads it when its HTTP classes load.
    System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
    trustedKeys = makeKeyStore(trustDir);
    // The default SSL context is built once per JVM, so the trust store must be in place before
    // the first TLS connection.
    System.setProperty("javax.net.ssl.trustStore", trustedKeys.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }

  /** run(3) downloads a file from the server URL. */
  private void assertUpdates(String inServerURL, String inTag) throws Exception {
    // Seeding by the tag's hash gives each file its own content.
    byte[] data = write(serverDir.resolve(inTag), 3000, inTag.hashCode());
    family.setServerURL(inServerURL);
    Conn conn = new Conn(family);
    conn.addDownloadFile(inTag);
    // Mode 3 is the update; 100 is the code for a run that succeeded.
    assertEquals(100, conn.run(3));
    assertArrayEquals(data, read(clientDir.resolve(inTag)));
  }

  /** The same from the stand-in on a TLS port with the trusted certificate. */
  private void assertUpdatesOverTls(String inTag) throws Exception {
    SerranoServer tls = startTls(trustedKeys);
    try {
      assertUpdates(httpsURL(tls), inTag);
    } finally {
      tls.close();
    }
  }

  private String httpsURL(SerranoServer inServer) {
    return "https://localhost:" + inServer.getPort() + "/serrano";
  }

  @Test
  void httpsDirectNeedsATrustedCertificate() throws Exception {
    assertUpdatesOverTls("a.txt");
    Path otherDir = tmp.resolve("other");
    otherDir.toFile().mkdirs();
    // A fresh key store brings a self-signed certificate this JVM does not trust; run then gives
    // 130, the same code as for a server that does not answer.
    SerranoServer untrusted = startTls(makeKeyStore(otherDir));
    try {
      family.setServerURL(httpsURL(untrusted));
      Conn conn = new Conn(family);
      conn.addDownloadFile("b.txt");
      assertEquals(130, conn.run(3));
    } finally {
      untrusted.close();
    }
  }

  @Test
  void httpProxyWithBasicAuthForHttpAndHttps() throws Exception {
    useTinyproxy("wrong");
    family.setServerURL(serverURL());
    Conn denied = new Conn(family);
    denied.addDownloadFile("a.txt");
    int deniedRC = denied.run(2);   // the proxy answers 407 and closes, maybe before the request is sent whole
    assertTrue(deniedRC == 130 || deniedRC == 139, "rc " + deniedRC);

    // The right password replaces the wrong one; it is saved to the profile like the other proxy
    // settings before the downloads.
    families.setProxyAuthentication("joe", "s3cret", true);
    families.save();
    assertUpdates(serverURL(), "a.txt");
    assertUpdatesOverTls("b.txt");
  }

  @Test
  void socksProxyForHttpAndHttps() throws Exception {
    // Connect type 2 goes through the SOCKS host and port set below.
    families.setConnectType(2);
    families.setSocksName("localhost");
    families.setSocksPort(startMicrosocks());
    families.save();
    assertUpdates(serverURL(), "a.txt");
    assertUpdatesOverTls("b.txt");
  }

  @Test
  void systemProxySettingsGoDirectOrThroughTheSystemSocksProxy() throws Exception {
    // Connect type 3 follows the JVM's system proxy properties; with none set, the first download
    // goes direct.
    families.setConnectType(3);
    families.save();
    assertUpdates(serverURL(), "a.txt");

    // A copy, since getProperties returns the live object; restoring it keeps later tests off the
    // SOCKS port.
    Properties saved = (Properties) System.getProperties().clone();
    System.clearProperty("http.proxyHost");   // set by the library's proxy authenticator in another test
    System.setProperty("socksProxyHost", "127.0.0.1");
    System.setProperty("socksProxyPort", String.valueOf(startMicrosocks()));
    System.setProperty("http.nonProxyHosts", "");   // the JDK sends localhost direct by default
    try {
      assertUpdates(serverURL(), "b.txt");
    } finally {
      System.setProperties(saved);
    }
  }
}
