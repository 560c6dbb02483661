/*
 * Downloads key record files for item ids announced through the sync stream. importRows registers
 * each id with attempt 0 and no files. onFetch requests the ids whose attempt is below 4 from the
 * server, in batches of adaptive size. saveRecords stores returned files with attempt 100, or adds
 * one to attempt for a record without data. Each id gains at most one attempt per fetch run, so it
 * is dropped after four empty answers.
 */
package com.dormerex.nga.sync;

import com.dormerex.nga.App;
import com.dormerex.nga.DbConnection;
import com.dormerex.nga.ErrorLogger;
import com.dormerex.nga.EventType;
import com.dormerex.nga.ServerConnection;
import com.dormerex.nga.misc.DatabaseException;
import com.dormerex.nga.misc.FileLogger;
import com.dormerex.nga.misc.LogCategory;
import com.dormerex.util.Stopwatch;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class KeyRecordSync implements SyncHandler {
	@Override
	public void importRows(DbConnection conn, DataInputStream in, int rowCount) throws IOException, SQLException {
		// When this replaces an existing row, attempt and both files are reset, so the id is
		// downloaded again.
		PreparedStatement stmt = conn.connection.prepareStatement("REPLACE INTO key_records (kr_item_id, rev, attempt, kr_file, kr_file_g2) VALUES(?,?,0,NULL,NULL)");		
		try {
			for (int i = 0; i < rowCount; i++) {
				int rev = in.readInt();
				int item_id = in.readInt();
				assert item_id > 0 : ""+item_id;
				in.readInt(); // unused field
				if (in.readByte() != 'V') throw new IOException("Missing row marker");
				stmt.setInt(1, item_id);
				stmt.setInt(2, rev);
				stmt.executeUpdate();
			}
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Returns the ids with attempt below 4 in ascending order, so stored rows at 100 are left out;
	 * SQL errors surface as DatabaseException.
	 */
	private List loadPendingIds() {
		DbConnection con = App.instance.openDatabase();
		try {
			List ids = new ArrayList(64);
			Statement stmt = con.connection.createStatement();
			try {
				ResultSet res = stmt.executeQuery("SELECT kr_item_id FROM key_records WHERE attempt < 4 ORDER BY kr_item_id ASC");
				while (res.next()) {
					ids.add(res.getInt(1));
				}
			} finally {
				stmt.close();
			}
			return ids;
		} catch (SQLException x) {
			throw new DatabaseException(x);
		} finally {
			con.close();
		}
	}
	
	@Override
	public void onPrepare(int serverRev) {
	}
	
	@Override
	public void onRemove(int serverRev) {
		App.instance.logEvent(EventType.KeyFilesRemoved, null, Integer.toString(serverRev));
	}
	
	@Override
	public void onFetch(final ServerConnection server) {
		final App app = App.instance;
		final List ids = loadPendingIds();
		if (!ids.isEmpty()) {
			Stopwatch watchdogWatch = new Stopwatch();
			Stopwatch bulkDownloadWatch = new Stopwatch();
			watchdogWatch.reset();
			int totalCount = 0;
			try {
				// An estimate, lowered by the bytes saved per batch rather than read again from
				// disk.
				int freeBytes = app.getFreeDiskBytes();
				int bulkDownloadSize = 10;
				Set batchIds = new HashSet(bulkDownloadSize*2);
				// Runs while ids remain unread or the batch still holds ids the server left out;
				// each pass tops the batch up to bulkDownloadSize.
				for (Iterator iter = ids.iterator(); iter.hasNext() || !batchIds.isEmpty();) {
					while (iter.hasNext() && batchIds.size() < bulkDownloadSize) {
						batchIds.add(iter.next());
					}
					bulkDownloadWatch.reset();
					List recs = server.downloadKeyRecords(batchIds);
					int recsSize = 0;
					// grow the batch after a complete response, shrink it and retry the missing ids otherwise
					if (batchIds.size() == recs.size()) {
						if (bulkDownloadSize < 50) {
							bulkDownloadSize += 5;
						}
						batchIds.clear();
					} else {
						// Sizes move in steps of 5 between 10 and 50. For example, at 20 a request
						// for 20 ids answered with 18 records lowers the size to 15; the 2 missing
						// ids stay in the batch and the next pass adds 13 more.
						if (bulkDownloadSize > 10) {
							bulkDownloadSize -= 5;
						}
						// Only returned ids leave the batch, so skipped ids are asked for again in
						// this run without their attempt count rising.
						for (Iterator recIter = recs.iterator(); recIter.hasNext();) {
							KeyRecord rec = (KeyRecord) recIter.next();
							batchIds.remove(rec.itemId);
						}						
					}
					recsSize = saveRecords(recs);
					totalCount += recs.size();
					if (ErrorLogger.debugEnabled || App.develMode) {
						String msg = String.format("downloaded %d records (%dKB) in %dms", recs.size(), recsSize/1024, bulkDownloadWatch.elapsedMillis());
						if (ErrorLogger.debugEnabled) {
							ErrorLogger.instance.debug(msg);
						} else if (App.develMode) {
							System.out.println(msg);
						}
					}
					freeBytes -= recsSize;
					// Checked after saving, so the batch that crosses the limit is still kept.
					if (app.isDiskLow(freeBytes)) {
						FileLogger.log(LogCategory.App, "disk space low - not saving key records", freeBytes);
						break;
					}
					recs = null;
					System.gc();
					if (watchdogWatch.elapsedMillis() > 30000) {
						app.signalWatchdogProcess();
						watchdogWatch.reset();
					}
				}
			} finally {
				// Runs even after an exception, reporting the records received so far; a logging
				// failure is only warned about so it cannot hide the original exception.
				if (totalCount > 0) {
					try {
						app.logEvent(EventType.KeyFilesAddedOrUpdated, null, Integer.toString(totalCount));
					}
					catch (Exception x) {
						ErrorLogger.instance.warning(x);
					}
				}
			}
			System.gc();
		}
	}
	
	/**
	 * Writes one batch in a single transaction and returns the file bytes stored, counting both
	 * arrays. A record with both arrays null counts as a failed attempt; otherwise a missing array
	 * becomes NULL and attempt becomes 100 so loadPendingIds skips the id.
	 */
	private int saveRecords(List recs) {
		final App app = App.instance;
		int size = 0;
		DbConnection con = app.openDatabase();
		try {
			con.beginTransaction();
			PreparedStatement attemptStmt = con.connection.prepareStatement(" UPDATE key_records SET attempt = attempt+1 WHERE kr_item_id = ?");
			PreparedStatement storeStmt = con.connection.prepareStatement(" UPDATE key_records SET attempt = 100, kr_file = ?, kr_file_g2 = ? WHERE kr_item_id = ?");
			for (Iterator iter = recs.iterator(); iter.hasNext();) {
				KeyRecord rec = (KeyRecord) iter.next();
				if (rec.fileData == null && rec.fileDataG2 == null) {
					attemptStmt.setInt(1, rec.itemId);
					attemptStmt.executeUpdate();
				} else {
					if (rec.fileData != null) {
						storeStmt.setBytes(1, rec.fileData);
						size += rec.fileData.length;
					} else {
						storeStmt.setNull(1, Types.BLOB);
					}
					if (rec.fileDataG2 != null) {
						storeStmt.setBytes(2, rec.fileDataG2);
						size += rec.fileDataG2.length;
					} else {
						storeStmt.setNull(2, Types.BLOB);
					}
					storeStmt.setInt(3, rec.itemId);
					storeStmt.executeUpdate();
				}
			}
			storeStmt.close();
			attemptStmt.close();
			con.endTransaction(true);
		} catch (SQLException x) {
			throw new DatabaseException(x);
		} finally {
			con.close();
		}
		return size;
	}
}
