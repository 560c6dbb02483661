/*
 * Turns each hub event into a small binary record and appends it to a signed
 * RecoverableAppendFile. One buffer and one stream are reused for every record, so append() holds
 * the logFile monitor while it encodes and while it writes; without that, concurrent callers could
 * mix bytes in the shared buffer.
 */
package com.dormerex.nga;

import com.dormerex.code.Timestamp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Appends hub events as binary records to a recoverable file.
 */
public class HubEventLog {

    public final RecoverableAppendFile logFile;
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;

    public static final String[] FILE_NAMES = {
        "hub_events.bin"
    };


    public HubEventLog(final File parentDir) {
        buffer = new ByteArrayOutputStream(1024);
        out = new DataOutputStream(buffer);

        final byte[] SIGNATURE = {
            '@', 'N', 'G', 'A'
        };
        logFile = new RecoverableAppendFile(new File(parentDir, FILE_NAMES[0]), SIGNATURE);
    }


    public void append(final EventType event, final int data, final Timestamp as, final String tag) {
        synchronized (logFile) {
            final byte[] bytes;
            try {
                buffer.reset();
                // Record layout: 4-byte big-endian seconds (cast to int), an event byte, the low 8
                // bits of data, then a length byte and up to 255 ISO-8859-1 tag bytes. For
                // example, a 3-character tag gives 4+1+1+1+3 = 10 bytes.
                out.writeInt((int)as.seconds);
                out.writeByte(event.value & 0xFF);
                out.writeByte(data);
                if ((tag != null) && (tag.length() > 0)) {
                    byte[] eventText = tag.getBytes("ISO-8859-1");
                    // Longer tags are cut because the length has to fit in one unsigned byte.
                    final int len = Math.min(eventText.length, 255); // length check as ISO-8859-1 bytes
                    out.writeByte(len);
                    out.write(eventText, 0, len);
                }
                else {
                    // A null or empty tag still writes a zero length byte, so every record has the
                    // same fixed header.
                    out.writeByte(0);
                }
                out.flush();
                bytes = buffer.toByteArray();
            }
            catch (IOException ioErr) {
                // This also covers the checked encoding exception from getBytes, which is rethrown
                // unchecked.
                throw new RuntimeException(ioErr);
            }
            logFile.addRecord(bytes);
        }
    }
}
