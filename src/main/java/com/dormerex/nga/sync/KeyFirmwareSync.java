/*
 * Keeps key_firmware in step with the server in two phases. importRows writes firmware metadata
 * rows from the sync stream and leaves the file bytes NULL. onFetch later downloads files for the
 * product ids the database reports as outdated and stores each one through updateFirmware.
 */
package com.dormerex.nga.sync;

import com.dormerex.nga.App;
import com.dormerex.nga.DbConnection;
import com.dormerex.nga.ServerConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

public class KeyFirmwareSync implements SyncHandler {
	public void importRows(DbConnection conn, DataInputStream in, int rowCount) throws IOException, SQLException {
		// When this replaces an existing row, any stored file bytes are dropped too, since the new
		// row carries NULL.
		PreparedStatement stmt = conn.connection.prepareStatement(" REPLACE INTO key_firmware (kfw_product_id, kfw_threshold_ver, kfw_file_ver, kfw_file_crc, rev, kfw_file_bytes) VALUES(?,?,?,?,?,NULL)");
		try {
			for (int i = 0; i < rowCount; i++) {
				int rev = in.readInt();
				int product_id = in.readInt();
				assert product_id > 0 : ""+product_id;
				int threshold_ver = in.readInt();
				int file_ver = in.readInt();
				int file_crc = in.readInt();
				// Each row is five ints, rev first, followed by this 'V' marker; a wrong marker
				// aborts the import.
				if (in.readByte() != 'V') throw new IOException("Missing row marker");
				stmt.setInt(1, product_id);
				stmt.setInt(2, threshold_ver);
				stmt.setInt(3, file_ver);
				stmt.setInt(4, file_crc);
				stmt.setInt(5, rev);
				stmt.executeUpdate();
			}
		} finally {
			stmt.close();
		}
	}
	
	@Override
	public void onPrepare(int serverRev) {
	}
	
	@Override
	public void onRemove(int serverRev) {		
	}
	
	@Override
	public void onFetch(ServerConnection server) {
		final App app = App.instance;
		Set updateIds;
		{
			// This connection is closed before any download, and each write opens its own, so no
			// connection is held during server calls.
			DbConnection con = app.openDatabase();
			try {
				updateIds = con.findOutdatedFirmware();
			} finally {
				con.close();
			}
		}
		if (!updateIds.isEmpty()) {
			for (Iterator iter = updateIds.iterator(); iter.hasNext();) {
				Integer pid = (Integer) iter.next();
				byte[] firmware = server.getKeyFirmware(pid);
				if (firmware != null) {
					DbConnection con = app.openDatabase();
					try {
						con.updateFirmware(pid, firmware);
					} finally {
						con.close();
					}
				} else {
					app.getLogger().warning("Server had now key fw for PID "+pid);
				}
			}
		}
	}
}
