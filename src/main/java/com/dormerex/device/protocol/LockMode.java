package com.dormerex.device.protocol;

/**
 * Lock mode of a key: STANDARD or FIXED_USE.
 */
public enum LockMode {
    STANDARD,
    FIXED_USE
}
