// Stand-in for the RFID reader SDK: connects the NurApi to the handheld's integrated reader.
package com.norrelix.nurapi;

import android.content.Context;

public class NurApiAutoConnectTransport {
    private final NurApi api;

    public NurApiAutoConnectTransport(Context context, NurApi api) {
        this.api = api;
    }

    // The integrated reader answers any address.
    public void setAddress(String address) {
        api.connect();
    }
}
