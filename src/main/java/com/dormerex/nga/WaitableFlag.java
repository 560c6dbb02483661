package com.dormerex.nga;

/**
 * A Boolean result that one thread sets and another waits for.
 * It is null until set, and clear() makes it null again.
 */
public class WaitableFlag {
    private Boolean value;

    public synchronized void clear() {
        value = null;
    }

    /** Sets the value and wakes the waiting threads. */
    public synchronized void set(boolean value) {
        this.value = value;
        notifyAll();
    }

    /**
     * Waits up to ms milliseconds for a value.
     *
     * @return the value, or null on timeout
     */
    public synchronized Boolean awaitValue(int ms) {
        // The deadline is fixed once, so spurious wakeups do not restart the timeout. nanoTime is
        // unaffected by wall-clock changes.
        long deadline = System.nanoTime() + ms * 1000000L;
        while (value == null) {
            // Rounds down to whole milliseconds. Less than 1 ms left ends the loop, since wait(0)
            // would wait forever.
            long left = (deadline - System.nanoTime()) / 1000000L;
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns whatever value is set, possibly null.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return value;
    }
}
