package com.dormerex.nga;

/** Receives the progress of each sync run from the SyncThread. */
public interface ErrorListener
{
    /** A sync run starts. */
    void onReset();

    /** A sync step failed.
     *  @param showHttpMessage false when the error was logged and swallowed */
    void onError(Throwable error, boolean showHttpMessage);

    /** A sync run has ended, whether it succeeded, failed or was aborted. */
    void onClose();
}
