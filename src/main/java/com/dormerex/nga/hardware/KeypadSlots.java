package com.dormerex.nga.hardware;

import com.dormerex.nga.KeypadSlot;

/**
 * Holds one value for each keypad slot.
 *
 */
public class KeypadSlots
{
    public ChipKeyData kp1Slot;
    public ChipKeyData kp2Slot;

    /**
     * Any slot other than KP1, KPNA included, returns kp2Slot.
     */
    public ChipKeyData forPort(KeypadSlot bySlot)
    {
        return (bySlot == KeypadSlot.KP1) ? kp1Slot : kp2Slot;
    }
}
