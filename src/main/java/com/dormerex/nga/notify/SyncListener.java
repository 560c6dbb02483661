/*
 * Callback the notification server invokes for each sync request, after closing that connection.
 */
package com.dormerex.nga.notify;

public interface SyncListener {
    void syncNow();
}
