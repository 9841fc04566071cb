// Stand-in for the RFID reader SDK: one inventory stream report.
package com.norrelix.nurapi;

public class NurEventInventory {
    public int tagsAdded;
    public boolean stopped;

    public NurEventInventory(int tagsAdded, boolean stopped) {
        this.tagsAdded = tagsAdded;
        this.stopped = stopped;
    }
}
