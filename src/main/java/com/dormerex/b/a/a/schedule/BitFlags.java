package com.dormerex.b.a.a.schedule;

/**
 * BitFlags is a class that helps when working with bitmaps in the form of bytes.  You always read
 * data as the least significant bit first (little endian).  This will work either with an existing
 * bitmap or with a fresh bit map.
 *
 */
public class BitFlags {
    private byte value;
    private boolean readOnly;

    public BitFlags() {
        value = 0;
    }

    public BitFlags(byte value) {
        this.value = value;
    }

    public byte getByte() {
        return value;
    }

    /**
     * Positions 0 to 7 map to masks 0x01 through 0x80. The 0xFF mask keeps the test for bit 7
     * positive, because that bit makes the byte negative.
     */
    public boolean isSet(int pos) {
        if ((value & (byte)Math.pow(2, pos) & 0xFF) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing while readOnly is set; clear behaves the same way.
     */
    public void set(int pos) {
        if (readOnly)
            return;
        else
            value |= (byte)Math.pow(2, pos);
    }
    
    public void setBit(int pos, boolean on) {
    	if (on)
    		set(pos);
    	else
    		clear(pos);
    }

    public void clear(int pos) {
        if (readOnly)
            return;
        else
            value &= ~(byte)Math.pow(2, pos);
    }
}
