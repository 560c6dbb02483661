package com.dormerex.nga;

import java.util.zip.CRC32;

public class TimeSlotTracker {

    /**
     * A fixed per-lock minute shift, so locks with the same period change slots at different
     * times.
     */
    private final int hashOffset;
    private int period;
    private int lastSlot;
    private boolean changed;

    public TimeSlotTracker(final String lockName, final int period) {
        hashOffset = computeOffset(lockName);
        this.period = period;
        // -1 makes the first hasSlotChanged() call report a change.
        lastSlot = -1;
    }

    /**
     * Hashes a lock's name into a stable offset in minutes of the day.
     */
    private static int computeOffset(final String lockName) {
        final CRC32 hasher = new CRC32();
        hasher.update(lockName.getBytes());
        // CRC32 of the name's default-charset bytes, reduced to 0..1439.
        return (int)(hasher.getValue() % 1440L);
    }

    /**
     * Updates this tracker's period and sets a flag if the period has changed.
     */
    public void setPeriod(final int period) {
        if (period != this.period) {
            this.period = period;
            changed = true;
        }
    }


    /**
     * Sets the current time slot number, for example after a sync has been completed.
     * Until the slot changes, the slot will not be considered "changed".
     * @param currentMinute The current minute.
     */
    public void syncSlot(int currentMinute) {
        lastSlot = slotOf(currentMinute);
        changed = false;
    }


    /**
     * period must not be 0. E.g. offset 100, period 60: minute 30 gives slot 2, minute 80 gives
     * slot 3.
     */
    private int slotOf(final int currentMinute) {
        return (hashOffset + currentMinute) / period;
    }


    /**
     * Stays true until syncSlot() records the new slot. After a period change, the first call
     * takes the current slot as the base and returns false.
     */
    public boolean hasSlotChanged(int currentMinute) {
        int slot = slotOf(currentMinute);
        if (changed) {
            changed = false;
            lastSlot = slot;
            return false;
        }
        else if (slot != lastSlot) {
            return true;
        }
        else {
            return false;
        }
    }
}
