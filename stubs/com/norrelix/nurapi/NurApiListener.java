// Stand-in for the RFID reader SDK: the callbacks the reader delivers to the app.
package com.norrelix.nurapi;

public interface NurApiListener {
    void triggeredReadEvent(NurEventTriggeredRead event);

    void traceTagEvent(NurEventTraceTag event);

    void programmingProgressEvent(NurEventProgrammingProgress event);

    void nxpEasAlarmEvent(NurEventNxpAlarm event);

    void logEvent(int level, String txt);

    void inventoryStreamEvent(NurEventInventory event);

    void inventoryExtendedStreamEvent(NurEventInventory event);

    void frequencyHopEvent(NurEventFrequencyHop event);

    void epcEnumEvent(NurEventEpcEnum event);

    void disconnectedEvent();

    void deviceSearchEvent(NurEventDeviceInfo event);

    void debugMessageEvent(String message);

    void connectedEvent();

    void clientDisconnectedEvent(NurEventClientInfo event);

    void clientConnectedEvent(NurEventClientInfo event);

    void bootEvent(String message);

    void IOChangeEvent(NurEventIOChange event);

    void autotuneEvent(NurEventAutotune event);

    void tagTrackingScanEvent(NurEventTagTrackingData event);

    void tagTrackingChangeEvent(NurEventTagTrackingChange event);
}
