/*
 * Moves data from an older on-disk format into the current stores. Two framed event files are
 * replayed into the hub event log and then deleted. Next, .STO files under uploads are parsed by
 * name, sorted by numeric prefix and written to the database according to their type and format.
 * importLegacy runs the phases in a fixed order (primary events, secondary events, then key files)
 * and logs a count after each phase. The data directory and import time given at construction are
 * shared by all phases.
 */
package com.dormerex.nga.legacy;

import com.dormerex.code.Packet;
import com.dormerex.code.Timestamp;
import com.dormerex.code.Token;
import com.dormerex.nga.DbConnection;
import com.dormerex.nga.ErrorLogger;
import com.dormerex.nga.EventType;
import com.dormerex.nga.HubEventLog;
import com.dormerex.nga.KeypadSlot;
import com.dormerex.nga.KeySession;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LegacyImporter {

    private final File dataDir;
    private final Timestamp importTime;

    public LegacyImporter(File dataDir, Timestamp importTime) {
        this.dataDir = dataDir;
        this.importTime = importTime;
    }

    public void importLegacy(DbConnection dbCon, HubEventLog hub_log) throws IOException {
        int count = 0;

        //
        // Import events
        //
        File file1 = new File(dataDir, "events_primary.dat");
        // A missing file and an empty file both have length 0, so each yields 0 and is left in
        // place.
        count += importEventFile(file1, hub_log);

        File file2 = new File(dataDir, "events_secondary.dat");
        count += importEventFile(file2, hub_log);

        ErrorLogger.instance.info("Imported " + count + " legcacy hub events");

        //
        // Import key files
        //
        count = importKeyFiles(dbCon);
        ErrorLogger.instance.info("Imported " + count + " legcacy key files");
    }

    /**
     * Reads 15-byte headers, each optionally followed by up to 255 data bytes, and appends every
     * record whose checksum matches. On a bad header it rewinds and advances one byte to look for
     * the next marker. Returns the number of appended records. An EOFException ends the scan and
     * flags corruption, while other IOExceptions propagate and leave the file undeleted.
     */
    private int importEventFile(File file, HubEventLog hub_log) throws IOException {
        int count = 0;
        if (file.length() > 0) {
            boolean has_errors = false;

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 4096);
            try {
                // 270 = 15 header bytes + the largest cb_data (one unsigned byte, 255). Data is
                // read in right after the header so the checksum can run over one contiguous
                // range.
                byte[] hdrBuffer = new byte[270];
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(hdrBuffer));
                // Marks position 0 of the in-memory view, so dis.reset() rewinds it to the start
                // of hdrBuffer for each record.
                dis.mark(1024);

                // Fewer than 15 remaining bytes end the loop without raising an error.
                while (bis.available() >= 15) {
                    // parse header
                    bis.mark(512);
                    boolean header_valid = false;
                    if (bis.read(hdrBuffer, 0, 15) != 15) {
                        throw new EOFException("while reading header");
                    }

                    dis.reset();
                    if ((dis.readByte() == '@') &&
                            (dis.readByte() == 'N') &&
                            (dis.readByte() == 'G') &&
                            (dis.readByte() == 'A')) {
                        // Header layout: 4 marker bytes, a big-endian length, checksum and
                        // timestamp, then three single bytes, 15 in all.
                        int cb_message = (dis.readShort() & 0xFFFF);
                        int crc_check = (dis.readShort() & 0xFFFF);
                        long ts = (0xFFFFFFFFL & dis.readInt());
                        int log_code = (dis.readByte() & 0xFF);
                        int key_trigger = (dis.readByte() & 0xFF);
                        int cb_data = (dis.readByte() & 0xFF);

                        // cb_message counts everything after the checksum: 4 timestamp bytes, 3
                        // single bytes and the data. For example, cb_data 10 requires cb_message
                        // 17.
                        if (cb_message == (7 + cb_data)) {
                            String str_data = null;
                            if (cb_data > 0) {
                                // read data
                                if (bis.read(hdrBuffer, 15, cb_data) != cb_data) {
                                    throw new EOFException("while reading record data");
                                }
                                str_data = new String(hdrBuffer, 15, cb_data, "ISO-8859-1");
                            }

                            // The checksum covers offset 8 to 8 + cb_message - 1, which holds the
                            // timestamp, codes and data; with cb_data 10 that is bytes 8 to 24.
                            int actual_crc = crc16(hdrBuffer, 8, cb_message);
                            if (actual_crc == crc_check) {
                                EventType eventType = EventType.fromValue(log_code);
                                if (eventType == null) {
                                    // An unknown code is kept as an Unknown event with the raw
                                    // code in hex in front of the text, e.g. code 200 gives
                                    // "(0xc8) ".
                                    str_data = "(0x" + Integer.toHexString(log_code) + ") " + str_data;
                                    eventType = EventType.Unknown;
                                }

                                int event_flags = 0;
                                // Trigger 1 maps to flag 1 and trigger 2 to flag 2; any other
                                // value sets no flag.
                                if (key_trigger == 1) {
                                    event_flags |= 1;
                                } else if (key_trigger == 2) {
                                    event_flags |= 2;
                                }

                                hub_log.append(eventType, event_flags, new Timestamp(ts), str_data);
                                count++;
                                header_valid = true;
                            }
                        }
                    }

                    if (!header_valid) {
                        has_errors = true;
                        // Rewinding to the mark and skipping one byte moves the scan forward by a
                        // single byte, so a stray byte before a record costs one failed attempt
                        // rather than the record.
                        bis.reset();
                        if (bis.skip(1) != 1) {
                            throw new EOFException("skip EOF");
                        }
                    }
                }
            } catch (EOFException ex) {
                has_errors = true;
            } finally {
                bis.close();
            }

            if (has_errors) {
                ErrorLogger.instance.warning("Encountered corruption while importing legacy hub events");
            }

            // The file is deleted even when corruption was found, so the next run finds nothing to
            // replay.
            if (!file.delete()) {
                ErrorLogger.instance.warning("Unable to delete: " + file.getPath());
            }
        }

        return count;
    }

    /**
     * Processes count bytes from offset, one per step. Each byte is XORed with the low 8 bits of
     * the running value and the remaining high bits are shifted down. A fixed constant is folded
     * in when the parity test passes, and the mixed byte, shifted left by 6 and by 7, is XORed in.
     * All-zero input leaves the value at 0.
     */
    private static int crc16(byte[] data, int offset, int count) {
        final short[] table = {0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0};
        int crc = 0;

        for (int n = 0; n < count; n++) {
            int tmp = (crc & 0xFF);
            // Only the low 8 bits of crc enter the mix; the next lines shift them out.
            int data_n = (0xFF & (data[n + offset] ^ (byte) tmp));
            int index1 = (0xF & data_n);
            int index2 = (0xF & (data_n >> 4));
            int next = crc >> 8;
            // odd parity of the mixed byte
            if ((table[index1] ^ table[index2]) != 0) {
                next ^= 0xC001;
            }
            int shifted = data_n << 6;
            crc = next ^ shifted ^ (shifted << 1);
        }

        return crc;
    }

    /**
     * Lists uploads, keeps names ending in .STO, sorts them by numeric prefix and imports each in
     * that order. Returns how many files were imported; a missing or empty directory gives 0. A
     * name that does not parse is logged and skipped, but an unknown type throws and stops all
     * remaining files.
     */
    private int importKeyFiles(DbConnection dbCon) throws IOException {
        int count = 0;
        final File dirUploads = new File(dataDir, "uploads");
        File[] arrayFiles = dirUploads.listFiles();
        if (arrayFiles != null && arrayFiles.length > 0) {
            List<File> files = new ArrayList();
            for (int n = 0; n < arrayFiles.length; n++) {
                File file = arrayFiles[n];
                if (file.getName().endsWith(".STO")) {
                    files.add(file);
                }
            }

            // Files are imported in ascending prefix order, e.g. 001_ before 010_. Files with
            // equal prefixes keep their listing order, because Collections.sort is stable.
            Collections.sort(files, new LegacyFileComparator(this));
            for (Iterator iter = files.iterator(); iter.hasNext(); ) {
                File file = (File) iter.next();
                String fileName = file.getName();
                // Yields Integer, String, Integer and Integer fields, or null for a malformed
                // name.
                Object[] nameArgs = parseFileName(fileName);
                if (nameArgs != null) {
                    int keyNumber = ((Integer) nameArgs[0]);
                    String keyPcb = (String) nameArgs[1];
                    int batchType = ((Integer) nameArgs[2]);
                    int batchFormat = ((Integer) nameArgs[3]);

                    byte[] fileData = com.dormerex.util.FileIO.readFileBytes(file);
                    switch (batchType) {
                        case 1: {
                            importFormat1(fileData, dbCon, keyPcb, batchFormat);
                            break;
                        }

                        case 2: {
                            importFormat2(fileData, dbCon, keyPcb, batchFormat);
                            break;
                        }

                        case 3: {
                            importFormat3(fileData, dbCon, keyPcb, batchFormat);
                            break;
                        }

                        default: {
                            throw new RuntimeException("Unable to import: " + fileName);
                        }
                    }

                    //
                    // Record the successful import
                    //
                    count++;
                    ErrorLogger.instance.info("Imported key file: " + keyPcb + "; type=" + batchType + "; format=" + batchFormat);
                } else {
                    ErrorLogger.instance.warning("Failed to parse legacy file name: \"" + fileName + "\"");
                }
            }
        }

        return count;
    }

    /**
     * Type 1 files are still counted and logged as imported by the caller, although nothing is
     * stored.
     */
    private void importFormat1(byte[] fileData, DbConnection dbCon, String keyPcb, int batchFormat) {
        // Nothing is imported from type 1 files.
    }

    /**
     * Type 2 holds a configuration result. Format 0 is a 4-byte big-endian revision followed by
     * the blob and is stamped with importTime; format 1 adds a leading 4-byte timestamp taken from
     * the file. A file shorter than its fixed fields throws EOFException.
     */
    private void importFormat2(byte[] fileData, DbConnection dbCon, String keyPcb, int batchFormat) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(fileData));
        if (batchFormat == 0) {
            int config_revision = dis.readInt();

            // On a ByteArrayInputStream available() is exactly the number of bytes left, so the
            // blob is the rest of the file, possibly empty.
            byte[] config_blob = new byte[dis.available()];
            dis.readFully(config_blob);
            dbCon.addConfigResult(new Token(keyPcb), config_blob, importTime, config_revision);
        } else if (batchFormat == 1) {
            int remote_timestamp = dis.readInt();
            int config_revision = dis.readInt();

            byte[] config_blob = new byte[dis.available()];
            dis.readFully(config_blob);
            dbCon.addConfigResult(new Token(keyPcb), config_blob, new Timestamp(remote_timestamp), config_revision);
        } else {
            throw new UnsupportedOperationException("unsupported format for type 2 files: " + batchFormat);
        }
    }

    /**
     * Format 0 layout: 1 keypad byte, 8 serial bytes, a 4-byte little-endian timestamp, a 2-byte
     * big-endian extra length, the extra bytes, then the log to the end. For example, a 30-byte
     * file with extra length 5 has 1+8+4+2+5 = 20 fixed bytes and a 10-byte log.
     */
    private void importFormat3(byte[] fileData, DbConnection dbCon, String keyPcb, int batchFormat) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(fileData));
        if (batchFormat == 0) {
            // Keypad values 1 and 2 map to their slots; every other value, including 0, goes to
            // KPNA.
            int keypadNumber = (0xFF & dis.readByte());
            KeypadSlot keypadSlot;
            if (keypadNumber == 1) {
                keypadSlot = KeypadSlot.KP1;
            } else if (keypadNumber == 2) {
                keypadSlot = KeypadSlot.KP2;
            } else {
                keypadSlot = KeypadSlot.KPNA;
            }

            // Read Serial
            byte[] serial = new byte[8];
            dis.readFully(serial);

            // Read Timestamp
            byte[] msg_timestamp = new byte[4];
            dis.readFully(msg_timestamp);
            // Unlike the big-endian fields read through dis, this timestamp is decoded
            // little-endian from its own 4-byte buffer.
            int timestamp = com.dormerex.util.Bytes.readLittleEndianInt(msg_timestamp);

            // Read Extra blob
            int cbExtra = (0xFFFF & dis.readShort());
            byte[] extra = null;
            // A zero length leaves extra null rather than an empty array.
            if (cbExtra > 0) {
                extra = new byte[cbExtra];
                dis.readFully(extra);
            }

            // Read Log blob
            byte[] log = new byte[dis.available()];
            dis.readFully(log);

            //
            // Write the Log Record
            //
            KeySession session = new KeySession(
                    new Token(keyPcb),
                    null,
                    keypadSlot,
                    new Packet(serial, false),
                    new Timestamp(timestamp));
            session.sessionBytesA = log;
            session.sessionBytesB = extra;
            dbCon.addEventBundle(session, null);
        } else {
            throw new UnsupportedOperationException("unsupported format for type 3 files: " + batchFormat);
        }
    }

    /**
     * Strips .STO, splits on underscores and requires exactly four fields: three integers around a
     * second field that starts with K and is 9 characters long. The sample name below parses to 1,
     * its second field, 1 and 0. Any other shape, a non-numeric field or a bad second field
     * returns null.
     */
    private Object[] parseFileName(String fileName) {
        // 0___1____________2__3
        // 001_K000CF6B6_1_0.STO

        if (fileName.endsWith(".STO")) {
            String str = fileName.substring(0, fileName.length() - ".STO".length());
            String[] split = com.dormerex.util.Strings.split(str, '_');
            if (split.length == 4) {
                Object[] result = new Object[4];
                try {
                    result[0] = Integer.parseInt(split[0]);
                    result[1] = split[1];
                    result[2] = Integer.parseInt(split[2]);
                    result[3] = Integer.parseInt(split[3]);

                    // This check runs after parsing, so a bad second field and a bad number both
                    // end as null.
                    if (!split[1].startsWith("K") || (split[1].length() != 9)) {
                        // bad keypcb
                        result = null;
                    }
                } catch (NumberFormatException e) {
                    result = null;
                }
                return result;
            }
        }

        return null;
    }

}
