/*
 * Imports key serials from the sync stream into missionable_keys, reading a revision int, the
 * serial int and a 'V' marker byte for each row. A wrong marker throws IOException and stops the
 * import at that row. Prepare, remove and fetch do nothing.
 */
package com.dormerex.nga.sync;

import com.dormerex.nga.DbConnection;
import com.dormerex.nga.ServerConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MissionableKeySync implements SyncHandler {
	public void importRows(DbConnection conn, DataInputStream in, int rowCount) throws IOException, SQLException {
		PreparedStatement stmt = conn.connection.prepareStatement(" REPLACE INTO missionable_keys (mik_key_serial, rev) VALUES(?,?)");
		try {
			for (int i = 0; i < rowCount; i++) {
				int rev = in.readInt();
				int key_serial = in.readInt();
				if (in.readByte() != 'V') throw new IOException("Missing row marker");
				stmt.setInt(1, key_serial);
				stmt.setInt(2, rev);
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
	}
}
