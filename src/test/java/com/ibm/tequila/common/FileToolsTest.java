/*
 * Builds a fixed tree of six files and checks which relative paths TQdirLister returns for several
 * masks. It also checks which directories TQfileMatch.checkPath lets through, and that
 * Hasher.getFileSHA picks SHA-1 or SHA-256 from the length of the expected hash.
 */
package com.ibm.tequila.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tequila.httpClient.Hasher;
import com.ibm.tequila.security.TQcommonHLS2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToolsTest {

  @TempDir
  Path tmp;

  /**
   * Rewrites the same six files on each call, each holding its own path, and sorts the listing so
   * the order is fixed.
   */
  private List<String> list(String inMask) throws Exception {
    for (String name : new String[] {"a.txt", "b.LOG", "c.xml", "sub/d.txt", "sub/deep/e.log", "other/f.txt"}) {
      Path onePath = tmp.resolve(name);
      Files.createDirectories(onePath.getParent());
      Files.write(onePath, name.getBytes());
    }
    Vector<String> files = new Vector<String>();
    assertTrue(new TQdirLister(tmp.toString()).getList(inMask, null, files));
    Collections.sort(files);
    return files;
  }

  @Test
  void dirListerFollowsTheMaskRules() throws Exception {
    // A pattern without a slash matches case-insensitively at any depth, and extension-only
    // entries can be joined with '|'.
    assertEquals(Arrays.asList("a.txt", "other/f.txt", "sub/d.txt"), list("*.TXT"));
    assertEquals(Arrays.asList("b.LOG", "c.xml", "sub/deep/e.log"), list(".log|XML"));
    assertEquals(Arrays.asList("sub/d.txt", "sub/deep/e.log"), list("+ sub\\*"));
    // Here ?.txt yields only a.txt, not other/f.txt or sub/d.txt; an empty mask lists all six
    // files.
    assertEquals(Arrays.asList("a.txt", "sub/deep/e.log"), list("?.txt, sub/*/e.*"));
    assertEquals(6, list("").size());
  }

  @Test
  void checkPathRejectsOnlyDirectoriesNoPatternCanReach() {
    // A directory passes while it is a prefix of a pattern's path or matches one through '?', so
    // sub/flat and other fit none.
    TQfileMatch match = new TQfileMatch("sub/deep/*.log,x?/y");
    assertTrue(match.checkPath("sub"));
    assertTrue(match.checkPath("sub/deep"));
    assertTrue(match.checkPath("xz"));
    assertFalse(match.checkPath("other"));
    assertFalse(match.checkPath("sub/flat"));
    // An extension-only pattern can match files in any directory, so other passes here.
    assertTrue(new TQfileMatch("a/*,.log").checkPath("other"));
  }

  @Test
  void hasherPicksTheDigestByTheExpectedHashLength() throws Exception {
    Path file = tmp.resolve("data.bin");
    byte[] data = new byte[20000];
    for (int ii = 0; ii < data.length; ii++) {
      data[ii] = (byte) (ii * 7);
    }
    Files.write(file, data);
    String sha1 = TQcommonHLS2.bytes2hex(MessageDigest.getInstance("SHA-1").digest(data));
    String sha256 = TQcommonHLS2.bytes2hex(MessageDigest.getInstance("SHA-256").digest(data));
    // Only the length of the first argument counts: 40 characters select SHA-1 and 64 select
    // SHA-256. A missing file yields an empty string.
    assertEquals(sha1, Hasher.getFileSHA(new String(new char[40]), file.toString()));
    assertEquals(sha256, Hasher.getFileSHA(new String(new char[64]), file.toString()));
    assertEquals("", Hasher.getFileSHA(sha1, tmp.resolve("missing").toString()));
  }
}
