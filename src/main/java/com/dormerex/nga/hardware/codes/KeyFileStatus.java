package com.dormerex.nga.hardware.codes;

import java.util.HashMap;

/**
 * Key file status codes reported by a Hub.
 */
public enum KeyFileStatus implements Coded {
  cKFDisconnected(0x40), /* Serial Connection Timed out */
  cKFEncoderReset(0x41), /* Key has been Reset          */
  cKFFileNotReady(0x42), /* Key File is Being Formatted */
  cKFWrongKeyID(0x43),   /* Key ID is Wrong             */
  cKFWrongKeyPW(0x44),   /* Key Password is Wrong       */
  cKFileDisabled(0x45),  /* Key File Disabled           */
  cKFBadFileID(0x46),    /* Victory File has wrong ID   */
  cKFOlderFile(0x47),    /* VF is Older                 */
  cKFFileTooLarge(0x48), /* Victory File TooLarge       */
  cKFBadFile(0x49),      /* Bad Victory File            */
  cKFTooManyFiles(0x4A), /* Too Many Victory Files      */
  cDFlashWriteFailed(0x4B),/* During update or download */
  cKFNoEncryptDAcc(0x4C),/* Hub does not support encypt */
  cKFNoDirAccCmd(0x4D),  /* Key does not support Victory*/
  cKFWrongKeyCmd(0x4E),
  cKFCorruptFile(0x4F),
  cKFPacketTooSmall(0x50),
  cKFNoDAccSupport(0x51),/* Key Does not Support Victory*/
  cKFBadFilePointer(0x52),
  cKFUnknownKPad(0x53),  /* Key to be configured is not */
                         /* in the master key list.     */
  cKFNoKeyFile(0x54),    /* Hub RAM not allocated for   */
                         /* Key File                    */
  cKFWaitForSecCode(0x55),/* Wait For a secondary Code  */
  cKFKeyLocked(0x56),    /* Key is Locked in Hub        */
  cKFKeyCommFailed(0x57);/* Generic Communications Failed Value 87 */
  
  public final int code;
  
  KeyFileStatus(int code) {
    this.code = code;
  }
  
  public int getCode() {
    return code;
  }

  private static final HashMap<Integer, KeyFileStatus> lookup
      = new HashMap<Integer, KeyFileStatus>(64);
  static {
    for (KeyFileStatus v : KeyFileStatus.values()) {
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
