/*
 * Wraps one SQLite JDBC connection and runs all queries and updates for the local store: keyfiles
 * queued for upload, mission assignments, synced tables whose rows carry a rev number, the lock
 * filter and key firmware. Each constructor call acquires the shared static DatabaseLock before
 * opening the connection, and close hands it back, so every instance must be closed.
 * beginTransaction and endTransaction switch autocommit off and on; other methods run in whatever
 * mode is current. Most SQLExceptions are rethrown as the unchecked DatabaseException, but
 * checkIntegrity returns them, and beginTransaction and close only log them. resetRevisions,
 * upsertMissionOut and getRevisionStats work together through the rev column and syncRevision.
 */
package com.dormerex.nga;

import com.dormerex.code.Packet;
import com.dormerex.code.Timestamp;
import com.dormerex.code.Token;
import com.dormerex.nga.misc.BoundLogger;
import com.dormerex.nga.misc.ConfigReader;
import com.dormerex.nga.misc.DatabaseException;
import com.dormerex.nga.misc.FileLogger;
import com.dormerex.nga.misc.LogCategory;
import com.dormerex.nga.sync.SyncTable;
import com.dormerex.util.Pair;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.Adler32;

import org.sqlite.Conn;

public class DbConnection {
	/**
	 * Revision written into missions_out rows by upsertMissionOut, and the limit that
	 * getRevisionStats compares each table's lowest rev against; nothing in this class changes it
	 * from 0.
	 */
	private static int syncRevision = 0;
	/**
	 * Number of constructed but not yet closed instances, read by warnIfLeaking.
	 */
	public static int activeConnections = 0;

	/** The underlying JDBC connection */
	public final Connection connection;

	/** Is the sqlite driver loaded? */
	private static boolean driverLoaded = false;
	/** I'm initialized with a reference to the config */
	private ConfigReader config;

	/** This is a static to enforce no 2 concurrent DB access */
	private static final DatabaseLock tracker = new DatabaseLock();

	/**
	 * The lock is taken first, and each failure before the connection exists releases it again
	 * before throwing, so a failed construction leaves the lock as it found it; the URL comes from
	 * the jdbc_url config key.
	 */
	public DbConnection(ConfigReader config) {
		this.config = config;
		tracker.acquire();

		if (!driverLoaded) {
			try {
				// The flag is set only after a successful load, so a failed load is tried again by
				// the next construction.
				Class.forName("org.sqlite.JDBC");
				driverLoaded = true;
			} catch (ClassNotFoundException ex) {
				tracker.release();
				throw new RuntimeException(ex);
			}
		}

		try {
			connection = DriverManager.getConnection(config.getString("jdbc_url"));
		} catch (SQLException ex) {
			tracker.release();
			throw new DatabaseException(ex);
		}

		// Turning on driver diagnostics casts to the sqlite Conn class, so this branch needs the
		// driver to return that type.
		if (FileLogger.isEnabled(LogCategory.DB)) {
			FileLogger.log(LogCategory.DB, "create DBConn",
					Integer.toHexString(hashCode()));
			((Conn) connection).dormerex_enableDiagnosticLogging(new BoundLogger(
					LogCategory.DB));
		}

		// Counted only after the connection opened, so failed constructions never raise the count.
		++activeConnections;
		warnIfLeaking();
	}

	/**
	 * Returns everything after the second colon of the URL: "jdbc:sqlite:/data/app.db" has colons
	 * at 4 and 11 and gives "/data/app.db"; with fewer than two colons the search yields -1 and
	 * the result is null.
	 */
	public File getDatabaseFile() {
		String url = config.getString("jdbc_url");
		int colon = url.indexOf(':', url.indexOf(':') + 1);
		if (colon > 0)
			return new File(url.substring(colon + 1));
		return null;
	}

	/**
	 * Returns null when every integrity_check row reads "ok", otherwise the other rows joined by
	 * newlines; an SQLException comes back as its message, so callers see a non-null string in
	 * both failure cases.
	 */
	public String checkIntegrity() {
		try {
			StringBuilder sb = new StringBuilder(128);
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery("PRAGMA integrity_check");
			boolean first = true;
			while (rs.next()) {
				String result = rs.getString(1);
				if (result != null && !result.equals("ok")) {
					// The flag puts a newline only between messages, never before the first.
					if (first)
						first = false;
					else
						sb.append('\n');
					sb.append(result);
				}
			}
			st.close();
			if (sb.length() == 0)
				return null;
			return sb.toString();
		} catch (SQLException ex) {
			return ex.getMessage();
		}
	}

	public void vacuum() {
		try {
			Statement st = connection.createStatement();
			st.executeUpdate("VACUUM");
			st.close();
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	public int getFreeBytes() {
		try {
			Statement st = connection.createStatement();
			int numSectors = 0;
			ResultSet rs = st.executeQuery("PRAGMA freelist_count");
			if (rs.next())
				numSectors = rs.getInt(1);

			int sectorSize = 0;
			// Running a new query on the same Statement closes the previous ResultSet, which has
			// already been read.
			rs = st.executeQuery("PRAGMA page_size");
			if (rs.next())
				sectorSize = rs.getInt(1);

			st.close();
			return numSectors * sectorSize;
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * A database with no schema gets one created; an existing one must report a non-zero version
	 * before upgrade runs, and a zero version is raised as an SQLException so it leaves as a
	 * DatabaseException like any other failure.
	 */
	public void upgradeSchema() {
		try {
			DatabaseMigrator migrator = new DatabaseMigrator(connection);
			if (migrator.isEmpty())
				migrator.createSchema();
			else {
				if (migrator.schemaVersion == 0)
					throw new SQLException("schema-version is zero!");
				migrator.upgrade();
			}
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	private void warnIfLeaking() {
		// Warns on each construction while four or more instances are open.
		if (activeConnections >= 4) {
			ErrorLogger.instance.warning("DBConn: " + activeConnections
					+ " active connections exist.  Perhaps you're leaking?");
		}
	}

	/**
	 * Decrements the count first, then rolls back any open transaction so uncommitted work is
	 * discarded instead of being committed by the autocommit switch. Rollback errors are only
	 * logged so the close still goes ahead.
	 */
	public void close() {
		--activeConnections;
		boolean wentOk = false;
		try {
			try {
				if (!connection.getAutoCommit()) {
					connection.rollback();
					connection.setAutoCommit(true);
				}
			} catch (SQLException e) {
				ErrorLogger.instance.warning(e);
			}
			// Only a successful connection.close() releases the lock; if close throws, wentOk
			// stays false and the finally block calls tracker.close() instead.
			try {
				connection.close();
				wentOk = true;
				tracker.release();
				if (FileLogger.enabled)
					FileLogger.log(LogCategory.DB, "close DBConn",
							Integer.toHexString(hashCode()));
			} catch (SQLException e) {
				ErrorLogger.instance.warning(e);
			}
		} finally {
			if (!wentOk) {
				tracker.close();
			}
		}
	}

	/**
	 * Statements after this call share one transaction until endTransaction; the assert fires only
	 * when assertions are enabled, and an SQLException is logged, not thrown.
	 */
	public void beginTransaction() {
		try {
			assert (connection.getAutoCommit()) : "Already in transaction!";
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			ErrorLogger.instance.warning(e);
		}
	}

	/**
	 * Does nothing when no transaction is open, so a second call is harmless; otherwise commits or
	 * rolls back by the flag and restores autocommit.
	 */
	public void endTransaction(boolean commit) {
		try {
			if (!connection.getAutoCommit()) {
				if (commit)
					connection.commit();
				else
					connection.rollback();
				connection.setAutoCommit(true);
			}
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Inserts a new keyfile and returns its ID
	 */
	private int insertKeyfile(KeyEventCategory event, KeySession kes,
			Timestamp delayUntil, Integer fromConfig) {
		try {
			PreparedStatement st = connection
					.prepareStatement("INSERT INTO keyfiles (kf_serial, kf_type, kf_keypad_num, kf_keypad_id, kf_file, kf_file2, kf_timestamp, kf_delay_upload_until, kf_from_config_id, kf_key_long_id ) VALUES(?,?,?,?,?,?,?,?,?,?)");
			try {
				// idx advances on every branch, setNull included, so the ten placeholders stay
				// matched to the column list whichever optional values are missing.
				int idx = 1;
				st.setString(idx++, kes.keyInfo.toString());
				st.setInt(idx++, event.ordinal());
				st.setInt(idx++, kes.slot.ordinal());
				st.setBytes(idx++, kes.keyDataAlt.bytes);
				st.setBytes(idx++, kes.sessionBytesA);
				if (kes.sessionBytesB != null)
					st.setBytes(idx++, kes.sessionBytesB);
				else
					st.setNull(idx++, Types.BLOB);
				st.setLong(idx++, kes.clock.seconds);
				if (delayUntil != null)
					st.setInt(idx++, (int) delayUntil.seconds);
				else
					st.setNull(idx++, Types.INTEGER);
				if (fromConfig != null)
					st.setInt(idx++, fromConfig);
				else
					st.setNull(idx++, Types.INTEGER);
				if (kes.keyData != null)
					st.setBytes(idx++, kes.keyData.bytes);
				else
					st.setNull(idx++, Types.BLOB);
				st.executeUpdate();
			} finally {
				st.close();
			}

			// Look up the new row by its timestamp and serial
			PreparedStatement query = connection
					.prepareStatement("SELECT MAX(kf_id) FROM  keyfiles WHERE kf_timestamp = ? AND kf_serial = ?");
			try {
				query.setLong(1, kes.clock.seconds);
				query.setString(2, kes.keyInfo.toString());
				ResultSet rs = query.executeQuery();
				rs.next();
				// MAX picks the newest id when rows share timestamp and serial, e.g. two inserts
				// for one key in the same second return the second row's id; an aggregate without
				// GROUP BY always yields one row, so rs.next() finds it.
				int keyfileId = rs.getInt(1);
				return keyfileId;
			} finally {
				query.close();
			}
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * Inserts a new keyfile in the database, from a basic upload of audit
	 * entries.
	 * 
	 * @param kes
	 *            A properly-populated KeySession object.
	 * @return The generated ID
	 */
	public int addEventBundle(KeySession kes, Timestamp delayUntil) {
		return insertKeyfile(KeyEventCategory.EVENT_BUNDLE, kes, delayUntil, null);
	}

	/**
	 * Stored with no upload delay and no config id, so loadKeyfiles returns it on its next call.
	 */
	public int addGen2KeyEvents(KeySession kes) {
		return insertKeyfile(KeyEventCategory.GEN2_KEY_EVENTS, kes, null, null);
	}

	public int addGen2LockDownload(KeySession kes) {
		return insertKeyfile(KeyEventCategory.GEN2_KEY_LOCK_DOWNLOAD, kes, null, null);
	}

	/**
	 * Builds a KeySession for slot KPNA with a fixed four-byte packet as keypad id and the given
	 * bytes as its first file, then stores it tagged with fromConfigId; the new row id is not
	 * returned.
	 */
	public void addConfigResult(Token keyId, byte[] sessionBytes,
			Timestamp timestamp, int fromConfigId) {
		Packet dummyPacket = new Packet((byte) 116, (byte) 0,
				(byte) 0, new byte[4], false);
		KeySession kes = new KeySession(keyId, null, KeypadSlot.KPNA, dummyPacket,
				timestamp);
		kes.sessionBytesA = sessionBytes;
		insertKeyfile(KeyEventCategory.CONFIG_RESULT_EVENTS, kes, null, fromConfigId);
	}

	/**
	 * Returns rows whose upload delay is unset or already reached at now, in ascending id order,
	 * for one serial or for all keys when keyHolder is null.
	 */
	public List loadKeyfiles(Token keyHolder, int maxBytesToLoad, Timestamp now) {
		try {
			final KeyEventCategory[] typeEnum = KeyEventCategory.values();
			String sql = keyHolder != null ?
					" SELECT * FROM keyfiles  WHERE kf_serial = ?"
							+ " AND (kf_delay_upload_until IS NULL OR kf_delay_upload_until <= ?)"
							+ " ORDER BY kf_id ASC"
					: " SELECT * FROM keyfiles "
							+
							" WHERE kf_delay_upload_until IS NULL OR kf_delay_upload_until <= ?"
							+ " ORDER BY kf_id ASC";
			PreparedStatement st = connection.prepareStatement(sql);
			// Without keyHolder the time binds to the only placeholder, index 1; with it, to index
			// 2.
			int idx = 1;
			if (keyHolder != null)
				st.setString(idx++, keyHolder.toString());
			st.setLong(idx, now.seconds);
			ResultSet rs = st.executeQuery();
			List keyfiles = new ArrayList();
			int totalBytes = 0;
			// The byte limit is checked before each row, so the row that crosses it is still
			// included: with a limit of 1000 and rows of 600 bytes, two rows (1200 bytes) are
			// returned; a limit of 0 or less returns an empty list.
			while (rs.next() && totalBytes < maxBytesToLoad) {
				Keyfile keyfile = new Keyfile(rs.getInt("kf_id"));
				// kf_type and kf_keypad_num hold enum ordinals written by insertKeyfile, so
				// reordering KeyEventCategory or KeypadSlot changes how stored rows are read.
				keyfile.eventType = typeEnum[rs.getInt("kf_type")];
				keyfile.slot = KeypadSlot.values()[rs.getInt("kf_keypad_num")];
				keyfile.keypadId = new Packet(rs.getBytes("kf_keypad_id"), false);
				keyfile.serial = new Token(rs.getString("kf_serial"));
				keyfile.timestamp = new Timestamp(rs.getLong("kf_timestamp"));
				keyfile.file = rs.getBytes("kf_file");
				keyfile.secondFile = rs.getBytes("kf_file2");
				if (rs.wasNull())
					keyfile.secondFile = null;
				// getInt gives 0 for NULL, so rows stored without a config id report 0.
				keyfile.fromConfigId = rs.getInt("kf_from_config_id");
				byte[] keyLongId = rs.getBytes("kf_key_long_id");
				if (!rs.wasNull())
					keyfile.keyLongId = new Packet(keyLongId, true);
				keyfiles.add(keyfile);
				totalBytes += keyfile.file.length;
				if (keyfile.secondFile != null)
					totalBytes += keyfile.secondFile.length;
			}
			st.close();
			return keyfiles;
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * Reuses one prepared DELETE per Keyfile id; each element must be a Keyfile, and an empty
	 * collection runs no statement.
	 */
	public void deleteKeyfiles(Collection keyfiles) {
		try {
			PreparedStatement st = connection
					.prepareStatement("DELETE FROM keyfiles WHERE kf_id = ?");
			Iterator cit = keyfiles.iterator();
			while (cit.hasNext()) {
				Keyfile keyfile = (Keyfile) cit.next();
				st.setInt(1, keyfile.keyfileId);
				st.executeUpdate();
			}
			st.close();
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * Gives every listed row the same delay; loadKeyfiles skips them until now reaches it.
	 */
	public void delayKeyfiles(Collection keyfiles, Timestamp delayUntil) {
		try {
			PreparedStatement st = connection
					.prepareStatement("UPDATE keyfiles SET kf_delay_upload_until = ? WHERE kf_id = ?");
			Iterator cit = keyfiles.iterator();
			while (cit.hasNext()) {
				Keyfile keyfile = (Keyfile) cit.next();
				st.setLong(1, delayUntil.seconds);
				st.setInt(2, keyfile.keyfileId);
				st.executeUpdate();
			}
			st.close();
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * SQLite's REPLACE removes any row that clashes on a unique constraint before inserting, so
	 * repeating the same key overwrites it; empty or null digits are stored as NULL and the row is
	 * stamped with syncRevision.
	 */
	public void upsertMissionOut(KeyCode person, int missionKeyItem, Token keySerial,
			Timestamp dateIssued, String missionDigits) {
		try {
			PreparedStatement st = connection
					.prepareStatement(" REPLACE INTO missions_out (mo_person_id, mo_key_item_id, mo_key_serial, mo_mission_digits, rev) VALUES(?,?,?,?,?)");
			st.setInt(1, person.code);
			st.setInt(2, missionKeyItem);
			st.setString(3, keySerial.toString());
			if (missionDigits != null && missionDigits.length() > 0)
				st.setString(4, missionDigits);
			else
				st.setNull(4, Types.VARCHAR);
			st.setInt(5, syncRevision);
			st.executeUpdate();
			st.close();
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * Moves only the rows holding the lowest rev down to 0, e.g. revs {7, 9} become {0, 9};
	 * getRevisionStats then sees a minimum at or below syncRevision and reports -1. An empty table
	 * gives a NULL minimum, read as 0, and nothing changes.
	 */
	private void resetRevisions(SyncTable table) {
		try {
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery("SELECT MIN(rev) FROM " + table.tableName);
			if (rs.next()) {
				int revLowest = rs.getInt(1);
				if (revLowest > 0 && !rs.wasNull()) {
					st.executeUpdate("UPDATE " + table.tableName
							+ " SET rev = 0 WHERE rev = " + revLowest);
				}
			}
			st.close();
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	public void deleteMissionOut(Token keyId) {
		try {
			PreparedStatement st = connection
					.prepareStatement("DELETE from missions_out WHERE mo_key_serial = ?");
			st.setString(1, keyId.toString());
			int num = st.executeUpdate();
			st.close();
			if (num > 0) {
				// A zero revision forces a full sync of the table
				resetRevisions(SyncTable.MISSIONS_OUT);
			}
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Returns the Integer item ids held by the person, or an empty set when there are none.
	 */
	public Set getMissionKeyItems(KeyCode user) {
		try {
			Statement st = connection.createStatement();
			Set keyItemIds = new HashSet(0);
			ResultSet rs = st
					.executeQuery("SELECT mo_key_item_id FROM missions_out WHERE mo_person_id = "
							+ user.code);
			while (rs.next()) {
				keyItemIds.add(rs.getInt(1));
			}
			st.close();
			return keyItemIds;
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * The serial is bound as a number from Token.toInt(), while missions_out stores it as Token
	 * text.
	 */
	public boolean hasMissionableKey(Token serial) {
		try {
			PreparedStatement st = connection
					.prepareStatement("SELECT 1 FROM missionable_keys WHERE mik_key_serial = ?");
			st.setInt(1, serial.toInt());
			ResultSet rs = st.executeQuery();
			boolean hasKeyId = rs.next();
			st.close();
			return hasKeyId;
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * Returns the lock numbers in locklist_filter as Integers; an empty table gives an empty set.
	 */
	public Set getLockFilter() {
		try {
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery("SELECT llf_lock FROM locklist_filter");
			Set serials = new HashSet(64);
			while (rs.next()) {
				int lockNum = rs.getInt(1);
				serials.add(lockNum);
			}
			st.close();
			return serials;
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * Counts first and deletes only when rows exist, so an empty table only sees a read.
	 */
	public void clearLockFilter() {
		try {
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM locklist_filter");
			rs.next();
			int rows = rs.getInt(1);
			rs.close();
			if (rows > 0)
				st.executeUpdate("DELETE FROM locklist_filter");
			st.close();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Returns the highest revision of the table (-1 to force a full sync) and
	 * its row count.
	 * 
	 * @param table
	 *            One of the synced tables
	 */
	public Pair getRevisionStats(SyncTable table) {
		try {
			PreparedStatement st = connection.prepareStatement("SELECT MAX(rev), MIN(rev), COUNT(*) FROM "
					+ table.tableName);
			ResultSet rs = st.executeQuery();
			int maxRev;
			int rowCount;
			if (rs.next()) {
				maxRev = rs.getInt(1);
				// MAX of an empty table is NULL, which is reported as 0.
				if (rs.wasNull())
					maxRev = 0;
				int minRev = rs.getInt(2);
				// With syncRevision 0, revs {0, 5, 9} give a minimum of 0, so the result is (-1,
				// 3) and the caller must resync the whole table.
				if (!rs.wasNull() && minRev <= syncRevision) {
					// Force a table reset
					maxRev = -1;
					FileLogger.log(LogCategory.DB, "Forcing full table sync", table);
				}
				rowCount = rs.getInt(3);
			} else {
				maxRev = 0;
				rowCount = 0;
			}
			rs.close();
			st.close();
			return new Pair(maxRev, rowCount);
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * Deletes rows of the table whose revisions are not in the given set.
	 * 
	 * @return The number of deleted rows and the number of kept rows
	 */
	public int[] deleteStaleRows(Set keptRevs, SyncTable table) {
		// Rows are matched by their rev value; keptRevs must hold Integers for contains to match.
		try {
			int rowCount = 0;
			int kept = 0;
			Statement st = connection.createStatement();
			// An empty set deletes every row: the count before the delete is returned as deleted
			// and kept stays 0.
			if (keptRevs.isEmpty()) {
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table.tableName);
				rs.next();
				rowCount = rs.getInt(1);
				rs.close();
				st.executeUpdate("DELETE FROM " + table.tableName);
			} else {
				// Example: keptRevs {3} and revs 1, 2, 3 collect [1, 2], run "DELETE FROM t WHERE
				// rev IN (1,2)" and return {2, 1}.
				List staleRows = new ArrayList(128);
				ResultSet rs = st.executeQuery("SELECT rev FROM " + table.tableName);
				while (rs.next()) {
					Integer row = rs.getInt(1);
					if (!keptRevs.contains(row))
						staleRows.add(row);
					else
						++kept;
				}
				rs.close();
				if (!staleRows.isEmpty()) {
					Collections.sort(staleRows);
					StringBuilder sb = new StringBuilder(4096);
					Iterator sit = staleRows.iterator();

					while (sit.hasNext()) {
						sb.setLength(0);
						sb.append("DELETE FROM ").append(table.tableName).append(
								" WHERE rev IN (");

						boolean firstEntry = true;
						// Split into statements of about 4096 characters
						while (sit.hasNext() && sb.length() < 4096) {
							if (firstEntry)
								firstEntry = false;
							else
								sb.append(',');
							Integer row = (Integer) sit.next();
							sb.append(row.intValue());
							++rowCount;
						}
						sb.append(')');
						st.executeUpdate(sb.toString());
					}
				}
			}
			st.close();
			return new int[] { rowCount, kept };
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * Deletes every row with no revision check and no count, unlike deleteStaleRows.
	 */
	public void clearTable(SyncTable table) {
		try {
			Statement st = connection.createStatement();
			st.executeUpdate("DELETE FROM " + table.tableName);
			st.close();
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * Returns (KeyCode, Integer item id) from the first row with these digits, or null when none
	 * match.
	 */
	public Pair findMission(String missionDigits) {
		try {
			Pair creds = null;
			PreparedStatement st = connection
					.prepareStatement("SELECT m_person_id, m_key_item_id FROM missions WHERE m_mission_digits = ?");
			st.setString(1, missionDigits);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				creds = new Pair(new KeyCode(rs.getInt(1)), rs.getInt(2));
			}
			st.close();
			return creds;
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	/**
	 * Returns (needs-new-PIN flag, PIN hash bytes) for the person, or null when there is no people
	 * row.
	 */
	public Pair getPersonPinState(KeyCode user) {
		try {
			Pair pinState = null;
			Statement st = connection.createStatement();
			ResultSet rs = st
					.executeQuery("SELECT p_needs_new_pin, p_pin_hash FROM people WHERE p_id = "
							+ user.code);
			if (rs.next()) {
				pinState = new Pair(rs.getBoolean(1), rs.getBytes(2));
			}
			st.close();
			return pinState;
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	public KeyRequest findKeyRequest(Token keyId) {
		try {
			Statement st = connection.createStatement();
			ResultSet rs = st
					.executeQuery("SELECT sk_person, sk_item_id, sk_flags FROM static_keys WHERE sk_serial = "
							+ keyId.toInt());
			if (rs.next()) {
				KeyCode person = null;
				int personId = rs.getInt(1);
				// A NULL sk_person leaves person null; when no row matches, the method returns
				// null after closing the statement.
				if (!rs.wasNull())
					person = new KeyCode(personId);
				int itemId = rs.getInt(2);
				int keyFlags = rs.getInt(3);
				st.close();
				return new KeyRequest(keyId, person, itemId, keyFlags);
			}
			st.close();
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
		return null;
	}

	/**
	 * Deletes all data from each table
	 */
	public void resetAllTables() {
		// One transaction empties every synced table together; an empty set sends deleteStaleRows
		// down its delete-all branch.
		this.beginTransaction();
		for (SyncTable table : SyncTable.values()) {
			this.deleteStaleRows(Collections.EMPTY_SET, table);
		}
		this.endTransaction(true);
	}

	/**
	 * Collects product ids whose stored bytes are missing, empty, or fail the Adler-32 check
	 * against kfw_file_crc.
	 */
	public Set findOutdatedFirmware() {
		try {
			Set products = new HashSet(64);
			Statement st = connection.createStatement();
			ResultSet rs = st
					.executeQuery("SELECT kfw_product_id, kfw_file_crc FROM key_firmware");
			// Each product's bytes are read by a second statement while the outer result set stays
			// open.
			PreparedStatement firmStmt = connection
					.prepareStatement("SELECT kfw_file_bytes FROM key_firmware WHERE kfw_product_id = ?");
			Adler32 adler = new Adler32();
			while (rs.next()) {
				int productId = rs.getInt(1);
				int crc = rs.getInt(2);
				firmStmt.setInt(1, productId);

				ResultSet rs2 = firmStmt.executeQuery();
				rs2.next();
				byte[] firmBytes = rs2.getBytes(1);
				rs2.close();

				if (firmBytes == null || firmBytes.length == 0)
					products.add(productId);
				else {
					adler.reset();
					adler.update(firmBytes);
					// getValue returns an unsigned 32-bit value in a long; the int cast gives the
					// bit pattern the signed column holds, e.g. 0xFFFFFFFF becomes -1.
					if ((int) adler.getValue() != crc) {
						products.add(productId);
					}
				}
			}
			firmStmt.close();
			st.close();

			return products;
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}

	}

	/**
	 * Replaces the bytes of an existing product row; with no matching row the UPDATE changes
	 * nothing.
	 */
	public void updateFirmware(int productId, byte[] fileBytes) {
		try {
			PreparedStatement update = connection
					.prepareStatement("UPDATE key_firmware SET kfw_file_bytes = ? WHERE kfw_product_id = ?");
			update.setBytes(1, fileBytes);
			update.setInt(2, productId);
			update.executeUpdate();
			update.close();
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}

	}

	/**
	 * Returns (version, bytes) from the first row that is newer than latestFirmwareVersion and has
	 * bytes, e.g. stored version 5 against latest 3; returns null when no row matches.
	 */
	public Pair getFirmwareUpdate(int productId, int latestFirmwareVersion) {
		try {
			Statement st = connection.createStatement();
			ResultSet rs = st
					.executeQuery(" SELECT kfw_file_ver, kfw_file_crc, kfw_file_bytes FROM key_firmware WHERE kfw_product_id = "
							+ productId
							+ " AND kfw_file_ver > "
							+ latestFirmwareVersion
							+ " AND length(kfw_file_bytes) > 0");
			Pair result = null;
			if (rs.next()) {
				result = new Pair(rs.getInt(1), rs.getBytes(3));
				Adler32 adler = new Adler32();
				adler.update((byte[]) result.second);
				int crc = (int) adler.getValue();
				// A checksum mismatch drops the result so corrupt bytes are never returned.
				if (crc != rs.getInt(2))
					result = null;
			}
			rs.close();
			st.close();
			return result;
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}
}
