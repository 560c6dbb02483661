/*
 * Reads or writes a whole file as one byte array through java.nio.file.Files.
 */
package com.dormerex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileIO {

    public static byte[] readFileBytes(File f) throws IOException {
        // A missing or unreadable file throws IOException.
        return Files.readAllBytes(f.toPath());
    }

    /** Creates or overwrites the file. */
    public static void writeFileBytes(byte[] data, File f) throws IOException {
        Files.write(f.toPath(), data);
    }
}
