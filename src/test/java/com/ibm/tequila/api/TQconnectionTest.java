/*
 * Drives a connection through each run mode against the local server: update (3) downloads,
 * resumes and follows server changes, status (2) sets states without writing, upload sends only
 * new files with the hashes asked for, delete (1) removes server files, and refresh (0) works
 * without a server. Other tests cover ddp requests for two families, the connection test and
 * sendRC reports, profile validation errors, and the applet page address. Each test checks return
 * codes, file bytes, file states in memory or in the saved profile, and the bytes counted from
 * monitor events.
 */
package com.ibm.tequila.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.common.TQdataDict;
import com.ibm.tequila.common.TQfile;
import com.ibm.tequila.httpClient.Hasher;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class TQconnectionTest extends StandInFixture {

  @Test
  void updateDownloadsComparesAgainAndFollowsServerChanges() throws Exception {
    byte[] a = write(serverDir.resolve("a.txt"), 3000, 1);
    byte[] b = write(serverDir.resolve("sub/b.txt"), 70000, 2);
    // With the file dates flag set, the client copy takes this server time, which is checked after
    // the download.
    serverDir.resolve("a.txt").toFile().setLastModified(1400000000000L);
    family.setFileDatesFlag(true);
    Conn conn = new Conn(family);
    conn.addDownloadFile("a.txt");
    conn.addDownloadFile("sub/b.txt");

    assertEquals(100, conn.run(3));
    assertArrayEquals(a, read(clientDir.resolve("a.txt")));
    assertArrayEquals(b, read(clientDir.resolve("sub/b.txt")));
    assertEquals(1400000000000L, clientDir.resolve("a.txt").toFile().lastModified());
    // 3000 + 70000, the sizes of both files.
    assertEquals(73000, conn.bytes());

    assertEquals(100, conn.run(3));
    // Both files already match, so the second update transfers nothing.
    assertEquals(0, conn.bytes());
    assertEquals(TQconstants.TQ_FILE_STATE_MATCH, fileOf("a.txt").getState());

    byte[] newA = write(serverDir.resolve("a.txt"), 500, 3);
    Files.delete(serverDir.resolve("sub/b.txt"));
    // The new 500-byte a.txt comes down whole; the deleted b.txt stays on the client and is
    // recorded as client only.
    assertEquals(100, conn.run(3));
    assertArrayEquals(newA, read(clientDir.resolve("a.txt")));
    assertEquals(500, conn.bytes());
    assertEquals(TQconstants.TQ_FILE_STATE_MATCH, savedState("a.txt"));
    assertEquals(TQconstants.TQ_FILE_STATE_CLIENT_ONLY, savedState("sub/b.txt"));
  }

  @Test
  void cancelledUpdateResumesAndAChangedPartialIsFetchedWhole() throws Exception {
    byte[] big = write(serverDir.resolve("big.bin"), 400000, 4);
    // Both globals are changed so the transfer is still running when the first 115 event arrives;
    // stopServer resets them after the test.
    TQconstants.TQ_SERVER_WRITE_DELAY = 2;
    TQconstants.TQ_FILE_MONITOR_INTERVAL = 0;
    Conn conn = new Conn(family);
    conn.addDownloadFile("big.bin");
    conn.hook = new Hook() {
      public void event(Conn inConn, int inState, long inValue) {
        if (inState == 115) {
          // Clearing the hook first makes it cancel only once; the cancelled run returns 141 and
          // leaves a partial file.
          inConn.hook = null;
          inConn.cancel(false);
        }
      }
    };
    assertEquals(141, conn.run(3));
    TQfile partial = fileOf("big.bin");
    // The resume size is the byte count the cancelled run kept, so it lies strictly between 0 and
    // 400000.
    long resumeSize = partial.getDict("resume").getLval("size");
    assertEquals(TQconstants.TQ_FILE_STATE_PARTIAL, savedState("big.bin"));
    assertTrue(resumeSize > 0 && resumeSize < big.length, "resume size " + resumeSize);
    // Discards the cancelled run's events so the next count covers only the resumed run.
    conn.bytes();

    TQconstants.TQ_SERVER_WRITE_DELAY = 0;
    assertEquals(100, conn.run(3));
    // Only the rest is fetched: with a resume size of 120000, that is 280000 bytes.
    assertEquals(big.length - resumeSize, conn.bytes());
    assertArrayEquals(big, read(clientDir.resolve("big.bin")));

    // a partial file changed locally fails its resume check, then comes whole
    Files.delete(clientDir.resolve("big.bin"));
    TQconstants.TQ_SERVER_WRITE_DELAY = 2;
    Conn second = new Conn(family);
    second.addDownloadFile("big.bin");
    // start runs the update in the background; the loop waits until bytes have been counted, and
    // getRC already reads 141 after cancel(true).
    second.start(3);
    while (second.bytes() == 0) {
      Thread.sleep(10);
    }
    second.cancel(true);
    assertEquals(141, second.getRC());
    assertEquals(TQconstants.TQ_FILE_STATE_PARTIAL, fileOf("big.bin").getState());
    byte[] local = read(clientDir.resolve("big.bin"));
    // Changing one byte makes the partial content disagree with what was kept for the resume.
    local[0]++;
    Files.write(clientDir.resolve("big.bin"), local);
    TQconstants.TQ_SERVER_WRITE_DELAY = 0;
    Conn third = new Conn(family);       // a new connection hashes the partial file again
    third.addDownloadFile("big.bin");
    // The resume check fails with 136 and the state becomes mismatch; the next run fetches all
    // 400000 bytes.
    assertEquals(136, third.run(3));
    assertEquals(TQconstants.TQ_FILE_STATE_MISMATCH, fileOf("big.bin").getState());
    third.bytes();
    assertEquals(100, third.run(3));
    assertEquals(big.length, third.bytes());
    assertArrayEquals(big, read(clientDir.resolve("big.bin")));
  }

  @Test
  void statusReportsStatesAndExpandsMasksWithoutWriting() throws Exception {
    byte[] a = write(serverDir.resolve("a.txt"), 100, 5);
    write(serverDir.resolve("b.txt"), 100, 6);
    write(serverDir.resolve("c.txt"), 100, 7);
    write(serverDir.resolve("dir/e.dat"), 100, 8);
    Files.write(clientDir.resolve("a.txt"), a);
    byte[] localB = write(clientDir.resolve("b.txt"), 100, 9);
    write(clientDir.resolve("d.txt"), 100, 10);
    Conn conn = new Conn(family);
    conn.addDownloadFile("a.txt");
    conn.addDownloadFile("b.txt");
    conn.addDownloadFile("d.txt");
    // The masks also bring in c.txt and dir/e.dat, which exist only on the server, as the states
    // below show.
    conn.addDownloadFiles("?.txt");
    conn.addDownloadFiles("+ dir/*");

    // Status mode records states but downloads nothing, so c.txt and dir stay absent and the local
    // b.txt keeps its bytes.
    assertEquals(100, conn.run(2));
    assertEquals(TQconstants.TQ_FILE_STATE_MATCH, fileOf("a.txt").getState());
    assertEquals(TQconstants.TQ_FILE_STATE_MISMATCH, fileOf("b.txt").getState());
    assertEquals(TQconstants.TQ_FILE_STATE_SERVER_ONLY, fileOf("c.txt").getState());
    assertEquals(TQconstants.TQ_FILE_STATE_CLIENT_ONLY, fileOf("d.txt").getState());
    assertEquals(TQconstants.TQ_FILE_STATE_SERVER_ONLY, fileOf("dir/e.dat").getState());
    assertFalse(exists(clientDir.resolve("c.txt")));
    assertFalse(exists(clientDir.resolve("dir")));
    assertArrayEquals(localB, read(clientDir.resolve("b.txt")));
  }

  @Test
  void uploadSendsNewFilesOnlyUnderTheServerPathWithTheHashesNeeded() throws Exception {
    byte[] one = write(clientDir.resolve("one.txt"), 2000, 11);
    Path folder = tmp.resolve("outbox");
    byte[] two = write(folder.resolve("two.dat"), 3000, 12);
    byte[] three = write(folder.resolve("sub/three.dat"), 4000, 13);
    write(folder.resolve("skip.txt"), 10, 14);
    Files.write(serverDir.resolve("one.txt"), one);
    // With sha1 needed, uploaded files get a 40-character SHA-1 and an empty SHA-256.
    families.setVal("hashesNeeded", "sha1");
    Conn conn = new Conn(family);
    // one.txt already matches the server copy and is not sent again, so the 7000 bytes below are
    // 3000 + 4000 from the folder only.
    assertTrue(conn.addUploadFile("", "one.txt", true));
    conn.setServerPath("/drop");
    // The ending .dat picks two.dat and sub/three.dat but not skip.txt; both land under drop/ and
    // keep their sub folder.
    assertEquals(2, conn.addUploadFiles(folder.toString(), ".dat", true));

    assertEquals(100, conn.run(3));
    assertEquals(7000, conn.bytes());
    assertArrayEquals(two, read(serverDir.resolve("drop/two.dat")));
    assertArrayEquals(three, read(serverDir.resolve("drop/sub/three.dat")));
    assertEquals(40, fileOf("drop/two.dat").getHashSha1().length());
    assertEquals("", fileOf("drop/two.dat").getHashSha256());

    // sha256 gives only the 64-character SHA-256; both adds the 40-character SHA-1 as well.
    for (String needed : new String[] {"sha256", "both"}) {
      families.setVal("hashesNeeded", needed);
      byte[] four = write(clientDir.resolve(needed + ".bin"), 1000, 15);
      Conn next = new Conn(family);
      next.addUploadFile("", needed + ".bin", true);
      assertEquals(100, next.run(3));
      assertArrayEquals(four, read(serverDir.resolve(needed + ".bin")));
      assertEquals(64, fileOf(needed + ".bin").getHashSha256().length());
      assertEquals(needed.equals("both") ? 40 : 0, fileOf(needed + ".bin").getHashSha1().length());
    }
  }

  @Test
  void deleteRemovesTheRequestedFilesAndReportsWhatItCantRemove() throws Exception {
    write(serverDir.resolve("x.txt"), 10, 16);
    write(serverDir.resolve("y.txt"), 10, 17);
    write(serverDir.resolve("z/inner.txt"), 10, 18);
    Conn conn = new Conn(family);
    conn.addDownloadFile("x.txt");
    // Delete mode removes only the requested x.txt and leaves y.txt.
    assertEquals(100, conn.run(1));
    assertFalse(exists(serverDir.resolve("x.txt")));
    assertTrue(exists(serverDir.resolve("y.txt")));

    Conn notEmpty = new Conn(family);
    notEmpty.addDownloadFile("z");
    // A folder that still holds a file is not removed, and the run returns 160.
    assertEquals(160, notEmpty.run(1));
  }

  @Test
  void refreshRecordsLocalStatesWithoutAServer() throws Exception {
    // Nothing listens on port 1, so the refresh below can work only from local files.
    family.setServerURL("http://localhost:1/nothing");
    write(clientDir.resolve("new.txt"), 100, 19);
    write(clientDir.resolve("changed.txt"), 100, 20);
    TQfile changed = family.getFileList().getFileItem("changed.txt");
    // Records a size of 99 for a 100-byte file, so refresh finds it changed and stores the real
    // size; gone.txt is recorded but missing and becomes server only.
    changed.setVal("stat", 1);
    changed.setVal("size", 99);
    family.getFileList().getFileItem("gone.txt").setVal("stat", 1);
    Conn conn = new Conn(family);
    conn.addDownloadFile("new.txt");
    conn.addDownloadFile("changed.txt");
    conn.addDownloadFile("gone.txt");

    assertEquals(100, conn.run(0));
    assertEquals(Hasher.getFileSHA(new String(new char[64]), clientDir.resolve("new.txt").toString()),
        fileOf("new.txt").getHashSha256());
    assertEquals(TQconstants.TQ_FILE_STATE_MISMATCH, savedState("changed.txt"));
    assertEquals(100, fileOf("changed.txt").getSize());
    assertEquals(TQconstants.TQ_FILE_STATE_SERVER_ONLY, savedState("gone.txt"));
  }

  @Test
  void ddpRequestsForTwoFamiliesRunInOnePass() throws Exception {
    byte[] a = write(serverDir.resolve("a.txt"), 100, 21);
    byte[] b = write(tmp.resolve("server/fam2/b.txt"), 200, 22);
    families.getFamily("fam2").setFamilyDir(tmp.resolve("client/fam2").toString());
    families.save();
    String address = "localhost:" + server.getPort() + "/serrano";
    TQrequest request = new TQrequest();
    assertEquals(100, request.addURI("ddp://" + address + "?family=fam&get=a.txt&tkt=T1"));
    assertEquals(100, request.addURI("ddp://" + address + "?family=fam2&get=*.txt&userid=joe"));
    // A URI without a family gives 120 and one without a server address 121; neither is added, so
    // the count stays 2.
    assertEquals(120, request.addURI("ddp://" + address + "?get=a.txt"));
    assertEquals(121, request.addURI("ddp://?family=fam"));
    assertEquals(2, request.getRequestCount());

    Conn conn = new Conn(families.getFamily("fam"));
    // The profile list lets the second request find fam2 and its folder.
    conn.setTQrequest(request, families);
    assertEquals(100, conn.run(3));
    assertArrayEquals(a, read(clientDir.resolve("a.txt")));
    assertArrayEquals(b, read(tmp.resolve("client/fam2/b.txt")));
    boolean ticketSent = false;
    for (TQdataDict oneRequest : server.requests) {
      // The ticket from tkt=T1 reaches the server as the signature list "T1," of one request.
      ticketSent |= oneRequest.getSignatureList().equals("T1,");
    }
    assertTrue(ticketSent);
  }

  @Test
  void connectionCheckAndReports() throws Exception {
    Conn conn = new Conn(family);
    assertEquals(100, conn.testConnection(5));
    conn.addDownloadFile("none.txt");
    assertEquals(100, conn.run(2));
    // The server records the report as its latest request, holding the code and the file name.
    assertEquals(100, conn.sendRC(136, "none.txt"));
    TQdataDict report = server.requests.get(server.requests.size() - 1);
    assertEquals(136, report.getRC());
    assertEquals("none.txt", report.getVal("file"));

    int freePort;
    // The probe socket closes before use, so nothing listens on that port and the test returns
    // 130.
    try (ServerSocket probe = new ServerSocket(0)) {
      freePort = probe.getLocalPort();
    }
    family.setServerURL("http://localhost:" + freePort + "/serrano");
    assertEquals(130, new Conn(family).testConnection(5));
  }

  @Test
  void validationAndProfileErrorsStopTheRun() throws Exception {
    // An empty family tag gives 120, a missing server URL 121, and a missing folder 123.
    assertEquals(120, new Conn(families.getFamily("")).run(3));
    TQfamily noServer = families.getFamily("noserver");
    noServer.setFamilyDir(clientDir.toString());
    assertEquals(121, new Conn(noServer).run(3));
    TQfamily noDir = families.getFamily("nodir");
    noDir.setServerURL(serverURL());
    assertEquals(123, new Conn(noDir).run(3));

    // The folder of this profile file does not exist, and the run stops with 124.
    TQfamilyList unwritable = new TQfamilyList(tmp.resolve("missing/dir/tequila.ini").toString());
    TQfamily lost = unwritable.getFamily("fam");
    lost.setFamilyDir(clientDir.toString());
    lost.setServerURL(serverURL());
    Conn conn = new Conn(lost);
    conn.addDownloadFile("a.txt");
    assertEquals(124, conn.run(2));
  }

  @Test
  void appletPageAddressIsSentAsAu() throws Exception {
    // The constructor of java.applet.Applet throws HeadlessException in headless mode, so the
    // property is cleared before the applet is made.
    System.setProperty("java.awt.headless", "false");
    final URL page = new URL("http://example.invalid/page.html");
    final boolean[] active = {true};
    TQapplet applet = new TQapplet();
    // The stub makes the applet active with a document base; clearing active in finally ends that
    // for later tests.
    applet.setStub(new AppletStub() {
      public boolean isActive() {
        return active[0];
      }

      public URL getDocumentBase() {
        return page;
      }

      public URL getCodeBase() {
        return page;
      }

      public String getParameter(String inName) {
        return null;
      }

      public AppletContext getAppletContext() {
        return null;
      }

      public void appletResize(int inWidth, int inHeight) {
      }
    });
    try {
      Conn conn = new Conn(family);
      conn.addDownloadFile("a.txt");
      assertEquals(100, conn.run(2));
      // The document base reaches the server as "au" in the first request.
      assertEquals(page.toString(), server.requests.get(0).getVal("au"));
    } finally {
      active[0] = false;
    }
  }
}
