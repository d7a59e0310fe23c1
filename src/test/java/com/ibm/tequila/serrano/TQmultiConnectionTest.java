/*
 * Runs TQmultiConnection against the fixture's server with several block threads. It covers
 * downloads, uploads, a cancelled download resumed from the saved profile, and a file small enough
 * to go whole. Multi records only multi-connection events: the largest value reported with state
 * 118, which must exceed 1, and the sum of state 115 values as bytes.
 */
package com.ibm.tequila.serrano;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tequila.api.StandInFixture;
import com.ibm.tequila.api.TQfamily;
import com.ibm.tequila.api.TQfamilyList;
import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.common.TQfile;

import org.junit.jupiter.api.Test;

class TQmultiConnectionTest extends StandInFixture {

  static class Multi extends TQmultiConnection {
    volatile long maxThreads = 0;
    volatile long bytes = 0;

    /** With the thread limit fixed, and blocks of 1 to 2 MB. */
    Multi(TQfamily inFamily, int inThreads) {
      super(inFamily);
      setThreadLimit(inThreads, false);
      setBlockSize(1 << 20, 2 << 20, true);
    }

    public void multiMonitor(int inState, long inValue) {
      if (inState == 118) {
        maxThreads = Math.max(maxThreads, inValue);
      } else if (inState == 115) {
        bytes += inValue;
      }
    }
  }

  @Test
  void downloadInBlocksOverSeveralThreads() throws Exception {
    byte[] five = write(serverDir.resolve("five.bin"), 5 << 20, 1);
    byte[] three = write(serverDir.resolve("sub/three.bin"), 3 << 20, 2);
    // The 40 delay keeps blocks in flight long enough for more than one thread to run at once.
    TQconstants.TQ_SERVER_WRITE_DELAY = 40;
    Multi conn = new Multi(family, 4);
    conn.addDownloadFile("five.bin");
    conn.addDownloadFile("sub/three.bin");
    conn.run(3);
    assertEquals(100, conn.getRC());
    assertTrue(conn.maxThreads > 1, "threads " + conn.maxThreads);
    assertArrayEquals(five, read(clientDir.resolve("five.bin")));
    assertArrayEquals(three, read(clientDir.resolve("sub/three.bin")));
    assertEquals(TQconstants.TQ_FILE_STATE_MATCH, fileOf("five.bin").getState());
  }

  @Test
  void uploadInBlocksOverSeveralThreads() throws Exception {
    byte[] five = write(clientDir.resolve("five.bin"), 5 << 20, 3);
    byte[] three = write(clientDir.resolve("three.bin"), 3 << 20, 4);
    TQconstants.TQ_SERVER_WRITE_DELAY = 40;
    Multi conn = new Multi(family, 4);
    // Each upload must be accepted before run; the empty first argument and true are passed as
    // given.
    assertTrue(conn.addUploadFile("", "five.bin", true));
    assertTrue(conn.addUploadFile("", "three.bin", true));
    conn.run(3);
    assertEquals(100, conn.getRC());
    assertTrue(conn.maxThreads > 1, "threads " + conn.maxThreads);
    assertArrayEquals(five, read(serverDir.resolve("five.bin")));
    assertArrayEquals(three, read(serverDir.resolve("three.bin")));
  }

  @Test
  void cancelledBlockDownloadResumesWithTheRest() throws Exception {
    byte[] five = write(serverDir.resolve("five.bin"), 5 << 20, 5);
    TQconstants.TQ_SERVER_WRITE_DELAY = 40;
    Multi conn = new Multi(family, 2);
    conn.addDownloadFile("five.bin");
    conn.start(3);
    // Cancels once 1572864 bytes (half of 3 << 20) have arrived, so some blocks are finished and
    // others are not.
    while (conn.bytes < (3 << 20) / 2) {
      Thread.sleep(20);
    }
    conn.cancel(true);
    assertEquals(141, conn.getRC());
    while (conn.isRunning()) {   // cancel returns once the block threads stopped; the run then saves the blocks
      Thread.sleep(20);
    }
    TQfamilyList saved = new TQfamilyList(families.getFileName());   // as a new program would
    saved.load();
    // The saved entry must be partial and keep a nonzero block size for the resume.
    TQfile partial = saved.getFamily("fam").getFileList().findFileItem("five.bin");
    assertEquals(TQconstants.TQ_FILE_STATE_PARTIAL, partial.getState());
    assertTrue(partial.getLval("blocksize") > 0);

    TQconstants.TQ_SERVER_WRITE_DELAY = 0;
    // The resume uses the family read back from the profile, not the state of the cancelled
    // connection.
    Multi resume = new Multi(saved.getFamily("fam"), 2);
    resume.addDownloadFile("five.bin");
    resume.run(3);
    assertEquals(100, resume.getRC());
    // Fewer than 5242880 - 1048576 = 4194304 bytes may come, so at least one finished block is not
    // fetched again.
    assertTrue(resume.bytes < five.length - (1 << 20), "fetched " + resume.bytes);
    assertArrayEquals(five, read(clientDir.resolve("five.bin")));
  }

  @Test
  void smallFileGoesWholeAsOneBlock() throws Exception {
    // At 100000 bytes, below the 1 MB minimum block, the file goes as one transfer: all its bytes
    // are counted and blocksize is saved as 0.
    byte[] small = write(serverDir.resolve("small.txt"), 100000, 6);
    Multi conn = new Multi(family, 4);
    conn.addDownloadFile("small.txt");
    conn.run(3);
    assertEquals(100, conn.getRC());
    assertEquals(small.length, conn.bytes);
    assertArrayEquals(small, read(clientDir.resolve("small.txt")));
    assertEquals(0, fileOf("small.txt").getLval("blocksize"));
    assertEquals(TQconstants.TQ_FILE_STATE_MATCH, fileOf("small.txt").getState());
  }
}
