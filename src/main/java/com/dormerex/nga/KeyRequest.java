/*
 * Mutable holder that ties a key token to its owner, item id and flag bits; key and flags can be
 * changed after construction.
 */
package com.dormerex.nga;

import com.dormerex.code.Token;

public class KeyRequest {

    public Token key;
    public final int itemId;
    public final KeyCode owner;
    public int flags;


    public KeyRequest(Token key, KeyCode owner, int itemId, int flags) {
        this.key = key;
        this.itemId = itemId;
        this.owner = owner;
        this.flags = flags;
    }

}
