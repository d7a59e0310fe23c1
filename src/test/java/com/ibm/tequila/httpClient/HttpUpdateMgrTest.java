/*
 * Drives HttpUpdateMgr against the fixture's server over HTTP, HTTPS and a proxy. Each FirstPass
 * runs one exchange in its constructor, which fills the client's download list and each file's
 * httpUrl. The manager then reports through monitor, and the value queued at state 116 is the end
 * code each test checks: 100 on success, 141 after pause or cancel, 136 for a changed file and 134
 * for an untrusted certificate.
 */
package com.ibm.tequila.httpClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tequila.api.StandInFixture;
import com.ibm.tequila.api.TQSslSetup;
import com.ibm.tequila.api.TQfamily;
import com.ibm.tequila.common.DictItem;
import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.serrano.TQmultiConnection;

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import serrano.SerranoServer;

class HttpUpdateMgrTest extends StandInFixture {

  /** A multi-connection without block threads and blocks: its update does the first pass only. */
  static class FirstPass extends TQmultiConnection {
    final List<Integer> seen = new Vector<Integer>();
    final BlockingQueue<Long> ends = new LinkedBlockingQueue<Long>();
    volatile long bytes = 0;

    FirstPass(TQfamily inFamily, String... inTags) {
      super(inFamily);
      setThreadLimit(0, false);
      setBlockSize(0, 0, false);
      for (String tag : inTags) {
        addDownloadFile(tag);
      }
      // The constructor's run must end with 100, and the recorders are then cleared so its events
      // don't count toward the download.
      run(3);
      assertEquals(100, getRC());
      ends.clear();
      seen.clear();
    }

    public void monitor(int inState, long inValue) {
      super.monitor(inState, inValue);
      seen.add(inState);
      // State 115 values add up to the bytes moved; the resume test compares this sum with the
      // part left to fetch.
      bytes += (inState == 115) ? inValue : 0;
      if (inState == 116) {
        ends.add(inValue);
      }
    }

    /**
     * Left empty, so only events passed to monitor are recorded.
     */
    public void multiMonitor(int inState, long inValue) {
    }

    long download(HttpUpdateMgr inManager) throws Exception {
      inManager.download();
      // Waits up to a minute for the end value queued at state 116.
      return ends.poll(60, TimeUnit.SECONDS);
    }
  }

  /** Starts a slowed download and returns its manager once the first bytes have come. */
  private HttpUpdateMgr startSlowDownload(FirstPass inConn) throws Exception {
    // The 300 delay keeps the transfer running long enough to be paused or cancelled. The loop
    // waits for a first 115 event, so some bytes have already arrived.
    TQconstants.TQ_SERVER_WRITE_DELAY = 300;
    HttpUpdateMgr manager = new HttpUpdateMgr(inConn, false);
    manager.download();
    while (!inConn.seen.contains(115)) {
      Thread.sleep(10);
    }
    return manager;
  }

  @Test
  void downloadsTheFilesOfTheFirstPassOverHttp() throws Exception {
    byte[] a = write(serverDir.resolve("a.txt"), 5000, 1);
    byte[] b = write(serverDir.resolve("sub/b.txt"), 3000000, 2);
    FirstPass conn = new FirstPass(family, "a.txt", "sub/b.txt");
    assertEquals(100, conn.download(new HttpUpdateMgr(conn, false)));
    assertArrayEquals(a, read(clientDir.resolve("a.txt")));
    assertArrayEquals(b, read(clientDir.resolve("sub/b.txt")));
    assertEquals(TQconstants.TQ_FILE_STATE_MATCH, savedState("a.txt"));
    assertEquals(TQconstants.TQ_FILE_STATE_MATCH, savedState("sub/b.txt"));
    // States 113, 114 and 115 must all have been reported during the download.
    assertTrue(conn.seen.contains(113) && conn.seen.contains(114) && conn.seen.contains(115), conn.seen.toString());
  }

  @Test
  void pausedDownloadResumesWithARangeRequest() throws Exception {
    byte[] big = write(serverDir.resolve("big.bin"), 400000, 3);
    FirstPass conn = new FirstPass(family, "big.bin");
    // Pausing ends with 141 but leaves the file partial. Its resume entry holds a size strictly
    // between 0 and 400000 that equals the client file's length, plus a 64-character SHA-256.
    startSlowDownload(conn).pauseConnection();
    assertEquals(141, (long) conn.ends.poll(60, TimeUnit.SECONDS));
    assertEquals(TQconstants.TQ_FILE_STATE_PARTIAL, savedState("big.bin"));
    DictItem resume = fileOf("big.bin").getDict("resume");
    long resumeSize = resume.getLval("size");
    assertTrue(resumeSize > 0 && resumeSize < big.length, "resume size " + resumeSize);
    assertEquals(64, resume.getVal("sha256").length());
    assertEquals(resumeSize, Files.size(clientDir.resolve("big.bin")));

    TQconstants.TQ_SERVER_WRITE_DELAY = 0;
    conn.bytes = 0;
    // Without the delay the new manager fetches only the rest: for example, if 150000 bytes were
    // kept, state 115 must sum to 250000.
    assertEquals(100, conn.download(new HttpUpdateMgr(conn, false)));
    assertEquals(big.length - resumeSize, conn.bytes);
    assertArrayEquals(big, read(clientDir.resolve("big.bin")));
    assertEquals(TQconstants.TQ_FILE_STATE_MATCH, savedState("big.bin"));
  }

  @Test
  void aFileOfUnknownSizeIsFetchedWholeAndRedirectsStayOn() throws Exception {
    byte[] a = write(serverDir.resolve("a.txt"), 5000, 9);
    FirstPass conn = new FirstPass(family, "a.txt");
    // The first listed file loses its size entry, and the manager must still fetch it whole.
    conn.getClientDownloadList().getFileItem(0).removeDict("size");
    assertEquals(100, conn.download(new HttpUpdateMgr(conn, false)));
    assertArrayEquals(a, read(clientDir.resolve("a.txt")));
    // HttpURLConnection's global follow-redirects setting must still be on after the download.
    assertTrue(HttpURLConnection.getFollowRedirects());
  }

  @Test
  void cancelEndsWith141() throws Exception {
    write(serverDir.resolve("big.bin"), 400000, 4);
    FirstPass conn = new FirstPass(family, "big.bin");
    startSlowDownload(conn).cancelConnection();
    assertEquals(141, (long) conn.ends.poll(60, TimeUnit.SECONDS));
    assertEquals(141, conn.getRC());
  }

  @Test
  void aFileChangedOnTheServerFailsItsHash() throws Exception {
    write(serverDir.resolve("a.txt"), 5000, 5);
    FirstPass conn = new FirstPass(family, "a.txt");
    // New content under the same name, after the first pass listed the old hash, makes the
    // download fail its hash check.
    write(serverDir.resolve("a.txt"), 5000, 6);
    assertEquals(136, conn.download(new HttpUpdateMgr(conn, false)));
    assertEquals(TQconstants.TQ_FILE_STATE_MISMATCH, savedState("a.txt"));
  }

  @Test
  void httpsTrustsTheStandInOnlyThroughTQSslSetup() throws Exception {
    byte[] a = write(serverDir.resolve("a.txt"), 5000, 7);
    Path keyStore = makeKeyStore(tmp);
    SerranoServer tls = startTls(keyStore);
    try {
      // Listed httpUrl values are built from httpUrlBase, so the files now come from the TLS
      // server while the exchange stays on the plain one.
      server.httpUrlBase = tls.httpUrlBase;
      FirstPass untrusted = new FirstPass(family, "a.txt");
      assertEquals(134, untrusted.download(new HttpUpdateMgr(untrusted, false)));

      TQSslSetup.setTrustStore(keyStore.toString(), "changeit", "PKCS12", "TLSv1.2");
      FirstPass trusted = new FirstPass(family, "a.txt");
      assertEquals(100, trusted.download(new HttpUpdateMgr(trusted, false)));
      assertArrayEquals(a, read(clientDir.resolve("a.txt")));
    } finally {
      // Restores the default SSL context so later tests do not inherit this trust store.
      TQSslSetup.resetSslContext();
      tls.close();
    }
  }

  @Test
  void connectType1FetchesThroughTheHttpProxy() throws Exception {
    byte[] a = write(serverDir.resolve("a.txt"), 5000, 8);
    useTinyproxy("s3cret");
    FirstPass conn = new FirstPass(family, "a.txt");
    assertEquals(100, conn.download(new HttpUpdateMgr(conn, false)));
    assertArrayEquals(a, read(clientDir.resolve("a.txt")));
    String proxyLog = new String(read(tmp.resolve("proxy.log")));
    // The proxy log must hold a GET with the file's absolute URL, the form a client sends through
    // an HTTP proxy.
    assertTrue(proxyLog.contains("GET http://localhost:" + server.getPort() + "/fam/a.txt"), proxyLog);
  }
}
