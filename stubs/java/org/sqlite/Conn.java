/*
 * Stand-in for org.sqlite.Conn of the maker's patched SQLite driver, not the real thing: a
 * connection of the real sqlite-jdbc whose dormerex_enableDiagnosticLogging passes the driver's
 * update and commit/rollback notifications on to a BoundLogger. Conn.Driver opens these
 * connections for jdbc:sqlite: URLs; stub.NgaJni registers it ahead of org.sqlite.JDBC.
 */
package org.sqlite;

import com.dormerex.nga.misc.BoundLogger;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import org.sqlite.jdbc4.JDBC4Connection;

public class Conn extends JDBC4Connection {
    public Conn(String url, String fileName, Properties prop) throws SQLException {
        super(url, fileName, prop);
    }

    /** Logs every row change, commit and rollback of this connection */
    public void dormerex_enableDiagnosticLogging(final BoundLogger log) {
        addUpdateListener((type, database, table, rowId) ->
                log.write2Log("sqlite " + type + " " + database + "." + table + " rowid", rowId));
        addCommitListener(new SQLiteCommitListener() {
            @Override
            public void onCommit() {
                log.write2Log("sqlite commit", getUrl());
            }

            @Override
            public void onRollback() {
                log.write2Log("sqlite rollback", getUrl());
            }
        });
    }

    /** The driver that opens Conn connections for jdbc:sqlite: URLs */
    public static class Driver implements java.sql.Driver {
        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            if (!acceptsURL(url))
                return null;
            url = url.trim();
            return new Conn(url, url.substring(JDBC.PREFIX.length()), info);
        }

        @Override
        public boolean acceptsURL(String url) {
            return url != null && url.toLowerCase().startsWith(JDBC.PREFIX);
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
            return SQLiteConfig.getDriverPropertyInfo();
        }

        @Override
        public int getMajorVersion() {
            return 1;
        }

        @Override
        public int getMinorVersion() {
            return 0;
        }

        @Override
        public boolean jdbcCompliant() {
            return false;
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException();
        }
    }
}
