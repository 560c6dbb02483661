package com.dormerex.nga.hardware.codes;

import java.util.HashMap;

/**
 * The DLoad Flags control what options are downloaded to a Hub from the Config
 * Server. The DLoad flag controls the format of a number of related Hub 
 * commands.
 */
public enum DLoadFlag implements Coded {
  bDLSStatusonly(0x00),/* Do not Download anything                */
  bDLSDLoadEvent(0x01),/* Clear the hubs event buffer             */
  bDLSMemoryDump(0x02),/* dump or get Hub memory to SCServer      */
  bDLSDLoadLList(0x04),/* Control the Hub Locksets and SYS counter */
  bDLSDLoadKSch(0x08), /* Control the Hub Schedules               */
  bDLSDLoadGMKBytes(0x10),/* Key File Related Bytes               */
  bDLSKeyBytes(0x20),  /* Individual Key Bytes                    */
  bDLSDLoadAppBytes(0x40);/* but only those for the app          */
  
  public final int code;
  
  private DLoadFlag(int code) {
    this.code = code;
  }
  
  public int getCode() {
    return code;
  }

  private static final HashMap<Integer, DLoadFlag> lookup
      = new HashMap<Integer, DLoadFlag>(64);
  static {
    for (DLoadFlag v : DLoadFlag.values()) {
      lookup.put(v.code, v);
    }
  }

  public String toString() {
    StringBuilder buffer = new StringBuilder(32);
    buffer.append(name()).append("")
      .append(Integer.toHexString(code))
      .append(')');
    return buffer.toString();
  }
}
