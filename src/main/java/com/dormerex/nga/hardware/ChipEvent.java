/*
 * Represents an event reported by the hub chip. The constructor, called with raw numbers, maps the
 * type code to a HandHeldMessage and the port number to a keypad slot. Equality compares only type
 * and port, and the event is never deferred.
 */
package com.dormerex.nga.hardware;

import com.dormerex.nga.KeypadSlot;
import com.dormerex.nga.hardware.codes.HandHeldMessage;
import com.dormerex.nga.msgqueue.Deferrable;

import proguard.annotation.Keep;

/**
 * An event reported by the hub chip.
 *
 */
@Keep
public class ChipEvent implements Deferrable
{
    /**
     * The type of hub chip event.
     */
    public final HandHeldMessage type;
    /**
     * The keypad port the event refers to.
     */
    public final KeypadSlot port;
    @Keep
    public ChipPacket passiveEventPacket;

    @Keep
    public ChipEvent(int typeNo, int portNo, ChipPacket passiveEventPacket)
    {
        type = HandHeldMessage.fromCode(typeNo);
        // An unknown type code fails at once, and the message shows the code's low byte in hex.
        if (type == null) {
            throw new IllegalArgumentException("0x"
                    + Integer.toHexString(typeNo & 0x00ff));
        }
        // Only 1 and 2 name real slots; any other number, including 0, maps to KPNA.
        if (portNo == 1) {
            port = KeypadSlot.KP1;
        } else if (portNo == 2) {
            port = KeypadSlot.KP2;
        } else {
            port = KeypadSlot.KPNA;
        }
        this.passiveEventPacket = passiveEventPacket;
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder(32);
        str.append(type.name());
        str.append(" (0x");
        str.append(Integer.toHexString(type.code));
        str.append(") ");
        str.append(port.name());
        return str.toString();
    }

    @Override
    public boolean equals(Object other)
    {
        boolean same = false;
        if (other instanceof ChipEvent) {
            ChipEvent ce = (ChipEvent) other;
            // passiveEventPacket is ignored, so two events of the same type on the same port are
            // equal even with different packets.
            same = (type == ce.type) && (port == ce.port);
        }
        return same;
    }

    @Override
    public boolean isDeferred()
    {
        return false;
    }
}
