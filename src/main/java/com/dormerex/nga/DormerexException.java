package com.dormerex.nga;

import proguard.annotation.Keep;

/** Base class for exceptions raised by Dormerex code. */
@Keep
public class DormerexException extends RuntimeException
{
    public DormerexException(String msg)
    {
        super(msg);
    }

    /** Creates an exception whose stack trace starts with the throwing location,
     *  followed by one frame for each line of the native backtrace. */
    @Keep
    public DormerexException(String msg, String javaClassName, int javaLineNum, String nativeBacktrace)
    {
        super(msg);

        StackTraceElement[] happyFrames = getStackTrace();
        int backtraceLen = 0;
        // A null backtrace counts as empty and yields no native frames.
        if( nativeBacktrace != null )
        {
            backtraceLen = nativeBacktrace.length();
        }

        int frameCt = 0;
        int i = -1;
        int maxIndex = backtraceLen - 1;
        // Counts only newline-terminated lines; text after the last newline never becomes a frame.
        // For example, "a\nb\nc" gives two frames, "a" and "b".
        while( i < maxIndex )
        {
            i = nativeBacktrace.indexOf('\n', i + 1);
            if( i == -1 )
            {
                break;
            }
            frameCt += 1;
        }

        // Order: throwing location, then the native lines, then the Java stack captured at
        // construction.
        StackTraceElement[] frames = new StackTraceElement[1 + frameCt + happyFrames.length];

        int j = 0;
        // With "Thrown" and "From:", the first frame reads as the thrower's class and line.
        StackTraceElement ste = new StackTraceElement("Thrown", "From:", javaClassName, javaLineNum);
        frames[j++] = ste;
        i = 0;
        for( int k = 0; k < frameCt; k++ )
        {
            int end = nativeBacktrace.indexOf('\n', i);
            String elemName = nativeBacktrace.substring(i, end);

            ste = new StackTraceElement("C-Backtrace", elemName, null, 1);
            frames[j++] = ste;
            i = end + 1;
        }

        System.arraycopy(happyFrames, 0, frames, j, happyFrames.length);
        setStackTrace(frames);
    }
}
