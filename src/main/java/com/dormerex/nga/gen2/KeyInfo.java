/*
 * Parses a key's JSON description from the web service into public fields and keeps the key id
 * that was used for the request.
 */
package com.dormerex.nga.gen2;

import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.dormerex.nga.DormerexException;

public class KeyInfo {
	public String keyId;
	public String keyName, personName;
	public int personId;
	public boolean mustVerifyPin, mustCreateNewPin;

	public KeyInfo(String keyId, String json) {
		this.keyId=keyId;
		try {
			JsonObject jo=JsonParser.object().from(json);
			keyName=jo.getString("keyName");
			personName=jo.getString("personName");
			// personId is -1 when the reply has no such field.
			personId=jo.getInt("personId", -1);
			mustVerifyPin=jo.getBoolean("mustVerifyPIN");
			mustCreateNewPin=jo.getBoolean("mustCreateNewPIN");
		} catch(Exception ex) {
			// Any parsing or field error becomes one DormerexException, and the original cause is
			// dropped.
			throw new DormerexException("Failed to parse key info.");
		}
	}
}
