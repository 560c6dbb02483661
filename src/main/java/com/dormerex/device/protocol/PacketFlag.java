package com.dormerex.device.protocol;

/**
 * The flags of a CommandPacket; in the frame, the bit of a flag is 1 &lt;&lt; ordinal (see CommandPacket).
 */
public enum PacketFlag {
    RETURNBINARY,
    BYPASSHSBIT,
    REPLACEFILE,
    ENCRYPTKEVENT,
    WRITEEVENTS,
    FORCEREPLACE,
    DOWNLOADEVENT,
    CHANGELOCKNUM,
    CLEARALLEVENT
}
