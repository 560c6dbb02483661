package com.dormerex.nga;

/** Key code number. */
public class KeyCode
{
    /** The code number. */
    public final int code;

    /** Create a key code having the given code number. */
    public KeyCode(int code)
    {
        this.code = code;
    }

    /**
     * Equal exactly when the code numbers match, so key codes work as map keys.
     */
    @Override
    public boolean equals(Object other)
    {
        return other instanceof KeyCode && ((KeyCode)other).code == this.code;
    }

    @Override
    public int hashCode()
    {
        // The code itself is the hash, consistent with equals.
        return code;
    }

    @Override
    public String toString()
    {
        return Integer.toString(code);
    }
}
