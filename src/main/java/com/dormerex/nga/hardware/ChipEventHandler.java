package com.dormerex.nga.hardware;

import proguard.annotation.Keep;

/**
 * This is a callback interface called by native C code.
 */
@Keep
public interface ChipEventHandler
{
    @Keep
    void handleChipEvent(ChipEvent event);
}
