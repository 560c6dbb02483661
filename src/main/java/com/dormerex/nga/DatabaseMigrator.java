package com.dormerex.nga;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DatabaseMigrator {

	/**
	 * Shared by every method; each statement is created on it and closed before the method
	 * returns.
	 */
	private  Connection         connection;
	private  ErrorLogger        logger;
	public  final int          schemaVersion;
	/**
	 * Counts loop passes in upgrade, including the no-op patch #1.
	 */
	public  int                appliedPatches;
	/**
	 * Assigned only when the unit_test system property is defined, whatever its value; otherwise
	 * it keeps any earlier value or stays null.
	 */
	public static DatabaseMigrator instance;	



	public DatabaseMigrator(Connection connection) throws SQLException {
		this.connection = connection;
		logger = ErrorLogger.instance;
		assert(null != logger);
		appliedPatches = 0;
		// A database that never had its user_version set reports 0, so every patch from #1 onward
		// counts as pending.
		schemaVersion = readSchemaVersion();
		if (null != System.getProperty("unit_test")) {
			instance = this;
		}
	}


	private int readSchemaVersion() throws SQLException {
		Statement statement = connection.createStatement();
		ResultSet results = statement.executeQuery("PRAGMA user_version");
		results.next();
		int version = results.getInt(1);
		statement.close();
		return version;
	}


	private void writeSchemaVersion(int version) throws SQLException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("PRAGMA user_version = " + version);
		statement.close();
	}

	private boolean hasColumn(String table_name, String column_name) throws SQLException {
		Statement statement = connection.createStatement();
		ResultSet results = statement.executeQuery("PRAGMA table_info(" + table_name + ")");
		boolean found = false;
		while (results.next()) {
			String s = results.getString(2);
			if (s.equals(column_name)) {
				found = true;
				break;
			}
		}
		statement.close();
		return found;
	}

	/**
	 * Looks only at entries of type 'table', so a view or index with the same name gives false;
	 * the name is placed inside a quoted SQL literal.
	 */
	private boolean tableExists(String tableName) throws SQLException {
		Statement statement = connection.createStatement();
	    ResultSet results   = statement.executeQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='" + tableName + "'");
	    boolean exists      = results.next();
	    statement.close();
	    return exists;
	}

	/**
	 * sqlite_master also lists indexes, views and triggers, so any created object makes this
	 * false.
	 */
	public boolean isEmpty() throws SQLException {
		Statement statement = connection.createStatement();
		ResultSet results = statement.executeQuery("SELECT COUNT(*) FROM sqlite_master");
		results.next();
		int count = results.getInt(1);
		statement.close();
		return (0 == count);
	}


	/**
	 * Creates all ten tables in their final form with no IF NOT EXISTS, so it throws if any of
	 * them already exists. The layouts match what the patches produce.
	 */
	public void createSchema() throws SQLException {
		Statement statement = connection.createStatement();

		statement.executeUpdate(
				"CREATE TABLE key_records ( " +
					" kr_item_id INTEGER PRIMARY KEY," +
					" rev INTEGER NOT NULL," +
					" attempt INTEGER NOT NULL," +
					" kr_file BLOB," +
					" kr_file_g2 BLOB" +
					" )");

		statement.executeUpdate(
				"CREATE TABLE keyfiles ( " +
					" kf_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" kf_serial TEXT," +
					" kf_type INTEGER," +
					" kf_keypad_num INTEGER," +
					" kf_keypad_id BLOB," +
					" kf_file BLOB," +
					" kf_file2 BLOB DEFAULT NULL," +
					" kf_timestamp INTEGER," +
					" kf_from_config_id INTEGER DEFAULT NULL," +
					" kf_delay_upload_until INTEGER DEFAULT NULL," +
					" kf_key_long_id BLOB DEFAULT NULL" +
					" )");

		statement.executeUpdate(
				"CREATE TABLE missions_out ( " +
					" mo_person_id INTEGER NOT NULL," +
					" mo_key_item_id INTEGER NOT NULL," +
					" mo_key_serial TEXT NOT NULL," +
					" mo_mission_digits TEXT," +
					" rev INTEGER NOT NULL," +
					" PRIMARY KEY(mo_person_id, mo_key_item_id)" +
					" )");

		statement.executeUpdate(
				"CREATE TABLE people ( " +
					" p_id INTEGER NOT NULL PRIMARY KEY," +
					" p_pin_hash BLOB DEFAULT NULL," +
					" p_needs_new_pin INTEGER DEFAULT 0," +
					" rev INTEGER NOT NULL" +
					" )");

		statement.executeUpdate(
				"CREATE TABLE missions ( " +
					" m_person_id INTEGER NOT NULL," +
					" m_key_item_id INTEGER NOT NULL," +
					" m_mission_digits TEXT NOT NULL," +
					" rev INTEGER NOT NULL," +
					" PRIMARY KEY(m_person_id, m_key_item_id)" +
					" )");

		statement.executeUpdate(
				"CREATE TABLE static_keys ( " +
					" sk_serial INTEGER NOT NULL," +
					" sk_item_id INTEGER NOT NULL," +
					" sk_person INTEGER DEFAULT NULL," +
					" sk_flags INTEGER DEFAULT 0," +
					" rev INTEGER NOT NULL," +
					" PRIMARY KEY(sk_serial)" +
					" )");
	    
		statement.executeUpdate(
				"CREATE TABLE missionable_keys ( " + 
					" mik_key_serial INTEGER NOT NULL," +
					" rev INTEGER NOT NULL," +
					" PRIMARY KEY(mik_key_serial)" +
					" )");

		statement.executeUpdate(
				"CREATE TABLE locklist_filter ( " +
					" llf_lock INTEGER NOT NULL," +
					" rev INTEGER NOT NULL," +
					" PRIMARY KEY(llf_lock)" +
					" )");

		statement.executeUpdate(
				"CREATE TABLE key_firmware ( " +
					" kfw_product_id INTEGER NOT NULL," +
					" kfw_threshold_ver INTEGER NOT NULL," +
					" kfw_file_ver INTEGER," +
					" kfw_file_crc INTEGER," +
					" kfw_file_bytes BLOB DEFAULT NULL," +
					" rev INTEGER NOT NULL," +
					" PRIMARY KEY(kfw_product_id)" +
					" )");

		statement.executeUpdate(
				"CREATE TABLE key_records_g2 ( " +
					" kr_item_id INTEGER PRIMARY KEY," +
					" kr_file BLOB," +
					" rev INTEGER NOT NULL" +
					" )");

		statement.close();
		// Written only after every CREATE succeeds; if one fails, the stored version keeps its old
		// value. The 9 must stay equal to the upper bound used in upgrade.
		writeSchemaVersion(9);
	}


	/**
	 * Example: with schemaVersion 5 the loop runs i = 6, 7, 8 and 9. It adds kf_key_long_id,
	 * creates key_firmware, creates key_records_g2 and rebuilds key_records, leaving
	 * appliedPatches at 4. With schemaVersion 9 the loop does not run.
	 */
	public void upgrade() throws SQLException {
		if (schemaVersion > 9) {
			throw new SQLException("Cannot downgrade databases! (You have schema version " + schemaVersion + "; expected <= " + 9);
		}

		// apply each pending patch in turn, recording the schema version after each one
		for (int i = schemaVersion + 1; i <= 9; ++i) {
			switch (i) {
			case 9:
				patchRecreateKeyRecords();
				break;
			case 8:
				patchCreateKeyRecordsG2();
				break;
			case 7:
				patchCreateKeyFirmware();
				break;
			case 6:
				patchAddKeyLongIdColumn();
				break;
			case 5:
				patchMigrateMissions();
				break;
			case 4:
				patchRecreateStaticKeys();
				break;
			case 3:
				patchCreateLocklistFilter();
				break;
			case 2:
				patchCreateMissionableKeys();
				break;
			// Version 1 has nothing to change, but the loop still records it and counts it.
			case 1:
				break;
			// Because cases 1 to 9 are all covered, this is reached only when i is 0 or below,
			// which means schemaVersion was negative.
			default:
				throw new RuntimeException("No case for patch #" + i);
			}
			// Each patch's version is stored before the next patch starts, so if a patch throws, a
			// new run resumes right after the last completed one.
			writeSchemaVersion(i);
			++appliedPatches;
			logger.info("Applied database patch #" + i);
		}
	}


	/**
	 * Has no existence check, so it throws if missionable_keys is already present.
	 */
	private void patchCreateMissionableKeys() throws SQLException {
		Statement statement = connection.createStatement();
		statement.executeUpdate(
				"CREATE TABLE missionable_keys ( " + 
					" mik_key_serial INTEGER NOT NULL," +
					" rev INTEGER NOT NULL," +
					" PRIMARY KEY(mik_key_serial)" +
					" );");
		statement.close();
	}


	private void patchCreateLocklistFilter() throws SQLException {
		Statement statement = connection.createStatement();
		statement.executeUpdate(
				"CREATE TABLE locklist_filter ( " +
					" llf_lock INTEGER NOT NULL," +
					" rev INTEGER NOT NULL," +
					" PRIMARY KEY(llf_lock)" +
					" );");
		statement.close();
	}


	private void patchRecreateStaticKeys() throws SQLException {
		Statement statement = connection.createStatement();

		// any existing table is dropped, discarding its data
		if (tableExists("static_keys")) {
			statement.executeUpdate("DROP TABLE static_keys");
		}

		// Built again empty, with sk_flags defaulting to 0 and sk_person defaulting to NULL.
		statement.executeUpdate(
				"CREATE TABLE static_keys ( " +
					" sk_serial INTEGER NOT NULL," +
					" sk_item_id INTEGER NOT NULL," +
					" sk_person INTEGER DEFAULT NULL," +
					" sk_flags INTEGER DEFAULT 0," +
					" rev INTEGER NOT NULL," +
					" PRIMARY KEY(sk_serial)" +
					" );");
		statement.close();
	}


	/**
	 * Rebuilds missions_out and missions so the mission digits column is TEXT. A table with rows
	 * is renamed, its replacement is created, the rows are copied across and converted, and the
	 * renamed copy is dropped. An empty table is simply dropped and recreated. If a table is
	 * missing, nothing is created for it.
	 */
	private void patchMigrateMissions() throws SQLException {
		Statement statement = connection.createStatement();
		if (tableExists("missions_out")) {
			ResultSet results = statement.executeQuery("SELECT COUNT(*) FROM missions_out");
			results.next();
			int count = results.getInt(1);
			results.close();
			// Renaming keeps the rows available to copy; with zero rows there is nothing to keep.
			if (count > 0) {
				statement.executeUpdate("ALTER TABLE missions_out RENAME TO old_missions_out");
			} else {
				statement.executeUpdate("DROP TABLE missions_out");
			}
			statement.executeUpdate(
					"CREATE TABLE missions_out ( " +
						" mo_person_id INTEGER NOT NULL," +
						" mo_key_item_id INTEGER NOT NULL," +
						" mo_key_serial TEXT NOT NULL," +
						" mo_mission_digits TEXT," +
						" rev INTEGER NOT NULL," +
						" PRIMARY KEY(mo_person_id, mo_key_item_id)" +
						" )");
			if (count > 0) {
				// Turning off autocommit makes all the copied inserts commit together at commit().
				// Autocommit is switched back on afterwards, so the DROP that follows commits by
				// itself.
				connection.setAutoCommit(false);
				PreparedStatement new_mission = connection.prepareStatement(
						" INSERT INTO missions_out" +
							" (mo_person_id, mo_key_item_id, mo_key_serial, mo_mission_digits, rev)" +
							" VALUES (?,?,?,?,?)");
				ResultSet rs = statement.executeQuery("SELECT mo_person_id, mo_key_item_id, mo_key_serial, mo_mission_digits, rev FROM old_missions_out");
				long digits;
				while (rs.next()) {
					new_mission.setInt(1, rs.getInt(1));
					new_mission.setInt(2, rs.getInt(2));
					new_mission.setString(3, rs.getString(3));
					digits = rs.getLong(4);
					// wasNull must be checked right after getLong. For example, NULL, 0 or -3
					// becomes NULL, while 1234 becomes the text "1234".
					if (rs.wasNull() || (digits < 1)) {
						new_mission.setNull(4, Types.VARCHAR);
					} else {
						new_mission.setString(4, Long.toString(digits));
					}
					new_mission.setInt(5, rs.getInt(5));
					new_mission.executeUpdate();
				}
				new_mission.close();
				rs.close();
				connection.commit();
				connection.setAutoCommit(true);
				statement.executeUpdate("DROP TABLE old_missions_out");
			}
		}
		// Follows the same steps as missions_out, except that m_mission_digits is NOT NULL in the
		// new table.
		if (tableExists("missions")) {
			ResultSet results = statement.executeQuery("SELECT COUNT(*) FROM missions");
			results.next();
			int count = results.getInt(1);
			results.close();
			if (count > 0) {
				statement.executeUpdate("ALTER TABLE missions RENAME TO old_missions");
			} else {
				statement.executeUpdate("DROP TABLE missions");
			}
			statement.executeUpdate(
					"CREATE TABLE missions ( " +
						" m_person_id INTEGER NOT NULL," +
						" m_key_item_id INTEGER NOT NULL," +
						" m_mission_digits TEXT NOT NULL," +
						" rev INTEGER NOT NULL," +
						" PRIMARY KEY(m_person_id, m_key_item_id)" +
						" );");
			if (count > 0) {
				connection.setAutoCommit(false);
				PreparedStatement new_mission = connection.prepareStatement(
						" INSERT INTO missions" +
							" (m_person_id, m_key_item_id, m_mission_digits, rev)" +
							" VALUES (?,?,?,?)");
				ResultSet rs = statement.executeQuery("SELECT m_person_id, m_key_item_id, m_mission_digits, rev FROM old_missions");
				while (rs.next()) {
					new_mission.setInt(1, rs.getInt(1));
					new_mission.setInt(2, rs.getInt(2));
					// getLong returns 0 for a SQL NULL, so such a row is stored as "0" and passes
					// the NOT NULL constraint.
					new_mission.setString(3, Long.toString(rs.getLong(3)));
					new_mission.setInt(4, rs.getInt(4));
					new_mission.executeUpdate();
				}
				new_mission.close();
				rs.close();
				connection.commit();
				connection.setAutoCommit(true);
				statement.executeUpdate("DROP TABLE old_missions");
			}
		}
		statement.close();
	}


	/**
	 * Skips the change when keyfiles is missing or already has the column, so running it again
	 * does nothing.
	 */
	private void patchAddKeyLongIdColumn() throws SQLException {
		if (tableExists("keyfiles") && !hasColumn("keyfiles", "kf_key_long_id")) {
			Statement statement = connection.createStatement();
			statement.executeUpdate("ALTER TABLE keyfiles ADD COLUMN kf_key_long_id BLOB DEFAULT NULL");
			statement.close();
		}
	}


	/**
	 * Creates the table only when it is absent, so a database built by createSchema is left as it
	 * is.
	 */
	private void patchCreateKeyFirmware() throws SQLException {
		if (!tableExists("key_firmware")) {
			Statement statement = connection.createStatement();
			statement.executeUpdate(
					"CREATE TABLE key_firmware ( " +
							" kfw_product_id INTEGER NOT NULL," +
							" kfw_threshold_ver INTEGER NOT NULL," +
							" kfw_file_ver INTEGER," +
							" kfw_file_crc INTEGER," +
							" kfw_file_bytes BLOB DEFAULT NULL," +
							" rev INTEGER NOT NULL," +
							" PRIMARY KEY(kfw_product_id)" +
							" );");
			statement.close();
		}
	}


	/**
	 * Creates the table only when it is absent, which leaves any existing rows untouched.
	 */
	private void patchCreateKeyRecordsG2() throws SQLException {
		if (!tableExists("key_records_g2")) {
			Statement statement = connection.createStatement();
			statement.executeUpdate(
					"CREATE TABLE key_records_g2 ( " +
						" kr_item_id INTEGER PRIMARY KEY," +
						" kr_file BLOB," +
						" rev INTEGER NOT NULL" +
						" );");
			statement.close();
		}
	}


	/**
	 * Dropping key_records discards all its rows; this happens only when kr_file_g2 is missing. If
	 * key_records does not exist, nothing is created.
	 */
	private void patchRecreateKeyRecords() throws SQLException {
		if (tableExists("key_records")) {
			if (!hasColumn("key_records", "kr_file_g2")) {
				Statement statement = connection.createStatement();
				statement.executeUpdate("DROP TABLE key_records");
				statement.executeUpdate(
						"CREATE TABLE key_records ( " +
								" kr_item_id INTEGER PRIMARY KEY," +
								" rev INTEGER NOT NULL," +
								" attempt INTEGER NOT NULL," +
								" kr_file BLOB," +
								" kr_file_g2 BLOB" +
								" )");
				statement.close();
			}
		}
	}

}
