// Stand-in for the RFID reader SDK: one tag seen by an inventory.
package com.norrelix.nurapi;

import java.util.Locale;

public class NurTag {
    private final String epc;
    private final int rssi;
    private final int scaledRssi;

    public NurTag(String epcHex, int rssi, int scaledRssi) {
        this.epc = epcHex.toUpperCase(Locale.ROOT);
        this.rssi = rssi;
        this.scaledRssi = scaledRssi;
    }

    public String getEpcString() {
        return epc;
    }

    public int getScaledRssi() {
        return scaledRssi;
    }

    @Override
    public String toString() {
        return "NurTag{epc=" + epc + ", rssi=" + rssi + "}";
    }
}
