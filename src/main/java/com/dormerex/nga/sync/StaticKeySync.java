/*
 * Imports static key rows into static_keys. Each row is a revision, serial, item id, person, flags
 * and a 'V' marker, written with one REPLACE. The callbacks are empty.
 */
package com.dormerex.nga.sync;

import com.dormerex.nga.DbConnection;
import com.dormerex.nga.ServerConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class StaticKeySync implements SyncHandler {
	public void importRows(DbConnection conn, DataInputStream in, int rowCount) throws IOException, SQLException {
		PreparedStatement stmt = conn.connection.prepareStatement(" REPLACE INTO static_keys (sk_serial, sk_item_id, sk_person, sk_flags, rev) VALUES(?,?,?,?,?)");		
		try {
			for (int i = 0; i < rowCount; i++) {
				int rev = in.readInt();
				int serial = in.readInt();
				int item_id = in.readInt();
				int person = in.readInt();
				int flags = in.readInt();
				if (in.readByte() != 'V') throw new IOException("Missing row marker");
				stmt.setInt(1, serial);
				stmt.setInt(2, item_id);
				// Any negative person is stored as NULL: -1 becomes NULL, while 0 is stored as 0.
				if (person < 0) {
					stmt.setNull(3, Types.INTEGER);
				} else {
					stmt.setInt(3, person);
				}
				stmt.setInt(4, flags);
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
