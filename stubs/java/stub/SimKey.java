/*
 * Stand-in for one key held in a keypad of the hub chip stand-in (ChipSim), not a real key: its
 * memory, the files the chip reads from it and, for a gen2 key, its side of the smart-packet link.
 * Used only by ChipSim, under ChipSim's lock.
 */
package stub;

import com.dormerex.code.Checksum;
import com.dormerex.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

/**
 * One simulated key.
 * <p>
 * <b>Memory</b> (chip op 1 reads, op 2 writes; 64 KiB; the KeyChipAccess memory map):
 * <pre>
 * 0x0000-0x004A  key header = KST bytes [0,75): [0..7] serial, [24..30] clock, [44..45] event count (kind 111),
 *                [49] kind, [50] version byte, [52] BCD year-1996, [59] battery, [60..61] lock count BE,
 *                [62] key number, [63] flags (0x01 duplicates, 0x20 temporary)
 * 0x0100         write lock
 * 0x0200-0x027F  slot values, LE32; slot 23 (0x025C) = security code, the KST/KVT checkValue
 * 0x1000-        settings: a KCG frame with address a (or a KeyChipAccess settings write) lands at 0x1000 + a;
 *                the key info at a = 50 ([tz][state][seed LE32]) is what KST bytes [31..36] show
 *                (state 0x20 = disabled; KST [48] bit 7 "ready" is set while not disabled)
 * 0x6000-        kind 111: event records, 8 bytes each; other keys: the lock list the KCG wrote (a = 20480)
 * 0x81FB         "SMRT" in gen2 keys
 * </pre>
 * Op 0 at 0x8008 selects the firmware bank and op 20 writes a firmware chunk; a chunk at bank 0, offset 0
 * carries the new version in its bytes 1 (major) and 2 (minor).
 * <p>
 * <b>KCG files</b> (0x70): bytes [1,n) are un-whitened with the key's serial (LE long) and the check bytes
 * must hold (else status 0x4F). Byte 0 0x32 = firmware image for kinds 108-110: its bytes 1 and 2 (the same
 * as in the firmware file un-whitened with KeypadHub's fixed key) become serial bytes 1 (major; the master
 * bit is kept) and 2 (minor). Byte 0 0x31 = a CommandPacket frame: the userCode must be the key's token
 * (else 0x43); its frames are written to the settings; CLEARALLEVENT clears the events, CHANGELOCKNUM sets
 * the lock count to recordCount, setKeyTime sets the key clock to the hub time, securityCode goes to slot 23.
 * A file with another byte 0 (e.g. a programmer or grand-master configuration from the server) is kept
 * as it is and changes nothing else.
 * <p>
 * <b>Gen2 keys</b> answer the packets of gen2.KeyConfigurator's javadoc. On each insertion the key logs an
 * event record and queues two HTTP requests: GET /endpoint/services/wifi/dormerex_time, then
 * POST /endpoint/services/wifi/upload/events with its event records; a 200 reply to the upload is kept
 * as its configuration and clears the events.
 */
final class SimKey
{
    static final int SETTINGS = 0x1000;
    static final int SLOT_SECURITY = 0x0200 + 4 * 23;
    static final int SPECIAL_EVENTS = 0x6000;
    static final int LOCK_LIST = SETTINGS + 20480;
    static final int SMRT = 0x81FB;

    static final int PT_CONFIRM = 0xff02;
    static final int PT_BAD_PACKET = 0xff01;
    static final int PT_GET_BASIC_INFO = 0xff20;
    static final int PT_KEY_EXPIRATION = 0x21;
    static final int PT_SET_TIME_ZONE = 0x22;
    static final int PT_HTTP_READY = 0xff30;
    static final int PT_HTTP_GET_REQUEST_BODY = 0xff31;
    static final int PT_HTTP_GOT_RESPONSE = 0xff32;
    static final int PT_HTTP_GOT_RESPONSE_BODY = 0xff33;
    static final int PT_HTTP_FAIL = 0xff34;
    static final int PT_SOFT_RESET = 0xff41;
    static final int PT_WRITE_KEY_FIRMWARE = 0xff45;
    static final int PT_NOT_RECEIVED = 0xff3a;

    private static final LocalDateTime EPOCH_1996 = LocalDateTime.of(1996, 1, 1, 0, 0);

    final byte[] mem = new byte[0x10000];
    final boolean special;
    final boolean gen2;
    private final boolean lowBattery;
    private final boolean temporary;

    /** gen1/gen2 event records, 8 bytes each (kind 111 keeps them in memory). */
    private byte[] events = new byte[0];
    private final byte[] gmk = new byte[16];
    private int bank;
    /** The last KCG file of another type than 0x31/0x32, kept as it is. */
    private byte[] keyFile;

    // gen2 side
    private final ByteArrayOutputStream smartIn = new ByteArrayOutputStream();
    private int lastRecNum = -1;
    private byte[] lastFrame;
    private final ArrayDeque<byte[][]> requests = new ArrayDeque<byte[][]>();
    private byte[] responseBody;
    private int responseStatus;
    private byte[] firmware;
    private int firmwareReceived;
    private int fwMajor, fwMinor;
    private String timeZone;
    private byte[] configuration;
    private long keyClock;

    /**
     * @param serial the 8-byte serial (crc8 in byte 7)
     * @param gen2 true for a gen2 key (SMRT signature, smart packets)
     * @param temporary true for a key with an expiry (gen1: KST flag 0x20 and a schedule file)
     * @param duplicates true for a gen1 key with the duplicates flag (lock-list read)
     * @param lowBattery true for a weak battery
     * @param now the hub time
     */
    SimKey(byte[] serial, boolean gen2, boolean temporary, boolean duplicates, boolean lowBattery, LocalDateTime now)
    {
        this.special = (serial[0] & 0xFF) == 111;
        this.gen2 = gen2;
        this.temporary = temporary;
        this.lowBattery = lowBattery;

        System.arraycopy(serial, 0, mem, 0, 8);
        mem[49] = serial[0];
        mem[50] = serial[1];
        setClock(now);
        mem[52] = Checksum.toBcd((byte)(now.getYear() - 1996));
        mem[59] = (byte)(lowBattery ? 0x50 : 0xA0);
        mem[61] = 65;
        mem[62] = 1;
        mem[63] = (byte)((duplicates ? 0x01 : 0) | (temporary ? 0x20 : 0));
        Arrays.fill(mem, SETTINGS + 50, SETTINGS + 56, (byte)0xFF);
        mem[SETTINGS + 51] = 0;
        if (gen2)
            System.arraycopy("SMRT".getBytes(StandardCharsets.US_ASCII), 0, mem, SMRT, 4);
        new Random(Bytes.readLittleEndianLong(serial)).nextBytes(gmk);
    }

    byte[] serial()
    {
        return Arrays.copyOf(mem, 8);
    }

    String token()
    {
        return "K" + Bytes.toHex(mem, 3, 4);
    }

    private long whiteningKey()
    {
        return Bytes.readLittleEndianLong(serial());
    }

    /** A key put into a keypad logs one event record and (gen2) queues its HTTP requests. */
    void inserted(int port, LocalDateTime now)
    {
        byte[] rec = new byte[8];
        rec[0] = 1;
        rec[1] = (byte)port;
        System.arraycopy(Bytes.toLittleEndianBytes((int)secondsSince1996(now)), 0, rec, 4, 4);
        addEvent(rec);

        if (gen2) {
            requests.clear();
            requests.add(request("GET", "/endpoint/services/wifi/dormerex_time", "", new byte[0]));
            requests.add(request("POST", "/endpoint/services/wifi/upload/events",
                    "Content-Type: application/octet-stream", events));
        }
    }

    private void addEvent(byte[] rec)
    {
        if (special) {
            int count = be16(mem, 44);
            System.arraycopy(rec, 0, mem, SPECIAL_EVENTS + 8 * count, 8);
            setBe16(mem, 44, count + 1);
        } else
            events = Bytes.concat(events, rec);
    }

    private byte[] events()
    {
        if (special)
            return Arrays.copyOfRange(mem, SPECIAL_EVENTS, SPECIAL_EVENTS + 8 * be16(mem, 44));
        return events;
    }

    private void setClock(LocalDateTime t)
    {
        mem[24] = (byte)(t.getSecond() * 4);
        mem[25] = (byte)t.getMinute();
        mem[26] = (byte)t.getHour();
        mem[27] = (byte)t.getDayOfMonth();
        mem[28] = (byte)t.getMonthValue();
        mem[30] = (byte)(t.getYear() - 1996);
    }

    private void setVersion(int major, int minor)
    {
        mem[1] = (byte)((mem[1] & 0x80) | (major & 0x7F));
        mem[2] = (byte)minor;
        mem[7] = Checksum.crc8(mem, 7);
        mem[50] = mem[1];
    }

    // ---- files

    /** The key's header as the KST file shows it: [31..36] from the key info, [48] ready, [44..45] events. */
    private byte[] header()
    {
        byte[] h = Arrays.copyOf(mem, 75);
        System.arraycopy(mem, SETTINGS + 50, h, 31, 6);
        h[48] = (byte)((mem[SETTINGS + 51] & 0x20) == 0 ? 0x80 : 0);
        if (!special)
            setBe16(h, 44, events.length / 8);
        return h;
    }

    /** A KST/KVT-format image: header, extra data, checkValue BE32, 8 zero bytes, check bytes. */
    private byte[] image(byte[] extra)
    {
        byte[] b = new byte[75 + extra.length + 12];
        System.arraycopy(header(), 0, b, 0, 75);
        System.arraycopy(extra, 0, b, 75, extra.length);
        int check = le32(mem, SLOT_SECURITY);
        byte[] cv = Bytes.toBigEndianBytes(check);
        System.arraycopy(cv, 0, b, 75 + extra.length, 4);
        return Checksum.appendCheck(b, b.length);
    }

    /** The KST file (0x71): 89 bytes. */
    byte[] kst()
    {
        return image(new byte[0]);
    }

    /**
     * A KVT file (0x72) selected by the first request's serverID: 0 (read-back after a KCG) and 1 the
     * events, 4 the lock list, 8 the schedule (whitened over [0,len-14) with the serial), 0x10 the GMK bytes.
     */
    byte[] kvt(int flag, LocalDateTime now)
    {
        switch (flag) {
        case 0:
        case 1:
            return image(events());
        case 4:
            return image(Arrays.copyOfRange(mem, LOCK_LIST, LOCK_LIST + 7 * Math.min(be16(mem, 60), 2000)));
        case 8:
            byte[] b = image(temporary ? schedule(now) : new byte[0]);
            Checksum.whiten(b, whiteningKey(), b.length - 14, 0);
            return b;
        case 0x10:
            return image(gmk);
        default:
            return new byte[0];
        }
    }

    /** ScheduleRange layout: 30 days from now, all day, every day (years counted from KST [52]). */
    private byte[] schedule(LocalDateTime now)
    {
        int base = 1996 + Checksum.fromBcd(mem[52]);
        LocalDateTime end = now.plusDays(30);
        byte[] s = new byte[40];
        s[0] = (byte)(((now.getYear() - base) << 5) | Checksum.toBcd((byte)now.getMonthValue()));
        s[1] = Checksum.toBcd((byte)now.getDayOfMonth());
        s[2] = (byte)(((end.getYear() - base) << 5) | Checksum.toBcd((byte)end.getMonthValue()));
        s[3] = Checksum.toBcd((byte)end.getDayOfMonth());
        s[4] = 1;
        s[5] = 0x00;
        s[6] = 0x00;
        s[7] = 0x23;
        s[8] = 0x59;
        s[9] = 0x7F;
        return s;
    }

    /**
     * Apply an uploaded KCG file (byte 0 is not whitened).
     *
     * @return the chip status: 0, 0x4F corrupt, 0x43 wrong key, 0x49 too short
     */
    int writeFile(byte[] file, LocalDateTime now)
    {
        if (file.length == 0 || (file[0] != 0x31 && file[0] != 0x32)) {
            keyFile = file.clone();
            return 0;
        }
        byte[] f = file.clone();
        Checksum.whiten(f, whiteningKey(), f.length, 1);
        if (f.length < 3 || !Checksum.verifyCheck(f, f.length))
            return 0x4F;

        if (f[0] == 0x32) {
            setVersion(f[1], f[2]);
            return 0;
        }
        if (f.length < 29)
            return 0x49;

        int flags = (f[1] & 0xFF) | (f[2] & 0xFF) << 8;
        boolean setKeyTime = f[3] != 0;
        int recordCount = (f[4] & 0xFF) | (f[5] & 0xFF) << 8;
        if (!new String(f, 10, 9, StandardCharsets.US_ASCII).equals(token()))
            return 0x43;

        for (int p = 27; p + 4 <= f.length - 2; ) {
            int len = f[p + 1] & 0xFF;
            int addr = SETTINGS + be16(f, p + 2);
            if (addr + len <= mem.length && p + 4 + len <= f.length - 2)
                System.arraycopy(f, p + 4, mem, addr, len);
            p += 4 + len;
        }

        if ((flags & 0x100) != 0) { // CLEARALLEVENT
            events = new byte[0];
            if (special)
                setBe16(mem, 44, 0);
        }
        if ((flags & 0x080) != 0) // CHANGELOCKNUM
            setBe16(mem, 60, recordCount);
        if (setKeyTime)
            setClock(now);
        System.arraycopy(f, 6, mem, SLOT_SECURITY, 4);
        return 0;
    }

    // ---- direct memory access (0x51)

    /**
     * One cHHAccessKey operation.
     *
     * @return the reply data, or null for an op this key does not take (status 3)
     */
    byte[] access(int op, int addr, int len, byte[] data, LocalDateTime now)
    {
        switch (op) {
        case 1:
            return read(addr, len);
        case 2:
            write(addr, data);
            return new byte[0];
        case 0:
            if (addr == 0x8008 && data.length > 0)
                bank = data[0] & 0xFF;
            return new byte[0];
        case 20:
            if (bank == 0 && addr == 0 && data.length >= 3)
                setVersion(data[1], data[2]);
            return new byte[0];
        case 0x34:
            if (!gen2)
                return null;
            smartWrite(addr, data, now);
            return new byte[0];
        case 0x31:
            if (!gen2)
                return null;
            if (addr != lastRecNum || lastFrame == null)
                return Arrays.copyOf(frame(PT_NOT_RECEIVED, new byte[0]), Math.max(len, 64));
            return Arrays.copyOf(lastFrame, Math.max(len, 64));
        case 0x41:
            if (!gen2 || lastFrame == null)
                return null;
            return Arrays.copyOf(Arrays.copyOfRange(lastFrame, Math.min(4 + addr, lastFrame.length),
                    lastFrame.length), len);
        default:
            return null;
        }
    }

    private byte[] read(int addr, int len)
    {
        byte[] b = new byte[len];
        System.arraycopy(mem, addr, b, 0, Math.max(0, Math.min(len, mem.length - addr)));
        return b;
    }

    private void write(int addr, byte[] data)
    {
        System.arraycopy(data, 0, mem, addr, Math.max(0, Math.min(data.length, mem.length - addr)));
    }

    // ---- gen2 smart packets

    private void smartWrite(int pointer, byte[] data, LocalDateTime now)
    {
        if ((pointer & 0x7FFF) == 0)
            smartIn.reset();
        smartIn.write(data, 0, data.length);
        if ((pointer & 0x8000) == 0)
            return;

        byte[] p = smartIn.toByteArray();
        if (p.length < 6)
            return;
        lastRecNum = le16(p, 0);
        int type = le16(p, 2);
        byte[] chk = Bytes.fletcher16(p, 0, p.length - 2);
        if (chk[0] != p[p.length - 2] || chk[1] != p[p.length - 1])
            lastFrame = frame(PT_BAD_PACKET, new byte[0]);
        else
            lastFrame = answer(type, Arrays.copyOfRange(p, 4, p.length - 2), now);
    }

    /** The reply frame: LE16 len, LE16 fletcher16 over type and data, LE16 type, data. */
    private static byte[] frame(int type, byte[] data)
    {
        byte[] f = new byte[6 + data.length];
        setLe16(f, 0, 2 + data.length);
        setLe16(f, 4, type);
        System.arraycopy(data, 0, f, 6, data.length);
        byte[] chk = Bytes.fletcher16(f, 4, 2 + data.length);
        f[2] = chk[0];
        f[3] = chk[1];
        return f;
    }

    private byte[] answer(int type, byte[] params, LocalDateTime now)
    {
        switch (type) {
        case PT_GET_BASIC_INFO: {
            byte[] d = new byte[2];
            setLe16(d, 0, lowBattery ? 2100 : 3000);
            return frame(type, d);
        }
        case PT_KEY_EXPIRATION: {
            LocalDateTime expires = now.plusDays(30);
            byte[] d = new byte[6];
            d[0] = (byte)(temporary ? 0 : 1);
            System.arraycopy(Bytes.toLittleEndianBytes((int)secondsSince1996(expires)), 0, d, 2, 4);
            return frame(type, d);
        }
        case PT_SET_TIME_ZONE:
            timeZone = text(params, 0);
            return frame(PT_CONFIRM, new byte[0]);
        case PT_HTTP_READY:
            return frame(PT_HTTP_READY, nextRequest());
        case PT_HTTP_GET_REQUEST_BODY: {
            byte[] body = requests.isEmpty() ? new byte[0] : requests.peek()[1];
            int off = le32(params, 0);
            return frame(type, Arrays.copyOfRange(body, Math.min(off, body.length),
                    Math.min(off + 4096, body.length)));
        }
        case PT_HTTP_GOT_RESPONSE: {
            int length = le32(params, 0);
            responseStatus = le16(params, 4);
            responseBody = new byte[length];
            if (length == 0)
                return responseDone();
            return frame(PT_CONFIRM, new byte[0]);
        }
        case PT_HTTP_GOT_RESPONSE_BODY: {
            int off = le32(params, 0);
            int n = Math.min(params.length - 4, responseBody.length - off);
            System.arraycopy(params, 4, responseBody, off, n);
            if (off + n >= responseBody.length)
                return responseDone();
            return frame(PT_CONFIRM, new byte[0]);
        }
        case PT_HTTP_FAIL:
            requests.poll();
            return frame(PT_CONFIRM, new byte[0]);
        case PT_WRITE_KEY_FIRMWARE: {
            int off = le32(params, 0);
            int length = le32(params, 4);
            if (firmware == null || firmware.length != length || off == 0) {
                firmware = new byte[length];
                firmwareReceived = 0;
            }
            fwMajor = params[8] & 0xFF;
            fwMinor = params[9] & 0xFF;
            System.arraycopy(params, 10, firmware, off, params.length - 10);
            firmwareReceived += params.length - 10;
            return frame(PT_CONFIRM, new byte[0]);
        }
        case PT_SOFT_RESET:
            if (firmware != null && firmwareReceived >= firmware.length) {
                setVersion(fwMajor, fwMinor);
                firmware = null;
            }
            return frame(PT_CONFIRM, new byte[0]);
        default:
            return frame(PT_BAD_PACKET, new byte[0]);
        }
    }

    /** The current request as HttpReady carries it: LE32 body length, method NUL, uri NUL, headers NUL. */
    private byte[] nextRequest()
    {
        byte[][] r = requests.peek();
        if (r == null)
            return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(Bytes.toLittleEndianBytes(r[1].length));
        out.writeBytes(r[0]);
        return out.toByteArray();
    }

    /** The whole response is in: act on it, drop the request and offer the next one. */
    private byte[] responseDone()
    {
        byte[][] r = requests.poll();
        if (r != null && responseStatus == 200) {
            String uri = text(r[0], indexOfNul(r[0], 0) + 1);
            if (uri.startsWith("/endpoint/services/wifi/upload/events")) {
                configuration = responseBody;
                events = new byte[0];
            } else if (uri.startsWith("/endpoint/services/wifi/dormerex_time") && responseBody.length >= 4)
                keyClock = le32(responseBody, 0) & 0xFFFFFFFFL;
        }
        return frame(PT_HTTP_READY, nextRequest());
    }

    private static byte[][] request(String method, String uri, String headers, byte[] body)
    {
        byte[] head = (method + "\0" + uri + "\0" + headers + "\0").getBytes(StandardCharsets.UTF_8);
        return new byte[][] { head, body.clone() };
    }

    // ---- helpers

    static long secondsSince1996(LocalDateTime t)
    {
        return ChronoUnit.SECONDS.between(EPOCH_1996, t);
    }

    private static String text(byte[] b, int off)
    {
        return new String(b, off, indexOfNul(b, off) - off, StandardCharsets.UTF_8);
    }

    private static int indexOfNul(byte[] b, int from)
    {
        int i = from;
        while (i < b.length && b[i] != 0)
            i++;
        return i;
    }

    static int be16(byte[] b, int off)
    {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }

    static void setBe16(byte[] b, int off, int v)
    {
        b[off] = (byte)(v >> 8);
        b[off + 1] = (byte)v;
    }

    static int le16(byte[] b, int off)
    {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    static void setLe16(byte[] b, int off, int v)
    {
        b[off] = (byte)v;
        b[off + 1] = (byte)(v >> 8);
    }

    static int le32(byte[] b, int off)
    {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }
}
