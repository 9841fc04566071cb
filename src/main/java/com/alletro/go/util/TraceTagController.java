package com.alletro.go.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norrelix.nurapi.NurApi;
import com.norrelix.nurapi.NurEventIOChange;
import com.norrelix.nurapi.NurRespTraceTag;

/**
 * Traces one tag by its EPC. While tracing, a background thread polls the reader for that EPC
 * and posts each reading to the listener on the main thread. A tag out of range reads -127 dBm
 * with a scaled RSSI of 0. When the reader goes away the trace ends and readerDisconnected is
 * posted.
 */
public class TraceTagController {

    private final String TAG = "Capture:TraceTagController";
    private static final int POLL_INTERVAL_MS = 100;

    private final NurApi mApi;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TraceTagListener mListener;
    private volatile boolean mTracing = false;

    public interface TraceTagListener {
        void traceTagEvent(TracedTagInfo data);

        void readerConnected();

        void readerDisconnected();

        void IOChangeEvent(NurEventIOChange event);
    }

    public static class TracedTagInfo {
        public int rssi;
        public int scaledRssi;
    }

    public TraceTagController(NurApi api) {
        mApi = api;
    }

    public void setListener(TraceTagListener listener) {
        mListener = listener;
    }

    public boolean isTracingTag() {
        return mTracing;
    }

    /**
     * Answers false, and starts nothing, when epcHex is not an even number of hex digits.
     */
    public boolean startTagTrace(String epcHex) {
        final byte[] epc = hexToBytes(epcHex);
        if (epc == null) {
            return false;
        }
        mTracing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                traceLoop(epc);
            }
        }, TAG).start();
        return true;
    }

    public void stopTagTrace() {
        mTracing = false;
    }

    private void traceLoop(byte[] epc) {
        while (mTracing) {
            final TracedTagInfo info = new TracedTagInfo();
            try {
                NurRespTraceTag resp = mApi.traceTagByEpc(epc);
                info.rssi = resp.found ? resp.rssi : -127;
                info.scaledRssi = resp.found ? resp.scaledRssi : 0;
            } catch (Exception ex) {
                Log.e(TAG, "Reader gone: " + ex.getMessage());
                mTracing = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.readerDisconnected();
                        }
                    }
                });
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A reading that arrives after stopTagTrace is dropped.
                    if (mTracing && mListener != null) {
                        mListener.traceTagEvent(info);
                    }
                }
            });
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // "4142" gives {0x41, 0x42}; an empty, odd-length or non-hex string gives null.
    private static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() == 0 || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) (high * 16 + low);
        }
        return bytes;
    }
}
