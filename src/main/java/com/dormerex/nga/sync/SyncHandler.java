/*
 * Contract that each per-table sync class implements: importRows parses rowCount rows from the
 * stream and writes them with the given connection, and onFetch pulls extra data from the server.
 */
package com.dormerex.nga.sync;

import com.dormerex.nga.DbConnection;
import com.dormerex.nga.ServerConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;

public interface SyncHandler {

	void importRows(DbConnection conn, DataInputStream in, int rowCount) throws IOException, SQLException;

	void onPrepare(int serverRev);

	void onRemove(int serverRev);

	/**
	 * Fetches additional data from the server.
	 */
	void onFetch(ServerConnection server);
}
