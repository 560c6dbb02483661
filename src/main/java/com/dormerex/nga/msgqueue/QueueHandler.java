package com.dormerex.nga.msgqueue;

/** The handler that MessageQueue.post delivers the queue's messages to, on the posting thread. */
public interface QueueHandler
{
    void onUsbDriveInserted();

    /** A sync run starts (ErrorListener.onReset). */
    void onSyncStart();

    /** A sync step failed (ErrorListener.onError). */
    void onSyncError(Throwable sendException, boolean showHttpMessage);

    /** A sync run has ended (ErrorListener.onClose). */
    void onSyncFinish();

    /** The server asked for a sync through the push port (notify.SyncListener.syncNow). */
    void onSyncNow();
}
