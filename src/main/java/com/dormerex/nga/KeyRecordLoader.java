/*
 * Fetches the stored key file blob for one item from key_records and parses it into a KeyDatabase.
 * It returns null when there is no row with a non-null file, when the blob is one byte or shorter,
 * or when parsing fails (the failure is logged). SQL errors are rethrown as DatabaseException.
 */
package com.dormerex.nga;

import com.dormerex.device.protocol.KeyDatabase;
import com.dormerex.nga.misc.DatabaseException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class KeyRecordLoader {

    public KeyDatabase loadKeyFile(final int itemId, final DbConnection connection) {
        try {
            Statement stmt = connection.connection.createStatement();
            byte[] file = null;
            try {
                ResultSet rows = stmt.executeQuery("SELECT kr_file FROM key_records WHERE kr_item_id = " + itemId + " AND kr_file IS NOT NULL");
                // If several rows match, only the first is read.
                if (rows.next()) {
                    file = rows.getBytes(1);
                }
            } finally {
                // The statement is closed even when the query throws.
                stmt.close();
            }
            if ((file != null) && (file.length > 1)) {
                try {
                    return KeyDatabase.parse(file, false);
                }
                catch (Exception error) {
                    ErrorLogger.instance.error(error);
                }
            }
            return null;
        }
        catch (SQLException x) {
            throw new DatabaseException(x);
        }
    }
}
