/*
 * Empty subclass that exposes both inherited notice constants and main under a lowercase class
 * name.
 */
package com.ibm.tequila;

public class copyright extends Copyright {
}
