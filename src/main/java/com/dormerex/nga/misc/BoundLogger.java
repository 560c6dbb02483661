/*
 * Adapts the LoggingInterface callback to FileLogger under one fixed category: write2Log forwards
 * the message and object, then reports whether file logging is currently enabled.
 */
package com.dormerex.nga.misc;

import com.dormerex.LoggingInterface;

import proguard.annotation.Keep;

@Keep
public class BoundLogger implements LoggingInterface {
    private LogCategory category ;
    
    public BoundLogger(LogCategory category) {
        this.category = category ;
    }

    @Keep
    public boolean write2Log(String msg, Object obj) {
        FileLogger.log(category, msg, obj) ;
        return FileLogger.enabled ;
    }
}
