/*
 * Holds a single data-binding constant, _all, set to zero.
 */
package com.renrilio.momentopearl;

public class BR {
  public static final int _all = 0;
}
