/*
 * Holds one typed chunk of up to 255 bytes and writes it as a type byte, a length byte and two
 * offset bytes, followed by the payload.
 */
package com.dormerex.b.a.a.schedule;

import com.dormerex.util.Bytes;

public class DataFrame {
    public final byte[] payload;
    public final int offset;
    public final int type;

    public DataFrame(int type, int offset, byte[] payload) {
        assert payload.length <= 255;
        this.type = (short)type;
        this.offset = offset;
        this.payload = payload;
    }

    public byte[] getBytes() {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) type;
        frame[1] = (byte) payload.length;
        byte[] offsetBytes = Bytes.toBigEndianBytes(offset);
        // Only bytes 2 and 3 of the big-endian offset are written, so just the low 16 bits of the
        // offset reach the frame.
        frame[2] = offsetBytes[2];
        frame[3] = offsetBytes[3];
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }
}
