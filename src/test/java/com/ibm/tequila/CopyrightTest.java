package com.ibm.tequila;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CopyrightTest {

  @Test
  void mainPrintsTheVersionBanner() {
    PrintStream saveOut = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      Copyright.main(new String[0]);
    } finally {
      // Restoring System.out in finally keeps later tests printing to the console even when main
      // throws.
      System.setOut(saveOut);
    }
    String banner = captured.toString();
    assertTrue(banner.startsWith("Tequila version: 3.24"), banner);
    assertTrue(banner.contains("(c) Copyright IBM Corp. 1998-2016"), banner);
  }
}
