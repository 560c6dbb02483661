/*
 * Converts a schedule header to and from a 64-byte little-endian record. value is at bytes 0-3,
 * offset at 4-7, dataType at 8-9, startYear at 10-11 and flagsB at 12-13; start month and day are
 * at 14-15, expiry year, month and day at 16-18, and the slot count at 19. From byte 20, each slot
 * takes five bytes. encode and parse walk this layout in the same order, so the two must change
 * together. Slot times are BCD with an inclusive last minute, while TimeWindow ends are exclusive.
 */
package com.dormerex.b.a.a.schedule;

import com.dormerex.code.Checksum;
import com.dormerex.device.protocol.TimeWindow;
import com.dormerex.util.Bytes;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalTime;

public class ScheduleHeader {
    public int value;
    public int offset;
    public int dataType;
    public int startYear;
    public int flagsB;
    public int startMonth;
    public int startDay;
    public int expiryYear;
    public int expiryMonth;
    public int expiryDay;
    public List<TimeWindow> slots;

    public byte[] encode() {
        // Unused tail bytes stay zero; 20 + 8 slots × 5 = 60 bytes is the most that fits.
        byte[] result = new byte[64];
        byte[] _value = Bytes.toLittleEndianBytes(value);
        byte[] _offset = Bytes.toLittleEndianBytes(offset);
        byte[] _dataType = Bytes.toLittleEndianBytes((short) dataType);
        byte[] _startYear = Bytes.toLittleEndianBytes((short) startYear);
        byte[] _flagsB = Bytes.toLittleEndianBytes((short) flagsB);
        // For 0x0108 (264) data type, the value is swapped.
        if (dataType == 264) {
            // Little-endian bytes 11 22 33 44 are written as 11 33 22 44; parse swaps them back.
            result[0] = _value[0];
            result[1] = _value[2];
            result[2] = _value[1];
            result[3] = _value[3];
        } else
        System.arraycopy(_value, 0, result, 0, _value.length);
        System.arraycopy(_offset, 0, result, 4, _offset.length);
        System.arraycopy(_dataType, 0, result, 8, _dataType.length);
        System.arraycopy(_startYear, 0, result, 10, _startYear.length);
        System.arraycopy(_flagsB, 0, result, 12, _flagsB.length);
        result[14] = (byte) startMonth;
        result[15] = (byte) startDay;
        result[16] = (byte) expiryYear;
        result[17] = (byte) expiryMonth;
        result[18] = (byte) expiryDay;
        result[19] = (byte) slots.size();

        int idx = 20; // Start after header
        for (TimeWindow slot: slots) {
            LocalTime start = slot.start;
            result[idx++] = Checksum.toBcd((byte) start.getHourOfDay());
            result[idx++] = Checksum.toBcd((byte) start.getMinuteOfHour());
            // An end of 00:00 is written as 24:00; any other end is stored as its last included
            // minute, so 17:30 becomes 17:29.
            if (slot.end.getHourOfDay() == 0 && slot.end.getMinuteOfHour() == 0) {
                result[idx++] = 0x24;
                result[idx++] = 0;
            } else {
                LocalTime end = slot.end.minusMinutes(1);
                result[idx++] = Checksum.toBcd((byte) end.getHourOfDay());
                result[idx++] = Checksum.toBcd((byte) end.getMinuteOfHour());
            }
            result[idx++] = slot.getDaysMask();
        }
        return result;
    }

    private static byte[] copyOfRange(byte[] source, int start, int end) {
        byte[] newArray = new byte[end-start];
        System.arraycopy(source, start, newArray, 0, newArray.length);
        return newArray;
    }

    public static ScheduleHeader parse(byte[] data) {
        ScheduleHeader header = new ScheduleHeader();
        int idx = 0;
        // Java evaluates arguments left to right, so start gets the old idx and end the advanced
        // one, giving bytes 0-3 and then 4-7.
        header.value = Bytes.readLittleEndianInt(copyOfRange(data, idx, idx += 4));
        header.offset = Bytes.readLittleEndianInt(copyOfRange(data, idx, idx += 4));
        header.dataType = Bytes.littleEndianShort(data[idx++], data[idx++]);
        // For 0x0108 (264) data type, the value needs to swap the 2nd and 3rd bytes
        if (header.dataType == 264) {
            byte[] swapped = new byte[4];
            swapped[0] = data[0]; swapped[2] = data[1]; swapped[1] = data[2]; swapped[3] = data[3];
            header.value = Bytes.readLittleEndianInt(swapped);
        }
        header.startYear = Bytes.littleEndianShort(data[idx++], data[idx++]);
        header.flagsB = Bytes.littleEndianShort(data[idx++], data[idx++]);
        header.startMonth = data[idx++] & 0xFF;
        header.startDay = data[idx++] & 0xFF;
        header.expiryYear = data[idx++] & 0xFF;
        header.expiryMonth = data[idx++] & 0xFF;
        header.expiryDay = data[idx++] & 0xFF;
        int slotCount = data[idx++] & 0xFF;
        assert idx == 20;
        // Capping at 7 keeps reads within 20 + 35 = 55 bytes; data shorter than the bytes needed
        // throws ArrayIndexOutOfBoundsException.
        if (slotCount > 7) {
            slotCount = 7;
        }
        header.slots = new ArrayList<TimeWindow>(slotCount);
        // one flag array is shared by all slots
        boolean[] dayFlags = new boolean[8];
        for (int i=0; i<slotCount; i++) {
            int hour1 = Checksum.fromBcd(data[idx++]) & 0xFF, minute1 = Checksum.fromBcd(data[idx++]) & 0xFF;
            int hour2 = Checksum.fromBcd(data[idx++]) & 0xFF, minute2 = Checksum.fromBcd(data[idx++]) & 0xFF;
            byte daysMask = data[idx++];
            LocalTime start = new LocalTime(hour1, minute1, 0);
            LocalTime end;
            // 24:00 maps back to midnight; any other end gains a minute to become exclusive, so
            // 17:29 reads as 17:30. Out-of-range values make joda's LocalTime throw
            // IllegalFieldValueException.
            if (hour2 == 24 && minute2 == 0)
                end = LocalTime.MIDNIGHT;
            else
                end = new LocalTime(hour2, minute2, 0).plusMinutes(1);
            TimeWindow slot = new TimeWindow(start, end, dayFlags);
            slot.setDaysMask(daysMask);
            header.slots.add(slot);
        }
        return header;
    }
}
