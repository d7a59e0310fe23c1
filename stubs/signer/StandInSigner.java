package signer;

import com.ibm.tequila.common.TQsecureSignerExtension;
import com.ibm.tequila.security.TQcommonHLS2;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the signer of the Tequila security extension, which can't be had here.
 * One secret is shared by the client's and the server's signer: signatures are
 * HMAC-SHA256 of the dictionary hash, the identities are AES-CTR encoded with a key made
 * from the secret and the key of init(), and the file content is AES-CTR encoded with
 * the content key, in place.
 */
public class StandInSigner implements TQsecureSignerExtension {

  private final String secret;
  private final String userID;
  private final boolean secureExchange;
  private String initKey = "";
  private byte[] contentKey = null;
  private Cipher contentCipher = null;
  private final CRC32 contentCRC = new CRC32();

  public StandInSigner(String inSecret, String inUserID) {
    this(inSecret, inUserID, true);
  }

  /** inSecureExchange false: a signer that signs the dictionaries only, with no secure exchange. */
  public StandInSigner(String inSecret, String inUserID, boolean inSecureExchange) {
    secret = inSecret;
    userID = inUserID;
    secureExchange = inSecureExchange;
  }

  public boolean doSecureExchange() {
    return secureExchange;
  }

  public boolean doContentEncoding() {
    return secureExchange;
  }

  public String getID() {
    return userID;
  }

  public void init(String inKey) {
    initKey = inKey;
  }

  public String encode(String inText) {
    try {
      return TQcommonHLS2.bytes2hex(ctr(digest(secret + ':' + initKey)).doFinal(inText.getBytes("UTF-8")));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public String decode(String inText) {
    try {
      return new String(ctr(digest(secret + ':' + initKey)).doFinal(TQcommonHLS2.hex2bytes(inText)), "UTF-8");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public int getSignatureLength() {
    return 64;
  }

  public String sign(String inHash) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
      return TQcommonHLS2.bytes2hex(mac.doFinal(inHash.getBytes("UTF-8")));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public boolean verify(String inHash, String inSignature) {
    return sign(inHash).equals(inSignature);
  }

  // null makes a new random key
  public byte[] setContentKey(byte[] inKey) {
    contentKey = inKey;
    if (contentKey == null) {
      contentKey = new byte[16];
      new SecureRandom().nextBytes(contentKey);
    }
    resetContentEncoder();
    return contentKey;
  }

  public TQsecureSignerExtension getContentSigner() {
    return this;
  }

  // CRC32 of the encoded content since resetContentEncoder()
  public long getCRC() {
    return contentCRC.getValue();
  }

  public void resetContentEncoder() {
    contentCRC.reset();
    try {
      contentCipher = ctr(contentKey);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public void encodeContent(byte[] inBuf, int inLen) {
    System.arraycopy(contentCipher.update(inBuf, 0, inLen), 0, inBuf, 0, inLen);   // CTR keeps the length
    contentCRC.update(inBuf, 0, inLen);
  }

  public void decodeContent(byte[] inBuf, int inLen) {
    contentCRC.update(inBuf, 0, inLen);
    System.arraycopy(contentCipher.update(inBuf, 0, inLen), 0, inBuf, 0, inLen);
  }

  private static byte[] digest(String inText) throws Exception {
    return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(inText.getBytes("UTF-8")), 16);
  }

  private static Cipher ctr(byte[] inKey) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(inKey, "AES"), new IvParameterSpec(new byte[16]));
    return cipher;
  }
}
