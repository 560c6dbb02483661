package com.dormerex.nga.hardware;

import com.dormerex.b.a.a.schedule.DataFrame;
import com.dormerex.b.a.a.schedule.FrameWriter;
import com.dormerex.code.Checksum;
import com.dormerex.code.CivilDateTime;
import com.dormerex.code.Timestamp;
import com.dormerex.nga.KeypadSlot;
import com.dormerex.nga.misc.MessageBundle;
import com.dormerex.util.Stopwatch;

import java.util.Arrays;

/**
 * Direct memory access to a special key (kind 111) through the hub chip.
 * <p>
 * <b>Access.</b> Every access is a cHHAccessKey (0x51) packet sent by
 * {@link KeypadHub#readKeyBytes} / {@link KeypadHub#writeKeyBytes}: pointer1 = port | length &lt;&lt; 8,
 * pointer2 = 16-bit address, status = op code; at most 248 bytes per packet. The reply echoes cmd,
 * pointer1 and pointer2, has the op code in lastCmd and status 0 (status 3 when no key is present).
 * <ul>
 * <li>op 1: read length bytes at the address (the reply's data);</li>
 * <li>op 2: write the packet's data at the address;</li>
 * <li>op 0 at 0x8008, data {bank, 0}, and op 20 (64-byte chunks at offset &amp; 0xFFFF of that bank):
 *     the firmware image, bank = image offset &gt;&gt; 16, as KeypadHub sends it for kind 113.</li>
 * </ul>
 * <b>Memory map</b> (ops 1 and 2, one 64 KiB address space, multi-byte values as noted):
 * <pre>
 * 0x0000-0x004A  key header, 75 bytes = bytes [0,75) of the key's KST image (KeyFileReader layout):
 *                [0..7] key serial, [24..30] clock (sec*4, min, hour, day, month, tz, year-1996),
 *                [44..45] event record count (programCount, big-endian),
 *                [60..61] lock count (getLockCount, big-endian).
 *                The chip's KST (0x71) image of the key is these 75 bytes, 12 zero bytes and the
 *                2 check bytes (Checksum.appendCheck over the 87 bytes), 89 bytes in all.
 * 0x0100         write lock: 1 = locked, 0 = unlocked
 * 0x0200-0x027F  32 slot values, slot n at 0x0200 + 4*n, 4 bytes little-endian (slot 23 = security code)
 * 0x1000-0x1FFF  settings: a FrameWriter frame with offset o is written at 0x1000 + o
 * 0x2000-0x5FFF  lock table: entry i at 0x2000 + 8*i = the i-th 7 bytes of the lock list + their crc8
 * 0x6000-0x7FFF  event records: record i at 0x6000 + 8*i, 8 bytes each; count in header [44..45]
 * </pre>
 * The event bundle ({@link #buildKeyPacket}) is a KST/KVT-format image: header [0,75), the event records,
 * the seed (4 bytes big-endian, KeyFileReader.checkValue), 8 zero bytes and the 2 check bytes.
 */
public class KeyChipAccess
{
    private static final int OP_READ = 1;
    private static final int OP_WRITE = 2;
    private static final int OP_BANK = 0;
    private static final int OP_FIRMWARE = 20;

    private static final int HEADER_LENGTH = 75;
    private static final int ADDR_CLOCK = 24;
    private static final int ADDR_EVENT_COUNT = 44;
    private static final int ADDR_LOCK_COUNT = 60;
    private static final int ADDR_WRITE_LOCK = 0x0100;
    private static final int ADDR_SLOTS = 0x0200;
    private static final int ADDR_SETTINGS = 0x1000;
    private static final int ADDR_LOCKS = 0x2000;
    private static final int ADDR_EVENTS = 0x6000;

    private static final int LOCK_SIZE = 8;
    private static final int RECORD_SIZE = 8;
    private static final int CHUNK = 248;

    private final KeypadHub hub;
    private final KeypadSlot kp;

    public KeyChipAccess(KeypadHub hub, KeypadSlot kp)
    {
        this.hub = hub;
        this.kp = kp;
    }

    /** Write a firmware image to the key, 64 bytes at a time, selecting each 64 KiB bank. */
    public void writeFirmwareImage(byte[] image)
    {
        int currbank = -1;
        // 64-byte steps divide 64 KiB evenly, so no chunk ever spans two banks.
        for (int off = 0; off < image.length; off += 64) {
            // A bank is selected only when it changes. For example, offset 0x10040 is bank 1,
            // written at 0x0040.
            int bank = off >> 16;
            if (bank != currbank) {
                hub.writeKeyBytes(OP_BANK, 0x8008, new byte[] { (byte)bank, 0 }, kp);
                currbank = bank;
            }
            byte[] chunk = new byte[Math.min(64, image.length - off)];
            System.arraycopy(image, off, chunk, 0, chunk.length);
            hub.writeKeyBytes(OP_FIRMWARE, off & 0xFFFF, chunk, kp);
        }
    }

    /** Set the number of locks in the lock table. */
    public void writeLockCount(int count)
    {
        // Big-endian, as header bytes [60..61] are read.
        write(ADDR_LOCK_COUNT, new byte[] { (byte)(count >> 8), (byte)count });
    }

    public void setWriteLock(boolean locked)
    {
        write(ADDR_WRITE_LOCK, new byte[] { (byte)(locked ? 1 : 0) });
    }

    /**
     * Write the lock table: each 7 bytes of the list followed by their crc8.
     *
     * @param locks 7 bytes per lock
     * @param progressKey message shown with the percentage done, or null
     */
    public void writeCrcsAndLocks(byte[] locks, String progressKey)
    {
        // Bytes beyond the last whole 7-byte lock are ignored.
        int count = locks.length / 7;
        byte[] table = new byte[count * LOCK_SIZE];
        for (int i = 0; i < count; i++) {
            byte[] lock = new byte[7];
            System.arraycopy(locks, i * 7, lock, 0, 7);
            System.arraycopy(lock, 0, table, i * LOCK_SIZE, 7);
            // The crc8 covers only this lock's 7 bytes.
            table[i * LOCK_SIZE + 7] = Checksum.crc8(lock, 7);
        }

        Stopwatch sw = new Stopwatch();
        // 248 bytes is the chip's per-packet limit and equals 31 entries of 8, so no entry is
        // split across packets.
        for (int pos = 0; pos < table.length; pos += CHUNK) {
            byte[] chunk = new byte[Math.min(CHUNK, table.length - pos)];
            System.arraycopy(table, pos, chunk, 0, chunk.length);
            write(ADDR_LOCKS + pos, chunk);
            // Reports the position before this chunk, so the shown percentage never reaches 100.
            showProgress(progressKey, pos, table.length, sw);
        }
    }

    public void writeSlotValue(int slot, int value)
    {
        // Little-endian. slot is not range-checked against the 32 slots.
        write(ADDR_SLOTS + 4 * slot, new byte[] {
                (byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24) });
    }

    /**
     * Read the key's event records.
     *
     * @param progressKey message shown with the percentage done, or null
     * @return the records, 8 bytes each
     */
    public byte[] readRecords(String progressKey)
    {
        byte[] c = hub.readKeyBytes(OP_READ, ADDR_EVENT_COUNT, 2, kp);
        // The count is big-endian, like the lock count.
        int count = ((c[0] & 0xFF) << 8) | (c[1] & 0xFF);

        // Zero records send no read packets and return an empty array.
        byte[] records = new byte[count * RECORD_SIZE];
        Stopwatch sw = new Stopwatch();
        for (int pos = 0; pos < records.length; pos += CHUNK) {
            int l = Math.min(CHUNK, records.length - pos);
            System.arraycopy(hub.readKeyBytes(OP_READ, ADDR_EVENTS + pos, l, kp), 0, records, pos, l);
            showProgress(progressKey, pos, records.length, sw);
        }
        return records;
    }

    /**
     * Build the event bundle that {@link KeypadHub#writeThenReadFile} gives for other keys.
     *
     * @param kstData the key's KST image
     * @param records the event records read from the key
     * @param seed the security code, stored as the check value
     * @return a KST/KVT-format image with the records as its extra data
     */
    public byte[] buildKeyPacket(byte[] kstData, byte[] records, int seed)
    {
        // The extra 12 bytes are the 4 seed bytes and 8 zero bytes. appendCheck then adds 2 check
        // bytes, so 10 records give 75 + 80 + 12 = 167, then 169.
        byte[] buf = new byte[HEADER_LENGTH + records.length + 12];
        // kstData must hold at least the 75 header bytes.
        System.arraycopy(kstData, 0, buf, 0, HEADER_LENGTH);
        System.arraycopy(records, 0, buf, HEADER_LENGTH, records.length);
        int p = HEADER_LENGTH + records.length;
        buf[p] = (byte)(seed >> 24);
        buf[p + 1] = (byte)(seed >> 16);
        buf[p + 2] = (byte)(seed >> 8);
        buf[p + 3] = (byte)seed;
        return Checksum.appendCheck(buf, buf.length);
    }

    /** Write each frame's bytes into the settings area at its offset. */
    public void writeSettings(FrameWriter writer)
    {
        for (DataFrame frame : writer.frames)
            write(ADDR_SETTINGS + frame.offset, frame.payload);
    }

    /** Set the key's clock (header [24..28] and [30]; the time zone byte is kept). */
    public void setClock(Timestamp time)
    {
        CivilDateTime t = time.toCivilDateTime();
        // Seconds are stored times 4, so 15 s is written as 60. The time zone byte at 29 is
        // skipped by writing the year separately.
        write(ADDR_CLOCK, new byte[] { (byte)(t.second * 4), (byte)t.minute, (byte)t.hour,
                (byte)t.dayOfMonth, (byte)t.month });
        // The year is stored as its difference from 1996, in one byte.
        write(ADDR_CLOCK + 6, new byte[] { (byte)(t.year - 1996) });
    }

    /** Erase the first count event records (0xFF) and set the record count to 0. */
    public void clearEvents(int count)
    {
        int length = count * RECORD_SIZE;
        for (int pos = 0; pos < length; pos += CHUNK) {
            byte[] chunk = new byte[Math.min(CHUNK, length - pos)];
            // 0xFF is the erased state.
            Arrays.fill(chunk, (byte)0xFF);
            write(ADDR_EVENTS + pos, chunk);
        }
        // The count is reset only after the records are erased.
        write(ADDR_EVENT_COUNT, new byte[] { 0, 0 });
    }

    private void write(int address, byte[] data)
    {
        hub.writeKeyBytes(OP_WRITE, address, data, kp);
    }

    private void showProgress(String progressKey, int done, int total, Stopwatch sw)
    {
        if (progressKey == null)
            return;

        // The first call always shows, since the stopwatch is not yet running. After that, updates
        // come at most every 2.5 s.
        if (!sw.isRunning() || sw.elapsedMillis() >= 2500) {
            // total is never 0 here, because the callers' loops do not run for an empty table.
            String p = Integer.toString(Math.round((float)done / total * 100));
            // One-digit percentages are padded to two characters, so 5 shows as " 5".
            if (p.length() == 1)
                p = " " + p;

            hub.sendKeypadText(MessageBundle.format(progressKey, p), kp);
            sw.reset();
        }
    }
}
