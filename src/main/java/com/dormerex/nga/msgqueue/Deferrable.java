package com.dormerex.nga.msgqueue;

/** A message of the MessageQueue. */
public interface Deferrable
{
    /** Returns true to leave this message queued for now and deliver it later. */
    boolean isDeferred();
}
