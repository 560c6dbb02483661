package com.dormerex.nga.msgqueue;

import com.dormerex.nga.App;
import com.dormerex.nga.ErrorListener;
import com.dormerex.nga.ErrorLogger;
import com.dormerex.nga.KeypadSlot;
import com.dormerex.nga.hardware.ChipEvent;
import com.dormerex.nga.hardware.ChipEventHandler;
import com.dormerex.nga.hardware.codes.HandHeldMessage;
import com.dormerex.nga.misc.FileLogger;
import com.dormerex.nga.misc.LogCategory;
import com.dormerex.nga.notify.SyncListener;

import java.util.Iterator;
import java.util.LinkedList;

import proguard.annotation.Keep;

/**
 * The application's message queue. The sync thread (ErrorListener), the push port
 * (notify.SyncListener) and the native chip listener (ChipEventHandler) only queue a message;
 * post() delivers the messages one by one on the thread that calls it (main), so every keypad
 * text caused by a sync or a chip event is sent from that one thread.
 *
 * Chip events are routed here: KeyNotFound (a key was put in) and KeyPadInput on KP1/KP2 start
 * the slot's KeypadEventThread (ChipEventDispatcher.dispatch); KeyNotFound also wakes the threads
 * waiting for a key to be put in, KeyOutPad (the key was taken out) those waiting for its removal
 * (KeypadHub.wakeSerialWaiters / wakeRemovalWaiters); KeyConfigured/KeyVerified set the
 * slot's verify result true and KeyBadPin/KeyLocked/BadKeyPW/KeyCommFailed set it false
 * (KeypadHub.getKeypadResult, awaited by verifyKey); any other KP1/KP2 event goes to the running
 * KeypadEventThread (ChipEventDispatcher.forwardEvent, e.g. low battery). Of the hub-level (KPNA)
 * events only RTCStop is acted on (App.stopRtc).
 */
public class MessageQueue implements ErrorListener, SyncListener, ChipEventHandler
{
    /**
     * Kinds of SyncMessage. deliver() maps each one to a single QueueHandler call and does nothing
     * for a kind it does not list.
     */
    private static final int SYNC_START = 1;
    private static final int SYNC_ERROR = 2;
    private static final int SYNC_FINISH = 3;
    private static final int SYNC_NOW = 4;
    private static final int USB_DRIVE = 5;

    /** How long to wait before looking again when only deferred messages are queued. */
    private static final int DEFERRED_RETRY_MS = 1000;

    /** A sync callback waiting in the queue. */
    private static class SyncMessage implements Deferrable
    {
        final int kind;
        final Throwable error;
        final boolean showHttpMessage;

        SyncMessage(int kind, Throwable error, boolean showHttpMessage)
        {
            this.kind = kind;
            this.error = error;
            this.showHttpMessage = showHttpMessage;
        }

        @Override
        public boolean isDeferred()
        {
            return false;
        }

        @Override
        public String toString()
        {
            return "sync message " + kind;
        }
    }

    /**
     * This is both the message list and the lock and monitor for stopped. Messages leave in
     * arrival order, except that deferred ones are skipped and keep their place.
     */
    private final LinkedList<Deferrable> queue = new LinkedList<Deferrable>();
    /**
     * This is never reset. After shutdown(), every later post() returns at once, and messages
     * still queued are not delivered.
     */
    private boolean stopped;


    /**
     * Runs the message loop: delivers the queued messages, including those that arrived
     * before this call, to the handler until shutdown() is called.
     */
    public void post(QueueHandler handler) throws InterruptedException
    {
        while( true )
        {
            Deferrable msg = null;
            synchronized( queue )
            {
                // With an empty queue, this waits for add() or shutdown(). With only deferred
                // messages, it looks again every second, since nothing notifies when isDeferred()
                // turns false.
                while( !stopped && (msg = takeNext()) == null )
                {
                    queue.wait(queue.isEmpty() ? 0 : DEFERRED_RETRY_MS);
                }
                // stopped is tested before takeNext(), so no message is taken off the queue and
                // then lost here.
                if( stopped )
                {
                    return;
                }
            }

            // Delivery runs outside the lock. A handler can call add() or shutdown(), and
            // producers are not held up while it runs.
            if( FileLogger.enabled )
                FileLogger.log(LogCategory.MsgQ, "deliver", msg);
            // A throwing handler is logged and the loop goes on. The message is not queued again.
            try
            {
                deliver(msg, handler);
            }
            catch( Throwable t )
            {
                ErrorLogger.instance.error(t);
            }
        }
    }

    /**
     * Makes post() return. Can be called from any thread, also from a handler.
     */
    public void shutdown()
    {
        synchronized( queue )
        {
            stopped = true;
            queue.notifyAll();
        }
    }

    @Override
    public void onReset()
    {
        add(new SyncMessage(SYNC_START, null, false));
    }

    @Override
    public void onError(Throwable error, boolean showHttpMessage)
    {
        add(new SyncMessage(SYNC_ERROR, error, showHttpMessage));
    }

    @Override
    public void onClose()
    {
        add(new SyncMessage(SYNC_FINISH, null, false));
    }

    @Override
    public void syncNow()
    {
        add(new SyncMessage(SYNC_NOW, null, false));
    }

    /** A USB drive was found (App.onSyncTick); delivered as QueueHandler.onUsbDriveInserted. */
    public void usbDriveInserted()
    {
        add(new SyncMessage(USB_DRIVE, null, false));
    }

    @Keep
    @Override
    public void handleChipEvent(ChipEvent event)
    {
        add(event);
    }

    private void add(Deferrable msg)
    {
        // This is logged outside the lock. The queue is locked only for the add and the wake-up.
        if( FileLogger.enabled )
            FileLogger.log(LogCategory.MsgQ, "queue", msg);
        synchronized( queue )
        {
            queue.add(msg);
            // Wakes post() from its untimed wait.
            queue.notifyAll();
        }
    }

    /** Removes and returns the first message that is not deferred, or null. Call with the queue locked. */
    private Deferrable takeNext()
    {
        // The scan starts from the head each time, so a deferred message at the head does not hold
        // back later ones.
        Iterator<Deferrable> it = queue.iterator();
        while( it.hasNext() )
        {
            Deferrable msg = it.next();
            if( !msg.isDeferred() )
            {
                it.remove();
                return msg;
            }
        }
        return null;
    }

    private void deliver(Deferrable msg, QueueHandler handler)
    {
        // Chip events are told apart by type. Any other message is cast to SyncMessage, and a
        // different Deferrable would throw ClassCastException, which post() logs.
        if( msg instanceof ChipEvent )
        {
            routeChipEvent((ChipEvent)msg);
            return;
        }

        SyncMessage m = (SyncMessage)msg;
        switch( m.kind )
        {
            case SYNC_START:
                handler.onSyncStart();
                break;
            case SYNC_ERROR:
                handler.onSyncError(m.error, m.showHttpMessage);
                break;
            case SYNC_FINISH:
                handler.onSyncFinish();
                break;
            case SYNC_NOW:
                handler.onSyncNow();
                break;
            case USB_DRIVE:
                handler.onUsbDriveInserted();
                break;
        }
    }

    private void routeChipEvent(ChipEvent ev)
    {
        App app = App.instance;

        // hub-level events have no keypad slot
        if( ev.port == KeypadSlot.KPNA )
        {
            // Hub-level events other than RTCStop are dropped, and none of them reaches the
            // dispatcher.
            if( ev.type == HandHeldMessage.cHHMsgRTCStop )
            {
                app.stopRtc();
            }
            return;
        }

        switch( ev.type )
        {
            case cHHMsgKeyNotFound:
                app.hubChip.wakeSerialWaiters(ev.port);
                app.chipEventDispatcher.dispatch(ev);
                break;

            case cHHMsgKeyPadInput:
                app.chipEventDispatcher.dispatch(ev);
                break;

            case cHHMsgKeyOutPad:
                app.hubChip.wakeRemovalWaiters(ev.port);
                break;

            case cHHMsgKeyConfigured:
            case cHHMsgKeyVerified:
                // Completes the slot's result that verifyKey waits on.
                app.hubChip.getKeypadResult(ev.port).set(true);
                break;

            case cHHMsgKeyBadPin:
            case cHHMsgKeyLocked:
            case cHHMsgBadKeyPW:
            case cHHMsgKeyCommFailed:
                app.hubChip.getKeypadResult(ev.port).set(false);
                break;

            default:
                app.chipEventDispatcher.forwardEvent(ev);
                break;
        }
    }
}
