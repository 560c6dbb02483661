/*
 * Holds one downloaded key record; saveRecords treats both arrays null as a failed attempt.
 */
package com.dormerex.nga.sync;

public class KeyRecord {
	public int itemId;
	public byte[] fileData;
	public byte[] fileDataG2;
}
