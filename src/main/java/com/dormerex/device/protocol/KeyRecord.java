/*
 * Holds one key schedule record, made of start date, expiry, optional restriction expression and
 * time slots, and converts it to and from the ScheduleHeader byte layout. Years are stored as
 * offsets from 1996. A date-only expiry is kept in memory as the exclusive next midnight but
 * stored as the last included day. An expiry with a time of day is stored with data type 0x109 and
 * packed hours and minutes. fromBytes and toBytes are meant to mirror each other.
 */
package com.dormerex.device.protocol;

import com.dormerex.expression.DateExpr;
import com.dormerex.expression.DayExpr;
import com.dormerex.expression.DayOfMonthExpr;
import com.dormerex.expression.EmptyExpr;
import com.dormerex.expression.Expression;
import com.dormerex.expression.RelativeExpr;
import com.dormerex.expression.TimeOffset;
import com.dormerex.b.a.a.schedule.ScheduleHeader;
import com.dormerex.util.Strings;
import com.dormerex.util.TimeUnit;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class KeyRecord {

	public Expression restriction;
	public LocalDate startDate;
	/**
	 * Exclusive end; midnight means the whole previous day is still included.
	 */
	public LocalDateTime expiry;
	/**
	 * fromBytes always resets this to STANDARD, since the header carries no schedule type.
	 */
	public LockMode scheduleType = LockMode.STANDARD;
    /**
     * Compared in equals only when scheduleType is FIXED_USE.
     */
    public int fixedUseCount;
	public List schedules = new ArrayList(4);

	public KeyRecord() {
		super();
	}

    /**
     * The schedules list is copied, but its entries, the restriction and the dates are shared with
     * the source.
     */
    public KeyRecord(final KeyRecord copy) {

        super();

        scheduleType = copy.scheduleType;
        startDate = copy.startDate;
        expiry = copy.expiry;
        fixedUseCount = copy.fixedUseCount;
        restriction = copy.restriction;
        schedules = new ArrayList(copy.schedules);
    }

	/**
	 * True only for a non-null expiry that is not exactly midnight; this choice decides both the
	 * encoding and the time zone handling.
	 */
	public boolean hasTimeOfDay() {
		return expiry != null && ((expiry.getHourOfDay() != 0)
                || (expiry.getMinuteOfHour() != 0)
                || (expiry.getSecondOfMinute() != 0));
	}

	/**
	 * An expiry with a time of day is taken as UTC and shown in the given zone. A midnight expiry
	 * is taken as local midnight in that zone. A null expiry gives null.
	 */
	public DateTime toDateTime(final DateTimeZone dateTimeZone) {

		if (hasTimeOfDay()) {
			return expiry.toDateTime(DateTimeZone.UTC).withZone(dateTimeZone);
		}

		if (expiry != null) {
			return expiry.toDateTime(dateTimeZone);
		}

		return null;
	}

    public byte[] toBytes() {

        ScheduleHeader header = new ScheduleHeader();

        if(restriction != null) {
            header.dataType = restriction.getType();
            header.value = restriction.getValue();
            header.offset = restriction.getOffset();
        } else {
            // With no restriction, type 0x1000 marks no expiry and 0x0000 marks an expiry;
            // fromBytes treats 0x1000 as no expiry.
            if(expiry == null) {
                header.dataType = 0x1000;
            } else {
                header.dataType = 0x0000;
            }
            header.value = 0;
            header.offset = 0;
        }

        if(startDate == null) {
            // Year 0, January 1 means no start date, so a real start of 1996-01-01 reads back as
            // null.
            header.startYear = 0x00;
            header.startMonth = 0x01;
            header.startDay = 0x01;
        } else {
            header.startYear = startDate.getYear() - 1996;
            header.startMonth = startDate.getMonthOfYear();
            header.startDay = startDate.getDayOfMonth();
        }

        if(expiry == null) {
            // All 0xFF marks no expiry.
            header.expiryYear = 0xFF;
            header.expiryMonth = 0xFF;
            header.expiryDay = 0xFF;
        } else {
            if(!hasTimeOfDay()) {
                // inclusive
                LocalDateTime inclusive = expiry.minusDays(1);
                header.expiryYear = inclusive.getYear() - 1996;
                header.expiryMonth = inclusive.getMonthOfYear();
                header.expiryDay = inclusive.getDayOfMonth();
            } else {
                // This replaces any restriction's type and value. Type 0x109 has no case in
                // fromBytes, so such a record reads back with a null restriction.
                header.dataType = 0x109;
                header.expiryYear = expiry.getYear() - 1996;
                header.expiryMonth = expiry.getMonthOfYear();
                header.expiryDay = expiry.getDayOfMonth();
                // hours in the upper, minutes in the lower two bytes of the value.
                header.value = (expiry.getHourOfDay() << 16) & 0xFFFF0000 | expiry.getMinuteOfHour();
            }
        }

        // write schedules or "all day" virtual struct,
        // if type is equal to relative minutes
        // or relative hours
        header.slots = new ArrayList(schedules);
        // A relative restriction in minutes or hours with no slots gets one all-day window, so the
        // encoded record still carries a time slot.
        final boolean includeTimeClause = header.slots.isEmpty()
                && restriction != null && restriction instanceof RelativeExpr;

        if(includeTimeClause) {
            TimeUnit relativeUnit = ((RelativeExpr)restriction).spec.unit;
            if((relativeUnit == TimeUnit.MINUTES) || (relativeUnit == TimeUnit.HOURS)) {
                 header.slots.add(TimeWindow.allDay());
            }
        }

        return header.encode();
    }

    public static KeyRecord fromBytes(final byte[] rawImage) {

        final ScheduleHeader header = ScheduleHeader.parse(rawImage);

        KeyRecord res = new KeyRecord();

        res.scheduleType = LockMode.STANDARD;

        if((header.startYear == 0x00) && (header.startMonth == 1) && (header.startDay == 1)) {
            res.startDate = null; // no start date.
        } else {
            // Unlike toBytes, an invalid month or day here makes the LocalDate constructor throw.
            res.startDate = new LocalDate(1996 + header.startYear, header.startMonth, header.startDay);
        }

         // Either the 0x1000 type or an all-0xFF date counts as no expiry.
         if((header.dataType == 0x1000)
                 || ((header.expiryYear == 0xFF) && (header.expiryMonth == 0xFF) && (header.expiryDay == 0xFF))) {
             res.expiry = null;
         } else {
             if(header.dataType == 0x109) {
                // hours in the upper, minutes in the lower two bytes of the value.
                final int timeHours = (header.value & 0xFFFF0000) >>> 16;
                final int timeMinutes = header.value & 0xFFFF;
                res.expiry = new LocalDateTime(1996 + header.expiryYear,
                		header.expiryMonth, header.expiryDay, timeHours, timeMinutes);
             } else {
                 // no hours/minutes, therefore we ought to take 1 day from expiry.
                 // so we store actually the last day *included*, but pretend it's the
                 // next day's midnight, excluded.
                 res.expiry = new LocalDateTime(1996 + header.expiryYear,
                             header.expiryMonth, header.expiryDay, 0, 0);
                 // Undoes the minusDays(1) in toBytes; for example, a stored day of 2020-03-14
                 // gives 2020-03-15T00:00.
                 res.expiry = res.expiry.plusDays(1);
            }
         }

        // Types 1 to 5 are relative restrictions; 0x100, 0x104, 0x106 and 0x108 also take the
        // header offset. Any other type, 0x109 and 0x0000 among them, leaves no restriction.
        switch(header.dataType) {
            case 0x0001:
            case 0x0002:
            case 0x0003:
            case 0x0004:
            case 0x0005:
                res.restriction = new RelativeExpr(header.dataType, header.value);
            break;
            case 0x0100:
                res.restriction = new DayExpr(header.value,
                        new TimeOffset(header.offset));
            break;
            case 0x0104:
                res.restriction = DayOfMonthExpr.create(header.value,
                        new TimeOffset(header.offset));
            break;
            case 0x0106:
                res.restriction = new EmptyExpr(new TimeOffset(header.offset));
            break;
            case 0x0108:
                res.restriction = new DateExpr(header.value,
                        new TimeOffset(header.offset));
            break;
            default:
                res.restriction = null;
            break;
        }

        // The decoded slots list is used directly, not copied.
        res.schedules = header.slots;

        return res;
    }

    /**
     * Casts without a type check, and compares date, expiry and restriction fields with null-safe
     * equality.
     */
    public boolean equals(final Object another) {

        final KeyRecord that = (KeyRecord)another;

        return (Strings.equalsNullSafe(startDate, that.startDate))
                && Strings.equalsNullSafe(expiry, that.expiry)
                && schedules.equals(that.schedules)
                && Strings.equalsNullSafe(restriction, that.restriction)
                && scheduleType == that.scheduleType
                && ((scheduleType != LockMode.FIXED_USE)
                    || (fixedUseCount == that.fixedUseCount));
    }
}
