/*
 * Writes category-filtered diagnostic lines to one log file for a limited time, with all state in
 * static fields. start opens the file and enables logging. log filters by bitmask, writes and
 * flushes under LOCK, then calls stopIfExpired. Once the duration has passed, or stop forces it by
 * zeroing the duration, the file gets an end marker, is closed, and is renamed from open_ to
 * closed_.
 */
package com.dormerex.nga.misc;

import com.dormerex.util.Stopwatch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogger {
    public static boolean enabled = false ;
    private static long bitmask = 0 ;
    private static File logFile = null ;
    private static FileWriter writer = null ;
    private static final Object LOCK = new Object() ;
    private static int durationMs = 0 ;
    private static long startMs = 0 ;
    private static Stopwatch sinceStart = new Stopwatch() ;
 
    /**
     * Calling stop first finishes any earlier file before a new one is created.
     * reuseFileName=false puts the start time in the name, so runs do not overwrite each other.
     * Example: minutes=5 gives durationMs 300000.
     */
    public static void start(final int minutes, final long bitmask, final boolean reuseFileName) throws IOException {
	stop() ;
	synchronized ( LOCK ) {
	    startMs = System.currentTimeMillis() ;
	    logFile = new File("open_" + (reuseFileName ? 0 : startMs) + ".log") ;
	    writer = new FileWriter(logFile ,false) ;
	    sinceStart.reset() ;
	    durationMs = minutes * 60 * 1000 ;
	    FileLogger.bitmask = bitmask ;
	    FileLogger.enabled = true ;
	    startMs = System.currentTimeMillis() ;
	    writer.write("=== Starting Logging ===\nStartMs: " + startMs + "\n" 
		    + "  DurationMs: " + durationMs
		    + "  Bitmask: " + FileLogger.bitmask
		    + "\n");
	    System.out.println("=== Starting Logging ===") ;
	}
    }   
    public static void stop()
    {
	durationMs = 0 ;
	stopIfExpired() ;
    }
    
    private static void stopIfExpired() {
	synchronized ( LOCK ) {
	    if ( FileLogger.enabled  ) {
		// After stop sets durationMs to 0, any elapsed time above zero ends logging at once.
		if ( sinceStart.elapsedMillis() > durationMs ) {
		    System.out.println(sinceStart.elapsedMillis());
		    System.out.println(durationMs);
		    FileLogger.enabled = false ;
		    durationMs = 0 ;
		    long endMs = System.currentTimeMillis() ; 
		    try {
			writer.write("" + endMs + "\n"
				+ "=== Ending Logging ===\n") ;
			writer.close();
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		    String name = logFile.getPath() ;
		    File newFile = new File(name.replace("open_", "closed_")) ;
		    logFile.renameTo(newFile) ;
		    System.out.println("=== Ending Logging ===") ;
		}
	    }
	}
    }
    private static void appendTimestamp(String msg, StringBuilder sb) {
	// Time is measured from startMs, not wall-clock time. Example: 3725042 ms prints as
	// 1h:2m:5s.42, with milliseconds not zero-padded.
	long elapsedMs = System.currentTimeMillis() - startMs ;
	int seconds = (int) (elapsedMs / 1000) ;
	int msPart = (int) (elapsedMs - (seconds * 1000)) ;
	int minutes = 0 ;
	int hours = 0 ;
	int days = 0 ;
	int months = 0 ;
	String tname = Thread.currentThread().getName() ;
	if ( seconds > 59 ) {
	    minutes = seconds / 60 ;
	    seconds = seconds - (minutes * 60) ;
	}
	if ( minutes > 59 ) {
	    hours = minutes / 60 ;
	    minutes = minutes - (hours * 60) ;
	}
	sb.append(hours) ;
	sb.append("h:") ;
	sb.append(minutes) ;
	sb.append("m:") ;
	sb.append(seconds) ;
	sb.append("s.") ;
	sb.append(msPart) ;
	sb.append(" -\t") ;
	sb.append(tname) ;
	sb.append("\t- ") ;
	sb.append(msg) ;
        }
    
    public static boolean isEnabled(LogCategory cat) {
	return FileLogger.enabled && ((FileLogger.bitmask & cat.value) > 0) ;
    }
    public static void log(LogCategory cat, String msg, Object obj) {
	// A category passes when its value shares set bits with the bitmask. The category name goes
	// through appendTimestamp as its msg, so each line reads stamp, thread, category, message and
	// then ":obj" when the object's text is non-empty.
	if ( FileLogger.enabled && ((FileLogger.bitmask & cat.value) > 0) ) {
	    String objStr = "" ;
	    if ( obj != null ) {
		objStr = obj.toString() ;
	    }
	    StringBuilder sb = new StringBuilder(32 + objStr.length()) ;
	    appendTimestamp(cat.name(), sb);
	    sb.append('\t') ;
	    sb.append(msg) ;
	    if ( objStr.length() > 0 )
		sb.append(':').append(obj) ;
	    sb.append('\n') ;
	    synchronized ( LOCK ) {
		try {
		    writer.write(sb.toString()) ;
		    writer.flush() ;
		} catch (IOException e) {
		    // A failed write ends the session through stop rather than propagating the error.
		    FileLogger.stop() ;
		}	    
	    }
	    FileLogger.stopIfExpired() ;
	}
    }

}
