package com.dormerex.nga.hardware.codes;

import java.util.HashMap;

/**
 * The HandHeld Commands are the various messages used by the HandHeld
 * Application on a PC.
 */
public enum HandHeldCommand implements Coded {
  cHHConfirm(0x20),
  cHHCheckPWord(0x21),
  cHHHubStatus(0x22),
  cHHSetupHub(0x23),
  cHHSendHHMsg(0x24),
  cHHGetHHMsg(0x25),
  cHHClearHHMsg(0x26),
  cHHSoftReset(0x27),    /* Hub->HH     Restart the KeyPad MicroProcessor                */
  cHHGetRemHHMsg(0x28),
  cHHSendPWord(0x30),
  cHHSendSchedule(0x31),
  cHHSendHoliday(0x32),
  cHHSendDKeyCon(0x33),
  cHHSendDKeyAcc(0x34),
  cHHSendMessage(0x35),
  cHHGetDatabase(0x36),
  cHHResetDBase(0x37),   /* Hub->HH     Restore the KeyPad to Contructor Settings        */
  cHHKeyEvent(0x38),
  cHHHubEvent(0x39),
  cHHRemKeyEvent(0x3A),
  cHHRemHubEvent(0x3B),
  cHHSendIKeyCon(0x3C),
  cHHSendIKeyAcc(0x3D),
  cHHRemoveKeyRec(0x3E),
  cHHAccessKeyPad(0x50),
  cHHAccessKey(0x51),
  cHHAccessModem(0x52),
  cHHByPassHub(0x53),    /* Hub->HH     Inhibit Handheld i/f to Attached Hub             */
  cHHEnablePhyAcc(0x60), /* Hub..HH     Enable/Disable Access to EEProm Map Bytes        */
  cHHReadEEProm(0x61),   /* Hub..HH     Read from v8500 EEPROM                           */
  cHHWriteEEProm(0x62),  /* Hub..HH     Write to v8500 EEPROM                            */
  cHHReadDFlash(0x63),   /* Hub..HH     Read from v8500 Data Flash Memory                */
  cHHWriteDFlash(0x64),  /* Hub..HH     Write to v8500 Data Flash Memory                 */
  cHHFWChecksum(0x65),   /* Hub..HH     Get Seed value, checksum value                   */
  cHHEnableBootLoad(0x66),/* Hub..HH    Prepare for v8500 Firmware Update                */
  cHHUpdateBootLoader(0x67),/* Hub..HH  Update v8500 Firmware                            */
  cHHSendKCGFile(0x70),
  cHHGetKSTFile(0x71),   /* Hub..HH     FF->PC Upload KeyPad Scan Code table             */
  cHHGetKVTFile(0x72),
  cHHGetFlashLEDs(0x73), /* Hub..HH     PC->HH Return Blue Flash LED state               */
  cHHSetHubOpMode(0x80); /* Hub..HH     Set Hub Operating mode                           */
                         
  public final int code;
  
  private HandHeldCommand(int code) {
    this.code = code;
  }
  
  public int getCode() {
    return code;
  }

  private static final HashMap<Integer, HandHeldCommand> lookup
      = new HashMap<Integer, HandHeldCommand>(64);
  static {
    for (HandHeldCommand v : HandHeldCommand.values()) {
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
