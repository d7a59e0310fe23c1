package com.ibm.tequila.common;

/**
 * The hashes kept for a file: SHA-1, SHA-256, both, or SHA-256 when the file has it (else SHA-1).
 */
public enum TqHashType {
  /**
   * Reordering these changes each constant's ordinal() and anything kept by it.
   */
  SHA1,
  SHA256,
  SHA1_SHA256,
  PREFERED_SHA256
}
