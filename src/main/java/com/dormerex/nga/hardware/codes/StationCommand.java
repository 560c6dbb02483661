package com.dormerex.nga.hardware.codes;

import java.util.HashMap;

/**
 * The Station commands are control actions for a hub. They are "fire and 
 * forget" operations and do not return any data from the Hub.
 */
public enum StationCommand implements Coded {
  cStaSetHubID(0x01),      /* Set the HuB ID */
  cStaSetVendorID(0x02),
  cStaSetSIP(0x03),
  cStaSetDIP1(0x04),       /* Net Device IP Address Array */
  cStaSetDIP2(0x05),       /* Unused */
  cStaSetMaskIP(0x06),     /* Netmask */
  cStaSetGateIP(0x07),     /* Gateway IP Address */
  cStaSetPorts(0x08),
  cStaSetPhone1(0x09),     /* ConServer Phone Number, Use 9FFF to wipe Mem */
  cStaSetPhone2(0x0A),     /* ConServer Alternate Phone Number */
  cStaSetInitStr(0x0B),    /* Modem Initialization String */
  cStaSetHubDSTime(0x0C),  /* Hub Daylight Savings Time Parameters */
  cStaSetRTC(0x20),        /* Set Real Time Clock Info */
  cStaSetEMode(0x21),      /* Set Hub Encryption Mode */
  cStaSetSecMode(0x22),    /* Set Hub Security Mode */
  cStaSetMsgMode(0x23),    /* Set Hub Message Mode */
  cStaSetHubPWord(0x24),   /* Set Hub Password Data */
  cStaSetCommMode(0x25),   /* Set Hub Communication Mode */
  cStaSetModemType(0x26),  /* 3800 Telogy, 5600 Conexant, 56KG Filtered */
  cStaInitModem(0x27),
  cStaGetSecCode(0x28),    /* get the security code */
  cStaClearSecCode(0x29),  /* clear the last returned security code */
  cStaNetConnected(0x2A),  /* the Android Linux app is telling us that a net connect is happening */
  cStaNetDisconnected(0x2B),/* the Android Linux app is telling us that it shutdown Ppp */
  cStaTestRTC(0x2C),       /* have the hub make sure that the RTC works */
  cStaEnableReset(0x40),   /* Common Hub Controls, Enable ARM7 Reset Signal  */
  cStaDisableReset(0x41),  /* Disable ARM7 Reset Signal  */
  cStaReStartARM(0x42),    /* Hit the ARM7 ReStart Switch  */
  cStaEnableARMCom1(0x43), /* Enable Hub to Lock Comm Device Data Xfr */
  cStaEnableModCom1(0x44), /* Enable Modem to Lock Comm Device Data Xfr */
  cStaEnableARMMod(0x45),  /* Hub controls the Modem Pins during reset */
  cStaEnablePICMod(0x46),  /* PIC controls the Modem Pins during reset */
  cStaEnableBOOT0(0x47),   /* Enable Boot0 BootLoader for uP Update */
  cStaDisableBOOT0(0x48),  /* Remove Boot0 BootLoader Signal and ReStart ARM7 */
  cStaBootloadARM(0x49),   /* Remote Control Swap BootLoaders Signal  */
  cStaEnableINT2Msg(0x4A), /* PIC Free Running Idle Interrupt HappyBird Message  */
  cStaDisableINT2Msg(0x4B),
  cStaEnableINT2Rsp(0x4C),
  cStaDisableINT2Rsp(0x4D),
  cStaControlPICMsg(0x4E), /* Turn INT Msg output on & off  */
  cStaSetRedBootInfo(0x80),
  cStaSetRedBootInst(0x81);
  
  public final int code;
  
  private StationCommand(int code) {
    this.code = code;
  }
  
  public int getCode() {
    return code;
  }

  private static final HashMap<Integer, StationCommand> lookup
      = new HashMap<Integer, StationCommand>(64);
  static {
    for (StationCommand v : StationCommand.values()) {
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
