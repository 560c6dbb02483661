package com.dormerex.nga;

import java.io.File;

import proguard.annotation.Keep;

/** A file of records, accessed through a native library.
 *  <p> An iterator interface is provided for enumerating the records. */
public class RecoverableAppendFile
{
    @Keep
    private long native_pointer;

    public RecoverableAppendFile(File f, byte[] migration)
    {
        // Native code allocates the state from the file's path string.
        this.native_pointer = init_native(f.getPath(), migration);
    }

    @Override
    public void finalize() throws Throwable
    {
        // Release is skipped when initialisation returned 0.
        if( this.native_pointer != 0 )
        {
            native_finalize();
        }
        super.finalize();
    }

    /** Resets the record iterator. */
    public native void resetItr();

    /** Reads the next record. */
    public native byte[] next();

    /** Append the specified record data to the file. */
    public native void addRecord(byte[] data);

    /** Removes all records from the file. */
    public native void clear();

    /** Returns true if there are no records in the file. */
    public native boolean isEmpty();

    private native void native_finalize();

    private native long init_native(String path, byte[] migration);
}
