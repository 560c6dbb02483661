package com.dormerex.nga.hardware;

import com.dormerex.nga.KeypadSlot;

/**
 * Holds one value for each keypad slot.
 *
 */
public class KeypadSlots
{
    public KeyPlan kp1Slot;
    public KeyPlan kp2Slot;

    public KeyPlan forPort(KeypadSlot bySlot)
    {
        return (bySlot == KeypadSlot.KP1) ? kp1Slot : kp2Slot;
    }
}
