package com.dormerex.nga;

/** Key pad port. */
public enum KeypadSlot
{
    /**
     * Must stay first: slots are indexed by ordinal minus one. KPNA addresses messages not tied to
     * one slot.
     */
    KPNA,
    /** Key Pad Port 1. */
    KP1,
    /** Key Pad Port 2. */
    KP2,
}
