package com.dormerex.device.protocol;

import org.joda.time.DateTime;

/**
 * The key and limits a KeyDatabase is turned into a key image for.
 */
public class RequestContext {

    /** The key's product id. */
    public int firmwareVersion;
    public int firmwareRevision;
    public DateTime currentTime;
    public boolean resyncNeeded;
    public int maxKeyBytes;
    public int maxKeys;
    /** Maps the lock count to the key's lock capacity. */
    public IntConverter slotTable;
}
