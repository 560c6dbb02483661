package com.dormerex.nga.gen2;

import com.dormerex.nga.DbConnection;
import com.dormerex.nga.misc.DatabaseException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Loads the cached Gen2 key record (key_records.kr_file_g2), still encoded;
 * PassThroughConfigurator decodes it.
 */
public class KeyFileLoader {

    public byte[] loadKeyFile(final int itemId, final DbConnection connection) {
        try {
            Statement stmt = connection.connection.createStatement();
            byte[] file = null;
            try {
                // Only the first matching row is used.
                ResultSet rows = stmt.executeQuery("SELECT kr_file_g2 FROM key_records WHERE kr_item_id = " + itemId + " AND kr_file_g2 IS NOT NULL");
                if (rows.next()) {
                    file = rows.getBytes(1);
                }
            } finally {
                // Closing the statement also closes its ResultSet, and runs even when the query
                // fails.
                stmt.close();
            }
            // A value of 0 or 1 byte counts as no cached record, and null is returned.
            if ((file != null) && (file.length > 1)) {
                return file;
            }
            return null;
        }
        catch (SQLException x) {
            // SQLException is rethrown unchecked as DatabaseException.
            throw new DatabaseException(x);
        }
    }
}
