package com.ibm.tequila.common;

/**
 * The signer of a security extension, handed in through TQconnection.setSigner:
 * signs and checks the dictionaries, encodes the identities and, with secure
 * exchange, encodes the content of the files.
 */
public interface TQsecureSignerExtension {

  boolean doSecureExchange();

  void init(String inKey);

  String encode(String inText);

  String decode(String inText);

  String getID();

  byte[] setContentKey(byte[] inKey);

  int getSignatureLength();

  String sign(String inHash);

  boolean verify(String inHash, String inSignature);

  boolean doContentEncoding();

  TQsecureSignerExtension getContentSigner();

  long getCRC();

  void resetContentEncoder();

  /**
   * The content calls return nothing, so their effect is on inBuf or the signer's own state; inLen
   * bounds the part of inBuf in use.
   */
  void encodeContent(byte[] inBuf, int inLen);

  void decodeContent(byte[] inBuf, int inLen);
}
