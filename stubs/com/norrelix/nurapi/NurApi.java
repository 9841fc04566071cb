// Stand-in for the RFID reader SDK: the reader itself, with a simulated field of tags
// and a trigger that tests drive in place of the hardware.
package com.norrelix.nurapi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class NurApi {
    private static final long ROUND_MS = 50;

    private final NurTagStorage storage = new NurTagStorage();
    // Tags in the reader's field: upper-case EPC hex -> RSSI in dBm (insertion order kept).
    private final Map<String, Integer> tagsInRange = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Object streamLock = new Object();
    private Thread streamThread; // guarded by streamLock
    private volatile NurApiListener listener;
    private volatile boolean connected;

    public void setListener(NurApiListener l) {
        listener = l;
    }

    public boolean isConnected() {
        return connected;
    }

    public NurTagStorage getStorage() {
        return storage;
    }

    public void clearIdBuffer() {
        storage.clear();
    }

    public void startInventoryStream() {
        requireConnected();
        synchronized (streamLock) {
            if (streamThread != null) {
                return;
            }
            streamThread = new Thread(this::runStream, "NurApi-inventory");
            streamThread.setDaemon(true);
            streamThread.start();
        }
    }

    public boolean isInventoryStreamRunning() {
        synchronized (streamLock) {
            return streamThread != null;
        }
    }

    public void stopInventoryStream() {
        Thread thread;
        synchronized (streamLock) {
            thread = streamThread;
            streamThread = null;
            streamLock.notifyAll();
        }
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public NurRespTraceTag traceTagByEpc(byte[] epc) {
        requireConnected();
        StringBuilder hex = new StringBuilder();
        for (byte b : epc) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        Integer rssi = tagsInRange.get(hex.toString());
        NurRespTraceTag resp = new NurRespTraceTag();
        resp.found = rssi != null;
        resp.rssi = rssi != null ? rssi : -127;
        resp.scaledRssi = rssi != null ? scaleRssi(rssi) : 0;
        return resp;
    }

    // Called by NurApiAutoConnectTransport.
    public void connect() {
        connected = true;
        NurApiListener l = listener;
        if (l != null) {
            l.connectedEvent();
        }
    }

    public void disconnect() {
        stopInventoryStream();
        connected = false;
        NurApiListener l = listener;
        if (l != null) {
            l.disconnectedEvent();
        }
    }

    // Hardware side, for tests: tags entering and leaving the field, and the trigger.

    public void putTagInRange(String epcHex, int rssi) {
        tagsInRange.put(epcHex.toUpperCase(Locale.ROOT), rssi);
    }

    public void takeTagOutOfRange(String epcHex) {
        tagsInRange.remove(epcHex.toUpperCase(Locale.ROOT));
    }

    public void pressTrigger() {
        NurApiListener l = listener;
        if (l != null) {
            l.IOChangeEvent(new NurEventIOChange(100, 1));
        }
    }

    public void releaseTrigger() {
        NurApiListener l = listener;
        if (l != null) {
            l.IOChangeEvent(new NurEventIOChange(100, 0));
        }
    }

    private void runStream() {
        Thread me = Thread.currentThread();
        while (true) {
            synchronized (streamLock) {
                if (streamThread != me) {
                    return;
                }
            }
            int added = inventoryRound();
            NurApiListener l = listener;
            if (added > 0 && l != null) {
                l.inventoryStreamEvent(new NurEventInventory(added, false));
            }
            synchronized (streamLock) {
                if (streamThread != me) {
                    return;
                }
                try {
                    streamLock.wait(ROUND_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private int inventoryRound() {
        Map<String, Integer> seen;
        synchronized (tagsInRange) {
            seen = new LinkedHashMap<>(tagsInRange);
        }
        int added = 0;
        for (Map.Entry<String, Integer> tag : seen.entrySet()) {
            if (storage.findByEpc(tag.getKey()) == null) {
                int rssi = tag.getValue();
                storage.add(new NurTag(tag.getKey(), rssi, scaleRssi(rssi)));
                added++;
            }
        }
        return added;
    }

    private static int scaleRssi(int rssi) {
        return Math.max(0, Math.min(100, (rssi + 90) * 100 / 60));
    }

    private void requireConnected() {
        if (!connected) {
            throw new IllegalStateException("Reader not connected");
        }
    }
}
