/*
 * Imports people rows from the sync stream into people. Each row is a revision, a positive id, a
 * flag byte, an optional 20-byte PIN hash and a 'V' marker.
 */
package com.dormerex.nga.sync;

import com.dormerex.nga.DbConnection;
import com.dormerex.nga.ServerConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class PeopleSync implements SyncHandler {
	public void importRows(DbConnection conn, DataInputStream in, int rowCount) throws IOException, SQLException {
		PreparedStatement stmt = conn.connection.prepareStatement("REPLACE INTO people (p_id, p_pin_hash, p_needs_new_pin, rev) VALUES(?,?,?,?)");
		try {
			byte[] pin_hash_buf = new byte[20];
			for (int i = 0; i < rowCount; i++) {
				int rev = in.readInt();
				int id = in.readInt();
				assert id > 0 : ""+id;
				byte mask = in.readByte();
				// Bit 0 of mask sets needs_new_pin and bit 1 says a hash follows. For example,
				// mask 2 reads 20 more bytes with needs_new_pin false, while mask 1 reads none and
				// stores a NULL hash.
				boolean needs_new_pin = (mask & 1) > 0, has_pin_hash = (mask & 2) > 0;
				if (has_pin_hash) in.readFully(pin_hash_buf);
				if (in.readByte() != 'V') throw new IOException("Missing row marker");
				stmt.setInt(1, id);
				if (!has_pin_hash) {
					stmt.setNull(2, Types.BLOB);
				} else {
					stmt.setBytes(2, pin_hash_buf);
				}
				stmt.setBoolean(3, needs_new_pin);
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
