package com.dormerex.nga.hardware.codes;

/**
 * Abstracts any enum that has an associated code number.
 */
public interface Coded {
  public int getCode();
}
