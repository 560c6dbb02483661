package com.dormerex.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates zlib blocks (RFC 1950: 2-byte header, deflate data, Adler-32),
 * the format java.util.zip.Deflater writes by default.
 */
public class Decompressor {

    /** zlib block of the ASCII text "Dormerex NGA". */
    private static final byte[] TEST_BLOCK = { 120, -100, 115, -55, 47, -54, 77, 45, 74, -83, 80, -16,
            115, 119, 4, 0, 29, 127, 4, 61 };

    /**
     * Inflates the block in[from..to).
     */
    public static byte[] inflateBlock(byte[] in, int from, int to) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(in, from, to - from);
            ByteArrayOutputStream out = new ByteArrayOutputStream(4 * (to - from));
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated block");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }

    /** Inflates a small built-in block; throws IllegalStateException if that fails. */
    public static void selfTest() {
        byte[] out;
        try {
            out = inflateBlock(TEST_BLOCK, 0, TEST_BLOCK.length);
        } catch (DataFormatException e) {
            throw new IllegalStateException("Decompressor self test failed", e);
        }
        if (!Arrays.equals(out, "Dormerex NGA".getBytes(StandardCharsets.US_ASCII))) {
            throw new IllegalStateException("Decompressor self test: wrong output");
        }
    }
}
