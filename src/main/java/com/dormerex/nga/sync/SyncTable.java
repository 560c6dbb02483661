package com.dormerex.nga.sync;

import proguard.annotation.KeepClassMemberNames;

/*
 missions (m_person_id, m_key_item_id, m_mission_digits, rev)
 static_keys (sk_serial, sk_item_id, sk_person, sk_flags, rev)
 locklist_filter (llf_lock, rev)
 people (p_id, p_pin_hash, p_needs_new_pin, rev)
 key_firmware (kfw_product_id, kfw_threshold_ver, kfw_file_ver, kfw_file_crc, rev, kfw_file_bytes)
 key_records (kr_item_id, rev, attempt, kr_file, kr_file_g2)
 missionable_keys (mik_key_serial, rev)

 */
@KeepClassMemberNames
public enum SyncTable {
	/**
	 * value is the numeric code for each table. tableName is the local table name used in the
	 * REPLACE statements and in RetrySyncException.
	 */
	MISSIONS(20, "missions"),
	MISSIONS_OUT(21, "missions_out"),
	KEY_RECORDS(22, "key_records"),
	PEOPLE(23, "people"),
	STATIC_KEYS(24, "static_keys"),
	MISSIONABLE_KEYS(25, "missionable_keys"),
	LOCKLIST_FILTER(26, "locklist_filter"),
	KEY_FIRMWARE(27, "key_firmware");
	
	public final int value;
	public final String tableName;

	private SyncTable(int value, String tableName) {
		this.value = value;
		this.tableName = tableName;
	}
}
