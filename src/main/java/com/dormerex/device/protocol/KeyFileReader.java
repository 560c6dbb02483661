/*
 * Decodes a key file image into public fields. The constructor checks the whole-image checksum and
 * the minimum length, parses fixed-offset fields from the first 75 bytes, and reads the trailer
 * relative to the image end. It then cross-checks the embedded header copy and the key serial's
 * own checksum. The 26-byte header copy at offset 49 stays private, and the getter methods read
 * from it after construction.
 */
package com.dormerex.device.protocol;

import com.dormerex.util.Bytes;
import com.dormerex.code.Checksum;
import com.dormerex.code.CodeException;
import com.dormerex.code.Token;

import org.joda.time.LocalDateTime;

public class KeyFileReader {

    /**
     * Bytes from offset 75 up to 14 bytes before the end; empty for an image of exactly 89 bytes.
     */
    public byte[] extraData;
    public byte[] data;
    public boolean valid;

    public com.dormerex.code.Packet secondaryChecksum;

    public KeyFlags keyFlags;
    public Token type;

    public int userCount;
    public int keyNumber;
    public int maxUses;
    public int timeZoneOffset;
    public int programCount;
    public int storedFlags;
    public int checkValue;
    public Integer serialNumber;
    public Integer keySlot;

    public com.dormerex.code.Packet keySerial;
    public LocalDateTime clockSet;

    public boolean ready;
    public boolean flagDuplicates;
    public boolean flagMaster;
    public boolean isNewFormat;
    public boolean flagEnhanced;
    public boolean keySlotUsed;

    /**
     * Copy of image bytes 49..74, so header[n] is data[49 + n].
     */
    private byte[] header;

    public KeyFileReader(final byte[] dataImage) {

        data = dataImage;

        header = new byte[26];

        // Runs before any parsing, so every fixed offset up to 75 and the 14-byte trailer lie
        // inside the image.
        validate(data);

        valid = true;

        for (int index = 0; index < 8; ++index) {
            if (dataImage[0] == 0) {
                valid = false;
                break;
            }
        }

        // When valid is false, parseHeader skips the key fields, and keySerial, type and clockSet
        // stay null; only the checksum, flags, extra data and checkValue are filled.
        parseHeader(dataImage);

        if (valid) {

            // Check the internal file header (same as key header).
            if ((data[49] != data[0])
                    || ((data[50] & 0x7F) != (data[1] & 0x7F))) {

                String keyHeader = Bytes.toHex(data, 0, 2);
                String fileHeader = Bytes.toHex(data, 49, 2);

                throw new CodeException("KVT: File header discrepancy: " + keyHeader + " vs " + fileHeader);
            }

            if (!keySerial.isChecksumValid()) {
                throw new CodeException("KVT: internal crc fail");
            }
        }
    }

    /**
     * Throws CodeException if the checksum over the whole image fails or the image is shorter than
     * 89 bytes.
     */
    private void validate(final byte[] data) {

        if (!Checksum.verifyCheck(data, data.length)) {
            throw new CodeException("KVT: File is corrupt (crc fail)");
        }

        if (data.length < 89) {
            throw new CodeException("KVT: File too short: " + data.length);
        }
    }

    private void parseHeader(final byte[] data) {

        if (valid) {

            byte[] smallBuffer = new byte[8];

            System.arraycopy(data, 0, smallBuffer, 0, 8);

            int kind = data[0] & 0xFF;

            // The first 8 bytes form the key serial; the second argument is false only when byte 0
            // is 0x75.
            keySerial = new com.dormerex.code.Packet(smallBuffer, kind != 0x75);
            type = keySerial.toToken();

            System.arraycopy(data, 49, header, 0, 26);

            // 0xFF marks no slot; otherwise bit 7 is dropped, so 0x85 gives slot 5.
            if (data[31] == (byte) 0xFF) {
                keySlot = null;
            } else {
                keySlot = new Integer(data[31] & 0x7F);
            }

            // Set only when bit 7 is clear, so a 0xFF slot byte counts as unused.
            keySlotUsed = (data[31] & 0x80) == 0;

            smallBuffer = new byte[4];
            System.arraycopy(data, 33, smallBuffer, 0, 4);

            // Bytes 33..36 read little-endian; all four 0xFF read as -1, which maps to a null
            // serial number.
            int serial = Bytes.readLittleEndianInt(smallBuffer);

            if (serial == -1) {
                serialNumber = null;
            } else {
                serialNumber = new Integer(serial);
            }

            // 0xFF is tested first because the KeyFlags constructor rejects that value.
            if (data[32] == (byte) 0xFF) {
                keyFlags = null;
            } else {
                keyFlags = new KeyFlags(data[32]);
            }

            programCount = Bytes.readBigEndianShortAsInt(new byte[]{data[44], data[45]});
            maxUses = Bytes.readBigEndianShortAsInt(new byte[]{data[46], data[47]});

            // Java bytes are signed, so a value above 0x7F comes out negative; for example, 0x90
            // gives -112.
            keyNumber = data[62];

            // Bit 7 of byte 1 counts as the master flag only when the kind is not 0x6A.
            flagMaster = ((data[1] & 0x80) > 0) && kind != 0x6a;
            // Needs bit 0 of header[14] set and bit 3 of header[15] clear.
            flagDuplicates = (((header[14] & 0xFF) & 1) > 0) && (((header[15] & 0xFF) & 8) == 0);

            if (data[0] == (byte) 0x6A) {
                isNewFormat = true;
            } else {
                isNewFormat = false;
            }

            flagEnhanced = (header[14] & 0x40) > 0;

            // Reads the same two bytes as getLockCount.
            userCount = Bytes.readBigEndianShortAsInt(new byte[]{header[11], header[12]});
            clockSet = parseDateTime(data);
        }

        parseSecondaryChecksum(data);

        storedFlags = data[48];
        // The stored flags byte keeps its sign, and bit 7 alone decides ready.
        ready = (data[48] & 0x80) > 0;

        int dataLength = data.length;
        int available = dataLength - 89;

        if (available == 0) {
            extraData = new byte[0];
        } else {
            extraData = new byte[available];
            System.arraycopy(data, 75, extraData, 0, available);
        }

        byte[] smallBuffer = new byte[4];

        smallBuffer[0] = data[dataLength - 14];
        smallBuffer[1] = data[dataLength - 13];
        smallBuffer[2] = data[dataLength - 12];
        smallBuffer[3] = data[dataLength - 11];

        // The four bytes that start 14 bytes before the end are read big-endian, just after the
        // extra data.
        checkValue = Bytes.readBigEndianInt(smallBuffer);
    }

    /**
     * Bytes 24..30 hold seconds times four, then minute, hour, day, month, time zone index and
     * year since 1996. For example, a year byte of 24 gives 2020. Any combination that
     * LocalDateTime rejects falls back to midnight on 1996-01-01.
     */
    private LocalDateTime parseDateTime(final byte[] data) {

        int seconds = Bytes.unsignedByteToShort(data[24]) / 4;
        short minutes = Bytes.unsignedByteToShort(data[25]);
        short hours = Bytes.unsignedByteToShort(data[26]);
        short day = Bytes.unsignedByteToShort(data[27]);

        short monthOfYear = Bytes.unsignedByteToShort(data[28]);

        // Stored as a side effect, so timeZoneOffset is only filled when the header is parsed.
        timeZoneOffset = Bytes.unsignedByteToShort(data[29]);

        int year = Bytes.unsignedByteToShort(data[30]) + 1996;

        try {
            return new LocalDateTime(year, monthOfYear, day,
                    hours, minutes, seconds);
        } catch (IllegalArgumentException exception) {
            return new LocalDateTime(1996, 1, 1, 0, 0, 0);
        }
    }

    /**
     * If bytes 8..23 are all ASCII '0'-'9' or 'A'-'F', they are decoded as hex text into 8 bytes.
     * Otherwise bytes 8..15 are used raw. Lower-case hex digits take the raw path.
     */
    private void parseSecondaryChecksum(final byte[] data) {

        byte[] checker = new byte[16];
        System.arraycopy(data, 8, checker, 0, 16);

        boolean secondaryPresent = true;

        // present only if all 16 bytes are upper-case hex digits
        for (byte unit : checker) {
            if (((unit < 48) || (unit > 57))
                    && ((unit < 65) || (unit > 70))) {
                secondaryPresent = false;
                break;
            }
        }

        if (secondaryPresent) {
            secondaryChecksum = new com.dormerex.code.Packet(Bytes
                    .fromHex(new String(checker)), false);
        } else {
            byte[] impure = new byte[8];
            System.arraycopy(data, 8, impure, 0, 8);
            secondaryChecksum = new com.dormerex.code.Packet(impure, false);
        }

        checker = null;
    }

    /**
     * Scales a raw byte to millivolts by kind. Kinds 0x6E and 0x71 map header[10] from 0..255 onto
     * 0..6600, 0x6C onto 0..5000, and 0x6D uses header[24] onto 0..5000. Every other kind uses
     * only the high nibble; for example, 0xF0 gives 1250 + 5000*240/512 = 3593. Needs keySerial,
     * so it is only usable after a valid parse.
     */
    public int computeVoltageMillis() {

        int kind = keySerial.getKind();

        int batteryCheck = 0;

        if ((kind == 0x6E) || (kind == 0x71)) {
            batteryCheck = ((6600 * (header[10] & 0xFF)) / 255);
        } else if (kind == 0x6C) {
            batteryCheck = ((5000 * (header[10] & 0xFF)) / 255);
        } else if (kind == 0x6D) {
            batteryCheck = ((5000 * (header[24] & 0xFF)) / 255);
        } else {
            batteryCheck = 1250 + 5000 * (header[10] & 0xF0) / 512;
        }

        return batteryCheck;
    }

    public int getLockCount() {

        byte[] smallBuffer = new byte[2];
        smallBuffer[0] = header[11];
        smallBuffer[1] = header[12];

        return Bytes.readBigEndianShortAsInt(smallBuffer);
    }

    public byte getFlagsByte() {
        return header[14];
    }

    /**
     * header[3] is a BCD year since 1996, so 0x24 gives 2020. A non-BCD byte gives -1.
     */
    public int getYear() {
        return Checksum.isBcd(header[3]) ? (Checksum.fromBcd(header[3]) & 0xFF) + 1996 : -1;
    }

    public boolean hasFlagTemporary() {
        return (header[14] & 0x20) > 0;
    }
}
