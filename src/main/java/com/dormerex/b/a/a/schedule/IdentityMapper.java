/*
 * Returns each value unchanged, the pass-through IntConverter.
 */
package com.dormerex.b.a.a.schedule;

import com.dormerex.device.protocol.IntConverter;

public class IdentityMapper implements IntConverter {
    @Override
    public int transform(int value) {
        return value;
    }
}
