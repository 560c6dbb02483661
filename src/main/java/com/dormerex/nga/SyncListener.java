package com.dormerex.nga;

import com.dormerex.nga.hardware.UserMessageSource;
import com.dormerex.nga.misc.MessageBundle;
import com.dormerex.nga.msgqueue.QueueHandler;

public class SyncListener implements QueueHandler
{
    public final App app;

    public SyncListener(App app)
    {
        this.app = app;
    }

    @Override
    public void onUsbDriveInserted()
    {
        // Inserting a USB drive shuts the app down.
        app.shutdown(102);
    }

    @Override
    public void onSyncStart()
    {
        // keypadReady is true while a sync runs and reset in onSyncFinish.
        app.keypadReady = true;
        if( app.keypadSyncRequested )
        {
            // A keypad-requested sync shows the message with a 30000 timeout. A background sync
            // uses the other options and no timeout.
            app.showMessageWithOptions(KeypadSlot.KPNA, "nkp.sync", false, false, 30000);
        }
        else
        {
            app.showMessageWithOptions(KeypadSlot.KPNA, "nkp.sync", false, true, 0);
        }
    }

    @Override
    public void onSyncError(Throwable sendException, boolean showHttpMessage)
    {
        // Errors are shown only for requested syncs; background failures display nothing.
        if( app.keypadSyncRequested )
        {
            // Clear the flag so the error is shown only once.
            app.keypadSyncRequested = false;

            String msg = MessageBundle.get("nkp.sync_error");
            // An exception with its own user text replaces the generic sync error.
            if( sendException instanceof UserMessageSource )
            {
                UserMessageSource src = (UserMessageSource)sendException;
                msg = src.getUserMessage();
            }

            app.showMessageOnPorts(KeypadSlot.KPNA, msg, false, false, 10000);
        }
    }

    @Override
    public void onSyncFinish()
    {
        app.keypadReady = false;
        if( app.keypadSyncRequested )
        {
            app.keypadSyncRequested = false;

            app.showMessageWithOptions(KeypadSlot.KPNA, "nkp.online", false, false, 5000);
        }
        else
        {
            app.showMessageWithOptions(KeypadSlot.KPNA, "nkp.default", false, true, 0);
        }

        // The fast-sync flag is cleared after every finished sync.
        if( app.fastSyncFlag )
        {
            app.fastSyncFlag = false;
        }
    }

    @Override
    public void onSyncNow()
    {
        if( App.develMode )
        {
            System.out.println("Sync triggered by server");
        }
        // Delayed by 1500 rather than run at once.
        app.syncThread.scheduleSync(null, 1500);
    }
}
