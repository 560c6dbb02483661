/*
 * Holds one keyfiles row as loadKeyfiles reads it, and turns it back into a KeySession carrying
 * both files or a KeyWriteRequest carrying the first file and config id.
 */
package com.dormerex.nga;

import com.dormerex.code.Packet;
import com.dormerex.code.Timestamp;
import com.dormerex.code.Token;

public class Keyfile {
	public final int keyfileId;
	public KeyEventCategory eventType;
	public KeypadSlot slot;
	public Packet keypadId;
	public Token serial;
	public Packet keyLongId;
	public Timestamp timestamp;
	public byte[] file;
	public byte[] secondFile;
	/**
	 * Reads 0 when the row was stored without a config id.
	 */
	public int fromConfigId;

	Keyfile(int keyfileId) {
		this.keyfileId = keyfileId;
	}

	public KeySession toKeyfileEvent() {
		KeySession kes = new KeySession(serial, keyLongId, slot, keypadId, timestamp);
		kes.sessionBytesA = file;
		kes.sessionBytesB = secondFile;
		return kes;
	}

	public KeyWriteRequest toKeyfileMessage() {
		KeyWriteRequest kc = new KeyWriteRequest(serial, fromConfigId, timestamp);
		kc.keyPayload = file;
		return kc;
	}
}
