package com.dormerex.nga;

import com.dormerex.code.Token;
import com.dormerex.nga.hardware.ChipEvent;

/** Manages the KeypadEventThread of each key pad slot, routes chip events to them,
 *  and keeps the token of the key in each slot. */
public class ChipEventDispatcher
{
    /**
     * One entry per slot, indexed by ordinal minus one (KP1 is 0, KP2 is 1). Access is guarded by
     * locking this array.
     */
    private final KeypadEventThread[] keypadThreads = {null, null};
    /**
     * Token per slot, same indexing as the thread array but guarded by its own lock.
     */
    private final Token[] keyTokens = {null, null};


    /** Starts a new KeypadEventThread for the event's slot unless a live one is already
     *  running there. */
    public void dispatch(ChipEvent ev)
    {
        // KP1 maps to 0 and KP2 to 1. KPNA gives -1 and fails as an index.
        int i = ev.port.ordinal() - 1;

        synchronized( keypadThreads )
        {
            KeypadEventThread thread = keypadThreads[i];
            // A finished thread is replaced, so a new event restarts handling for the slot. While
            // the thread is live, this event is not passed to it.
            if( thread == null || !thread.isAlive() )
            {
                keypadThreads[i] = new KeypadEventThread(ev);
                keypadThreads[i].start();
            }

            // clear the other slot's thread once it has terminated
            i = (i == 0) ? 1 : 0;
            if( keypadThreads[i] != null && !keypadThreads[i].isAlive() )
            {
                keypadThreads[i] = null;
            }
        }
    }

    /** Returns true if a live KeypadEventThread exists for the specified slot. */
    public boolean isRunning(KeypadSlot port)
    {
        int i = port.ordinal() - 1;
        synchronized( keypadThreads )
        {
            return keypadThreads[i] != null && keypadThreads[i].isAlive();
        }
    }

    /** Forward the specified chip event to the KeypadEventThread of the event's slot, if any. */
    public void forwardEvent(ChipEvent ev)
    {
        int i = ev.port.ordinal() - 1;
        synchronized( keypadThreads )
        {
            KeypadEventThread thread = keypadThreads[i];
            // Events for a slot with no thread are dropped.
            if( thread != null )
            {
                thread.queueEvent(ev);
            }
        }
    }

    /** Returns the token for the key currently in the specified slot. */
    public Token getToken(KeypadSlot port)
    {
        synchronized( keyTokens )
        {
            return keyTokens[port.ordinal() - 1];
        }
    }

    /** Sets the token for the key currently in the specified slot. */
    public void setToken(KeypadSlot port, Token tok)
    {
        synchronized( keyTokens )
        {
            keyTokens[port.ordinal() - 1] = tok;
        }
    }
}
