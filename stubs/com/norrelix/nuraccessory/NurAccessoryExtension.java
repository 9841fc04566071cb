// Stand-in for the RFID reader SDK: the handheld's barcode imager and beeper,
// with a barcode that tests hold before the imager in place of the hardware.
package com.norrelix.nuraccessory;

import com.norrelix.nurapi.NurApi;

public class NurAccessoryExtension {
    public static final int STATUS_OK = 0;
    public static final int STATUS_CANCELLED = 13;
    public static final int STATUS_TIMEOUT = 32;

    private static final class PendingRead {
        boolean cancelled;
    }

    private final NurApi api;
    private final Object lock = new Object();
    private String heldBarcode; // guarded by lock
    private PendingRead pendingRead; // guarded by lock
    private volatile AccessoryBarcodeResultListener listener;

    public NurAccessoryExtension(NurApi api) {
        this.api = api;
    }

    public void registerBarcodeResultListener(AccessoryBarcodeResultListener l) {
        listener = l;
    }

    // The imager's aiming light: nothing to do in the stand-in.
    public void imagerAIM(boolean on) {
    }

    public void readBarcodeAsync(int timeoutMs) {
        if (!api.isConnected()) {
            throw new IllegalStateException("Reader not connected");
        }
        PendingRead read = new PendingRead();
        synchronized (lock) {
            cancelPendingRead();
            pendingRead = read;
        }
        Thread thread = new Thread(() -> runRead(read, timeoutMs), "NurAccessory-barcode");
        thread.setDaemon(true);
        thread.start();
    }

    public void cancelBarcodeAsync() {
        synchronized (lock) {
            cancelPendingRead();
        }
    }

    // The handheld's beeper: nothing to do in the stand-in.
    public void beepAsync(int durationMs) {
    }

    // Hardware side, for tests: put a barcode before the imager (null takes it away).
    public void holdBarcode(String code) {
        synchronized (lock) {
            heldBarcode = code;
            lock.notifyAll();
        }
    }

    private void cancelPendingRead() {
        if (pendingRead != null) {
            pendingRead.cancelled = true;
            pendingRead = null;
            lock.notifyAll();
        }
    }

    private void runRead(PendingRead read, int timeoutMs) {
        AccessoryBarcodeResult result;
        synchronized (lock) {
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            long left = timeoutMs * 1_000_000L;
            while (!read.cancelled && heldBarcode == null && left > 0) {
                try {
                    lock.wait(left / 1_000_000L, (int) (left % 1_000_000L));
                } catch (InterruptedException e) {
                    read.cancelled = true;
                }
                left = deadline - System.nanoTime();
            }
            if (read.cancelled) {
                result = new AccessoryBarcodeResult(STATUS_CANCELLED, "");
            } else if (heldBarcode != null) {
                result = new AccessoryBarcodeResult(STATUS_OK, heldBarcode);
            } else {
                result = new AccessoryBarcodeResult(STATUS_TIMEOUT, "");
            }
            if (pendingRead == read) {
                pendingRead = null;
            }
        }
        AccessoryBarcodeResultListener l = listener;
        if (l != null) {
            l.onBarcodeResult(result);
        }
    }
}
