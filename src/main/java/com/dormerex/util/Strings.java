package com.dormerex.util;

import java.util.Objects;
import java.util.regex.Pattern;

public class Strings {

    public static boolean equalsNullSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Sleeps; an interrupt only ends the sleep early. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {}
    }

    /**
     * Splits at every sep, keeping empty parts: "" gives {""}.
     */
    public static String[] split(String s, char sep) {
        return s.split(Pattern.quote(String.valueOf(sep)), -1);
    }

    public static String join(String sep, Iterable<String> parts) {
        return String.join(sep, parts);
    }

    /**
     * Appends up to maxFrames frames from st[from], one a line.
     *
     * @param showOmitted append a "... n more" line when frames are left out
     */
    public static void appendStackTrace(StringBuilder sb, StackTraceElement[] st, int from, int maxFrames,
            boolean showOmitted) {
        int end = Math.min(st.length, from + maxFrames);
        for (int i = from; i < end; i++) {
            sb.append("\tat ").append(st[i]).append('\n');
        }
        if (showOmitted && end < st.length) {
            sb.append("\t... ").append(st.length - end).append(" more\n");
        }
    }
}
