package com.dormerex.nga;

import java.util.HashMap;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMemberNames;

@Keep
@KeepClassMemberNames
public enum EventType
{
    /**
     * Unknown has value 0, so fromValue(0) returns Unknown.
     */
    Unknown(0),
    KeyNotFound(0x10),
    KeyFound(0x11),
    KeyOutPad(0x12),
    DLoadKey(0x13),
    ConfigKey(0x14),
    KeyReady(0x15),
    BadPin(0x16),
    KeyCommFail(0x17),
    WrongKeyPW(0x18),
    KeyLocked(0x19),
    HubReboot(0x35),
    HubSReset(0x36),
    HubHReset(0x37),
    RTCStop(0x38),
    ChipReset(0x39),
    KPadFound(0x40),
    KPadNotFound(0x41),
    PadInput(0x42),
    SWUpdate(0x50),
    MemFull(0x51),
    MemoryOK(0x52),
    Connected(0x53),
    NotConnected(0x54),
    OfflineAutoReset(0x55),
    CachePurged(0x56),
    KeyFilesAddedOrUpdated(0x57),
    KeyFilesRemoved(0x58),
    DiagnosticsUploaded(0x59),
    RTCCorrected(0x5a),
    ServerBusy(0x5b),
    PreSyncSuccess(0x5c),
    PreSyncFailed(0x5d),
    ConfigPropsUpdated(0x5e),
    NetworkCfgChanged(0x5f),
    PinUpdated(0x60),
    AppStart(0x61),
    AppAbnormalTermination(0x62),
    WatchdogRestart(0x63),
    CorruptDatabase(0x64),
    ClockAdjustedForDST(0x65),
    UTCOffsetChanged(0x66),
    AppShutdownInitiated(0x67),
    DisableKey(0x68),
    RebootRequested(0x69),
    USBDriveInserted(0x6a),
    KeyInserted(0x6b),
    CannotProgramKey(0x6c),
    KeyFirmwareUpgradeStarted(0x6d),
    KeyFirmwareUpgradeSuccess(0x6e),
    CacheExpired(0x6f),
    ;

    /**
     * Values must stay distinct; a duplicate would replace the earlier constant in the map.
     */
    private static final HashMap<Integer, EventType> lookup = new HashMap<>(128);

    /**
     * Filled once during class initialisation and only read afterwards.
     */
    static
    {
        for( EventType ty : EventType.values() )
        {
            lookup.put(ty.value, ty);
        }
    }

    public final int value;

    EventType(int n)
    {
        this.value = n;
    }

    /**
     * Returns null, not Unknown, for a code no constant has.
     */
    public static EventType fromValue(int n)
    {
        return lookup.get(n);
    }
}
