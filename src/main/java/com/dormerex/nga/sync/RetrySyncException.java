/*
 * Checked exception naming the table whose sync is to be retried.
 */
package com.dormerex.nga.sync;

public class RetrySyncException extends Exception {

	public RetrySyncException(SyncTable table) {
		super("Retry table-sync: "+table.tableName);
	}
}
