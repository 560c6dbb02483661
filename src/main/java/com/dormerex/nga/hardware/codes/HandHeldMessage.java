package com.dormerex.nga.hardware.codes;

import java.util.HashMap;

public enum HandHeldMessage implements Coded {
  cMsgBitMask(0x7F),        /* Extracts Configuration Data */
  cHHMsgKeyFound(0x01),     /* Good Key(WC) Read, 9 bytes of Random data              */
  cHHMsgKeyNotFound(0x02),  /* Key wasn't found or blank                              */
  cHHMsgKeyOutPad(0x03),    /* Door has Closed, possible abort of Verify              */
  cHHMsgKeyDLoad(0x04),     /* Scledule & Security bits for this lock were downloaded */
  cHHMsgKeyConfigured(0x05),/* Lock Key was just Configured          with TS data      */
  cHHMsgKeyVerified(0x06),  /* Lock already contains Valid Lock Key, no change        */
  cHHMsgKeyBadPin(0x07),    /* This timeslot is ok, but the KeyPin is wrong           */
  cHHMsgKeyLocked(0x08),    /* Key has 3 bad KeyPin attempts in a row                 */
  cHHMsgKPadNotFound(0x10), /* KeyPad could not be Found, but Key was                 */
  cHHMsgKPadFound(0x11),    /* Found a Key in the KeyPad on startup                   */
  cHHMsgKeyPadInput(0x12),  /* Key was just pulled from KeyPad                        */
  cHHMsgNeedPin(0x20),      /* Creator Authentication Code has 'F' to enter PIN       */
  cHHMsgNoPinAcc(0x21),     /* Creator Authentication Code has 'x' to NOT enter PIN   */
  cHHMsgNeedSecCode(0x22),  /* Creator Authentication Code has 'S' - K was used       */
  cHHMsgLowBattery(0x23),   /* The Key is getting weak                                */
  cHHMsgBadKeyPW(0x24),     /* The Key PW was wrong                                   */
  cHHMsgKeyCommFailed(0x25),/* Key Comm Failure                                       */
  cHHMsgMemoryFull(0xC0),   /* The Audit Trail memory is full                         */
  cHHMsgAuditTrail(0xC1),   /* KeyHolder Audit Trail has sent some events home        */
  cHHMsgHubReboot(0xC2),    /* Hub has been power cycled and microswitch controlled   */
  cHHMsgHubSReset(0xC3),    /* HH Command Caused Hub to Reboot                        */
  cHHMsgHubHReset(0xC4),    /* Some HardwareReset Caused the Hub Reboot               */
  cHHMsgRTCStop(0xC5),      /* Real Time clock stopped                                */
  cHHMsgKPadReset(0xC6),    /* KeyPad CommFailure Caused Reset                        */
  cHHMsgRebootARM(0xC7),    /* Reboot to ibprog After Download                        */
  cHHMsgHubReady(0xC8),     /* Hub Executed Construct Routine okay                    */
  cHHMsgBootLoadPIC(0xC9),  /* Bring up BootLoader interface to PIC uP                */
  cHHMsgRebootLinux(0xCA),  /* Reboot to v8500/8650 After Download                     */
  cHHMsgBootLoadARM(0xCB),  /* Bring up BootLoader interface to ARM7 uP               */
  cHHMsgAppRebootARM(0xCC), /* Reboot Sequence After App Finished Read               */
  cHHMsgAppDelayRBARM(0xCD); /* PC App has Extended Reboot Sequence           */

  public final int code;

  private HandHeldMessage(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
  
  private static final HashMap<Integer, HandHeldMessage> lookup
      = new HashMap<Integer, HandHeldMessage>(64);
  static {
    for (HandHeldMessage v : HandHeldMessage.values()) {
      lookup.put(v.code, v);
    }
  }

  public static HandHeldMessage fromCode(int code) {
    return lookup.get(code);
  }
    
  public String toString() {
    StringBuilder buffer = new StringBuilder(32);
    buffer.append(name()).append("")
      .append(Integer.toHexString(code))
      .append(')');
    return buffer.toString();
  }
}
