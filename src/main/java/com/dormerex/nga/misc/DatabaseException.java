/*
 * Unchecked wrapper that lets an SQLException propagate without checked-exception declarations.
 */
package com.dormerex.nga.misc;

import java.sql.SQLException;

public class DatabaseException extends RuntimeException {

    public DatabaseException(SQLException e) {
        super(e);
    }

}
