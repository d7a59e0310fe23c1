/*
 * Applet whose constructor stores each new instance in TQconnection's static theAU field,
 * overwriting any earlier one.
 */
package com.ibm.tequila.api;

import java.applet.Applet;

public class TQapplet extends Applet {
  private static final long serialVersionUID = -393132013094667515L;

  public TQapplet() {
    super();
    TQconnection.theAU = this;
  }
}
