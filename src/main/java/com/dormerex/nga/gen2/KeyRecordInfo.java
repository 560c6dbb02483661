/*
 * Mutable holder for an enabled flag, a count and payload bytes.
 */
package com.dormerex.nga.gen2;

class KeyRecordInfo
{
    public boolean enabled;
    public int count;
    public byte[] payload;
}
