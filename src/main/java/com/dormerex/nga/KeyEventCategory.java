/*
 * Four categories of key events; the constants have no fields or behavior.
 */
package com.dormerex.nga;

public enum KeyEventCategory {
    EVENT_BUNDLE,
    CONFIG_RESULT_EVENTS,
    GEN2_KEY_EVENTS,
    GEN2_KEY_LOCK_DOWNLOAD,
}
