/*
 * Imports mission rows from the sync stream into missions. Each row is rev, person id, key item
 * id, a length-prefixed UTF string of digits and a 'V' marker. The callbacks do nothing.
 */
package com.dormerex.nga.sync;

import com.dormerex.nga.DbConnection;
import com.dormerex.nga.ServerConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MissionSync implements SyncHandler {
	public void importRows(DbConnection conn, DataInputStream in, int rowCount) throws IOException, SQLException {
		PreparedStatement stmt = conn.connection.prepareStatement("REPLACE INTO missions (m_person_id, m_key_item_id, m_mission_digits, rev) VALUES(?,?,?,?)");
		try {
			for (int i = 0; i < rowCount; i++) {
				int rev = in.readInt();
				int person_id = in.readInt();
				assert person_id > 0 : ""+person_id;
				int key_item_id = in.readInt();
				// Unlike the person id, a key item id of 0 passes this check; both asserts run
				// only when assertions are enabled.
				assert key_item_id >= 0 : ""+key_item_id;
				String digits = in.readUTF();
				if (in.readByte() != 'V') throw new IOException("Missing row marker");
				stmt.setInt(1, person_id);
				stmt.setInt(2, key_item_id);
				// Digits are stored as read, so an empty string stays empty here.
				stmt.setString(3, digits);
				stmt.setInt(4, rev);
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
