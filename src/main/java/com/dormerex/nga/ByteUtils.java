package com.dormerex.nga;

import com.dormerex.code.CivilDateTime;
import com.dormerex.code.Timestamp;
import com.dormerex.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Helpers of the application: caller info for the error log, DST change,
 * keypad date text and small text/byte helpers. The byte-order and hex
 * helpers are in com.dormerex.util.Bytes.
 */
public class ByteUtils {

    /**
     * @param depth 0 is the method calling getCallerInfo, 1 the code that called that method
     * @return (source file name, line number)
     */
    public static Pair<String, Integer> getCallerInfo(int depth) {
        StackWalker.StackFrame f = StackWalker.getInstance()
                .walk(s -> s.skip(depth + 1).findFirst()).get();
        return new Pair<String, Integer>(f.getFileName(), f.getLineNumber());
    }

    /**
     * Decides whether the clock moves for daylight saving time. Each change is
     * made only during the window minutes from its moment (the caller looks at
     * least once a minute, but a sync may delay a look), so a clock that was
     * just moved back does not meet the same moment again as a new change.
     *
     * @param now current local time
     * @param dstOn whether daylight saving time is in effect
     * @param moveAhead moment the clock moves ahead, or null
     * @param moveBack moment the clock moves back, or null
     * @param shift seconds the clock moves
     * @param window minutes after the moment in which the change is made
     * @return (new local time, new dstOn), or null if nothing changes
     */
    public static Pair<Timestamp, Boolean> computeDstChange(Timestamp now, boolean dstOn,
            Timestamp moveAhead, Timestamp moveBack, int shift, int window) {
        if (!dstOn && moveAhead != null
                && now.seconds >= moveAhead.seconds && now.seconds < moveAhead.seconds + window * 60) {
            return new Pair<Timestamp, Boolean>(new Timestamp(now.seconds + shift), Boolean.TRUE);
        }
        if (dstOn && moveBack != null
                && now.seconds >= moveBack.seconds && now.seconds < moveBack.seconds + window * 60) {
            return new Pair<Timestamp, Boolean>(new Timestamp(now.seconds - shift), Boolean.FALSE);
        }
        return null;
    }

    public static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    public static long crc32(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        return crc.getValue();
    }

    public static byte[] toUtf8Bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromUtf8Bytes(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    public static boolean isAllZero(byte[] b) {
        for (byte x : b) {
            if (x != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes c and the rest of its line from every line, trims the lines and
     * drops the empty ones; each line kept ends with '\n'.
     */
    public static String stripLineComments(String text, char c) {
        StringBuilder sb = new StringBuilder(text.length());
        for (String line : text.split("\n")) {
            int i = line.indexOf(c);
            if (i >= 0) {
                line = line.substring(0, i);
            }
            line = line.trim();
            if (!line.isEmpty()) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Formats t with a strftime format: %Y (4-digit year), %y (2-digit year),
     * %m, %d, %H, %M, %S (2 digits each) and %%; anything else is copied.
     * The default keypad format "%y/%m/%d%H:%M:%S" gives 16 characters.
     */
    public static String formatCivilDate(String fmt, CivilDateTime t) {
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < fmt.length(); i++) {
            char ch = fmt.charAt(i);
            if (ch != '%' || i + 1 == fmt.length()) {
                sb.append(ch);
                continue;
            }
            char spec = fmt.charAt(++i);
            switch (spec) {
                case 'Y': sb.append(t.year); break;
                case 'y': append2(sb, t.year % 100); break;
                case 'm': append2(sb, t.month); break;
                case 'd': append2(sb, t.dayOfMonth); break;
                case 'H': append2(sb, t.hour); break;
                case 'M': append2(sb, t.minute); break;
                case 'S': append2(sb, t.second); break;
                case '%': sb.append('%'); break;
                default: sb.append('%').append(spec);
            }
        }
        return sb.toString();
    }

    private static void append2(StringBuilder sb, int v) {
        if (v < 10) sb.append('0');
        sb.append(v);
    }
}
