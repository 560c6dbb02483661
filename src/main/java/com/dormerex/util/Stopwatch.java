package com.dormerex.util;

/**
 * Measures elapsed time on the monotonic clock. A new stopwatch is not
 * running; reset() starts it from zero.
 */
public class Stopwatch {
    private long startNanos;
    private boolean running;

    /** (Re)starts from zero. */
    public void reset() {
        startNanos = System.nanoTime();
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    /** Milliseconds since the last reset(), 0 if never reset. */
    public int elapsedMillis() {
        return running ? (int) ((System.nanoTime() - startNanos) / 1000000L) : 0;
    }
}
