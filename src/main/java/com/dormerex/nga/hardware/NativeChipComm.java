package com.dormerex.nga.hardware;

import com.dormerex.nga.misc.BoundLogger;
import com.dormerex.nga.misc.FileLogger;
import com.dormerex.nga.misc.LogCategory;

import proguard.annotation.Keep;

/**
 * Native methods for sending packets to the hub chip and receiving its
 * events.
 *
 */
@Keep
public class NativeChipComm
{
    static {
        // Loaded when the class initializes. If loading fails, the first use of this class throws.
        System.loadLibrary("nga_jni");
    }

    public NativeChipComm()
    {
        // init gets a logger bound to the Chip category before anything else runs. Diagnostic chip
        // logging is switched on only when file logging is enabled.
        init(new BoundLogger(LogCategory.Chip));
        if (FileLogger.enabled) {
            setDiagnosticLoggingEnabled(true);
        }
    }

    private native void init(BoundLogger log);

    public native void shutdown();

    public native ChipPacket _sendPacket(ChipPacket cmdPacket, int responseTO);

    public native void setDiagnosticLoggingEnabled(boolean chipVerbose);

    public native void startEventListener(ChipEventHandler ceh);

    public native int cstdlib_system(String cmd);

    public native boolean c_signal_process_SIGUSR1(int pid);

    public native static int write_pid_file(String pidFile);

    /**
     * Get the number of free bytes in the file system containing the given
     * path.
     *
     * @param pathname path in the file system to check
     *
     * @return free bytes
     */
    public native int getDiskFreeBytes(String pathname);

    /**
     * Get the total size in bytes of the file system containing the given
     * path.
     *
     * @param pathname path in the file system to check
     *
     * @return total bytes
     */
    public native int getDiskTotalSize(String pathname);

    /**
     * Get the local IPv4 address.
     *
     * @return dotted decimal IP address string
     */
    public native String getClientIPv4Address();
}
