/*
 * Gives each API test a fresh temporary folder, a server on a free loopback port serving server/,
 * and a profile client/tequila.ini whose family "fam" points at client/fam and that server. After
 * each test it stops the proxy processes and the server, and resets the two global timing values
 * that tests change. Helpers make a TLS key store with keytool, start a TLS server on the same
 * root, launch proxy programs and wait until they listen, write reproducible random files, and
 * read file states back from the saved profile. Conn records monitor events so tests can count
 * transferred bytes or act on one through a Hook.
 */
package com.ibm.tequila.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.common.TQfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import serrano.SerranoServer;

/** Starts the Serrano stand-in on a free loopback port and a profile with the family "fam". */
public abstract class StandInFixture {

  @TempDir
  protected Path tmp;

  protected SerranoServer server;
  protected Path serverDir;
  protected Path clientDir;
  protected TQfamilyList families;
  protected TQfamily family;
  private final List<Process> processes = new Vector<Process>();

  @BeforeEach
  protected void startServer() throws Exception {
    // Port 0 lets the system choose a free port; serverURL asks the server which one it got.
    server = new SerranoServer(0, tmp.resolve("server").toString()).start();
    serverDir = Files.createDirectories(tmp.resolve("server/fam"));
    clientDir = tmp.resolve("client/fam");
    families = new TQfamilyList(tmp.resolve("client/tequila.ini").toString());
    family = families.getFamily("fam");
    family.setFamilyDir(clientDir.toString());
    family.setServerURL(serverURL());
    Files.createDirectories(clientDir);
    // Saving writes the profile file, which savedState later reads back.
    families.save();
  }

  @AfterEach
  protected void stopServer() throws Exception {
    for (Process oneProcess : processes) {
      oneProcess.destroy();
      // Waiting for each process to end frees its port before the next test starts.
      oneProcess.waitFor();
    }
    server.close();
    // These statics are global, so a test that changes them relies on this reset to keep later
    // tests free of its write delay and monitor interval.
    TQconstants.TQ_SERVER_WRITE_DELAY = 0;
    TQconstants.TQ_FILE_MONITOR_INTERVAL = 500;
  }

  /** A PKCS12 key store (password "changeit") with a key and certificate for localhost, made by keytool. */
  protected static Path makeKeyStore(Path inDir) throws Exception {
    Path store = inDir.resolve("localhost.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
        .inheritIO().start();
    assertEquals(0, keytool.waitFor());
    return store;
  }

  /** The stand-in on a TLS port with the key of the given store, serving the same root folder. */
  protected SerranoServer startTls(Path inKeyStore) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream(inKeyStore.toFile()), "changeit".toCharArray());
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "changeit".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    // Only key managers are given; null trust managers and random mean the platform defaults.
    context.init(keyManagers.getKeyManagers(), null, null);
    return new SerranoServer(context.getServerSocketFactory().createServerSocket(0, 50,
        InetAddress.getLoopbackAddress()), tmp.resolve("server").toString()).start();
  }

  protected static int freePort() throws Exception {
    // Binds port 0 on loopback and returns the port chosen; the socket closes on return, so the
    // caller binds it afresh.
    try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return probe.getLocalPort();
    }
  }

  /** Starts a program that listens on the loopback port; it is stopped after the test. */
  private void startProxy(int inPort, String... inCommand) throws Exception {
    // The program's output and errors go to proxy-<port>.out in the test folder.
    processes.add(new ProcessBuilder(inCommand).redirectErrorStream(true)
        .redirectOutput(tmp.resolve("proxy-" + inPort + ".out").toFile()).start());
    // Polls the port up to 100 times, 100 ms apart, about 10 seconds in all, until a connection
    // succeeds.
    for (int tries = 0; tries < 100; tries++) {
      try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), inPort)) {
        return;
      } catch (IOException e) {
        Thread.sleep(100);
      }
    }
    throw new IOException(inCommand[0] + " does not listen on " + inPort);
  }

  /** tinyproxy on a free loopback port, with BasicAuth joe/s3cret; its log is proxy.log. */
  protected int startTinyproxy() throws Exception {
    int port = freePort();
    Path config = tmp.resolve("tinyproxy.conf");
    Files.write(config, ("Port " + port + "\nListen 127.0.0.1\nTimeout 60\nLogLevel Info\nLogFile \""
        + tmp.resolve("proxy.log") + "\"\nBasicAuth joe s3cret\nAllow 127.0.0.1\n").getBytes());
    startProxy(port, "tinyproxy", "-d", "-c", config.toString());
    return port;
  }

  /** Routes the profile through tinyproxy (connect type 1) as joe with the given password. */
  protected void useTinyproxy(String inPassword) throws Exception {
    // With a wrong password a test sees the proxy refuse the request.
    families.setConnectType(1);
    families.setProxyName("localhost");
    families.setProxyPort(startTinyproxy());
    families.setProxyAuthentication("joe", inPassword, true);
    families.save();
  }

  /** microsocks (SOCKS5) on a free loopback port. */
  protected int startMicrosocks() throws Exception {
    int port = freePort();
    startProxy(port, "microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port));
    return port;
  }

  String serverURL() {
    return "http://localhost:" + server.getPort() + "/serrano";
  }

  protected static byte[] write(Path inPath, int inSize, int inSeed) throws Exception {
    byte[] data = new byte[inSize];
    // The same seed always gives the same bytes, so write(p, 3000, 1) returns exactly the 3000
    // bytes it put on disk for later comparison.
    new Random(inSeed).nextBytes(data);
    Files.createDirectories(inPath.getParent());
    Files.write(inPath, data);
    return data;
  }

  protected static byte[] read(Path inPath) throws Exception {
    return Files.readAllBytes(inPath);
  }

  protected TQfile fileOf(String inTag) {
    return family.getFileList().findFileItem(inTag);
  }

  /** The state of a file in the profile as saved on disk. */
  protected int savedState(String inTag) {
    // A fresh list loaded from the same file shows what was saved rather than the state held in
    // memory.
    TQfamilyList saved = new TQfamilyList(families.getFileName());
    saved.load();
    return saved.getFamily(family.getTag()).getFileList().findFileItem(inTag).getState();
  }

  static boolean exists(Path inPath) {
    return new File(inPath.toString()).exists();
  }

  interface Hook {
    void event(Conn inConn, int inState, long inValue);
  }

  /** A connection that records its monitor events. */
  static class Conn extends TQconnection {
    /**
     * monitor can run on the connection's own thread; Vector.add locks the vector, so bytes()
     * locking events keeps adds out while it sums and clears.
     */
    final List<long[]> events = new Vector<long[]>();
    Hook hook = null;

    Conn(TQfamily inFamily) {
      super(inFamily);
    }

    public void monitor(int inState, long inValue) {
      events.add(new long[] {inState, inValue});
      if (hook != null) {
        hook.event(this, inState, inValue);
      }
    }

    long bytes() {
      long total = 0;
      synchronized (events) {
        for (long[] oneEvent : events) {
          // Only state 115 events count: after downloading files of 3000 and 70000 bytes their
          // values total 73000.
          total += (oneEvent[0] == 115) ? oneEvent[1] : 0;
        }
        // Clearing makes each call count only the bytes since the previous call.
        events.clear();
      }
      return total;
    }
  }
}
