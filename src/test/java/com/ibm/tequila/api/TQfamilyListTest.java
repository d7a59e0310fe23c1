/*
 * Saves a profile through TQfamilyList into a per-test temporary folder, then reads it back with a
 * second instance. The checks cover families, defaults, proxy and authentication settings and an
 * extra list. A second test shows the proxy password persists only when its save flag is set. A
 * third shows that load() applies the profile's debug settings to static TQconstants state, which
 * the after-each hook resets.
 */
package com.ibm.tequila.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tequila.common.TQconstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TQfamilyListTest {

  @TempDir
  Path tmp;

  @AfterEach
  void stopLogging() {
    // load() can set the static log name and debug level from a profile, so resetting both keeps
    // one test's logging out of the next.
    TQconstants.setLogName(null);
    TQconstants.TQ_DEBUG_LEVEL = TQconstants.TQ_DEBUG_0;
  }

  private String profileName() {
    return tmp.resolve("tequila.ini").toString();
  }

  @Test
  void profileKeepsFamiliesDefaultsAndProxySettings() {
    TQfamilyList families = new TQfamilyList(profileName());
    // The default dir is given with a trailing slash, yet family two reads it back without one, as
    // asserted below.
    families.setDefaultFamilyDir(tmp.resolve("default").toString() + "/");
    families.setDefaultServerURL("http://localhost:9/serrano");
    families.setDefaultFileDatesFlag(true);
    TQfamily one = families.getFamily("one");
    one.setFamilyDir(tmp.resolve("one").toString());
    one.setServerURL("http://localhost:8/one");
    one.setFileDatesFlag(false);
    // Family two gets no settings of its own, so once loaded it must show the defaults set above.
    families.getFamily("two");
    families.setConnectType(1);
    families.setProxyName("proxyhost");
    families.setProxyPort(3128);
    families.setProxyAuthentication("joe", "s3cret", true);
    // A named extra list is saved with the profile, and its first item's value must come back.
    families.getList("mirror").setVal("name", "m1");
    assertTrue(families.save());

    TQfamilyList loaded = new TQfamilyList(profileName());
    assertTrue(loaded.load());
    assertArrayEquals(new String[] {"one", "two"}, loaded.getFamilyList());
    TQfamily loadedOne = loaded.getFamily("one");
    assertEquals(tmp.resolve("one").toString(), loadedOne.getFamilyDir());
    assertEquals("http://localhost:8/one", loadedOne.getServerURL());
    assertFalse(loadedOne.getFileDatesFlag());
    TQfamily loadedTwo = loaded.getFamily("two");
    assertEquals(tmp.resolve("default").toString(), loadedTwo.getFamilyDir());
    assertEquals("http://localhost:9/serrano", loadedTwo.getServerURL());
    assertTrue(loadedTwo.getFileDatesFlag());
    assertEquals(1, loaded.getConnectType());
    assertEquals("proxyhost", loaded.getProxyName());
    assertEquals(3128, loaded.getProxyPort());
    assertEquals("joe", loaded.getProxyUID());
    assertEquals("s3cret", loaded.getProxyPW());
    assertTrue(loaded.getProxySavePW());
    assertEquals("m1", loaded.getList("mirror").getItem(0).getVal("name"));
    // The header is the Basic scheme over the Base64 of user and password joined by a colon,
    // ending in CRLF.
    assertEquals("Proxy-Authorization: Basic "
        + Base64.getEncoder().encodeToString("joe:s3cret".getBytes()) + "\r\n", loaded.getProxyHeader());

    // Setting the server URL to its current value keeps the direct URL, while a different server
    // URL clears it to empty.
    loadedOne.setDirectURL("http://localhost:7");
    loadedOne.setServerURL("http://localhost:8/one");
    assertEquals("http://localhost:7", loadedOne.getDirectURL());
    loadedOne.setServerURL("http://localhost:6/one");
    assertEquals("", loadedOne.getDirectURL());

    loaded.removeFamily("one");
    assertArrayEquals(new String[] {"two"}, loaded.getFamilyList());
  }

  @Test
  void passwordIsKeptOnlyWhenSaved() {
    TQfamilyList families = new TQfamilyList(profileName());
    // With false as the last argument, the user id is saved but the password is read back empty.
    families.setProxyAuthentication("joe", "s3cret", false);
    assertTrue(families.save());
    TQfamilyList loaded = new TQfamilyList(profileName());
    assertTrue(loaded.load());
    assertEquals("joe", loaded.getProxyUID());
    assertEquals("", loaded.getProxyPW());
    assertFalse(loaded.getProxySavePW());

    TQfamilyList noAuth = new TQfamilyList(profileName());
    noAuth.setProxyAuthentication("", "", false);
    assertTrue(noAuth.save());
    // This load runs on the instance that saved. With no user the proxy header is empty, and ports
    // never set come back as 8080 and 1080.
    assertTrue(noAuth.load());
    assertEquals("", noAuth.getProxyHeader());
    assertEquals(8080, noAuth.getProxyPort());
    assertEquals(1080, noAuth.getSocksPort());
  }

  @Test
  void debugLevelAndLogComeFromTheProfile() throws Exception {
    File log = tmp.resolve("debug.log").toFile();
    Files.write(tmp.resolve("tequila.ini"), ("debug=2\ndebugLog=" + log + "\n").getBytes());
    assertTrue(new TQfamilyList(profileName()).load());
    assertEquals(2, TQconstants.TQ_DEBUG_LEVEL);
    // With the level at 2, a level-2 message reaches the log file and a level-3 one does not.
    TQconstants.debug((short) 2, "written at level 2");
    TQconstants.debug((short) 3, "not written at level 3");
    TQconstants.setLogName(null);
    String logText = new String(Files.readAllBytes(log.toPath()));
    assertTrue(logText.contains("written at level 2"), logText);
    assertFalse(logText.contains("not written"), logText);
  }
}
