package com.dormerex.device.protocol;

import com.dormerex.b.a.a.schedule.FrameWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A key's configuration: the key record file (key_records.kr_file, and the rest of the
 * getAbstractKeyRecord reply).
 * <p>
 * File layout (big-endian, as java.io.DataOutputStream writes it):
 * <pre>
 * int     seed          security code programmed into the key (also read as id)
 * int     deviceId      mission key-item id
 * byte    mission       1 = mission record (isKeyEnabled), 0 = not
 * int     capabilities  LockFeature mask (1 LOCKLIST_DUPLICATES, 2 FIXED_USE_SCHEDULES, 4 LOCK_DOWNLOADING,
 *                       8 LOCK_PROGRAMMING, 16 TEMPORARY_ACTIVATION, 32 MULTIKEY_ENHANCED_SECURITY)
 * u16     lockCount     then lockCount locks of 7 bytes each, as the key stores them:
 *                       4-byte lock id LITTLE-endian, then 3 lock data bytes (any order; sorted on parse)
 * u8      scheduleCount then scheduleCount schedules of 64 bytes each (KeyRecord.toBytes layout)
 * u8      dstCount      then dstCount DST dates of 5 bytes each:
 *                       byte recurring (0/1), u16 year, u8 month, u8 day
 * </pre>
 */
public class KeyDatabase {

    public EnumSet<LockFeature> capabilities;
    public int id;
    public int seed;
    public int deviceId;
    /** The lock ids, 4 bytes each, and the lock data, 3 bytes each, in ReverseOrderComparator order. */
    public byte[] keyIds;
    public byte[] keyData;

    private boolean mission;
    private List<KeyRecord> schedules = new ArrayList<KeyRecord>();
    private List<DstDate> dstDates = new ArrayList<DstDate>();

    /**
     * @param file the key record file
     * @param flag not used by this layout
     */
    public static KeyDatabase parse(final byte[] file, final boolean flag) throws IOException {

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
        KeyDatabase db = new KeyDatabase();

        // seed and id start equal. exchangeSequence later changes only seed, so id keeps the value
        // read from the record.
        db.seed = db.id = in.readInt();
        db.deviceId = in.readInt();
        // Any nonzero byte reads as true, not only 1.
        db.mission = in.readBoolean();
        db.capabilities = LockFeature.fromMask(in.readInt());

        List<byte[]> locks = new ArrayList<byte[]>();
        // The count is an unsigned 16-bit value, so 0 to 65535 locks. A count of 0 leaves keyIds
        // and keyData as empty arrays. A file that ends early makes readFully throw EOFException.
        for (int count = in.readUnsignedShort(); count > 0; --count) {
            byte[] lock = new byte[7];
            in.readFully(lock);
            locks.add(lock);
        }
        db.setLocks(locks);

        // The count is one unsigned byte, so at most 255 schedules.
        for (int count = in.readUnsignedByte(); count > 0; --count) {
            byte[] schedule = new byte[64];
            in.readFully(schedule);
            db.schedules.add(KeyRecord.fromBytes(schedule));
        }

        for (int count = in.readUnsignedByte(); count > 0; --count) {
            DstDate date = new DstDate();
            date.recurring = in.readBoolean();
            // Joda's LocalDate rejects a month or day that is out of range, so a bad DST entry
            // fails the whole parse.
            date.date = new LocalDate(in.readUnsignedShort(), in.readUnsignedByte(), in.readUnsignedByte());
            db.dstDates.add(date);
        }

        return db;
    }

    private void setLocks(final List<byte[]> locks) {

        // The whole 7-byte entries are sorted before they are split, so lock i keeps its id at
        // keyIds[4i..4i+4) and its data at keyData[3i..3i+3). For example, 3 locks give 12 id
        // bytes and 9 data bytes.
        Collections.sort(locks, new ReverseOrderComparator());

        keyIds = new byte[locks.size() * 4];
        keyData = new byte[locks.size() * 3];

        for (int index = 0; index < locks.size(); ++index) {
            System.arraycopy(locks.get(index), 0, keyIds, index * 4, 4);
            System.arraycopy(locks.get(index), 4, keyData, index * 3, 3);
        }
    }

    public boolean isKeyEnabled() {
        return mission;
    }

    public int keyCount() {
        // Valid because setLocks always sizes keyIds at 4 bytes per lock.
        return keyIds.length / 4;
    }

    /** Replaces the seed programmed into the key (id keeps the record's own). */
    public void exchangeSequence(final int newSeed) {
        seed = newSeed;
    }

    /**
     * Removes the locks whose id is (matching = true) or is not (matching = false) in lockIds.
     *
     * @return the number of locks removed
     */
    public int pruneKeys(final Set<Integer> lockIds, final boolean matching) {

        List<byte[]> kept = new ArrayList<byte[]>();

        for (int index = 0; index < keyCount(); ++index) {
            // Lock ids are stored little-endian, as the key holds them, so the lookup must read
            // them the same way.
            int lockId = ByteBuffer.wrap(keyIds, index * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // With matching = true, ids in the set are dropped. With false, only ids in the set
            // are kept.
            if (lockIds.contains(lockId) != matching) {
                // The 7-byte form is rebuilt so setLocks can sort and split it again.
                byte[] lock = new byte[7];
                System.arraycopy(keyIds, index * 4, lock, 0, 4);
                System.arraycopy(keyData, index * 3, lock, 4, 3);
                kept.add(lock);
            }
        }

        // Counted before setLocks replaces keyIds, because keyCount reads keyIds.
        int removed = keyCount() - kept.size();
        setLocks(kept);
        return removed;
    }

    /**
     * Builds the key image (FrameWriter frames, addresses in key memory):
     * <pre>
     * 50       key info (LockWriter.writeKeyInfo): [tzIndex][state: enabled, mode 0][seed LE32]
     * 56       personCode LE32 (-1 when none)
     * 716      DST dates (LockWriter.writeDstDates, epoch = ctx.currentTime's date)
     * 1024     [scheduleCount] then the schedules, 64 bytes each (KeyRecord.toBytes)
     * 20480    lock ids, 4 bytes each; the lock data, 3 bytes each, follow at 20480 + 4 * bufferSize
     *          (only when ctx.maxKeys >= 0; special keys get keyIds/keyData written directly)
     * </pre>
     * bufferSize is the lock capacity: LockWriter.clamp(keyCount(), ctx.slotTable.transform(keyCount()),
     * ctx.maxKeyBytes, ctx.maxKeys), which throws InvalidRangeException when there are too many locks.
     */
    public DeviceInfo toDevicePacket(final RequestContext ctx, final Integer tzIndex, final LocalDate dstMoveAhead,
            final LocalDate dstMoveBack, final Integer personCode) {

        DeviceInfo info = new DeviceInfo();
        // bufferSize is the lock capacity and may be larger than keyCount(). The lock data address
        // depends on it.
        info.bufferSize = LockWriter.clamp(keyCount(), ctx.slotTable.transform(keyCount()), ctx.maxKeyBytes, ctx.maxKeys);
        // 8 bytes: deviceId then the current seed, both little-endian. The seed includes any
        // exchangeSequence change.
        info.identifier = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(deviceId).putInt(seed).array();

        FrameWriter image = new FrameWriter();

        StatusBlock status = new StatusBlock();
        status.tzIndex = tzIndex;
        status.seed = seed;
        LockWriter.writeKeyInfo(image, status);

        image.appendBytes(56, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(personCode != null ? personCode : -1).array());

        LockWriter.writeDstDates(dstDates, image, ctx.currentTime.toLocalDate(), dstMoveAhead, dstMoveBack);

        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, matching the one-byte count
        // that parse reads.
        table.write(schedules.size());
        for (KeyRecord schedule : schedules) {
            table.writeBytes(schedule.toBytes());
        }
        image.appendBytes(1024, table.toByteArray());

        // When maxKeys is negative, the lock table is left out of the image.
        if (ctx.maxKeys >= 0) {
            image.appendBytes(20480, keyIds);
            // The data follows the full id capacity, not just the ids in use. For example,
            // bufferSize 100 puts it at 20480 + 400 = 20880.
            image.appendBytes(20480 + 4 * info.bufferSize, keyData);
        }

        info.serialBytes = image.toByteArray();
        return info;
    }
}
