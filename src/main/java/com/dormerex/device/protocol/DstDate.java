package com.dormerex.device.protocol;

import com.dormerex.code.Checksum;

import org.joda.time.LocalDate;

public class DstDate {

	/**
	 * True, if the date is a recurring date.
	 * False, for a fixed date.
	 */
	public boolean recurring;

	/**
	 * The date; for recurring dates only month and day are used.
	 */
	public LocalDate date;

	public DstDate() {
		super();
	}

	public boolean equals(Object another) {

		if(another instanceof DstDate) {
			DstDate that = (DstDate)another;
			if(this.recurring == that.recurring) {
				if(recurring) {
					return (this.date.getMonthOfYear()
                              == that.date.getMonthOfYear())
                            && (this.date.getDayOfMonth()
                              == that.date.getDayOfMonth());
				} else {
					return this.date.equals(that.date);
				}
			}
		}

		return false;
	}

    /**
     * Packs the date into two bytes at offset; returns false and writes nothing when a fixed
     * date's year lies outside packedEpoch to packedEpoch + 6.
     */
    public boolean writeTo(final int packedEpoch, final byte[] target, int offset) {

        // ignore non-recurring dates outside the recognised range
        if(!this.recurring &&
                ((this.date.getYear() < packedEpoch) || (this.date.getYear() > (packedEpoch + 6)))) {
            return false;
        }

        int packedYear;

        if(this.recurring) {
            // Year code 7 marks a recurring date; fixed dates use codes 0 to 6, so three bits
            // suffice.
            packedYear = 7;
        } else {
            packedYear = this.date.getYear() - packedEpoch;
            assert packedYear >= 0 && packedYear <= 6 : Integer.toString(packedYear);
        }

        int month = this.date.getMonthOfYear();
        int day = this.date.getDayOfMonth();

        // The top three bits hold the year code and the low five the BCD month; e.g. a fixed
        // December date two years after the epoch gives 2 * 0x20 + 0x12 = 0x52.
        target[offset] = (byte)((packedYear * 0x20) + Checksum.toBcd((byte)month));
        target[offset + 1] = Checksum.toBcd((byte)day);

        return true;
    }
}
