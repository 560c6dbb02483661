/*
 * Splits each appended buffer into chunks of at most 255 bytes and makes each chunk a DataFrame
 * with the buffer's type and its own offset. The frames list only grows. toByteArray joins every
 * frame's bytes in append order. appendBytes always uses type 4, while appendWithType lets the
 * caller choose the type.
 */
package com.dormerex.b.a.a.schedule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FrameWriter {
    public final List<DataFrame> frames = new ArrayList<DataFrame>();

    /** Called with the whole buffer before it is split into frames.  Subclasses may override
        this method to validate the data. */
    protected void beforeWrite(int pos, byte[] buf) {
    }

    public void appendBytes(int offset, byte[] buf) {
        appendFrames((byte) 4, offset, buf, false);
    }

    public void appendWithType(byte type, int offset, byte[] buf) {
        appendFrames(type, offset, buf, false);
    }

    private void appendFrames(byte type, int offset, byte[] buf, boolean fixedOffset) {
        beforeWrite(offset, buf);
        // Both callers pass false, so count is 1 and the offset moves forward by each chunk's
        // length; with 0, every frame would repeat the start offset.
        int count = fixedOffset ? 0 : 1;

        int pos = 0;
        while (pos < buf.length) {
            int chunkSize = buf.length - pos;
            if (chunkSize > 0xFF) {
                chunkSize = 0xFF;
            }
            byte[] chunk = new byte[chunkSize];
            System.arraycopy(buf, pos, chunk, 0, chunk.length);
            DataFrame frame = new DataFrame(type, offset, chunk);
            frames.add(frame);
            pos = pos + chunk.length;
            // For example, 600 bytes at offset 0x100 give frames of 255, 255 and 90 bytes at
            // offsets 0x100, 0x1FF and 0x2FE; an empty buffer adds no frame.
            offset = offset + (chunk.length * count);
        }
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(0x2000);
        try {
            for (DataFrame frame : frames) {
                byteOut.write(frame.getBytes());
            }
            return byteOut.toByteArray();
        } catch (IOException ex) {
            // ByteArrayOutputStream does not fail in practice, but write(byte[]) declares
            // IOException, so it is wrapped unchecked.
            throw new RuntimeException(ex);
        }
    }
}
