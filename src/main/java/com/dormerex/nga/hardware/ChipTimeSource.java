package com.dormerex.nga.hardware;

import com.dormerex.code.Timestamp;

/**
 * The hub time, read from the chip's real-time clock and extrapolated with the host clock between reads.
 */
public class ChipTimeSource
{
    /** Set when the chip's real-time clock is not running. */
    public volatile boolean clockStopped;

    private final KeypadHub hub;
    private final int maxAgeSeconds;
    private final Object lock = new Object();

    private Timestamp chipTime;
    private long readAtMillis;

    /**
     * @param hub the hub whose clock is read
     * @param maxAgeSeconds how long a read is used before the clock is read again
     */
    public ChipTimeSource(KeypadHub hub, int maxAgeSeconds)
    {
        this.hub = hub;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    /** Hold this while setting the clock and refreshing. */
    public Object getLock()
    {
        return lock;
    }

    /** Read the chip's clock now. */
    public void refresh()
    {
        synchronized (lock) {
            ChipDate dt = hub.getRtcTime();
            long now = System.currentTimeMillis();
            Timestamp t = new Timestamp(dt);

            // a running clock moves on between reads that are two or more seconds apart
            boolean stuck = chipTime != null && now - readAtMillis >= 2000 && t.seconds == chipTime.seconds;
            clockStopped = !dt.dateValid || stuck;

            chipTime = t;
            readAtMillis = now;
        }
    }

    /** The chip's time, read again when the last read is older than the maximum age. */
    public Timestamp getTime()
    {
        synchronized (lock) {
            if (chipTime == null || System.currentTimeMillis() - readAtMillis >= maxAgeSeconds * 1000L)
                refresh();

            return new Timestamp(chipTime.seconds + (System.currentTimeMillis() - readAtMillis) / 1000);
        }
    }
}
