// Stand-in for the RFID reader SDK: the answer to a trace of one tag.
package com.norrelix.nurapi;

public class NurRespTraceTag {
    public boolean found;
    public int rssi;
    public int scaledRssi;
}
