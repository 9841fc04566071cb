// Stand-in for the RFID reader SDK: an I/O change, e.g. the handheld's trigger.
package com.norrelix.nurapi;

public class NurEventIOChange {
    public int source;
    public int direction;

    public NurEventIOChange(int source, int direction) {
        this.source = source;
        this.direction = direction;
    }
}
