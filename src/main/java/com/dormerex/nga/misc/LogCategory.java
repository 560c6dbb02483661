/*
 * Log categories as single-bit flags that FileLogger tests against its bitmask; AnyBits sets all
 * 32 bits of the int value.
 */
package com.dormerex.nga.misc;

import proguard.annotation.KeepClassMemberNames;

@KeepClassMemberNames
public enum LogCategory {
    Chip (0x1),
    Droid(0x2),
    MsgQ (0x4),
    Http (0x8),
    DB   (0x10),
    SyncThread (0x20),
    App (0x40),
    HubEvents (0x80),
    ErrLog(0x100),
    
    AnyBits(0xFFFFFFFF);
    
    public final int value ;
    LogCategory(int value) {
	this.value = value ;
    }

}
