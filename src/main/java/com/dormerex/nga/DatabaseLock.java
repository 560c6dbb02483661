/*
 * A monitor-based mutual-exclusion lock: acquire() blocks while the lock is held, release() clears
 * the owner and wakes one waiter, and close() makes every later acquire() shut the app down and
 * throw. Nothing ties a release to the acquiring thread, so each caller must pair its own
 * acquire() with a release().
 */
package com.dormerex.nga;

import com.dormerex.util.Stopwatch;
import com.dormerex.nga.misc.DatabaseException;

import java.sql.SQLException;

/**
 * Lets only one thread at a time use the database.
 */
class DatabaseLock {

    private boolean inUse;
    private String lockOwner;
    private boolean closed;  // once closed, never go back.
    private Stopwatch waitTimer;

    public DatabaseLock() {
        inUse = false;
        lockOwner = "???";
        closed = false;
        waitTimer = new Stopwatch();
    }

    public synchronized void acquire() {
        if (closed) {
            App.instance.shutdown(109);
            throw new SQLiteCloseException();
        }

        // The timer is reset only when acquire() has to wait, so it measures this caller's wait.
        if (inUse) {
            waitTimer.reset();
        }

        while (inUse) {
            try {
                // Each round waits up to ten seconds. If the lock is still held once more than 9.9
                // seconds have passed, acquire() gives up with a DatabaseException that names the
                // holder's thread. Interrupts are swallowed and the loop keeps waiting.
                wait(1000 * 10);
                if (inUse) {
                    if (waitTimer.elapsedMillis() > (9900)) {
                        throw new DatabaseException(new SQLException("Timed out waiting for \"" + lockOwner + "\" to finish with the database"));
                    }
                }
            } catch (InterruptedException ignored) { }
        }

        // The owner's thread name is used only in the timeout message.
        lockOwner = Thread.currentThread().getName();
        inUse = true;
    }

    public synchronized void release() {
        inUse = false;
        lockOwner = "???";
        notify();
    }

    /*
        Marks the lock closed; later acquire() calls shut the app down.
     */
    public synchronized void close() {
        closed = true;
        notify();
    }

}
