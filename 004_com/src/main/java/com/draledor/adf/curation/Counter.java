/*
 * Mutable holder for a long count and an int count, with no synchronization.
 */
package com.draledor.adf.curation;

public class Counter {
  public long count;
  public int intCount;
}
