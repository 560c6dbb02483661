/*
 * Packs four boolean flags into bits 7..4 of a byte and a 4-bit mode into bits 3..0. The byte
 * constructor decodes them, and toByte encodes them back. For example, 0xA3 decodes to programmed
 * and disabled with mode 3.
 */
package com.dormerex.device.protocol;

public class KeyFlags {

	public boolean flagProgrammed;

	public boolean flagExtended;

	public boolean disabled;

	public boolean cleared;

	/*
	 * The value of these bits should range from 0 to 15.
	 */
	public int mode;

	public KeyFlags(byte flagsAsByte) {

		// A byte of 0xFF is signed -1 here, and it is rejected as the factory state instead of
		// being decoded as all flags set with mode 15.
		if (flagsAsByte == -1) {
			throw new IllegalArgumentException("Bit flags are in factory state");
		}

		flagProgrammed = (flagsAsByte & 0x80) != 0;
		flagExtended = (flagsAsByte & 0x40) != 0;
		disabled = (flagsAsByte & 0x20) != 0;
		cleared = (flagsAsByte & 0x10) != 0;

		mode = flagsAsByte & 0x0F;
	}

	/**
	 * Leaves every flag false and the mode 0, so toByte gives 0.
	 */
	public KeyFlags() {
		super();
	}

	public byte toByte() {

		byte result = 0;

		if (flagProgrammed) {
			result |= 0x80;
		}

		if (flagExtended) {
			result |= 0x40;
		}

		if (disabled) {
			result |= 0x20;
		}

		if (cleared) {
			result |= 0x10;
		}

		// The range is checked only when encoding, after the flag bits are already set; a mode
		// outside 0..15 throws IllegalArgumentException.
		if (mode > 0x0F || mode < 0) {
			throw new IllegalArgumentException("Invalid key-type: " + mode);
		}

		result |= mode & 0x0F;

		return result;
	}

	public boolean equals(Object another) {

		KeyFlags that = (KeyFlags) another;

		return (this.flagProgrammed == that.flagProgrammed)
                        && (this.flagExtended == that.flagExtended)
                        && (this.disabled == that.disabled)
                        && (this.cleared == that.cleared)
                        && (this.mode == that.mode);
	}

}
