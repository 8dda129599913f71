package com.pririlio.common;

/**
 * Debug constants
 */
public class D {
  /** the debug switch */
  public static final boolean d = false;

}
