package com.dormerex.nga.hardware.codes;

import java.util.HashMap;

/**
 * The Hub Control Commands are the various messages used by Hubs.
 * "Hub Con Flag"
 */
public enum HubCommand implements Coded {
  cHubGetPadID(0x20),   /* Get First Byte of New Key Pad ID            */
  cHubMsgBitMap(0x21),  /* Change Message Configuration, Flash LEDs    */
  cHubFlashMsg(0x22),
  cHubNoFlashMsg(0x23),
  cHubConfirm(0x24),
  cHubKLoadOff(0x25),   /* Remove the Creator/Destroyer from the Hub    */
  cHubKReadyNM(0x26),   /* Set LED for normal   Key Ready (200ms)       */
  cHubKReadyWM(0x27),   /* Set LED for Time Alert Key Ready             */
  cHubGetPinNum(0x28),  /* Get Creator Authentication data               */
  cHubGetKeyID(0x29),
  cHubSetKPadID(0x2A),  /* Set the Programmed Flag/ID code (C2A)        */
  cHubClearPin(0x2B),   /* Clear the Last Returned KeyPin (C2B)          */
  cHubDisableKPad(0x2C),/* Hub will ignore Key ReadCodes until Enabled  */
  cHubEnableKPad(0x2D), /* Clear the flag from Disable Command */
  cHubProcessKey(0x2E), /* Send KeyPad Data to Hub ARM Microprocessor */
  cHubControlLEDs(0x2F),
  cHubEnableBLoad(0x30),/* Enable BootLoader Func and FW Update      */
  cHubBLoadMiniPort(0x31);
  
  public final int code;
  
  private HubCommand(int code) {
    this.code = code;
  }
  
  public int getCode() {
    return code;
  }
  
  private static final HashMap<Integer, HubCommand> lookup
      = new HashMap<Integer, HubCommand>(64);
  static {
    for (HubCommand v : HubCommand.values()) {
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
