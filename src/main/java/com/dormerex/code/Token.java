/*
 * Wraps a nine-character string made of one prelude character and eight hex digits. It can be
 * built from text, from four bytes or from an int, and tokens are compared by exact string match.
 */
package com.dormerex.code;

import com.dormerex.util.Bytes;

/**
 * A token is a 9 character string: a prelude character
 * followed by 8 hex digits of code.
 */
public class Token {

    private final String value;

    public Token(String value){
        this.value = value;
        // This check runs only when assertions are enabled; with them off, any string is accepted.
        assert value != null && value.length() == 9 : value;
    }

    public Token(char prelude, byte[] code){
        assert code.length == 4;
        StringBuilder sb = new StringBuilder(9);
        sb.append(prelude);
        for(byte b : code){
            Bytes.appendHexByte(b, sb);
        }
        this.value = sb.toString();
    }

    public Token(char prelude, int value){
        // Masking to unsigned 32 bits gives eight digits for negative values, e.g. -1 becomes
        // FFFFFFFF, while 255 becomes FF and is padded to 000000FF.
        String hex = Long.toHexString(((long)value) & 0xFFFFFFFFL).toUpperCase();
        int padLen = 8 - hex.length();
        StringBuilder sb = new StringBuilder(9);
        sb.append(prelude);
        while(padLen > 0){
            sb.append('0');
            padLen--;
        }
        sb.append(hex);
        this.value = sb.toString();
    }

    @Override
    public String toString(){
        return value;
    }

    public byte[] toBytes(){
        return Bytes.fromHex(value, 1, 8);
    }

    public int toInt(){
        return Bytes.readBigEndianInt(this.toBytes());
    }

    @Override
    public final boolean equals(Object o) {
        // The comparison is case-sensitive, so a lowercase and an uppercase spelling of the same
        // code are different tokens.
        return o instanceof Token && ((Token)o).value.equals(this.value);
    }

    @Override
    public final int hashCode(){
        return this.value.hashCode();
    }

    public boolean isInRange(){
        // Reads the first code byte from characters 1 and 2, e.g. K2000ABCD gives 0x20 = 32, which
        // lies inside 16..53 (0x10..0x35).
        String hex = value.substring(1, 3);
        int range = Integer.parseInt(hex, 16);
        return range >= 16 && range <= 53;
    }
}
