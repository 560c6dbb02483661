/*
 * Static helpers that append lock configuration bytes to a FrameWriter at fixed addresses. These
 * cover DST change dates, feature flags and key status, plus a range clamp check. writeDstDates
 * encodes each date as two bytes relative to a packed epoch year and puts all of them in one block
 * at address 716.
 */
package com.dormerex.device.protocol;

import com.dormerex.util.Bytes;
import com.dormerex.b.a.a.schedule.FrameWriter;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

public abstract class LockWriter {

    /**
     * Requires min <= value and max <= recommended. Above max, the value becomes max if min <=
     * max; otherwise it becomes min, or throws InvalidRangeException when min exceeds recommended.
     * For example, clamp(2, 10, 8, 6) gives 6, and clamp(7, 10, 8, 6) gives 7.
     */
    public static int clamp(int min, int value, int recommended, int max) {

        if (value < min) {
            throw new IllegalArgumentException(value + " < " + min);
        }

        if (max > recommended) {
            throw new IllegalArgumentException(max + " > " + recommended);
        }

        int result = value;

        if (value > max) {
            if (min <= max) {
                result = max;
            } else {
                if (min > recommended) {
                    throw new InvalidRangeException(min, recommended);
                } else {
                    result = min;
                }
            }
        }

        return result;
    }

    /**
     * For example, 1997-01-01 gives 0, and 1997-06-01 gives 1.
     */
    private static int packedYear(final LocalDate packedDate) {

        // the year of the day before the given date, relative to 1996
        int correctedYear = packedDate.minusDays(1).getYear();

        return correctedYear - 1996;
    }

    /**
     * Returns how many 2-byte entries were written. A given start and end pair comes first, each
     * moved one year later if it falls outside the epoch year plus six. The list entries follow,
     * and any non-recurring entry out of range is dropped silently.
     */
    public static int writeDstDates(final List dstList, final FrameWriter writer,
        final LocalDate epoch, final LocalDate startNew, final LocalDate endNew) {

        try {

            ByteArrayOutputStream scheduleOut = new ByteArrayOutputStream(256);

            // Turns the packed value back into a full year, for example epoch 2021-01-01 giving
            // 2020.
            final int packedEpoch = packedYear(epoch) + 1996;
            int count = 0;

            if (startNew != null && endNew != null) {

                final DstDate date = new DstDate();
                date.recurring = false;
                // One DstDate and buffer are reused, and the stream copies the buffer on each
                // write.
                byte[] buffer = new byte[2];

                date.date = startNew;
                if (date.writeTo(packedEpoch, buffer, 0)) {
                    scheduleOut.write(buffer);
                } else {
                    date.date = startNew.plusYears(1);
                    if (date.writeTo(packedEpoch, buffer, 0)) {
                        scheduleOut.write(buffer);
                    } else {
                        throw new IllegalStateException("DST_MoveAhead unusable: " + startNew);
                    }
                }

                date.date = endNew;

                if (date.writeTo(packedEpoch, buffer, 0)) {
                    scheduleOut.write(buffer);
                } else {
                    date.date = endNew.plusYears(1);
                    if (date.writeTo(packedEpoch, buffer, 0)) {
                        scheduleOut.write(buffer);
                    } else {
                        throw new IllegalStateException("DST_MoveBack unusable: " + endNew);
                    }
                }

                // The pair is counted only after both dates were written.
                count += 2;
            }

            Iterator iterator = dstList.iterator();
            byte[] buffer = new byte[2];

            while (iterator.hasNext()) {
                DstDate date = (DstDate) iterator.next();
                boolean written = date.writeTo(packedEpoch, buffer , 0);
                if (written) {
                    scheduleOut.write(buffer);
                    ++count;
                }
            }

            writer.appendBytes(716, scheduleOut.toByteArray());

            return count;

        } catch (Throwable exception) {
            // The catch is needed because ByteArrayOutputStream.write(byte[]) declares
            // IOException; the throwable propagates unchanged and unwrapped.
            throw rethrow(exception);
        }
    }

    /**
     * Address 38 gets 0x20, plus 0x08 when bit 3 of currentFlags is set; addresses 40 and 976 are
     * zeroed.
     */
    public static void writeFlags(final FrameWriter writer, final byte currentFlags) {

        byte flagsA = 0x20;

        if ((currentFlags & 0x08) > 0) {
            flagsA |= 0x08;
        }

        writer.appendBytes(38, new byte[] {flagsA});
        writer.appendBytes(40, new byte[] {0});
        writer.appendBytes(976, new byte[] {0});
    }

    /**
     * Writes six bytes at address 50: the low byte of tzIndex, the state byte, then the seed
     * little-endian.
     */
    public static void writeKeyInfo(final FrameWriter writer, final StatusBlock data) {

        byte[] statusBuffer = new byte[6];

        statusBuffer[0] = (byte)(data.tzIndex & 0xFF);
        statusBuffer[1] = data.state.toByte();
        System.arraycopy(Bytes.toLittleEndianBytes(data.seed), 0, statusBuffer, 2, 4);

        writer.appendBytes(50, statusBuffer);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The erased cast lets a checked throwable leave a method that does not declare it.
        // Because the method is declared to return RuntimeException, callers can write throw
        // rethrow(...), yet it never returns.
        throw (T) thrown;
    }
}
