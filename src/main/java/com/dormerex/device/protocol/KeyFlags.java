package com.dormerex.device.protocol;

public class KeyFlags {

	public boolean flagProgrammed;

	public boolean flagExtended;

	public boolean flagRemote;

	public boolean flagReserved;

	/*
	 * The value of these bits should range from 0 to 15.
	 */
	public int keyType;

	public KeyFlags(byte flagsAsByte) {

		if (flagsAsByte == -1) {
			throw new IllegalArgumentException("Bit flags are in factory state");
		}

		flagProgrammed = (flagsAsByte & 0x80) != 0;
		flagExtended = (flagsAsByte & 0x40) != 0;
		flagRemote = (flagsAsByte & 0x20) != 0;
		flagReserved = (flagsAsByte & 0x10) != 0;

		keyType = (int) (flagsAsByte & 0x0F);
	}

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

		if (flagRemote) {
			result |= 0x20;
		}

		if (flagReserved) {
			result |= 0x10;
		}

		if (keyType > 0x0F || keyType < 0) {
			throw new IllegalArgumentException("Invalid key-type: " + keyType);
		}

		result |= keyType & 0x0F;

		return result;
	}

	public boolean equals(Object another) {

		KeyFlags that = (KeyFlags) another;

		return (this.flagProgrammed == that.flagProgrammed)
                        && (this.flagExtended == that.flagExtended)
                        && (this.flagRemote == that.flagRemote)
                        && (this.flagReserved == that.flagReserved)
                        && (this.keyType == that.keyType);
	}

}
