/*
 * Imports outgoing mission rows from the sync stream into missions_out, one REPLACE per row;
 * nothing else runs on prepare, remove or fetch.
 */
package com.dormerex.nga.sync;

import com.dormerex.code.Token;
import com.dormerex.nga.DbConnection;
import com.dormerex.nga.ServerConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class MissionOutSync implements SyncHandler {
	public void importRows(DbConnection conn, DataInputStream in, int rowCount) throws IOException, SQLException {
		PreparedStatement stmt = conn.connection.prepareStatement(" REPLACE INTO missions_out (mo_person_id, mo_key_item_id, mo_key_serial, mo_mission_digits, rev) VALUES(?,?,?,?,?)");
		try {
			byte[] buf = new byte[4];
			for (int i = 0; i < rowCount; i++) {
				int rev = in.readInt();
				int person_id = in.readInt();
				assert person_id > 0 : ""+person_id;
				int key_item_id = in.readInt();
				// The key serial arrives as four raw bytes, read into a buffer refilled for each
				// row, and is stored as the text of a Token built with 'K'.
				in.readFully(buf);
				Token serial = new Token('K', buf);
				// readUTF expects a two-byte length prefix; an empty digit string is stored as
				// NULL rather than as empty text.
				String digits = in.readUTF();
				if (in.readByte() != 'V') throw new IOException("Missing row marker");
				stmt.setInt(1, person_id);
				stmt.setInt(2, key_item_id);
				stmt.setString(3, serial.toString());
				if (digits.length() > 0) {
					stmt.setString(4, digits);
				} else {
					stmt.setNull(4, Types.VARCHAR);
				}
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
	}
}
