package com.dormerex;

/**
 * A log that native code can write to.
 */
public interface LoggingInterface {
    boolean write2Log(String msg, Object obj);
}
