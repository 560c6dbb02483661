package com.dormerex.code;

import com.dormerex.util.Bytes;
import java.util.Arrays;

/**
 * Contains the raw eight bytes of a packet.
 */
public class Packet {

    private final boolean wide;
    /**
     * Do not change these bytes after hashCode has been called, because the hash is cached.
     */
    public final byte[] bytes;
    private int hashCache;

    /**
     * The array is kept as given, not copied.
     */
    public Packet(byte[] val, boolean wide){
        this.bytes = val;
        this.wide = wide;
        // MAX_VALUE marks the hash as not yet computed. An array whose hash is MAX_VALUE is hashed
        // again on every call.
        this.hashCache = Integer.MAX_VALUE;
    }

    public Packet(byte prelude, byte index, byte instr, byte[] raw, boolean wide){
        this.wide = wide;
        this.bytes = new byte[8];
        bytes[0] = prelude;
        bytes[1] = index;
        bytes[2] = instr;
        // raw needs at least four bytes. They fill bytes 3..6.
        System.arraycopy(raw, 0, this.bytes, 3, 4);
        bytes[7] = Checksum.crc8(this.bytes, 7);
        this.hashCache = Integer.MAX_VALUE;
    }

    public final int getKind(){
        return bytes[0] & 0xFF;
    }

    public final int getSubtype(){
        // The top bit of byte 1 is excluded.
        return bytes[1] & 0x7F;
    }

    public final int getFlags(){
        return bytes[2] & 0xFF;
    }

    /**
     * For preludes 111 and 113 and for in-range tokens the subtype
     * and flags are combined; otherwise only the subtype is returned.
     */
    public final int getCode(){
        int prelude = getKind();
        int index = getSubtype();
        int flags = getFlags();
        if(prelude == 111 || prelude == 113 || toToken().isInRange()){
            // Example: subtype 5 with flags 12 gives 512.
            index = (index * 100) + flags;
        }
        return index;
    }

    public Token toToken(){
        // Wide packets always take prelude 'K'.
        if(wide){
            return new Token('K'+Bytes.toHex(bytes, 3, 4));
        } else {
            return new Token((char) bytes[0] + Bytes.toHex(bytes, 3, 4));
        }
    }

    /**
     * Always uses the first byte as prelude, unlike toToken().
     */
    @Override
    public String toString(){
        return ((char)bytes[0]) + Bytes.toHex(bytes, 3, 4);
    }

    public boolean isChecksumValid(){
        // 0xFFFFFFFF is the int -1, which a byte 0xFF equals after promotion.
        return bytes[7] == Checksum.crc8(bytes, 7) && bytes[0] != 0x00 && bytes[0] != 0xFFFFFFFF;
    }

    @Override
    public int hashCode() {
        if(hashCache == Integer.MAX_VALUE){
            hashCache = Arrays.hashCode(bytes);
        }
        return hashCache;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Packet && Arrays.equals(bytes, ((Packet)obj).bytes);
    }

    public boolean isSpecial(){
        return getKind() == 111;
    }

    /**
     * The eight bytes hold no battery state, so the chip's low-battery event
     * decides alone, as in KeyProgrammer.checkLowBattery.
     */
    public boolean isBatteryOk(){
        return false;
    }
}
