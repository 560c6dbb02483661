package com.dormerex.nga;

/** Thrown when closing a SQLite connection fails. */
public class SQLiteCloseException extends RuntimeException
{
    /**
     * Fixed message with no cause attached.
     */
    public SQLiteCloseException()
    {
        super("Error closing SQLite connection!");
    }
}
