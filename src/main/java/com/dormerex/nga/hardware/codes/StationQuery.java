package com.dormerex.nga.hardware.codes;

import java.util.HashMap;

/**
 * These results come from QueryRequests to Stations. Upon receiving a valid
 * StationConQuery or StationDBaseConQuery, a results packet matching 
 * the Command code we sent is returned.
 */
public enum StationQuery implements Coded {
  cStaHubID(0x00),       /* Get HubID string                       */
  cStaHubAddress(0x01),  /* Get Hub IP String & Device Port Array  */
  cStaHubConBytes(0x02), /* Get ConRecord related Data             */
  cStaKPadStatus(0x03),  /* Get KeyPad Status Data                 */
  cStaHubRealTime(0x04), /* Get Hub Real Time                      */
  cStaHubCurrdAddr(0x05),/* Get Hubs Current IP Address            */
  cStaHubMemory(0x06),   /* Get Hub Memory String(s)               */
  cStaEvtStatus(0x07),   /* Get some Event Status                  */
  cStaKDLoadCount(0x08),
  cStaGetModemType(0x09),/* ?modem type?                           */
  cStaSCodeStatus(0x0A), /* get the sec code status                */
  cStaGetKPadBuffer(0x0B),/* get the entire keypad buffer          */
  cStaGetKPRTime(0x20),  /* Get KeyPad Real Time Array             */
  cStaGetRedBootInfo(0x80),
  cStaGetRedBootInst(0x81);

  public final int code;
  
  private StationQuery(int code) {
    this.code = code;
  }
  
  public int getCode() {
    return code;
  }
  
  private static final HashMap<Integer, StationQuery> lookup
      = new HashMap<Integer, StationQuery>(64);
  static {
    for (StationQuery v : StationQuery.values()) {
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
