/*
 * Stand-in for the maker's native library nga_jni, not the real thing: the Java side of every
 * `native` method of the hub code. The C shim stubs/native/nga_jni.c forwards each native method
 * to a static method here. Objects that hold a native_pointer (BoundClient, Request, Response,
 * RecoverableAppendFile) keep a handle into the table below; the shim passes that handle.
 */
package stub;

import com.dormerex.nga.DormerexException;
import com.dormerex.nga.hardware.ChipEventHandler;
import com.dormerex.nga.hardware.ChipPacket;
import com.dormerex.nga.misc.BoundLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.sqlite.Conn;

public final class NgaJni {
    /*
     * The JNI_OnLoad of the shim initialises this class, and NativeChipComm loads the library
     * first thing in App.main (write_pid_file), before anything loads org.sqlite.JDBC: so the driver
     * that opens org.sqlite.Conn connections is registered, and asked, before sqlite-jdbc's own.
     */
    static {
        try {
            DriverManager.registerDriver(new Conn.Driver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private NgaJni() {
    }

    /** The objects behind the native_pointer handles */
    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    static long put(Object o) {
        long h = lastHandle.incrementAndGet();
        handles.put(h, o);
        return h;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long h) {
        return (T) handles.get(h);
    }

    /** native_finalize of BoundClient, Request, Response and RecoverableAppendFile */
    public static void free(long h) throws IOException {
        Object o = handles.remove(h);
        if (o instanceof Closeable)
            ((Closeable) o).close();
    }

    private static DormerexException error(Exception ex) {
        return new DormerexException(ex.toString());
    }

    // ---- NativeChipComm, chip side: the hub chip stand-in

    public static void chipInit(BoundLogger log) {
        ChipSim.init(log);
    }

    public static void chipShutdown() {
        ChipSim.shutdown();
    }

    public static ChipPacket chipSendPacket(ChipPacket cmd, int responseTO) {
        return ChipSim.sendPacket(cmd, responseTO);
    }

    public static void chipSetDiagnosticLogging(boolean on) {
        ChipSim.setDiagnosticLoggingEnabled(on);
    }

    public static void chipStartEventListener(ChipEventHandler handler) {
        ChipSim.startEventListener(handler);
    }

    // ---- NativeChipComm, system side

    /** system(cmd): runs it with sh -c, returns the exit status, -1 if it could not be run */
    public static int system(String cmd) {
        return run("sh", "-c", cmd);
    }

    public static boolean signalUsr1(int pid) {
        return run("kill", "-USR1", Integer.toString(pid)) == 0;
    }

    private static int run(String... cmd) {
        try {
            return new ProcessBuilder(cmd).inheritIO().start().waitFor();
        } catch (IOException ex) {
            return -1;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Writes this process's id; 0 on success, -1 (never an exception) otherwise */
    public static int writePidFile(String path) {
        try (Writer w = new FileWriter(path)) {
            w.write(ProcessHandle.current().pid() + "\n");
            return 0;
        } catch (IOException ex) {
            return -1;
        }
    }

    public static int diskFreeBytes(String path) {
        return (int) Math.min(Integer.MAX_VALUE, existing(path).getUsableSpace());
    }

    public static int diskTotalSize(String path) {
        return (int) Math.min(Integer.MAX_VALUE, existing(path).getTotalSpace());
    }

    /** path, or its nearest existing parent, or the working directory */
    private static File existing(String path) {
        File f = new File(path).getAbsoluteFile();
        while (f != null && !f.exists())
            f = f.getParentFile();
        return f != null ? f : new File(".");
    }

    /** The first IPv4 address of an interface that is up and not the loopback, or null */
    public static String clientIPv4Address() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback())
                    continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address)
                        return a.getHostAddress();
                }
            }
        } catch (SocketException ex) {
            // no address
        }
        return null;
    }

    // ---- BoundClient, Request, Response: the HTTP client of NgaHttp

    public static long clientInit(String confStr, int type) {
        return put(new NgaHttp(confStr, type));
    }

    public static long clientCreateRequest(long client) {
        return put(new NgaHttp.Req(get(client)));
    }

    public static long clientSend(long client, long req) {
        NgaHttp http = get(client);
        return put(http.send(get(req)));
    }

    /** The client is not used again: let the JDK's client and its connections go */
    public static void clientDisconnect(long client) throws IOException {
        free(client);
    }

    public static void reqSetPath(long req, String path) {
        NgaJni.<NgaHttp.Req>get(req).path = path;
    }

    public static String reqGetURL(long req) {
        return NgaJni.<NgaHttp.Req>get(req).url();
    }

    public static void reqSetMethod(long req, int method) {
        NgaJni.<NgaHttp.Req>get(req).method = method;
    }

    public static void reqAddTextParam(long req, String name, String value) {
        NgaJni.<NgaHttp.Req>get(req).params.add(new Object[] { name, value });
    }

    public static void reqAddBinaryParam(long req, String name, byte[] data) {
        NgaJni.<NgaHttp.Req>get(req).params.add(new Object[] { name, data });
    }

    public static void reqSetBody(long req, byte[] data) {
        NgaJni.<NgaHttp.Req>get(req).body = data;
    }

    public static void reqSetUserAgent(long req, String userAgent) {
        reqSetHeader(req, "User-Agent", userAgent);
    }

    public static void reqSetHeader(long req, String key, String value) {
        NgaJni.<NgaHttp.Req>get(req).setHeader(key, value);
    }

    public static void reqSetDownloadPath(long req, String path) {
        NgaJni.<NgaHttp.Req>get(req).downloadPath = path;
    }

    public static int respStatusCode(long resp) {
        return NgaJni.<NgaHttp.Resp>get(resp).status;
    }

    public static boolean respStatusOK(long resp) {
        return respStatusCode(resp) == 200;
    }

    public static String respStatusStr(long resp) {
        return NgaHttp.reason(respStatusCode(resp));
    }

    public static String respBodyAsString(long resp) {
        return new String(respBodyBytes(resp), StandardCharsets.UTF_8);
    }

    public static byte[] respBodyBytes(long resp) {
        return NgaJni.<NgaHttp.Resp>get(resp).body;
    }

    public static String respHeader(long resp, String key) {
        return NgaJni.<NgaHttp.Resp>get(resp).header(key);
    }

    // ---- ErrorLogger: a rolling error log in the working directory, one older file kept

    private static final File ERROR_LOG = new File("nga_error.log");
    private static final File ERROR_LOG_OLD = new File("nga_error.log.1");
    private static final long ERROR_LOG_MAX = 1024 * 1024;
    private static final String[] LEVELS = { "INFO", "WARNING", "ERROR", "DEBUG" };
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static Writer errorLog;

    public static synchronized boolean logInit() {
        try {
            errorLog = new FileWriter(ERROR_LOG, true);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public static synchronized boolean logEnd() {
        try {
            if (errorLog != null)
                errorLog.close();
            errorLog = null;
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** One line "time LEVEL file:line message", then the detail (a stack trace) if any */
    public static synchronized void logWrite(int level, String msg, String detail, String file, int line) {
        try {
            if (ERROR_LOG.length() > ERROR_LOG_MAX) {
                logEnd();
                ERROR_LOG.renameTo(ERROR_LOG_OLD);
            }
            if (errorLog == null)
                errorLog = new FileWriter(ERROR_LOG, true);
            errorLog.write(LocalDateTime.now().format(TIME) + " " + LEVELS[level] + " " + file + ":" + line
                    + " " + msg + "\n");
            if (detail != null)
                errorLog.write(detail.endsWith("\n") ? detail : detail + "\n");
            errorLog.flush();
        } catch (IOException ex) {
            throw error(ex);
        }
    }

    // ---- RecoverableAppendFile

    /**
     * File layout: the magic tag (the `migration` bytes), then each record as a big-endian int
     * length and its bytes. On opening, a file with another tag is started afresh and a last
     * record cut short (a crash while appending) is dropped.
     */
    static final class RecordFile extends RandomAccessFile {
        final int start;
        long pos;

        RecordFile(File f, byte[] tag) throws IOException {
            super(f, "rw");
            start = tag.length;
            byte[] head = new byte[start];
            if (length() < start || read(head) < start || !Arrays.equals(head, tag)) {
                setLength(0);
                write(tag);
            }
            long end = start;
            while (end + 4 <= length()) {
                seek(end);
                int len = readInt();
                if (len < 0 || end + 4 + len > length())
                    break;
                end += 4 + len;
            }
            setLength(end);
            pos = start;
        }
    }

    public static long fileOpen(String path, byte[] tag) {
        File f = new File(path).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try {
            return put(new RecordFile(f, tag));
        } catch (IOException ex) {
            throw error(ex);
        }
    }

    public static void fileResetItr(long h) {
        NgaJni.<RecordFile>get(h).pos = NgaJni.<RecordFile>get(h).start;
    }

    /** The next record, or null after the last */
    public static byte[] fileNext(long h) {
        RecordFile rf = get(h);
        try {
            if (rf.pos + 4 > rf.length())
                return null;
            rf.seek(rf.pos);
            byte[] rec = new byte[rf.readInt()];
            rf.readFully(rec);
            rf.pos = rf.getFilePointer();
            return rec;
        } catch (IOException ex) {
            throw error(ex);
        }
    }

    public static void fileAdd(long h, byte[] data) {
        RecordFile rf = get(h);
        try {
            rf.seek(rf.length());
            rf.writeInt(data.length);
            rf.write(data);
        } catch (IOException ex) {
            throw error(ex);
        }
    }

    public static void fileClear(long h) {
        RecordFile rf = get(h);
        try {
            rf.setLength(rf.start);
            rf.pos = rf.start;
        } catch (IOException ex) {
            throw error(ex);
        }
    }

    public static boolean fileIsEmpty(long h) {
        try {
            return NgaJni.<RecordFile>get(h).length() <= NgaJni.<RecordFile>get(h).start;
        } catch (IOException ex) {
            throw error(ex);
        }
    }
}
