/*
 * Stand-in for the hub chip, not the real thing: a plain simulated device that answers the ChipPackets
 * KeypadHub sends (called by stub.NgaJni for NativeChipComm) from a small state (hub id, a running clock,
 * two keypads, the keys in them) and raises ChipEvents. A shell drives it through a control file.
 */
package stub;

import com.dormerex.code.Checksum;
import com.dormerex.nga.DormerexException;
import com.dormerex.nga.hardware.ChipEvent;
import com.dormerex.nga.hardware.ChipEventHandler;
import com.dormerex.nga.hardware.ChipPacket;
import com.dormerex.nga.misc.BoundLogger;
import com.dormerex.util.Bytes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The hub chip stand-in.
 * <p>
 * <b>Hub.</b> The hub serial KeypadHub.readHubSerial builds is the system property {@code chipsim.hub}
 * or the environment variable {@code CHIPSIM_HUB} (a letter and 8 hex digits, default {@code N12345642}).
 * The clock starts at the host's local time; SetRTC moves it; "rtcstop" freezes it and clears the valid
 * bit. The pending hand-held messages (0x25) are empty unless added with "hhmsg"; they are cleared when
 * read. Keypad ids are P00000001 and P00000002. Every keypad text is printed to stdout when it is shown,
 * as {@code [KP1] text}; the stand-in's own notes are printed as {@code [chip] ...}.
 * <p>
 * <b>Control channel.</b> A text file, the system property {@code chipsim.control} or the environment
 * variable {@code CHIPSIM_CONTROL} (default {@code ./chip-control}), created if missing; commands
 * appended to it are run, one per line (e.g. {@code echo "insert 1 user" >> chip-control}):
 * <pre>
 * insert PORT TYPE [ID] [kind=N] [ver=MAJOR[.MINOR]] [temp] [dup] [lowbatt]
 *                     put a key into keypad PORT (1 or 2) and raise 0x02 (KeyNotFound) on it.
 *                     TYPE: user (kind 110, ver 5.0, default id 41000001), master (110, master bit, 4D000001),
 *                     gm (new format, kind 0x6A, 47000001), special (kind 111, ver 2.5, 53000001),
 *                     gen2 (kind 0x20, ver 2.1, 20000001; use kind=0x12 for a slow-flash model).
 *                     ID: the 8 hex digits of the key token (K + ID); ids 10xxxxxx..35xxxxxx are gen2
 *                     to the hub, so "user" with such an id is a gen2 key with too old firmware.
 *                     temp: the key expires in 30 days; dup: duplicates flag (lock-list read);
 *                     lowbatt: weak battery. A key id seen before comes back with the state the hub
 *                     left in it (the other words are then ignored).
 * remove PORT         take the key out of keypad PORT and raise 0x03 (KeyOutPad) on it
 * keys PORT DIGITS    type DIGITS on the keypad (11, 22, 33, 55, 66, 77, 999): digit buffer, raise 0x12
 * pin PORT DIGITS     type a PIN or number into the digit buffer (no event)
 * battery PORT        raise 0x23 (low battery) on PORT
 * rtcstop             stop the real-time clock and raise 0xC5 (RTC stopped)
 * hhmsg HEX           add a pending hand-held message, e.g. "hhmsg C4" (the data-reset message)
 * </pre>
 * Lines starting with # and empty lines are skipped. After a KCG file written to a key has been read
 * back (0x72 with serverID 0), 0x05 (key configured) is raised on that port. What the keys hold and how
 * they answer is described in {@link SimKey}.
 */
public class ChipSim
{
    private static final Object LOCK = new Object();

    /** One keypad port. */
    private static class Keypad
    {
        final int port;
        final byte[] id = new byte[8];
        String digits = "";
        SimKey key;
        byte[] upload;
        boolean written;
        byte[] download;
        boolean readBack;

        Keypad(int port)
        {
            this.port = port;
            id[0] = 'P';
            id[1] = 1;
            id[6] = (byte)port;
            id[7] = Checksum.crc8(id, 7);
        }
    }

    private static BoundLogger log;
    private static volatile boolean diagnostics;
    private static final byte[] hubId = new byte[8];
    private static final byte[] redBoot = new byte[8];
    private static long rtcOffset;
    private static LocalDateTime stoppedAt;
    private static final List<Integer> hhMessages = new ArrayList<Integer>();
    private static final Keypad[] keypads = { new Keypad(1), new Keypad(2) };
    private static final Map<String, SimKey> keys = new HashMap<String, SimKey>();
    private static final LinkedBlockingQueue<ChipEvent> events = new LinkedBlockingQueue<ChipEvent>();
    private static volatile boolean running;
    private static Thread listener;
    private static Thread control;

    public static void init(BoundLogger logger)
    {
        log = logger;
        String serial = setting("chipsim.hub", "CHIPSIM_HUB", "N12345642");
        byte[] id = Bytes.fromHex(serial, 1, 8);
        hubId[0] = (byte)serial.charAt(0);
        hubId[1] = 5;
        hubId[6] = id[3];
        redBoot[0] = 2;
        System.arraycopy(id, 0, redBoot, 5, 3);

        running = true;
        File file = new File(setting("chipsim.control", "CHIPSIM_CONTROL", "chip-control"));
        control = new Thread(() -> readControl(file), "chip-control");
        control.setDaemon(true);
        control.start();
        note("hub " + serial + ", control file " + file.getAbsolutePath());
    }

    public static void setDiagnosticLoggingEnabled(boolean on)
    {
        diagnostics = on;
    }

    public static void startEventListener(ChipEventHandler handler)
    {
        listener = new Thread(() -> {
            while (running) {
                ChipEvent ev;
                try {
                    ev = events.take();
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    handler.handleChipEvent(ev);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, "chip-events");
        listener.setDaemon(true);
        listener.start();
    }

    public static void shutdown()
    {
        running = false;
        if (listener != null)
            listener.interrupt();
        if (control != null)
            control.interrupt();
    }

    public static ChipPacket sendPacket(ChipPacket cmd, int responseTO)
    {
        ChipPacket r;
        synchronized (LOCK) {
            r = answer(cmd);
        }
        if (diagnostics && log != null)
            log.write2Log("chip " + cmd.toHexString() + " -> ", r != null ? r.toHexString() : "no reply");
        if (r == null)
            throw new DormerexException("hub chip: no reply to " + cmd.toHexString());
        return r;
    }

    // ---- commands

    private static ChipPacket answer(ChipPacket cmd)
    {
        ChipPacket r = new ChipPacket(cmd.getCmdCode());
        r.pointer1 = cmd.pointer1;
        r.pointer2 = cmd.pointer2;
        r.lastCmd = cmd.status;

        switch (cmd.getCmdCode()) {
        case 0x22: // HubStatus
            switch (cmd.status) {
            case 0x00: r.data = hubId.clone(); break;
            case 0x03: r.data = keypadStatus(); break;
            case 0x04: r.data = rtc(); break;
            case 0x80: r.data = redBoot.clone(); break;
            default: return null;
            }
            return r;

        case 0x23: // SetupHub; only SetRTC changes anything
            if (cmd.status == 0x20)
                setRtc(cmd.data);
            r = new ChipPacket(0x20);
            r.lastCmd = cmd.status;
            return r;

        case 0x73: // GetFlashLEDs
            r = new ChipPacket(0x20);
            r.pointer1 = cmd.pointer1;
            r.pointer2 = cmd.pointer2;
            return r;

        case 0x25: // GetHHMsg
            r.lastCmd = 0x25;
            r.data = new byte[hhMessages.size()];
            for (int i = 0; i < r.data.length; i++)
                r.data[i] = (byte)(int)hhMessages.get(i);
            hhMessages.clear();
            return r;

        case 0x50: { // AccessKeyPad
            Keypad kp = keypad(cmd.pointer1);
            if (kp == null)
                return null;
            if (cmd.status == 0x22 || cmd.status == 0x23)
                show(kp, new String(cmd.data, StandardCharsets.ISO_8859_1));
            else if (cmd.status == 0x28)
                r.data = kp.digits.getBytes(StandardCharsets.US_ASCII);
            else if (cmd.status == 0x2B)
                kp.digits = "";
            return r;
        }

        case 0x51: { // AccessKey
            Keypad kp = keypad(cmd.pointer1 & 0xFF);
            if (kp == null)
                return null;
            byte[] data = kp.key == null ? null
                    : kp.key.access(cmd.status, cmd.pointer2, (cmd.pointer1 >> 8) & 0xFF, cmd.data, now());
            if (data == null)
                r.status = 3;
            else
                r.data = data;
            return r;
        }

        case 0x71: { // GetKSTFile
            Keypad kp = keypad(cmd.status);
            if (kp == null)
                return null;
            if (kp.key == null)
                r.status = 0x40;
            else
                r.data = kp.key.kst();
            return r;
        }

        case 0x70: { // SendKCGFile: p1 = offset, p2 = total
            Keypad kp = keypad(cmd.status);
            if (kp == null)
                return null;
            if (kp.key == null) {
                r.status = 0x40;
                return r;
            }
            if (cmd.pointer1 == 0)
                kp.upload = new byte[cmd.pointer2];
            if (kp.upload == null || cmd.pointer1 + cmd.data.length > kp.upload.length) {
                r.status = 0x52;
                return r;
            }
            System.arraycopy(cmd.data, 0, kp.upload, cmd.pointer1, cmd.data.length);
            if (cmd.pointer1 + cmd.data.length >= kp.upload.length) {
                r.status = kp.key.writeFile(kp.upload, now());
                kp.written = r.status == 0;
                kp.upload = null;
            }
            return r;
        }

        case 0x72: { // GetKVTFile: first request p1 = 0, file chosen by serverID
            Keypad kp = keypad(cmd.status);
            if (kp == null)
                return null;
            if (kp.key == null) {
                r.status = 0x40;
                return r;
            }
            if (cmd.pointer1 == 0 || kp.download == null) {
                kp.download = kp.key.kvt(cmd.serverID, now());
                kp.readBack = cmd.serverID == 0;
            }
            r.pointer2 = kp.download.length;
            if (cmd.pointer1 < kp.download.length) {
                r.data = Bytes.copyOfRange(kp.download, cmd.pointer1,
                        Math.min(cmd.pointer1 + 248, kp.download.length));
            } else {
                kp.download = null;
                if (kp.readBack && kp.written) {
                    kp.written = false;
                    raise(0x05, kp.port, null);
                }
            }
            return r;
        }

        default:
            return null;
        }
    }

    private static Keypad keypad(int port)
    {
        return port == 1 || port == 2 ? keypads[port - 1] : null;
    }

    /** 17 bytes per port: [flags: 1 keypad, 2 key][keypad id][key serial]. */
    private static byte[] keypadStatus()
    {
        byte[] d = new byte[34];
        for (Keypad kp : keypads) {
            int o = (kp.port - 1) * 17;
            d[o] = (byte)(kp.key != null ? 3 : 1);
            System.arraycopy(kp.id, 0, d, o + 1, 8);
            if (kp.key != null)
                System.arraycopy(kp.key.serial(), 0, d, o + 9, 8);
        }
        return d;
    }

    private static void show(Keypad kp, String text)
    {
        System.out.println("[KP" + kp.port + "] " + text);
    }

    // ---- clock

    private static LocalDateTime now()
    {
        return stoppedAt != null ? stoppedAt : LocalDateTime.now().plusSeconds(rtcOffset);
    }

    /** BCD: [0] seconds (bit 7 = running), minutes, hours, day, month, day of week (0 = Sunday), year-1996. */
    private static byte[] rtc()
    {
        LocalDateTime t = now();
        return new byte[] {
                (byte)(bcd(t.getSecond()) | (stoppedAt == null ? 0x80 : 0)), bcd(t.getMinute()), bcd(t.getHour()),
                bcd(t.getDayOfMonth()), bcd(t.getMonthValue()), bcd(t.getDayOfWeek().getValue() % 7),
                bcd(t.getYear() - 1996) };
    }

    private static void setRtc(byte[] d)
    {
        try {
            LocalDateTime t = LocalDateTime.of(1996 + Checksum.fromBcd(d[6]), Checksum.fromBcd(d[4]),
                    Checksum.fromBcd(d[3]), Checksum.fromBcd(d[2]), Checksum.fromBcd(d[1]),
                    Checksum.fromBcd((byte)(d[0] & 0x7F)));
            rtcOffset = ChronoUnit.SECONDS.between(LocalDateTime.now().withNano(0), t);
            stoppedAt = null;
        } catch (DateTimeException e) {
            note("SetRTC ignored: " + e.getMessage());
        }
    }

    private static byte bcd(int v)
    {
        return Checksum.toBcd((byte)v);
    }

    // ---- events

    private static void raise(int code, int port, byte[] data)
    {
        ChipPacket pkt = new ChipPacket(code);
        if (data != null)
            pkt.data = data;
        events.add(new ChipEvent(code, port, pkt));
    }

    // ---- control channel

    private static void readControl(File file)
    {
        try {
            if (!file.exists())
                file.createNewFile();
            long pos = file.length();
            StringBuilder line = new StringBuilder();
            while (running) {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    if (in.length() < pos)
                        pos = 0;
                    in.seek(pos);
                    int c;
                    while ((c = in.read()) >= 0) {
                        pos++;
                        if (c != '\n') {
                            line.append((char)c);
                            continue;
                        }
                        String cmd = line.toString().trim();
                        line.setLength(0);
                        if (!cmd.isEmpty() && !cmd.startsWith("#")) {
                            synchronized (LOCK) {
                                command(cmd);
                            }
                        }
                    }
                }
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            // shutdown
        } catch (IOException e) {
            note("control file " + file + ": " + e);
        }
    }

    private static void command(String line)
    {
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
            case "insert":
                insert(port(w[1]), w);
                break;
            case "remove":
                port(w[1]).key = null;
                note("KP" + w[1] + ": key removed");
                raise(0x03, port(w[1]).port, null);
                break;
            case "keys":
                port(w[1]).digits = w[2];
                raise(0x12, Integer.parseInt(w[1]), w[2].getBytes(StandardCharsets.US_ASCII));
                break;
            case "pin":
                port(w[1]).digits = w[2];
                break;
            case "battery":
                raise(0x23, port(w[1]).port, null);
                break;
            case "rtcstop":
                stoppedAt = now();
                raise(0xC5, 0, null);
                note("clock stopped");
                break;
            case "hhmsg":
                hhMessages.add(Integer.parseInt(w[1], 16));
                break;
            default:
                note("unknown command: " + line);
            }
        } catch (RuntimeException e) {
            note("bad command: " + line + " (" + e + ")");
        }
    }

    private static Keypad port(String s)
    {
        Keypad kp = keypad(Integer.parseInt(s));
        if (kp == null)
            throw new IllegalArgumentException("port must be 1 or 2");
        return kp;
    }

    private static void insert(Keypad kp, String[] w)
    {
        int kind, major, minor = 0;
        String id;
        boolean master = false;
        switch (w[2]) {
        case "user": kind = 110; major = 5; id = "41000001"; break;
        case "master": kind = 110; major = 5; id = "4D000001"; master = true; break;
        case "gm": kind = 0x6A; major = 3; id = "47000001"; break;
        case "special": kind = 111; major = 2; minor = 5; id = "53000001"; break;
        case "gen2": kind = 0x20; major = 2; minor = 1; id = "20000001"; break;
        default: throw new IllegalArgumentException("unknown key type " + w[2]);
        }
        boolean temp = false, dup = false, lowbatt = false;
        for (int i = 3; i < w.length; i++) {
            if (w[i].startsWith("kind="))
                kind = Integer.decode(w[i].substring(5));
            else if (w[i].startsWith("ver=")) {
                String[] v = w[i].substring(4).split("\\.");
                major = Integer.parseInt(v[0]);
                minor = v.length > 1 ? Integer.parseInt(v[1]) : 0;
            } else if (w[i].equals("temp"))
                temp = true;
            else if (w[i].equals("dup"))
                dup = true;
            else if (w[i].equals("lowbatt"))
                lowbatt = true;
            else if (w[i].matches("[0-9A-Fa-f]{8}"))
                id = w[i].toUpperCase();
            else
                throw new IllegalArgumentException("unknown word " + w[i]);
        }

        SimKey key = keys.get(id);
        if (key == null) {
            byte[] serial = new byte[8];
            serial[0] = (byte)kind;
            serial[1] = (byte)(major | (master ? 0x80 : 0));
            serial[2] = (byte)minor;
            System.arraycopy(Bytes.fromHex(id), 0, serial, 3, 4);
            serial[7] = Checksum.crc8(serial, 7);
            key = new SimKey(serial, w[2].equals("gen2"), temp, dup, lowbatt, now());
            keys.put(id, key);
        }
        kp.key = key;
        kp.written = false;
        key.inserted(kp.port, now());
        byte[] s = key.serial();
        note("KP" + kp.port + ": key " + key.token() + " inserted (kind " + (s[0] & 0xFF) + ", ver "
                + (s[1] & 0x7F) + "." + (s[2] & 0xFF) + ")");
        raise(0x02, kp.port, null);
    }

    // ---- helpers

    private static String setting(String property, String env, String def)
    {
        String v = System.getProperty(property);
        if (v == null)
            v = System.getenv(env);
        return v != null ? v : def;
    }

    private static void note(String msg)
    {
        System.out.println("[chip] " + msg);
    }
}
