package com.dormerex.nga;

import com.dormerex.device.protocol.CommandPacket;
import com.dormerex.device.protocol.CommandType;
import com.dormerex.device.protocol.DeviceInfo;
import com.dormerex.device.protocol.KeyDatabase;
import com.dormerex.device.protocol.KeyFileReader;
import com.dormerex.device.protocol.LockFeature;
import com.dormerex.device.protocol.LockWriter;
import com.dormerex.device.protocol.PacketFlag;
import com.dormerex.device.protocol.RequestContext;
import com.dormerex.device.protocol.StatusBlock;
import com.dormerex.b.a.a.schedule.CapacityMapper;
import com.dormerex.b.a.a.schedule.FrameWriter;
import com.dormerex.b.a.a.schedule.IdentityMapper;
import com.dormerex.code.Checksum;
import com.dormerex.code.CivilDateTime;
import com.dormerex.code.Packet;
import com.dormerex.code.Timestamp;
import com.dormerex.code.Token;
import com.dormerex.util.Bytes;
import com.dormerex.util.FileIO;
import com.dormerex.util.Pair;
import com.dormerex.util.Stopwatch;
import com.dormerex.util.Strings;
import com.dormerex.nga.legacy.LegacyImporter;
import com.dormerex.nga.hardware.KeyChipAccess;
import com.dormerex.nga.hardware.KeyGoneException;
import com.dormerex.nga.hardware.KeypadHub;
import com.dormerex.nga.hardware.KeypadSlots;
import com.dormerex.nga.hardware.NativeChipComm;
import com.dormerex.nga.hardware.UserMessageSource;
import com.dormerex.nga.hardware.codes.HandHeldMessage;
import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.misc.ConfigReader;
import com.dormerex.nga.misc.DatabaseException;
import com.dormerex.nga.misc.FileLogger;
import com.dormerex.nga.misc.LogCategory;
import com.dormerex.nga.misc.MessageBundle;
import com.dormerex.nga.misc.PropertiesMap;
import com.dormerex.nga.misc.ThresholdCounter;
import com.dormerex.nga.msgqueue.MessageQueue;
import com.dormerex.nga.notify.NotificationServer;
import com.dormerex.nga.sync.SyncTable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.tz.FixedDateTimeZone;

import proguard.annotation.Keep;

@Keep
public class App {


    /**
     * Set first thing in the constructor, so other code can reach the app while it is still
     * starting.
     */
    public static App instance;
    public NativeChipComm chipComm;
    public final KeypadHub hubChip;
    public ChipEventDispatcher chipEventDispatcher;

    private String serialNumber;
    private Packet hubId;
    private String envVersion;

    public final ConnectionThread connectionThread;
    public SyncThread syncThread;
    public final MessageQueue eventHandler;
    public final HubEventLog hubEventLog;
    private PropertiesMap configStore;

    /**
     * Last measured free disk space in bytes.
     */
    private int freeDiskBytes = 100*1024*1024;

    /**
     * Unused free-space limit of 2 MB.
     */
    private final int minFreeBytes = 2 * 1024 * 1024;


    /**
     * Integer.MIN_VALUE means no watchdog pid is known. Long.MIN_VALUE means the pid file has not
     * been read yet.
     */
    private int watchdogPid;
    private long watchdogPidModified;
    private ThresholdCounter[] retryTimers;
    boolean keypadReady;

 /** Total size of the data partition. */
    private int diskTotalBytes;
    /**
     * Set once application shutdown has been initiated.
     */
    private boolean shutdownStarted;
    private boolean hasConnected;
    private boolean usbDriveFound;
    public boolean keypadSyncRequested;
    public boolean fastSyncFlag;
    /**
     * Null until the first connection report, then true or false.
     */
    private Boolean online;
    private Stopwatch offlineTimer;
    public static boolean develMode = false;
    private final Object connectionLock = new Object();
    
    /**
     * Configurable settings.  These are loaded from a file named config.properties
     * in the app's working directory.
     */
    public ConfigReader settings;

    
    /**
     * The process exit code. shutdown() may change it, and main passes it to System.exit.
     */
    private static int exitCode = 101;
    private static String pidFilePath = "/var/client.pid";
    public final static File appDir = new File("/mnt/app/client");

    /** The push notification server instance. */
    private NotificationServer pushNotifier;
    public Stopwatch updateTimer;


    public App() throws IOException {
        DbConnection db;
        File dir;

        FileLogger.log(LogCategory.App, "<init>", null);

        instance = this;
        shutdownStarted = false;
        online = null;
        offlineTimer = new Stopwatch();
        diskTotalBytes = 0;
        hasConnected = false;
        watchdogPid = Integer.MIN_VALUE;
        watchdogPidModified = Long.MIN_VALUE;

        //load version info and log our version
        String version = getEnvVersion();
        ErrorLogger.instance.info("env-version: " + version);
        if (FileLogger.enabled)
            FileLogger.log(LogCategory.App, "env-version", version);

        //create the various support layers from bottom to top
        chipComm = new NativeChipComm();
        hubChip = new KeypadHub(chipComm, settings);
        boolean didHardwareReset = false;
        if (hubChip.hasHhMessage(HandHeldMessage.cHHMsgHubHReset)){
            dataReset(chipComm, hubChip, ErrorLogger.instance);
            didHardwareReset = true;
        }
        eventHandler = new MessageQueue();

        //Create the object which reads/saves settings to config.properties
        settings = loadSettings();
        cacheExpireTime = loadCacheExpireTime();
        chipEventDispatcher = new ChipEventDispatcher();
        retryTimers = new ThresholdCounter[2];
        retryTimers[0] = new ThresholdCounter();
        retryTimers[1] = new ThresholdCounter();
        
        // A token ending in eight zeros is treated as a bad chip read. Exit code 103 asks for a
        // restart and retry.
        if (getSerialNumber().endsWith("00000000")) {
            exitCode = 103; //restart & try again
            throw new RuntimeException("Hub ID is all zeros, must reboot");
        }
        getLogger().info("NGA Serial: " + getSerialNumber());
        if (FileLogger.enabled)
            FileLogger.log(LogCategory.App, "NGA ID", getSerialNumber());
        hubEventLog = new HubEventLog(appDir);
        logEvent(EventType.AppStart, null, getEnvVersion());
        if (didHardwareReset)
            logEvent(EventType.HubHReset, null, null);


        //keep a renamed copy of a corrupt database, if one exists
        File corruptDb = new File(appDir, "client.db.corrupt");
        // The random hex suffix keeps one corrupt copy from overwriting an earlier one.
        // checkDiskSpace removes these copies when the disk is full.
        if (corruptDb.exists()) {
            String ext = Integer.toHexString(new Random().nextInt(Integer.MAX_VALUE));
            File renamed = new File(corruptDb.getPath() +"_" + ext);
            if (!corruptDb.renameTo(renamed))
                ErrorLogger.instance.warning("Failed to rename to " + renamed);
        }

        hubChip.showMessage(MessageBundle.get("nkp.init"));

        //get database and check integrity
        db = openDatabase();
        try {
            String errMsg = db.checkIntegrity();
            if (errMsg != null) {
                logEvent(EventType.CorruptDatabase, null, errMsg);
                exitCode = 107; //data corruption, must reboot & start fresh
                throw new RuntimeException("Database is corrupt: " + errMsg);
            }

            //Initialize database structures
            try {
                db.upgradeSchema();
            } catch (DatabaseException ex) {
                ErrorLogger.instance.error(ex);
                exitCode = 107;
                throw new RuntimeException("Database initialization failed: " + ex.toString());
            }
            // Runs while the same connection is still open. The finally block below closes it on
            // every path, including the corrupt-database exits.
            vacuumDatabase(db);
        } finally {
            db.close();
        }
        
        // Created only after the schema upgrade above has finished.
        keyCache = new KeyRecordLoader();
        
        configureHub();
        if (hubChip.checkAndResetRtc())
            getLogger().warning("Fixed insane chip RTC value");


        //import legacy data, if present
        dir = new File("legacy_data");
        if (dir.isDirectory()) {
            getLogger().info("importing legacy_data");
            LegacyImporter importer = new LegacyImporter(dir, currentTime());
            db = openDatabase();
            // The import runs in one transaction, and the directory is removed only after it
            // commits. On any failure, including AssertionError, which is an Error and not an
            // Exception, the error is logged, startup continues and the directory is kept.
            try {
                db.beginTransaction();
                importer.importLegacy(db, hubEventLog);
                db.endTransaction(true);
                chipComm.cstdlib_system("rm -rf \"" + dir.getPath() + "\"");
                if (dir.exists())
                    getLogger().error("Unable to delete: " + dir.getPath());
                getLogger().info("legacy_data imported!");
            } catch (Exception ex) {
                getLogger().error(ex);
            } catch (java.lang.AssertionError err) {
                getLogger().error(err);
            } finally {
                db.close();
            }
        }
        
        checkDiskSpace();
        connectionThread = new ConnectionThread();
        connectionThread.start();

        // The sync period is in milliseconds. The default of 30000 is logged as "30s".
        int syncPeriod = settings.getInteger("sync-period");
        getLogger().info("sync-period is " + (syncPeriod/1000) + "s");
        syncThread = new SyncThread(getSerialNumber(), syncPeriod, eventHandler);
        // The sync thread gets a 5000 ms pending delay so the first sync is not started at once.
        syncThread.setPendingDelay(5000);
        syncThread.start();

        pushNotifier = new NotificationServer(settings.getInteger("push_notif_port"), eventHandler);
        pushNotifier.start();
        // The chip event listener starts last, after the threads and the notification server that
        // handle its events exist.
        chipComm.startEventListener(eventHandler);
        FileLogger.log(LogCategory.App, "<init> complete", null);
    }

    /**
     * Runs before settings are loaded, so every config default applies afterwards. It is static
     * and takes its collaborators as parameters.
     */
    private static void dataReset(NativeChipComm comm, KeypadHub hub, ErrorLogger log) {
        log.info("Performing Data-Reset");
        //delete files from app folder
        (new File(appDir, "config.properties")).delete();

        File[] files = appDir.listFiles();
        if (files != null) {
            for(File f : files) {
                // This matches every file containing "client.db", including the journal and the
                // renamed corrupt and archived copies.
                if (f.getName().contains("client.db"))
                    f.delete();
            }
        }

        for(String name : HubEventLog.FILE_NAMES) {
            (new File(appDir, name)).delete();
        }

        (new File(appDir, "cache-expire-time")).delete();

        //delete legacy_data if exists
        File legacyDir = new File(appDir, "legacy_data");
        if (legacyDir.exists()) {
            comm.cstdlib_system("rm -rf " + legacyDir.getPath());
         }

        //delete nga-watchdog.cfg if exists
        (new File("/etc/nga-watchdog.cfg")).delete();

        //write default resolv.conf
        comm.cstdlib_system("/etc/init.d/network stop");
        // The network is stopped before its files are rewritten and restarted at the end. A failed
        // write is only logged and does not stop the reset.
        try {
            String defaultConf = "#default resolv.conf\n";
            FileIO.writeFileBytes(defaultConf.getBytes("ISO-8859-1"), new File("/etc/resolv.conf"));
        } catch (IOException ex) {
            log.warning(ex);
        }

        //write default ifcfg-eth0
        try {
            String defaultConf = "DEVICE=eth0\nBOOTPROTO=dhcp\nENABLE=yes\n";
            FileIO.writeFileBytes(defaultConf.getBytes("ISO-8859-1"), new File("/etc/sysconfig/ifcfg-eth0"));
        } catch (IOException ex) {
            log.warning(ex);
        }

        //write default network_cfg
        try {
            String suffix;
            try {
                suffix = hub.readHubSerial().toToken().toString();
            } catch(Exception e) {
                log.warning(e);
                // The fallback suffix is in the range 0 to 32766.
                suffix = Integer.toString(new Random().nextInt(32767)); //random non-negative int
            }

            StringBuilder b = new StringBuilder();
            
            b.append("NETWORKING=yes\n");
            b.append("GW_DEV=eth0\n");
            b.append("HOSTNAME=\"DormerexNGA").append(suffix).append("\"\n");
            b.append("BOOTPROTO=dhcp\n");
            b.append("DEFRAG_IPV4=no\n");
            b.append("FORWARD_IPV4=no\n");
            
            FileIO.writeFileBytes(b.toString().getBytes("ISO-8859-1"),
                            new File("/etc/sysconfig/network_cfg"));
        } catch (IOException ex) {
            log.warning(ex);
        }
        
        //restart network
        if (0 != comm.cstdlib_system("/etc/init.d/network restart"))
            log.error("Network restart failed");
    }

    
    /**
     * Configure the hub chip's watchdog and message settings.
     */
    public void configureHub() {
        // The watchdog is not armed in devel mode.
        if (!develMode)
            hubChip.setWatchdog(settings.getInteger("watchdog-timeout"));

        hubChip.setMessageMode(15);
        hubChip.setPicMessages(false);
    }

    /**
     * Main program entry point.  Start the application.
     *
     * @param args command-line args from JVM
     */
    @Keep
    public static void main(String[] args) {
        // The pid file is written before anything else can fail.
        NativeChipComm.write_pid_file(pidFilePath);

        //configure file logging from the hex mask in the log_mask system property
        String channelMask;
        if (null != (channelMask = System.getProperty("log_mask"))) {
            try {
                // The mask is hex and parsed as a long, so all eight hex digits are accepted
                // before the cast keeps the low 32 bits. For example, "ffffffff" becomes -1.
                FileLogger.start(1440, (int)Long.parseLong(channelMask,16), true);
            } catch(IOException ex1) {
                ex1.printStackTrace();
            } catch(NumberFormatException ex2) {
                System.err.println("Invalid logging mask: " + channelMask);
            }
        }
        FileLogger.log(LogCategory.App, "entering main", null);

        //set up custom class to handle uncaught exceptions
        try {
            ErrorLogger.instance = new ErrorLogger();
            Thread.setDefaultUncaughtExceptionHandler(ErrorLogger.instance);
        } catch(Throwable e) {
            e.printStackTrace();
            // If the error logger can't be created, the process exits with the current exit code,
            // 101 unless changed.
            System.exit(exitCode);
        }

        Preloader.preloadClasses();

        System.out.println("Starting app...");
        try {
            MessageBundle.defaultInstance = new MessageBundle(
                    "com.dormerex.nga.ApplicationResources", new Locale("zz", "ZZ"));
            instance = new App();

            System.out.println("App Initialization Complete");
            
            instance.eventHandler.post(new SyncListener(instance));

            instance.shutdown(Integer.MAX_VALUE);
            // Waits for the worker threads to finish before closing logs and syncing the
            // filesystem.
            instance.syncThread.join();
            instance.pushNotifier.join();

            //close log files and flush buffers before exiting
            ErrorLogger.instance.endLogging();
            // Flushes filesystem buffers before the chip layer shuts down and the process exits.
            instance.chipComm.cstdlib_system("sync");
            instance.chipComm.shutdown();
        } catch(Throwable e) {
            ErrorLogger.instance.error(e);
        }
        if (FileLogger.enabled)
            FileLogger.log(LogCategory.App, "exitCode", exitCode);
        // 101 is the default, 103 requests a restart and 107 marks database corruption.
        System.exit(exitCode);
    }

    /**
     * Log a chip event to the event log.
     * @param type the type of event associated with this message
     * @param kp the keypad on which this event is logged, or null if not slot-specific
     * @param extra additional data to be logged
     */
    public void logEvent(EventType type, KeypadSlot kp, String extra) {
        // A null slot is logged as KPNA.
        if (kp == null)
            kp = KeypadSlot.KPNA;
        if (FileLogger.enabled)
            FileLogger.log(LogCategory.HubEvents, type.name() + ":" + kp, extra);
        if (ErrorLogger.instance != null) {
            StringBuilder b = new StringBuilder(64);
            b.append(type.name());
            b.append('(').append(kp != null ? kp.name() : KeypadSlot.KPNA.name()).append(')');
            if (extra != null && extra.length() > 0) {
                // Only the first 32 characters of extra go to the error log. The hub event log
                // below gets all of it.
                b.append(' ');
                b.append(extra, 0, Math.min(extra.length(), 32));
            }
            ErrorLogger.instance.info(b.toString());
        }
        Timestamp time = currentTime();
        // Flag bits: 1 for KP1, 2 for KP2, 4 when the chip clock is stopped.
        int flags = 0;
        if (hubChip.clock.clockStopped)
            flags |= 4;
        if (kp == KeypadSlot.KP1)
            flags |= 1;
        else if (kp == KeypadSlot.KP2)
            flags |= 2;
        hubEventLog.append(type, flags, time, extra);
    }

    
    /**
     * Get an open db connection.
     * @return an open DbConnection object which must be closed exactly once
     */
    public final DbConnection openDatabase() {
        return new DbConnection(settings);
    }
    
    /**
     * Get an open connection to the archive server.
     *
     * @return an open ServerConnection object which must be closed exactly once
     */
    public final ServerConnection openArchive() {
        return new ServerConnection(settings);
    }
    

    /**
     * Return the app version from the env-version file
     * @return the first line of the file, or "0.0.0" if it can't be read
     */
    public String getEnvVersion() {
        // The version is read once and cached. The "0.0.0" fallback is cached too, so a failed
        // read is not retried.
        if (envVersion == null) {
            try {
                byte[] b = FileIO.readFileBytes(new File("env-version"));
                envVersion = Strings.split(new String(b, "ISO-8859-1"), '\n')[0].trim();
            } catch(IOException ex) {
                getLogger().error(ex);
                envVersion = "0.0.0";
            }
        }
        return envVersion;
    }
    
    /**
     * Get this hub's serial number.
     * @return the serial number of this hub in Token String form.
     */
    public String getSerialNumber() {
        // The chip serial is read once per run, and later calls reuse the cached token and packet.
        if (serialNumber == null)
            serialNumber = getHubId().toToken().toString();
        return serialNumber;
    }
    
    /** 
     * Read the hub chip's id.
     * @return the binary chip data
     */
    public Packet getHubId() {
        if (hubId == null)
            hubId = hubChip.readHubSerial();
        return hubId;
    }

    
    /** 
     * Read the config properties file and set defaults for ones not explicitly set.
     * 
     * @return a valid ConfigReader instance.
     */
    private ConfigReader loadSettings() throws IOException {
        String s;
        Properties defConfig = new Properties();
        defConfig.setProperty("sync-period", "30000");
        defConfig.setProperty("utc-offset", "0");
        defConfig.setProperty("dormerex-tz-index", "26");
        defConfig.setProperty("watchdog-timeout", "90");
        defConfig.setProperty("proxy.user", "");
        defConfig.setProperty("proxy.password", "");
        defConfig.setProperty("keypad-strftime-fmt", "%y/%m/%d%H:%M:%S");
        defConfig.setProperty("messages.current", "0");
        defConfig.setProperty("product-level", Integer.toString(1));
        defConfig.setProperty("pre-sync.enabled", "0");
        defConfig.setProperty("pre-sync.timeout-sec", "30");
        defConfig.setProperty("jdbc_url", "jdbc:sqlite:/mnt/app/client/client.db");
        defConfig.setProperty("disk_low_threshold_mb", "2");
 		defConfig.setProperty("mem_low_threshold_mb", "3");
        defConfig.setProperty("allow_many_active_missions", "false");

        defConfig.setProperty("dst-move-ahead", "");
        defConfig.setProperty("dst-move-back", "");
        defConfig.setProperty("dst-on", "false");
        defConfig.setProperty("enable_diag_service", "false");
        defConfig.setProperty("server.connect-timeout-sec", "20");

        defConfig.setProperty("vacuum_threshold_kb", Integer.toString(5120));
        defConfig.setProperty("vacuum_enable", "false");
        
        defConfig.setProperty("locklistFilter.enable", "false");
        defConfig.setProperty("push_notif_port", "80");
        defConfig.setProperty("ENWS1_enabled", "false");
        defConfig.setProperty("max-clock-drift", "3");
        defConfig.setProperty("gen2.enableCache", "false");
        defConfig.setProperty("gen2.timeZoneJSON", "");
        defConfig.setProperty("gen2.cacheKey", "");

        defConfig.setProperty("debug", "false");


        // Values from config.properties override these defaults, and any key missing from the file
        // falls back to them. "offline-reset-threshold" has no default, so it stays unset unless
        // the file gives it.
        Properties p = new Properties(defConfig);
        try {
            FileInputStream fin = new FileInputStream("config.properties");
            try {
                p.load(new BufferedInputStream(fin, 2*1024));
            } finally {
                fin.close();
            }
        } catch(FileNotFoundException ex) {
            // A missing config file is only logged, and the defaults apply. Other read errors
            // propagate out of the constructor.
            FileLogger.log(LogCategory.App, "loadConfigProps", ex);
        }



         //If property "devel.enable" is true (or set to 1), all properties from
         //the config file starting with "devel." will be used.  Otherwise, entries which
         //start with "devel." are removed.
        s = p.getProperty("devel.enable");
        develMode = (s != null && (s.equals("1") || s.equalsIgnoreCase("true")));
        if (develMode) {
            s = "*** Running in DEVEL_MODE (devel.enable=true in config file) ***";
            System.out.println(s);
            FileLogger.log(LogCategory.App, "loadConfigProps", s);
        }
        else {
            // Only entries read from config.properties are seen here: the defaults sit in a
            // separate Properties object and are not part of entrySet, so this loop never removes
            // a default.
            for(Iterator<Map.Entry<Object,Object>> it = p.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Object,Object> entry = it.next();
                if (entry.getKey().toString().startsWith("devel.")) {
                    System.out.println("\tIgnoring: " + entry.getKey());
                    FileLogger.log(LogCategory.App, "loadConfigProps ignoring", entry.getKey());
                    it.remove();
                }
            }
        }
        configStore = new PropertiesMap(p);
        ConfigReader c = new ConfigReader(configStore);
        // Debug logging follows the "debug" setting from this point on.
        ErrorLogger.debugEnabled = c.getBoolean("debug");
        ErrorLogger.instance.debug("debug logging is enabled");
        return c;
    }
    

    /** 
     * Get this object's settings object.
     * 
     * @return the ConfigReader which reads this app's configuration file.
     */
    public final ConfigReader getSettings() {
        return settings;
    }


    /**
     * Send the watchdog a signal to indicate that the app is alive.
     */
    public void signalWatchdogProcess() {
        //determine watchdog's pid
        if (watchdogPid == Integer.MIN_VALUE) {
            File f = new File("/var/nga-watchdog.pid");
            long modified = f.lastModified();
            // The pid file is re-read only when its modification time changes. After a failed
            // signal the pid goes back to unknown, but it is read again only once the file is
            // rewritten. A missing file reports time 0, so it is tried once and then skipped until
            // it appears.
            if (modified != watchdogPidModified) {
                watchdogPidModified = modified;
                try {
                    watchdogPid = Integer.parseInt(new String(FileIO.readFileBytes(f)).trim());
                } catch(NumberFormatException ex) {
                    getLogger().warning("Unable to read watchdog pid: " + ex.toString());
                } catch(IOException ex) {
                    getLogger().warning("Unable to read watchdog pid: " + ex.toString());
                }
            }
        }

        if (watchdogPid != Integer.MIN_VALUE) {
            if (chipComm.c_signal_process_SIGUSR1(watchdogPid))
                FileLogger.log(LogCategory.App, "signalWatchdogProcess success", null);
            else {
                if (!develMode)
                    getLogger().warning("Failed to signal nga-watchdog process (pid " + watchdogPid + ")");
                watchdogPid = Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Get the current hub time as a Timestamp, shifted back by the configured utc-offset.
     * @return the current date and time relative to the hub
     */
    public Timestamp currentTime() {
        // utc-offset is in seconds. A chip time of 100000 with an offset of 3600 gives 96400.
        return new Timestamp(hubChip.clock.getTime().seconds - getSettings().getInteger("utc-offset"));
    }


    /**
     * Uses currentTime, which has the offset removed. getLocalDateTime below uses the chip's time
     * as it is.
     */
    public LocalDateTime getLocalTime(){
        return Timestamp.secondsToLocal(currentTime().seconds);
    }

    public LocalDateTime getLocalDateTime() {
        CivilDateTime civil = new Timestamp(hubChip.clock.getTime().seconds).toCivilDateTime();

        LocalDateTime ldt = new LocalDateTime(
                civil.year, civil.month, civil.dayOfMonth, civil.hour, civil.minute, civil.second, 0);
        return ldt;
    }


    /**
     * Takes the chip clock's fields as wall time in a fixed zone built from utc-offset.
     */
    public DateTime getDateTime() {
        CivilDateTime civil = new Timestamp(hubChip.clock.getTime().seconds).toCivilDateTime();
        DateTime dt = new DateTime(
                civil.year, civil.month, civil.dayOfMonth, civil.hour, civil.minute, civil.second, 0,
                getTimeZone());
        return dt;
    }

    public DateTimeZone getTimeZone() {
        int offset = getSettings().getInteger("utc-offset");
        String key = "nga-utc-offset:" + offset;
        // The offset is in seconds and Joda-Time wants milliseconds. An offset of -18000 gives
        // -18,000,000 ms and the id "nga-utc-offset:-18000".
        return new FixedDateTimeZone(key, key, offset*1000, offset*1000);
    }

    public LocalDate getDstMoveAhead() {
        Integer n = settings.getInteger("dst-move-ahead");
        return n != null ? Timestamp.secondsToLocal(n).toLocalDate() : null;
    }

    public LocalDate getDstMoveBack() {
        Integer n = settings.getInteger("dst-move-back");
        return n != null ? Timestamp.secondsToLocal(n).toLocalDate() : null;
    }

    public void adjustForDst() throws IOException{
        // The lock is held across reading the clock, setting it and saving the new offset. setTime
        // takes the same lock again, which Java monitors allow.
        synchronized(hubChip.clock.getLock()) { //ensure consistency between hub time & requested time
            hubChip.clock.refresh();
            Timestamp time = hubChip.clock.getTime();
            boolean bDstOn = settings.getBoolean("dst-on");

            //adjust time by modifying the utc-offset delta
            int twoHours = 2 * 60 * 60;
            Integer n = settings.getInteger("dst-move-ahead");
            Timestamp dstMoveAhead = (n != null) ? new Timestamp(n + twoHours) : null;
            n = settings.getInteger("dst-move-back");
            Timestamp dstMoveBack = (n != null) ? new Timestamp(n + twoHours) : null;
            // Both transition times are moved two hours later (7200 s) before the comparison.
            Pair<Timestamp, Boolean> pair = ByteUtils.computeDstChange(time, bDstOn, dstMoveAhead, dstMoveBack, 60*60, 60);
            if (pair != null) {
                FileLogger.log(LogCategory.App, "adjust clock for DST", pair.first.seconds);
                // Turning DST on adds 3600 s to utc-offset and turning it off subtracts 3600 s.
                // The clock is reset to the time computed above.
                int utcOffsetDelta = pair.second ? 60*60 : -60*60;
                setTime(pair.first);
                Properties configProps = new Properties();
                configProps.setProperty("dst-on", pair.second.toString());
                configProps.setProperty("utc-offset", Integer.toString(settings.getInteger("utc-offset") + utcOffsetDelta));
                saveConfig(configProps);
                logEvent(EventType.ClockAdjustedForDST, KeypadSlot.KPNA, Integer.toString(utcOffsetDelta));
            }
        }
    }

    /**
     * Get the default ErrorLogger object to log error messages.
     * @return the current instance of ErrorLogger
     */
    public ErrorLogger getLogger() {
        assert ErrorLogger.instance != null;
        return ErrorLogger.instance;
    }
    
    /** 
     * Add or replace properties in the configuration file.
     * @param cfgProps the new properties to add
     * @return true if the settings were modified, false otherwise
     * @exception java.io.IOException if the file can't be written or renamed
     */
    public boolean saveConfig(Properties cfgProps) throws IOException {

        // merge reports whether anything changed. When nothing did, the file is not rewritten.
        if (configStore.merge(cfgProps)) {
            Properties p = configStore.copyProperties();
            // The temp file is created in the working directory, the same directory as
            // config.properties, so the rename stays within one filesystem.
            File tempFile = File.createTempFile("config", ".properties", new File("."));

            FileOutputStream fout = new FileOutputStream(tempFile);
            try {
                p.store(fout, "");
            } catch (IOException e) {
                tempFile.delete();
                throw e;
            } finally {
                fout.close();
            }

            //Rename so the config file is never in an incomplete state
            boolean ok = tempFile.renameTo(new File("config.properties"));
            // A failed rename leaves the old config.properties in place and throws.
            if (ok)
                FileLogger.log(LogCategory.App, "setConfigOptions success", null);
            else
                throw new IOException("Rename failed");
            return true;
        }
        return false;
    }

    /**
     * Set the real-time clock of the hub chip.
     * @param c the time to set the chip to.
     */
    public void setTime(final Timestamp c) {
        // The cached clock is refreshed under the same lock so readers never see the old time
        // after the set.
        synchronized(hubChip.clock.getLock()) { //ensure consistency between hub time & requested time
            hubChip.setRtc(c.toCivilDateTime());
            hubChip.clock.refresh();
        }
        if (FileLogger.enabled)
            FileLogger.log(LogCategory.App, "setTime", c);
    }

    /**
     * Sets a new utcOffset and dormerexTzIndex value in the config file.  If any
     * values changed, it rewrites config.properties.
     *
     * @param utcOffset the UTC offset parameter in seconds
     * @param dormerexTzIndex the time zone index
     * @exception java.io.IOException if the config file can't be saved
     */
    public void setUtcOffset(int utcOffset, int dormerexTzIndex) throws IOException {
        int oldOffset = settings.getInteger("utc-offset");
        int oldDormerexTzIndex = settings.getInteger("dormerex-tz-index");
        // Nothing is written or logged when both values are unchanged.
        if (oldOffset != utcOffset || oldDormerexTzIndex != dormerexTzIndex) {
            Properties cfgProps = new Properties();
            cfgProps.setProperty("utc-offset", Integer.toString(utcOffset));
            cfgProps.setProperty("dormerex-tz-index", Integer.toString(dormerexTzIndex));
            saveConfig(cfgProps);
            logEvent(EventType.UTCOffsetChanged, KeypadSlot.KPNA, Integer.toString(utcOffset));
        }
    }
    

    /**
     * Initiates application shutdown.  Records the new exit code, cancels
     * any active chip waits and stops the worker threads.
     * 
     * @param exitCode the new exit code, or Integer.MAX_VALUE to not change the previous value.
     */
    public void shutdown(final int exitCode) {
        // Later calls do nothing once the flag is set. The flag is set only at the end, after
        // every step has run.
        if (!shutdownStarted) {
            if (FileLogger.enabled)
                FileLogger.log(LogCategory.App, "signalShutdown", exitCode);
            hubChip.restartArm(10);

            //record exit code, if applicable
            if (exitCode != Integer.MAX_VALUE)
                App.exitCode = exitCode;

            chipComm.cstdlib_system("sync"); //ensure writes are saved before rebooting

            logEvent(EventType.AppShutdownInitiated, KeypadSlot.KPNA, Integer.toString(App.exitCode));
            
            //cancel the current chip operation so the app can exit ASAP
            hubChip.cancelWaits();
            
            //stop the worker threads
            if (connectionThread != null)
                connectionThread.requestStop();
            if (syncThread != null)
                syncThread.shutdown();
            if (pushNotifier != null)
                pushNotifier.shutdown();

            if (eventHandler != null)
                eventHandler.shutdown();
            // The file logger stops last, so the events logged above still reach the file.
            FileLogger.stop();
            shutdownStarted = true;
        }
            
    }

    /**
     * Indicates if the application is in the process of shutting down and exiting.
     *
     * @return true if the application is shutting down, false otherwise
     */
    public boolean isShutdown() {
        return shutdownStarted;
    }

    /**
     * Recursively search for a file named "part" plus one character.
     * @return the matching file, or null if none
     */
    private static File findPartFile(File[] files) {
        // The search is depth-first and returns the first match. Null arrays, from
        // non-directories, end a branch.
        if (files != null) {
            for(File f : files) {
                String name = f.getName();
                // Matches names such as "part1", which is "part" plus exactly one character.
                if (name.startsWith("part") && name.length() == 5)
                    return f;
                File found = findPartFile(f.listFiles());
                if (found != null)
                    return found;
            }
        }
        return null;
    }
    
    /**
     * Find the partition device under /dev/scsi.
     * @return the File object of the partition, or null if none
     */
    public static File findDataPartition() {
        // No partition is reported unless /dev/scsi/host0 exists.
        if ((new File("/dev/scsi/host0")).isDirectory())
            return findPartFile((new File("/dev/scsi")).listFiles());
        else
            return null;
    }
    
    /**
     * Create the diagnostic archive /tmp/diag.tar.gz.
     *
     * @return The archive File object.
     */
    public File createDiagnosticsArchive() {
        File datetimeFile;
        File fwInfoFile;
        List<String> files = new ArrayList<String>(32);
        files.add("/tmp/*.log");
        files.add("/tmp/*.txt");
        files.add("/var/*.log");
        files.add("/var/*.txt");
        files.add("/mnt/app/client/hub_events.bin");
        files.add("/mnt/app/client/config.properties");
        files.add("/etc/nga-watchdog.cfg");
        files.add("/mnt/app/client/env-version");
        files.add("/etc/resolv.conf");
        files.add("/etc/sysconfig/ifcfg-eth0");
        files.add("/etc/sysconfig/network_cfg");

        //add client.db if smallish (<1Mb)
        File dbFile = new File("/mnt/app/client/client.db");
        // client.db is included only below 1,048,576 bytes.
        if (dbFile.length() < 1024*1024)
            files.add(dbFile.getPath());
        
 
        // Starts from an empty /tmp/diag so no files from an earlier run get into the archive.
        chipComm.cstdlib_system("rm -rf /tmp/diag");
        chipComm.cstdlib_system("mkdir /tmp/diag");

        // Create Chip Firmware Diag file
        try {
            Packet id = hubChip.readHubSerial();
            
            StringBuilder b = new StringBuilder();
            b.append("Microchip SWV: ").append(id.bytes[1] & 0x0ff).append('\n');
            b.append("Microchip HWV: ").append(id.bytes[6] & 0x0ff).append('\n');
            b.append("Redboot: ").append(id.bytes[2] & 0x0ff).append('\n');
            b.append("CRC: ").append(id.bytes[7] & 0x0ff).append('\n');
            b.append("RAW Id Bytes: ").append(Bytes.toHex(id.bytes)).append('\n');

            b.append("Contents of /firmware directory:").append('\n');

            fwInfoFile = new File("/tmp/diag/firmware.txt");
            FileIO.writeFileBytes(b.toString().getBytes("ISO-8859-1"), fwInfoFile);

            // These append (>>) to the file written just above, so the shell output follows the id
            // lines.
            chipComm.cstdlib_system("ls -l /firmware >> /tmp/diag/firmware.txt");
            chipComm.cstdlib_system("md5sum /firmware/* >> /tmp/diag/firmware.txt");
            files.add("/tmp/diag/firmware.txt");
        } catch(Exception ex) {
            getLogger().error(ex);
        }

        chipComm.cstdlib_system("md5sum client.sh > /tmp/diag/code.md5");
        chipComm.cstdlib_system("for l in /mnt/app/client/lib/*.so*; do md5sum $l >> /tmp/diag/code.md5; done");
        chipComm.cstdlib_system("for l in /mnt/app/client/jars/*.jar*; do md5sum $l >> /tmp/diag/code.md5; done");
        files.add("/tmp/diag/code.md5");

        chipComm.cstdlib_system("ls -lR /mnt/app > /tmp/diag/files.txt");
        files.add("/tmp/diag/files.txt");

        chipComm.cstdlib_system("ps > /tmp/diag/ps.txt");
        files.add("/tmp/diag/ps.txt");

        //Get network config
        chipComm.cstdlib_system("ifconfig > /tmp/diag/ifconfig.txt");
        files.add("/tmp/diag/ifconfig.txt");
        chipComm.cstdlib_system("route > /tmp/diag/route.txt");
        files.add("/tmp/diag/route.txt");

        //Get disk info
        chipComm.cstdlib_system("df > /tmp/diag/df.txt");
        files.add("/tmp/diag/df.txt");

        // Get Chip / ARM current times
        try {
            Timestamp chipTime = hubChip.clock.getTime();
            long armTime = System.currentTimeMillis();
            StringBuilder b = new StringBuilder();
            b.append("ARM Unix time:\t").append(armTime).append("\n");
            b.append("Chip Dormerex time:\t").append(chipTime).append("\n");
            datetimeFile = new File("/tmp/diag/datetime.txt");
            FileIO.writeFileBytes(b.toString().getBytes("ISO-8859-1"), datetimeFile);
            files.add("/tmp/diag/datetime.txt");
        } catch (Exception ex) {
             getLogger().error("Error determining chip or arm times for diagnostics: ");
        }
        
        //files must be added above
        chipComm.cstdlib_system("tar -cv - " + Strings.join(" ", files) + " | gzip > /tmp/diag.tar.gz");
        // The staging directory is removed once the archive is built. Only /tmp/diag.tar.gz
        // remains.
        chipComm.cstdlib_system("rm -rf /tmp/diag");
        return new File("/tmp/diag.tar.gz");
    }

    /** Called when the network connection status changes; ex is null when connected. */
    public void onConnectionChanged(Throwable ex) {
        boolean nowOnline = ex == null;
        boolean wasOnline;
        synchronized (connectionLock) {
            // The first report, when online is still null, is always treated as a change. The
            // first call therefore always logs either Connected or NotConnected.
            wasOnline = (online == null) ? !nowOnline : online;
            online = nowOnline;
        }

        // The offline timer restarts on each change from online to offline. checkOfflineReset
        // measures from there.
        if (wasOnline && !nowOnline) {
            String msg;
            if (ex instanceof UserMessageSource)
                msg = ((UserMessageSource)ex).getUserMessage();
            else
                msg = ex.toString();
            logEvent(EventType.NotConnected, null, msg);
            offlineTimer.reset();
        }
        else if (!wasOnline && nowOnline) {
            hasConnected = true;
            logEvent(EventType.Connected, null, null);
        }

        // Until the keypad is ready, the status message follows the connection state, subject to
        // the retry timer.
        if (!keypadReady)
            showMessageWithOptions(KeypadSlot.KPNA, "nkp.default", false, true, 0);

        //check the offline-time threshold whenever we are offline
        if (!nowOnline)
            checkOfflineReset();
    }

    /** 
     * Get the current network connection status.
     * @return true if we can connect to the server, false otherwise.
     */
    public boolean isOnline() {
        synchronized (connectionLock) {
            return online != null ? online : false;
        }
    }

    /** 
     * Get whether we've ever connected to the server.
     * @return true if we've ever connected, false otherwise.
     */
    public boolean wasConnected() {
        return hasConnected;
    }

    /** 
     * If the device has been disconnected for too long, restart the application.
     */
    public void checkOfflineReset() {
        //if haven't gotten a connection, or threshold is disabled, exit
        Integer minutes;
        // The reset is skipped until the hub has connected at least once, and when the threshold
        // is unset or negative.
        if (!hasConnected || (minutes = settings.getInteger("offline-reset-threshold")) == null || minutes < 0)
            return;

        if (!isOnline()) {
            if (offlineTimer.isRunning()) {
                // The threshold is in minutes. For example, 15 minutes means a reset after 900
                // offline seconds, with exit code 103.
                int offlineSeconds = offlineTimer.elapsedMillis() / 1000;
                if (develMode)
                    System.out.println("Offline for " + offlineSeconds + "s; reset-threshold=" + minutes*60);

                //reset if offline for longer than the threshold
                if (offlineSeconds >= minutes*60) {
                    hubChip.restartArm(10);
                    logEvent(EventType.OfflineAutoReset, null, Integer.toString(offlineSeconds));
                    getLogger().warning("Resetting because device was offline too long (" + offlineSeconds + "s)");
                    shutdown(103);
                    return;
                }
            }
        }
    }

    /** True if the lock-list file must also be read for this key. */
    private boolean needsSpecialHandling(KeyFileReader kst) {
        // Special keys never need the lock-list file, whatever their flags.
        if ((kst.flagDuplicates || kst.flagMaster || kst.isNewFormat) && !kst.keySerial.isSpecial())
            return true;
        else
            return false;
    }

    /** 
     * Create the KeySession for a sensed key, read its event file (and lock-list
     * file where needed), and log an event.
     * @param port the keypad slot the key is connected to
     * @param keypadId the id of the keypad the key is in
     * @param kst the key's file representation
     * @return the newly created KeySession instance
     */
    public KeySession loadKey(KeypadSlot port, Packet keypadId, final KeyFileReader kst) {
        KeySession keyfileData = new KeySession(kst.type, kst.keySerial, port, keypadId, currentTime());
        keyfileData.sessionBytesA = hubChip.getEventFile(port);
        if (needsSpecialHandling(kst))
            keyfileData.sessionBytesB = hubChip.getLListFile(port);

        logEvent(EventType.DLoadKey, port, kst.type.toString());
        return keyfileData;
    }


    public static boolean isSpecialKeyId(int slaveId) {
         // This is an inclusive range of 4096 ids.
         return slaveId >= 16777472 && slaveId <= 16781567;
    }
    

    /**
     * Load new firmware into the key if the database has an update for it.
     *
     * @return the key's state after the update, or kst if there was no update
     */
    public KeyFileReader upgradeKeyFirmware(KeypadSlot port, Packet keypadId, KeyFileReader kst) {
        int newFwVersion = 0;
        byte[] firmwareImage = null;
        int fwVersion = kst.keySerial.getCode();

        // The connection is closed before the chip write, so it is not held while firmware loads.
        DbConnection db = openDatabase();
        try {
            Pair<Integer, byte[]> pair = db.getFirmwareUpdate(kst.keySerial.getKind(), fwVersion);
            if (pair != null) {
                newFwVersion = pair.first;
                firmwareImage = pair.second;
            }
        } finally {
            db.close();
        }

        if (firmwareImage != null) {
            String fwName = kst.type.toString() + "\t" + fwVersion + "\t" + newFwVersion;
            logEvent(EventType.KeyFirmwareUpgradeStarted, port, fwName);
            hubChip.loadFirmware(port, kst.keySerial, firmwareImage);


            //verify firmware works & accepted
            KeyFileReader key = hubChip.getKstFile(port);
            // Success is judged by reading the key file again and comparing its code to the new
            // version.
            if (key.keySerial.getCode() == newFwVersion) {
                logEvent(EventType.KeyFirmwareUpgradeSuccess, port, fwName);
                hubChip.sendKeypadText(MessageBundle.get("nkp.key_fw_success"), port);
            } else {
                hubChip.sendKeypadText(MessageBundle.get("nkp.key_fw_failed"), port);
                getLogger().warning("FW upgrade failed " + fwName + "\t" + key.keySerial.getCode());
            }
            
            // The pause lets the keypad show the result. The key is then disabled whether or not
            // the upgrade worked, and that state is returned.
            Strings.sleep(3000);
            kst = disableKey(port, keypadId, key);
        }

        return kst;
    }


    /**
     * Program the key with the configuration in the given record.
     *
     * @param port the keypad slot the key is connected to
     * @param keypadId the id of the keypad the key is in
     * @param kst the key's file representation
     * @param record the key's configuration and owner
     * @param skipFwUpdate if false, the key is first disabled and its firmware upgraded if needed
     */
    public void programKey(KeypadSlot port, Packet keypadId, KeyFileReader kst,
                           KeyState record, boolean skipFwUpdate) {
        // A null keyInfo skips this check. Records loaded by label never set it.
        if (record.keyInfo != null && !record.keyInfo.equals(kst.type))
            throw new RuntimeException("keyrecord is for a different key: " + record.keyInfo);

        KeyDatabase deviceKeys = record.keyType;
        EnumSet<LockFeature> missing = filterUnsupportedVersions(kst.keySerial, deviceKeys.capabilities);

        //refuse keys which don't support the required features
        if (!missing.isEmpty()) {
            int f = LockFeature.toMask(missing);
            logEvent(EventType.CannotProgramKey, port, "0x" + Integer.toHexString(f));
            throw new UnsupportedKeyFeatureException();
        }

        //check whether the mission may be programmed
        if (deviceKeys.isKeyEnabled()) {
            DbConnection db = openDatabase();
            try {
                // A key enabled here must pass the mission check before anything is written to it.
                Set<Integer> activeOut = db.getMissionKeyItems(record.code);
                if (!isMissionAllowed(deviceKeys.deviceId, activeOut))
                    throw new MissionDeniedException();
            } finally {
                db.close();
            }
        }
        
        // disableKey stores the key's events before its memory is cleared, so the firmware upgrade
        // starts from a disabled key.
        if (!skipFwUpdate) {
            kst = disableKey(port, keypadId, kst);
            kst = upgradeKeyFirmware(port, keypadId, kst);
        }

        //apply locklist filter
        if (settings.getBoolean("locklistFilter.enable")) {
            Set<Integer> lockFilter;
            DbConnection db = openDatabase();
            try {
                lockFilter = db.getLockFilter();
            } finally {
                db.close();
            }
            // The filter runs after the firmware step and before the device packet is built, so
            // only the filtered locks are written.
            int n = deviceKeys.pruneKeys(lockFilter, true);
            if (develMode)
                System.out.println("Locklist-Filter: removed " + n + " locks from locklist.  Final: " + deviceKeys.keyCount());
        }


        boolean special = kst.keySerial.isSpecial();

        RequestContext ctx = new RequestContext();
        ctx.firmwareVersion = kst.keySerial.getKind();
        ctx.firmwareRevision = kst.keySerial.getSubtype();
        ctx.currentTime = getDateTime();
        ctx.resyncNeeded = false;
        if (special) {
            ctx.maxKeyBytes = 12000;
            ctx.slotTable = new IdentityMapper();
            ctx.maxKeys = -1;
        } else {
            ctx.maxKeyBytes = 3600;
            ctx.maxKeys = 3300;
            // An empty lock list uses the identity slot table even for regular keys.
            if (deviceKeys.keyCount() == 0) {
                ctx.slotTable = new IdentityMapper();
            }
            else
                ctx.slotTable = new CapacityMapper(kst.getLockCount());
        }

        if (special)
            deviceKeys.exchangeSequence(16781314);

        //build a CommandPacket which configures the key with the specified memory layout and assignments
        DeviceInfo keyBuf = deviceKeys.toDevicePacket(ctx, settings.getInteger("dormerex-tz-index"),
                getDstMoveAhead(), getDstMoveBack(), record.code != null ? Integer.valueOf(record.code.code) : null);

        CommandPacket writeKey = new CommandPacket();
        writeKey.commandType = CommandType.KEYSETTING;
        writeKey.flags = EnumSet.of(PacketFlag.RETURNBINARY, PacketFlag.BYPASSHSBIT,
                PacketFlag.REPLACEFILE, PacketFlag.ENCRYPTKEVENT,
                PacketFlag.WRITEEVENTS, PacketFlag.FORCEREPLACE, PacketFlag.DOWNLOADEVENT);

        if (special) {
            writeKey.recordCount = 0;
            writeKey.securityCode = 254;
            writeKey.flags.remove(PacketFlag.DOWNLOADEVENT);
        } else {
            writeKey.recordCount = keyBuf.bufferSize;
            // CHANGELOCKNUM is added only when the new record count differs from the key's current
            // lock count.
            if (writeKey.recordCount != kst.getLockCount())
                writeKey.flags.add(PacketFlag.CHANGELOCKNUM);
            writeKey.securityCode = deviceKeys.seed;
        }
        writeKey.userCode = kst.type.toString();
        writeKey.nonce = keyBuf.getIdentifier();

        byte[] curBuffer = writeKey.buildFrame(keyBuf.serialBytes, Bytes.readLittleEndianLong(kst.keySerial.bytes));
        //validate PIN code if applicable
        if (record.pinHash != null && !record.skipPin) {
            // The PIN is checked after the frame is built but before anything is written. If the
            // key is removed, the user sees the disabled message for 2 s before the exception
            // propagates.
            try {
                verifyPin(port, kst.type, record.pinHash);
            } catch(KeyGoneException ex) {
                showMessage(port, "nkp.key_disabled");
                Strings.sleep(2000);
                throw ex;
            }
        }
        showMessage(port, "nkp.writing");
        KeySession hubDetails;
        if (special) {
            KeyChipAccess access = new KeyChipAccess(hubChip, port);

            // The count is zeroed and the write lock released before the frame is written. The
            // real count is written only after all locks are in place.
            access.writeLockCount(0);
            access.setWriteLock(false);
            hubChip.writeThenReadFile(curBuffer, port);

            access.setWriteLock(true);
            byte[] locks = Bytes.concat(deviceKeys.keyIds, deviceKeys.keyData);
            // Each lock takes 7 bytes of ids plus data. For example, 100 locks give 700 bytes.
            assert locks.length / 7 == keyBuf.bufferSize;
            String progressStr = keyBuf.bufferSize > 500 ? "nkp.locklistProgress" : null;
            // A progress message is shown only for lists of more than 500 locks.
            access.writeCrcsAndLocks(locks, progressStr);

            access.writeLockCount(keyBuf.bufferSize);
            access.writeSlotValue(23, deviceKeys.seed);

            //now read back the records
            kst = hubChip.getKstFile(port);
            // The key is read back after programming so the stored session shows what it now
            // holds.
            byte[] archiveData = access.readRecords(null);
            hubDetails = new KeySession(kst.type, kst.keySerial, port, keypadId, currentTime());
            hubDetails.sessionBytesA = access.buildKeyPacket(kst.data, archiveData, deviceKeys.seed);
        } else {
            hubDetails = new KeySession(kst.type, kst.keySerial, port, keypadId, currentTime());
            hubDetails.sessionBytesA = hubChip.writeThenReadFile(curBuffer, port);
        }

        DbConnection db = openDatabase();
        try {
            db.addEventBundle(hubDetails, null);
            // A mission-out row is written only for keys that enabled the mission check.
            if (deviceKeys.isKeyEnabled())
                db.upsertMissionOut(record.code, deviceKeys.deviceId, kst.type, hubDetails.clock, record.label);
        } finally {
            db.close();
        }

        //log event
        StringBuilder b = new StringBuilder(64);
        b.append(kst.type.toString()).append("\tI");
        b.append(deviceKeys.deviceId).append("\tC");
        b.append(deviceKeys.seed);
        if (record.code != null)
            b.append("\tP").append(record.code.code);
        if (record.label != null)
            b.append("\tM").append(record.label);
        logEvent(EventType.ConfigKey, port, b.toString());
    }

    private EnumSet<LockFeature> filterUnsupportedVersions(Packet keySerial, EnumSet<LockFeature> features) {
        // These two features never count as missing, even when the key can't support them.
        EnumSet<LockFeature> featuresToBypass = EnumSet.of(LockFeature.TEMPORARY_ACTIVATION, LockFeature.MULTIKEY_ENHANCED_SECURITY);
        EnumSet<LockFeature> r = EnumSet.noneOf(LockFeature.class);
        for(LockFeature f : features) {
            if (!f.supports(keySerial) && !featuresToBypass.contains(f))
                r.add(f);
        }
        return r;
    }

    /**
     * Read the key's events, then clear its memory and disable it until it is reprogrammed.
     * 
     * @param port the keypad slot the key is connected to
     * @param keypadId the id of the keypad the key is in
     * @param kst the key's file representation
     * @return the key's state after it was disabled
     */
    public KeyFileReader disableKey(KeypadSlot port, Packet keypadId, KeyFileReader kst) {
        // Special keys are disabled through direct record access instead of the two command frames
        // below.
        if (kst.keySerial.isSpecial())
            return disableKeyWithReadback(port, keypadId, kst);

        FileLogger.log(LogCategory.App, "Disabling key", kst.type);
        showMessage(port, "nkp.reading");


        CommandPacket clearKeyCommand = new CommandPacket();
        clearKeyCommand.commandType = CommandType.KEYSETTING;

        clearKeyCommand.flags = EnumSet.of(PacketFlag.RETURNBINARY, PacketFlag.BYPASSHSBIT,
            PacketFlag.REPLACEFILE, PacketFlag.FORCEREPLACE, PacketFlag.DOWNLOADEVENT,
                PacketFlag.ENCRYPTKEVENT, PacketFlag.WRITEEVENTS);

        // The first frame must not change the lock count.
        assert !clearKeyCommand.flags.contains(PacketFlag.CHANGELOCKNUM);
        clearKeyCommand.setKeyTime = false;
        clearKeyCommand.securityCode = 16781314;
        clearKeyCommand.userCode = kst.type.toString();
        clearKeyCommand.nonce = Checksum.keyBytes(3, 14);

        FrameWriter kw = new FrameWriter();
        LockWriter.writeFlags(kw, kst.getFlagsByte());
        byte[] curBuffer = clearKeyCommand.buildFrame(kw.toByteArray(), Bytes.readLittleEndianLong(kst.keySerial.bytes));
        KeySession hubDetails = new KeySession(kst.type, kst.keySerial, port, keypadId, currentTime());
        hubDetails.sessionBytesA = hubChip.writeThenReadFile(curBuffer, port);

        // The lock-list file is read after this first write for keys that need it.
        logEvent(EventType.DisableKey, port, kst.type.toString());
        if (needsSpecialHandling(kst))
            hubDetails.sessionBytesB = hubChip.getLListFile(port);
        
        //store the events read from the key
        DbConnection db = openDatabase();
        // Events read by the first write are stored, and the mission is removed, before the second
        // write clears the key's events.
        try {
            db.addEventBundle(hubDetails, null);
            db.deleteMissionOut(kst.type);
        } finally {
            db.close();
        }

        //erase memory so key doesn't work
        showMessage(port, "nkp.writing");
        // This is the second write. It clears all events (CLEARALLEVENT) and sets the key time and
        // zone. It has no DOWNLOADEVENT, so anything not stored above is lost.
        clearKeyCommand = new CommandPacket();
        clearKeyCommand.commandType = CommandType.KEYSETTING;

        clearKeyCommand.flags = EnumSet.of(PacketFlag.RETURNBINARY, PacketFlag.BYPASSHSBIT,
            PacketFlag.REPLACEFILE, PacketFlag.FORCEREPLACE, PacketFlag.CLEARALLEVENT, PacketFlag.WRITEEVENTS);

        // apply timezone info
        clearKeyCommand.setKeyTime = true;
        int tzIndex = settings.getInteger("dormerex-tz-index");
        // The low byte carries the time zone index and higher bits of the index are dropped. For
        // index 26 the value is 0x200000 | 0x1A = 0x20001A (2,097,178).
        clearKeyCommand.securityCode = 0x200000 | (tzIndex & 0xFF);
        clearKeyCommand.userCode = kst.type.toString();
        clearKeyCommand.nonce = Checksum.keyBytes(3, 14);

        kw = new FrameWriter();

        StatusBlock status = new StatusBlock();
        status.tzIndex = tzIndex;
        status.seed = 16781314;
        status.state.disabled = true;
        status.state.cleared = true;
        status.state.mode = 3;
        LockWriter.writeKeyInfo(kw, status);

        curBuffer = clearKeyCommand.buildFrame(kw.toByteArray(), Bytes.readLittleEndianLong(kst.keySerial.bytes));

        return new KeyFileReader(hubChip.writeThenReadFile(curBuffer, port));
    }

    /**  Disable a special key through direct record access, reading back its events first. */
    public KeyFileReader disableKeyWithReadback(KeypadSlot port, Packet keypadId, final KeyFileReader kst) {
        KeyChipAccess access = new KeyChipAccess(hubChip, port);

        FileLogger.log(LogCategory.App, "Disabling key", kst.type);
        showMessage(port, "nkp.reading");

        FrameWriter kw = new FrameWriter();
        LockWriter.writeFlags(kw, kst.getFlagsByte());
        // Offset 52 in the settings gets the same value written to slot 23 below.
        kw.appendBytes(52, Bytes.toLittleEndianBytes(16781314));
        access.writeSettings(kw);
        access.writeSlotValue(23, 16781314);
        KeyFileReader kst2 = hubChip.getKstFile(port);

        // Progress is shown only when there are more than 500 programs to read.
        String progList = kst2.programCount > 500 ? "nkp.readProgress" : null;
        byte[] archiveData = access.readRecords(progList);

        KeySession hubDetails = new KeySession(kst2.type, kst2.keySerial, port, keypadId, currentTime());
        hubDetails.sessionBytesA = access.buildKeyPacket(kst2.data, archiveData, 254);

        logEvent(EventType.DisableKey, port, kst2.type.toString());
        DbConnection db = openDatabase();
        try {
            db.addEventBundle(hubDetails, null);
            db.deleteMissionOut(kst2.type);
        } finally {
            db.close();
        }

        //erase memory so key doesn't work
        showMessage(port, "nkp.writing");
        int tzIndex = settings.getInteger("dormerex-tz-index");
        access.setClock(hubChip.clock.getTime());

        kw.frames.clear();
        StatusBlock status = new StatusBlock();
        status.tzIndex = tzIndex;
        status.seed = 16781314;
        status.state.disabled = true;
        status.state.cleared = true;
        status.state.mode = 3;
        LockWriter.writeKeyInfo(kw, status);
        access.writeSettings(kw);
        // The write lock is set before the events are cleared and slot 23 gets the zone value, so
        // the key is left disabled.
        access.setWriteLock(true);
        access.clearEvents(kst2.programCount);
        access.writeSlotValue(23, 0x200000 | (tzIndex & 0xFF));

        return hubChip.getKstFile(port);
    }



    /** Check whether the database has a missionable entry for the key. */
    public boolean hasKey(Token keyId) {
        DbConnection db = openDatabase();
        try {
            return db.hasMissionableKey(keyId);
        } finally {
            db.close();
        }
    }

    /**
     * @param deviceId the device id which must not already be active
     * @return true if mission is allowed, false otherwise
     */
    public boolean isMissionAllowed(int deviceId, Set<Integer> activeOut) {
        // With no active missions, a mission is always allowed. Otherwise it needs
        // allow_many_active_missions and a device id that is not already active.
        if (activeOut.isEmpty())
            return true;
        else
            return settings.getBoolean("allow_many_active_missions") && !activeOut.contains(deviceId);
    }



    /** The key file cache. */
    public KeyRecordLoader keyCache;
    public int cacheExpireTime;

    
    /**
     * Check whether the cached user data is still valid.
     * @return true if no expire time is set or the current time is before it
     */
    public boolean isCacheValid() {
        // A stored time of 0 means the cache never expires.
        return cacheExpireTime == 0 || currentTime().seconds < cacheExpireTime;
    }

    public boolean isGen2CacheEnabled() {
        return getSettings().getBoolean("gen2.enableCache");
    }


    /**
     * Read the cache expire time from the cache-expire-time file.
     * @return the saved time, or 0 if none is saved or it can't be read
     */
    private int loadCacheExpireTime() {
        try {
            int expireTime = 0;
            File file = new File(appDir, "cache-expire-time");
            if (file.isFile()) {
                byte[] buf = FileIO.readFileBytes(file);
                // Only a 4-byte big-endian value is accepted. Any other length reads as 0.
                if (buf.length == 4)
                    expireTime = Bytes.readBigEndianInt(buf);
            }
            return expireTime;
        } catch (Exception ex) {
            getLogger().error(ex);
            return 0;
        }
    }
    
    /** Save the cacheExpireTime to disk. */
    public void saveCacheExpireTime() {
        try {
            // The file is rewritten only when the value changed. Zero deletes the file, which
            // loads back as 0.
            if (loadCacheExpireTime() != cacheExpireTime) {
                File file = new File(appDir, "cache-expire-time");
                if (cacheExpireTime == 0)
                    file.delete();
                else
                    FileIO.writeFileBytes(Bytes.toBigEndianBytes(cacheExpireTime), file);
            }
        } catch (Exception ex) {
            getLogger().error(ex);
        }
    }

    /** 
     * Vacuum the database if enabled and it has enough unused space.
     *
     * @param db a handle to the database
     */
    public void vacuumDatabase(DbConnection db) {
        if (!settings.getBoolean("vacuum_enable"))
            return;

        File dbFile = db.getDatabaseFile();
        // One MB is held back from the free space. The database must be smaller than what is left
        // so the VACUUM has room to work.
        int free = getFreeDiskBytes() - 1024*1024;
        int size = (int)dbFile.length();
        if (size < free) {  //guarantee there is enough free space to do the work
            int unusedBytes = db.getFreeBytes();
            // With the default of 5120 KB, VACUUM starts only when more than 5,242,880 bytes are
            // unused.
            if (unusedBytes > settings.getInteger("vacuum_threshold_kb") * 1024) {
                getLogger().info("Attempting VACUUM " + unusedBytes + " unused bytes");

                DbVacuumThread vt = new DbVacuumThread();
                vt.dbFile = new File(dbFile.getParent(), dbFile.getName() + "-journal");
                vt.dbSize = size;
                vt.start();
                try {
                    db.vacuum();

                    //show mem stats
                    getLogger().info("VACUUM freed " + (size - db.getDatabaseFile().length()) + " bytes");
                } catch(DatabaseException ex) {
                    getLogger().warning("VACUUM failed: " + ex.getCause().getMessage());
                } finally {
                    // Runs whether or not the VACUUM succeeded, so the watcher thread always gets
                    // its stop request.
                    vt.stopRequested = true;
                }
            }
        } else
            getLogger().warning("Not enough free space to VACUUM database. db=" + dbFile.length() + "; free=" + free);
    }


    /**
     * Get the free disk space in bytes.
     * @return the number of bytes free on /mnt/app, or 512 KB if it can't be read
     */
    public int getFreeDiskBytes() {
        try {
            return chipComm.getDiskFreeBytes("/mnt/app");
        } catch(DormerexException ex) {
            getLogger().error(ex);
            // The fallback of 524,288 bytes is below the 1,048,576-byte limit in isMemoryFull, so
            // a failed read counts as a full disk here and can start the cleanup in
            // checkDiskSpace.
            return 512 * 1024;
        }
    }

    /**
     * Get the total size of the disk in bytes.
     * @return the total size/capacity of the /mnt/app partition
     */
    public int getDiskSize(boolean usableOnly) {
        final int SCSI_SMALL_DISK_SIZE = 10737276;

        // Cached after the first nonzero reading.
        if (diskTotalBytes == 0)
            diskTotalBytes = chipComm.getDiskTotalSize("/mnt/app");
        
        if (usableOnly)
            return diskTotalBytes - SCSI_SMALL_DISK_SIZE;
        else
            return diskTotalBytes;
    }

    /**
     * Return true if the free space is below the configured disk_low_threshold_mb.
     * @param freeBytes number of free bytes left
     * @return true if the disk space is low
     */
    public boolean isDiskLow(int freeBytes) {
        // With the default of 2 MB, this is true below 2,097,152 bytes.
        return freeBytes < settings.getInteger("disk_low_threshold_mb") * 1024 * 1024;
    }

    /**
     * Return true if the free space is at most 1 MB.
     * @param freeBytes number of free bytes left
     * @return true if the device's memory is full, false otherwise
     */
    public boolean isMemoryFull(int freeBytes) {
        return freeBytes <= 1024 * 1024;
    }

    /** 
     * Read the free disk space and log when it becomes full or OK again.
     * When the disk becomes full, temporary files are removed.
     * Also updates the freeDiskBytes field with the new reading.
     * @return the number of free bytes
     */
    public int checkDiskSpace() {
        // freeDiskBytes starts at 100 MB. At startup the disk therefore counts as newly full only
        // if the first reading is 1 MB or less.
        boolean wasLow = isMemoryFull(freeDiskBytes);
        int freeBytes = getFreeDiskBytes();
        boolean isLow = isMemoryFull(freeBytes);
        freeDiskBytes = freeBytes;

        // Cleanup runs only on the change from not full to full, not on every low reading.
        if (!wasLow && isLow) {
            logEvent(EventType.MemFull, null, Integer.toString(freeBytes));
            chipComm.cstdlib_system("rm -rf /mnt/app/tmp");
            chipComm.cstdlib_system("rm -rf /mnt/app/update.tar.gz*");
            chipComm.cstdlib_system("rm -rf /mnt/app/client/client.db.corrupt_* /mnt/app/client/client.db.archived*");

            // The field keeps the reading taken after cleanup, while the method returns the
            // reading taken before it.
            freeDiskBytes = getFreeDiskBytes();
            getLogger().info("Disk full!  Freed " + (freeDiskBytes-freeBytes) + " bytes");
            
        } else if (wasLow && !isLow)
            logEvent(EventType.MemoryOK, null, Integer.toString(freeBytes));
        // Returns the reading from before any cleanup.
        return freeBytes;
    }
    
    private static int parseMemInfoKb(String key, String line) {
        int start = key.length();
        // For "MemFree:   12345 kB" this returns 12345. A line without "kB" gives 0.
        int end = line.indexOf("kB", start);
        if (end != -1)
            return Integer.parseInt(line.substring(start, end).trim());
        else
            return 0;
    }
    
    /**
     * Returns the free + cache amounts in kB.
     */
    private int getAvailableMemoryKb() {
        final String FREE_MEM_KEY = "MemFree:";
        final String CACHED_MEM_KEY = "Cached:";
        int freeKb = 0;
        int cacheKb = 0;
        File memFile = new File("/proc/meminfo");
        try {
            BufferedReader reader = new BufferedReader(new FileReader(memFile));
            try {
                String line = reader.readLine();
                while (line != null) {
                    if (line.startsWith(FREE_MEM_KEY))
                        freeKb = parseMemInfoKb(FREE_MEM_KEY, line);
                    else if (line.startsWith(CACHED_MEM_KEY))
                        cacheKb = parseMemInfoKb(CACHED_MEM_KEY, line);
                    line = reader.readLine();
                }
            } finally {
                reader.close();
            }
        } catch(Exception ex) {
            getLogger().warning(ex);
        }
        // If /proc/meminfo can't be read, both totals stay 0 and isMemoryLow reports low memory.
        return freeKb+cacheKb;
    }
    
    /**
     * Return true if the device is low on physical memory.
     *
     * @return true if device is running low on physical memory.
     */
    public boolean isMemoryLow() {
        System.gc();
        // Integer division rounds down. With the default threshold of 3, 3071 kB counts as 2 MB,
        // which is low.
        return getAvailableMemoryKb()/1024 < settings.getInteger("mem_low_threshold_mb");
    }
    
    /**
     * Show a message without options.
     * @param kp the keypad(s) to show the message
     * @param message the resource id of the message to show
     */
    public void showMessage(KeypadSlot kp, String message) {
        showMessageWithOptions(kp,message,false,false,0);
    }

     /**
     * Show a message from the resource bundle.  "nkp.default" is replaced by
     * a message matching the hub's current state.
     *
     * @param kp the keypad(s) to show the message
     * @param message the resource id of the message to show
     * @param surviveClearKey when true, the message is shown with clearInput
     * @param honorThreshold true if the retryTimer should be honored, false otherwise
     * @param threshold value the retry timer is reset to
     */
    public void showMessageWithOptions(KeypadSlot kp, String message,
        boolean surviveClearKey, boolean honorThreshold, int threshold) {
        
        // Priority order: firmware loading, disk full, disk low, stopped clock, then online or
        // offline.
        if (message.equals("nkp.default")) {
            if (hubChip.isFirmwareLoading())
                message = "nkp.busy";
            else if (isMemoryFull(freeDiskBytes))
                message = "nkp.memory_full";
            else if (isDiskLow(freeDiskBytes))
                message = "nkp.memory_low";
            else if (hubChip.clock.clockStopped)
                message = "nkp.clock_stopped";
            else if (isOnline())
                message = "nkp.ready.online";
            else
                message = "nkp.ready.offline";
        }
        
        message = MessageBundle.get(message);
        showMessageOnPorts(kp,message,surviveClearKey,honorThreshold,threshold);
    }
    
    /** 
     * Show the specified message on the keypad without modification.
     * @param kp the keypad slot to show the message
     * @param message literal keypad text to show
     * @param surviveClearKey when true, the message is shown with clearInput
     * @param honorThreshold only show this message if the retryTimer has expired
     * @param threshold value the retry timer is reset to
     */
    public void showMessageOnPorts(KeypadSlot kp, String message, boolean surviveClearKey,
            boolean honorThreshold, int threshold) {
        // KPNA fans out to each connected slot, and a slot with no keypad gets nothing.
        if (kp == KeypadSlot.KPNA) {
            // show the message on each connected port
            KeypadSlots active = hubChip.readKeypadStatus();
            if (active.kp1Slot != null) {
                showMessageOnPorts(KeypadSlot.KP1, message, surviveClearKey, honorThreshold, threshold);
            }
            if (active.kp2Slot != null) {
                showMessageOnPorts(KeypadSlot.KP2, message, surviveClearKey, honorThreshold, threshold);
            }
        } else {
            // Only two timers exist. KP1 and KP2 must have ordinals 1 and 2; KPNA never reaches
            // this line because the branch above fans it out.
            ThresholdCounter timer = retryTimers[kp.ordinal()-1];
            // A honoured threshold shows the message only when no chip event is running on the
            // slot and its timer has expired. Each message shown resets the timer to threshold.
            if (!honorThreshold || (!this.chipEventDispatcher.isRunning(kp) && timer.isThresholdReached())) {
                timer.reset(threshold);
                if (surviveClearKey)
                    hubChip.clearInput(kp, message);
                else
                    hubChip.sendKeypadText(message, kp);
            }
        }
    }

    /**
     * Return the configuration record associated with the specified key.
     *
     * @param keyToken the key's token
     * @return the record for this key, or null if none
     */
    public KeyState loadKeyRecord(Token keyToken) {
        DbConnection db = openDatabase();
        try {
            KeyRequest rec = db.findKeyRequest(keyToken);
            if (rec == null)
                return null;
            KeyDatabase keyDb = keyCache.loadKeyFile(rec.itemId, db);
            if (keyDb == null) {
                return null;
            }
            KeyState r = new KeyState();
            r.code = rec.owner;
            r.keyType = keyDb;
            // Bit 0 of the request flags sets skipPin and bit 1 sets flagThree.
            r.skipPin = (rec.flags & 1) > 0;
            r.flagThree = (rec.flags & 2) > 0;
            
            //load the PIN state
            Pair<Boolean, byte[]> p2 = db.getPersonPinState(r.code);
            r.needsNewPin = p2.first;
            r.pinHash = p2.second;
            r.keyInfo = keyToken;
            return r;
        } finally {
            db.close();
        }
    }
    
 

    /**
     * Return the state record associated with the specified mission label.
     *
     * @param label the mission label
     * @return the record for this label, or null if none
     */
    public KeyState loadKeyRecordByLabel(String label) {
        DbConnection db = openDatabase();
        try {
            Pair<KeyCode, Integer> pair = db.findMission(label);
            if (pair == null)
                return null;
            KeyDatabase keyDb = keyCache.loadKeyFile(pair.second, db);
            if (keyDb == null)
                return null;
            
            // keyInfo is left null here, so programKey skips its key-match check for these
            // records.
            KeyState r = new KeyState();
            r.code = pair.first;
            r.keyType = keyDb;
            r.label = label;
            
            //load the PIN state
            Pair<Boolean, byte[]> p2 = db.getPersonPinState(r.code);
            r.needsNewPin = p2.first;
            r.pinHash = p2.second;
            return r;
        } finally {
            db.close();
        }
    }
    
    

    public void stopRtc() {
        logEvent(EventType.RTCStop, KeypadSlot.KPNA, null);
        hubChip.clock.clockStopped = true;
        // While the clock is stopped, syncs run at least every 30 s and one is scheduled at once.
        syncThread.setInterval(Math.min(30000, settings.getInteger("sync-period")));
        syncThread.scheduleSync(null, 0);
    }

    /**
     * Periodic housekeeping, called by the sync thread between syncs (at least once a minute).
     */
    public void onSyncTick() {
        signalWatchdogProcess();
        try {
            adjustForDst();
        } catch (Exception ex) {  // the sync thread must survive a failed chip access
            getLogger().error(ex);
        }
        saveCacheExpireTime();
        // The USB event fires at most once per run, because the flag is never cleared.
        if (!usbDriveFound && findDataPartition() != null) {
            usbDriveFound = true;
            logEvent(EventType.USBDriveInserted, null, null);
            eventHandler.usbDriveInserted();
        }
    }

    /**
     * Determine if product level is 2.
     * @return true for product level 2, false otherwise
     */
    public boolean isProductLevelTwo() {
        return settings.getInteger("product-level") == 2;
    }

    /**
     * The PIN is hashed as ASCII bytes. verifyPin compares the result with the stored hash using
     * Arrays.equals.
     */
    private static byte[] sha1(final String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return digest.digest(str.getBytes("ASCII"));
        } catch(UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** 
     * Read user input from the keypad, showing the message again every 25 seconds.
     * @param message the message to display on the port
     * @param port the port to prompt the user for input
     * @param keyToken The user's id
     * @return the string the user entered
     * @exception KeyGoneException if the key is not present on the port
     */
    public String readPin(String message, KeypadSlot port, Token keyToken)
    {
        checkKeyAccess(keyToken, port);
        Stopwatch stopWatch = new Stopwatch();
        while (true) {
            // The prompt is shown on the first pass and again after every 25 s without input.
            if (!stopWatch.isRunning() || stopWatch.elapsedMillis() > 25000) {
                showMessage(port, message);
                stopWatch.reset();
            }
            
            String input = hubChip.getEnteredPin(port);
            if (input.length() > 0) {
                return input;
            }
            
            Strings.sleep(250);
            // Input is polled every 250 ms, and the key is checked before the first poll and after
            // each one. Removing the key is the only way out besides entering something.
            checkKeyAccess(keyToken, port);
        }
    }

    /**
     * Prompt user for a PIN value and wait until they enter the correct PIN number.
     *
     * @param hashedPin the SHA-1 hash of the user's PIN
     * @param port the keypad slot the key is connected to
     * @param keyToken The user's id
     * @throws KeyGoneException if the key is not present on the port
     */
    public void verifyPin(KeypadSlot port, Token keyToken, final byte[] hashedPin)
    {
        // Only a matching PIN or a KeyGoneException from readPin ends the loop.
        while (true) {
            String pinText = readPin("nkp.enter_pin", port, keyToken);
            byte[] input = sha1(pinText);
            if (Arrays.equals(input, hashedPin))
                return;
            logEvent(EventType.BadPin, port, keyToken != null ? keyToken.toString() : null);
            showMessage(port, "nkp.bad_pin");
            Strings.sleep(500);
        }
    }

    /**
     * Prompt user for a new PIN value, then save it to the person record.
     * @param personCode the person whose PIN is being changed
     * @param server a connection to the remote server
     * @param port the keypad slot the key is connected to
     * @param keyToken the user's id
     * @throws IOException if an I/O exception occurs while communicating with the server
     */
    public void setPin(final KeyCode personCode, final ServerConnection server, KeypadSlot port, Token keyToken)
        throws IOException {
        while (true) {
            String pinText = readPin("nkp.new_pin", port, keyToken);
            // Both entries must match and the server must accept the PIN before the PEOPLE table
            // is synced.
            if (pinText.equals(readPin("nkp.confirm_pin", port, keyToken))
                    && server.assignNewPin(personCode, pinText))
            {
                logEvent(EventType.PinUpdated, port, Integer.toString(personCode.code));
                server.syncCacheTables(SyncTable.PEOPLE);
                return;
            }

            showMessage(port, "nkp.bad_pin");
            Strings.sleep(500);
        }
    }

    /**
     * Prompt user for a number of digits within a range, repeating until
     * the entry is valid.
     * @param message The label to display
     * @param port the keypad slot the key is connected to
     * @param keyToken the user's id
     * @param digits the minimum number of digits
     * @param digitsAllowed the maximum number of digits
     * @param zeroAllowed whether a value of 0 is accepted regardless of length
     * @return the number entered
     */
    public String readDigits(String message, KeypadSlot port, Token keyToken, int digits, int digitsAllowed,
            boolean zeroAllowed)
    {
        while (true) {
            String entry = readPin(message, port, keyToken);
            int length = entry.length();
            if (length >= digits && length <= digitsAllowed)
                return entry;
                                
            // Any run of zeros is accepted whatever its length. For example, "0" is accepted when
            // four digits are required.
            if (zeroAllowed && entry.matches("0+"))
                return entry;
            else {
                showMessage(port, "nkp.n_digits_required");
                Strings.sleep(500);
            }
        }
    }

    /** 
     * Ensures that a key with the specified ID is currently present on the
     * specified port.
     * @param keyToken The user's id
     * @param port the keypad slot
     * @exception KeyGoneException if the key isn't present.
     */
    public void checkKeyAccess(Token keyToken, KeypadSlot port) {
        if (!hubChip.isKeyPresent(keyToken, port))
            throw new KeyGoneException();
    }



    /**
     * Store the event bundle of a key session.
     *
     * @param data the key session
     * @param reportedClock the timestamp for the session, or null
     * @return the value returned by the database
     */
    public int storeKeyRecord(KeySession data, Timestamp reportedClock) {
        DbConnection db = openDatabase();
        try {
            return db.addEventBundle(data, reportedClock);
        } finally {
            db.close();
        }
    }

    /** Store the result of a key write request. */
    public void storeKeyEvent(KeyWriteRequest evt) {
        DbConnection db = openDatabase();
        try {
            db.addConfigResult(evt.keyInfo, evt.keyPayload, evt.clock, evt.keyVersion);
        } finally {
            db.close();
        }
    }

    /**
     * Upload stored key files to the server in batches until none are left.
     * Failed uploads are logged and delayed for one hour.
     *
     * @param server the connection to the server instance
     * @param keyToken the key token passed to the keyfile query
     */
    public void uploadEvents(ServerConnection server, Token keyToken) {
        // 512*1024 is the size limit passed to each batch query. Failed records are retried after
        // 3600 s.
        final int BATCH_SIZE = 512*1024;
        final int RETRY_DELAY = 60*60;
        ServiceException firstEx = null;
        Set<Integer> attempted = new HashSet<Integer>();
        ArrayList<Keyfile> failed = new ArrayList<Keyfile>(2);
        Stopwatch sw = new Stopwatch();
        int totalEx = 0;
        // The cutoff time is taken once, so every batch is queried against the same time. Records
        // delayed during this run get a retry time one hour past it.
        Timestamp now = currentTime();
        while (true) {
            List<Keyfile> keyfiles;
            DbConnection db = openDatabase();
            try {
                keyfiles = db.loadKeyfiles(keyToken, BATCH_SIZE, now);
            } finally {
                db.close();
            }

            // An empty batch ends the upload, with the count of failures and the first error
            // logged.
            if (keyfiles.isEmpty()) {
                if (firstEx != null)
                    getLogger().error(totalEx + " uploads failed!  First error: " + firstEx.toString());
                return;
            }

            sw.reset();
            failed.clear();
            for(Iterator<Keyfile> it = keyfiles.iterator(); it.hasNext(); ) {
                Keyfile rec = it.next();

                // A record returned twice would otherwise be uploaded again and could loop
                // forever; here it stops the upload with an exception.
                if (!attempted.add(rec.keyfileId))
                    throw new IllegalStateException("Already attempted key_file " + rec.keyfileId);
                try {
                    switch (rec.eventType) {
                        case EVENT_BUNDLE:
                            server.uploadKeyEvents(rec.toKeyfileEvent());
                            break;

                        case CONFIG_RESULT_EVENTS:
                            server.uploadConfigResult(rec.toKeyfileMessage());
                            break;

                        case GEN2_KEY_EVENTS:
                            server.uploadGen2KeyEvents(rec);
                            break;
                        case GEN2_KEY_LOCK_DOWNLOAD:
                            server.uploadGen2LockEvents(rec);
                            break;
                        default:
                            throw new UnsupportedOperationException(rec.eventType.name());
                    }
                } catch(ServiceException ex) {
                    ++totalEx;
                    if (firstEx == null)
                        firstEx = ex;
                    // Removing the failed record from the batch keeps it out of the delete below.
                    // It is then delayed instead.
                    it.remove(); //keep failed records in the database
                    failed.add(rec);
                }
                
                // The watchdog is signalled every 30 s while a long batch uploads.
                if (sw.elapsedMillis() > 30000) {
                    signalWatchdogProcess();
                    sw.reset();
                }
            }
            
            //delete uploaded records & mark failed ones for retry in 1 hour
            db = openDatabase();
            try {
                // Only the records still in the batch, the successful uploads, are deleted here.
                db.deleteKeyfiles(keyfiles);
                if (!failed.isEmpty())
                    db.delayKeyfiles(failed, new Timestamp(currentTime().seconds + RETRY_DELAY));
            } finally {
                db.close();
            }
        }
    }



    public void restartPushNotifier() {
        pushNotifier.shutdown();
        try {
            // Waits up to 5 s for the old server, and an interrupt only ends the wait.
            pushNotifier.join(5000);
        } catch(InterruptedException ex) { }

        //don't restart while shutting down
        if (!shutdownStarted) {
            // A new server is started only when shutdown has not begun.
            pushNotifier = new NotificationServer(settings.getInteger("push_notif_port"), eventHandler);
            pushNotifier.start();
        }
    }

    public final boolean isKeypadReady() {
        return keypadReady;
    }
}
