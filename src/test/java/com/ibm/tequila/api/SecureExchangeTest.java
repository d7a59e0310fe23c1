/*
 * Tests signed and encrypted exchange against the local server, whose signer is set before each
 * test from the same shared secret the clients use. SecureConn supplies the key wrapping: it
 * registers an RSA public key with the server, wraps a content key with a recipient's public key,
 * and unwraps with the private key it keeps in memory. The tests cover key registration, listing
 * and removal, an upload that only its recipient can read, and signature checks on requests and
 * answers, each judged by its return code.
 */
package com.ibm.tequila.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ibm.tequila.common.DictItem;
import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.security.TQcommonHLS2;

import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import signer.StandInSigner;

class SecureExchangeTest extends StandInFixture {

  /**
   * Signers built from this same string agree; a server signer built from another string refuses
   * the request with 155.
   */
  static final String SECRET = "the shared secret";

  @BeforeEach
  void signTheServer() {
    // Tests replace or clear this field to see what happens when the two sides disagree.
    server.signer = new StandInSigner(SECRET, "serrano");
  }

  /** The caller's part: wraps the content key with RSA keys from the JDK. */
  static class SecureConn extends Conn {
    /**
     * Private keys by key code, so only the connection that registered a code can unwrap content
     * keys wrapped for it.
     */
    final Map<String, PrivateKey> privateKeys = new HashMap<String, PrivateKey>();

    SecureConn(TQfamily inFamily, String inUser) {
      super(inFamily);
      setSigner(new StandInSigner(SECRET, inUser));
    }

    int registerKey(String inCode) throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair pair = generator.generateKeyPair();
      privateKeys.put(inCode, pair.getPrivate());
      // The public key goes to the server as Base64 of its X.509 encoding, the form se_genESKey
      // decodes; the first registration of a code returns 100 and a repeat returns 159.
      return se_registerKey(inCode, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
    }

    /**
     * Wraps the content key with the recipient's public key and returns it as hex, or null on any
     * failure.
     */
    public String se_genESKey(byte[] inSymKey, String inPublicKey) {
      try {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(inPublicKey))));
        return TQcommonHLS2.bytes2hex(rsa.doFinal(inSymKey));
      } catch (Exception e) {
        return null;
      }
    }

    /**
     * An unknown key code or bad data makes the cipher throw, and null is returned.
     */
    public byte[] se_genSKey(String inKeyCode, String inEncryptedSymKey) {
      try {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKeys.get(inKeyCode));
        return rsa.doFinal(TQcommonHLS2.hex2bytes(inEncryptedSymKey));
      } catch (Exception e) {
        return null;
      }
    }
  }

  /** Another user's own profile and folder for the family. */
  private TQfamily familyOf(String inUser) throws Exception {
    // A separate ini file gives this user a profile of its own, so proxy settings made on the main
    // profile do not reach it.
    TQfamilyList userFamilies = new TQfamilyList(tmp.resolve(inUser + ".ini").toString());
    TQfamily userFamily = userFamilies.getFamily("fam");
    userFamily.setFamilyDir(Files.createDirectories(tmp.resolve(inUser)).toString());
    userFamily.setServerURL(serverURL());
    userFamilies.save();
    return userFamily;
  }

  @Test
  void keysAreRegisteredListedAndRemoved() throws Exception {
    SecureConn bob = new SecureConn(family, "bob");
    assertEquals(100, bob.registerKey("bob-1"));
    assertEquals(159, bob.registerKey("bob-1"));
    DictItem codes = new DictItem("", "");
    assertEquals(100, bob.se_listKeys(codes));
    assertEquals(1, codes.getItemCount());
    assertEquals("bob-1", codes.getItem(0).getVal());
    assertEquals(100, bob.se_removeKey("bob-1"));
    // Listing again refills codes, so the count drops to 0 after the removal instead of keeping
    // the earlier entry.
    assertEquals(100, bob.se_listKeys(codes));
    assertEquals(0, codes.getItemCount());

    // A connection without a signer gets 157, whether or not the server signs.
    Conn unsigned = new Conn(family);
    assertEquals(157, unsigned.se_registerKey("x", "key"));
    server.signer = null;
    assertEquals(157, unsigned.se_listKeys(codes));
  }

  /** Alice uploads through the HTTP proxy, which forwards only the Content-Length it is told. */
  @Test
  void anUploadEncryptedForBobIsReadOnlyByBob() throws Exception {
    SecureConn bob = new SecureConn(familyOf("bob"), "bob");
    assertEquals(100, bob.registerKey("bob-1"));
    // Only the main profile goes through the proxy; the recipient registered above uses its own
    // profile and goes direct.
    useTinyproxy("s3cret");
    SecureConn alice = new SecureConn(family, "alice");
    // A user with no registered key gives 158; the registered recipient gives 100.
    assertEquals(158, alice.se_getRecipientKey("carol"));
    assertEquals(100, alice.se_getRecipientKey("bob"));
    byte[] plain = write(clientDir.resolve("secret.txt"), 50000, 1);
    byte[] plain2 = write(clientDir.resolve("secret2.txt"), 6000, 3);
    alice.addUploadFile("", "secret.txt", false);
    alice.addUploadFile("", "secret2.txt", false);
    assertEquals(100, alice.run(3));
    byte[] stored = read(serverDir.resolve("secret.txt"));
    // The stored file keeps the plain length but holds other bytes, so the content is encoded
    // without changing its size.
    assertEquals(plain.length, stored.length);
    assertFalse(Arrays.equals(plain, stored));
    assertEquals(plain2.length, read(serverDir.resolve("secret2.txt")).length);

    bob.addDownloadFile("secret.txt");
    bob.addDownloadFile("secret2.txt");
    assertEquals(100, bob.run(3));
    assertArrayEquals(plain, read(tmp.resolve("bob/secret.txt")));
    assertArrayEquals(plain2, read(tmp.resolve("bob/secret2.txt")));
    // The match state shows the decoded download agrees with the hashes in the file list.
    assertEquals(TQconstants.TQ_FILE_STATE_MATCH, bob.getFamily().getFileList().findFileItem("secret.txt").getState());

    // A user with no key still gets 100 from the run, yet no file is written for it.
    SecureConn eve = new SecureConn(familyOf("eve"), "eve");
    eve.addDownloadFile("secret.txt");
    assertEquals(100, eve.run(3));
    assertFalse(exists(tmp.resolve("eve/secret.txt")));
  }

  /** A signer that signs only: an ordinary signed update downloads the plain files. */
  @Test
  void dictionariesAreSignedBothWays() throws Exception {
    byte[] a = write(serverDir.resolve("a.txt"), 1000, 2);
    byte[] b = write(serverDir.resolve("sub/b.txt"), 30000, 4);
    Conn conn = new Conn(family);
    conn.setSigner(new StandInSigner(SECRET, "alice", false));
    conn.addDownloadFile("a.txt");
    conn.addDownloadFile("sub/b.txt");
    assertEquals(100, conn.run(3));
    assertArrayEquals(a, read(clientDir.resolve("a.txt")));
    assertArrayEquals(b, read(clientDir.resolve("sub/b.txt")));
    assertEquals(TQconstants.TQ_FILE_STATE_MATCH, fileOf("a.txt").getState());

    server.signer = new StandInSigner("another secret", "serrano");   // the server refuses the request
    assertEquals(155, conn.run(3));
    server.signer = null;                                              // the client refuses the unsigned answer
    assertEquals(155, conn.run(3));
    server.signer = new StandInSigner(SECRET, "serrano");
    // A connection with no signer is refused with 155 by the signing server, here in status mode.
    Conn unsigned = new Conn(family);
    unsigned.addDownloadFile("a.txt");
    assertEquals(155, unsigned.run(2));
  }
}
