package com.dormerex.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Byte array helpers: hex text (upper case, two digits a byte, no separator)
 * and big/little-endian numbers.
 */
public class Bytes {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    public static String toHex(byte[] b) {
        return toHex(b, 0, b.length);
    }

    /**
     * @param len number of bytes from off
     */
    public static String toHex(byte[] b, int off, int len) {
        return HEX.formatHex(b, off, off + len);
    }

    public static void appendHexByte(byte b, StringBuilder sb) {
        sb.append(HEX.toHexDigits(b));
    }

    /**
     * @return the bytes, or null if s is not an even number of hex digits
     */
    public static byte[] fromHex(String s) {
        return fromHex(s, 0, s.length());
    }

    /**
     * @param nChars number of hex characters from off
     * @return the bytes, or null if they are not an even number of hex digits
     */
    public static byte[] fromHex(String s, int off, int nChars) {
        try {
            return HEX.parseHex(s, off, off + nChars);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** 4 bytes, least significant first. */
    public static byte[] toLittleEndianBytes(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    /** 4 bytes, most significant first. */
    public static byte[] toBigEndianBytes(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    public static int readBigEndianInt(byte[] b) {
        return readBigEndianInt(b, 0);
    }

    public static int readBigEndianInt(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 4).getInt();
    }

    /** The first 2 bytes, unsigned (0..65535). */
    public static int readBigEndianShortAsInt(byte[] b) {
        return ByteBuffer.wrap(b).getShort() & 0xFFFF;
    }

    /** The first 4 bytes. */
    public static int readLittleEndianInt(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** The first 8 bytes. */
    public static long readLittleEndianLong(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /** Unsigned (0..65535). */
    public static int littleEndianShort(byte lo, byte hi) {
        return (lo & 0xFF) | (hi & 0xFF) << 8;
    }

    public static short unsignedByteToShort(byte b) {
        return (short) (b & 0xFF);
    }

    /**
     * Fletcher-16 of len bytes from off.
     *
     * @return {sum1, sum2}, each modulo 255
     */
    public static byte[] fletcher16(byte[] b, int off, int len) {
        int sum1 = 0, sum2 = 0;
        for (int i = off; i < off + len; i++) {
            sum1 = (sum1 + (b[i] & 0xFF)) % 255;
            sum2 = (sum2 + sum1) % 255;
        }
        return new byte[] { (byte) sum1, (byte) sum2 };
    }

    public static byte[] copyOfRange(byte[] b, int from, int to) {
        return Arrays.copyOfRange(b, from, to);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
