package com.dormerex.nga;

import com.dormerex.code.Token;

public class KeyRequest {

    public Token key;
    public final int slot;
    public final KeyCode owner;
    public int flags;


    public KeyRequest(Token key, KeyCode owner, int slot, int flags) {
        this.key = key;
        this.slot = slot;
        this.owner = owner;
        this.flags = flags;
    }

}
