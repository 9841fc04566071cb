/*
 * Shows the tags the handheld RFID reader collects while its trigger is held. onCreate sets up a
 * RecyclerView over the tags list and registers mNurApiListener on the reader API shared through
 * MainActivity. Trigger IO events go through HandleIOEvent to StartInventory or StopInventory.
 * Those two methods share the inventoryActive flag with inventoryStreamEvent, so a stream that
 * ends by itself is restarted only while the trigger is down. Each stream event that adds tags
 * calls refreshTagList, which rebuilds the list from the reader's tag storage on the UI thread.
 */
package com.alletro.go.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletro.go.R;
import com.alletro.go.adapter.NurTagAdapter;
import com.norrelix.nurapi.NurApi;
import com.norrelix.nurapi.NurApiListener;
import com.norrelix.nurapi.NurEventAutotune;
import com.norrelix.nurapi.NurEventClientInfo;
import com.norrelix.nurapi.NurEventDeviceInfo;
import com.norrelix.nurapi.NurEventEpcEnum;
import com.norrelix.nurapi.NurEventFrequencyHop;
import com.norrelix.nurapi.NurEventIOChange;
import com.norrelix.nurapi.NurEventInventory;
import com.norrelix.nurapi.NurEventNxpAlarm;
import com.norrelix.nurapi.NurEventProgrammingProgress;
import com.norrelix.nurapi.NurEventTagTrackingChange;
import com.norrelix.nurapi.NurEventTagTrackingData;
import com.norrelix.nurapi.NurEventTraceTag;
import com.norrelix.nurapi.NurEventTriggeredRead;
import com.norrelix.nurapi.NurTag;
import com.norrelix.nurapi.NurTagStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Area scan. While the trigger is held the reader runs an inventory stream, and every tag it has
 * read is listed with its EPC as text and a signal icon. Releasing the trigger stops the stream;
 * the list stays until the next press.
 */
public class AreaScanActivity extends AppCompatActivity {

    private final String TAG = "Capture:AreaScanActivity";
    private Toolbar toolbar;
    private NurApi mApi;
    /**
     * True from a successful stream start until the trigger is released; inventoryStreamEvent
     * reads it to decide whether a stopped stream is started again.
     */
    private boolean inventoryActive;
    /**
     * This is the same list object the adapter draws, and only refreshTagList changes it, always
     * inside a Runnable posted to the UI thread.
     */
    private List<NurTag> tags = new ArrayList<>();
    private NurTagAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_scan);

        toolbar = (Toolbar) findViewById(R.id.inner_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Area Scan");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.areaScanRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this list; refreshTagList refills it in place.
        mAdapter = new NurTagAdapter(this, tags);
        recyclerView.setAdapter(mAdapter);

        // GetApi returns the reader created in MainActivity.onCreate, so that screen must have
        // been created earlier in this process or mApi is null here.
        mApi = MainActivity.GetApi();
        mApi.setListener(mNurApiListener);
    }

    /**
     * Copies the reader's tag storage into the list on the UI thread.
     */
    private void refreshTagList() {
        // The listener callbacks that call this may not run on the UI thread, so clearing,
        // refilling and notifyDataSetChanged all happen inside one posted Runnable, on the thread
        // the RecyclerView reads from.
        runOnUiThread(new Runnable() {
            public void run() {
                tags.clear();
                // Every storage entry is copied in index order; for example, three stored tags
                // give three rows in storage order.
                NurTagStorage tagStorage = mApi.getStorage();
                for (int i = 0; i < tagStorage.size(); i++) {
                    tags.add(tagStorage.get(i));
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void StartInventory() {
        // This guard keeps a second press event from clearing the buffer and restarting a scan
        // that is already running.
        if (inventoryActive)
            return;
        try {
            // The buffer is cleared before the refresh, so the list drawn at the start of a press
            // is built from the storage as it is after the clear.
            mApi.clearIdBuffer();
            refreshTagList();
            mApi.startInventoryStream();
            // The flag is set only after startInventoryStream returns; if that call throws, the
            // flag stays false and the next press tries again.
            inventoryActive = true;
        } catch (Exception ex) {
            Log.e(TAG, "startInventory: " + ex.getMessage());
        }
    }

    private void StopInventory() {
        try {
            // The flag is cleared before stopping, so the stopped-stream event, which can follow
            // at once, does not restart the stream; it stays false even if the stop call throws.
            inventoryActive = false;
            // stopInventoryStream is called only for a running stream, so a release that follows a
            // failed start makes no stop call.
            if (mApi.isInventoryStreamRunning())
                mApi.stopInventoryStream();
        } catch (Exception ex) {
            Log.e(TAG, "stopInventory: " + ex.getMessage());
        }
    }

    private void HandleIOEvent(NurEventIOChange event) {
        // Trigger button: pressed starts the inventory, released stops it
        if (event.source == 100) {
            // Only direction 1 starts the scan; any other value from this source stops it.
            if (event.direction == 1)
                StartInventory();
            else
                StopInventory();
        }
    }

    /**
     * Only inventoryStreamEvent and IOChangeEvent do any work; every other callback is empty, so
     * those events are ignored on this screen.
     */
    private NurApiListener mNurApiListener = new NurApiListener() {
        public void triggeredReadEvent(NurEventTriggeredRead event) {
        }

        public void traceTagEvent(NurEventTraceTag event) {
        }

        public void programmingProgressEvent(NurEventProgrammingProgress event) {
        }

        public void nxpEasAlarmEvent(NurEventNxpAlarm event) {
        }

        public void logEvent(int level, String txt) {
        }

        // A stream that stops while the trigger is still held is started again.
        public void inventoryStreamEvent(NurEventInventory event) {
            // A stop that comes after StopInventory has cleared the flag leaves the stream
            // stopped.
            if (event.stopped) {
                if (inventoryActive) {
                    mApi.startInventoryStream();
                }
            } else if (event.tagsAdded > 0) {
                // An event with tagsAdded at 0 leaves the list as it is, so rounds that add
                // nothing cause no redraw.
                refreshTagList();
            }
        }

        public void inventoryExtendedStreamEvent(NurEventInventory event) {
        }

        public void frequencyHopEvent(NurEventFrequencyHop event) {
        }

        public void epcEnumEvent(NurEventEpcEnum event) {
        }

        public void disconnectedEvent() {
        }

        public void deviceSearchEvent(NurEventDeviceInfo event) {
        }

        public void debugMessageEvent(String event) {
        }

        public void connectedEvent() {
        }

        public void clientDisconnectedEvent(NurEventClientInfo event) {
        }

        public void clientConnectedEvent(NurEventClientInfo event) {
        }

        public void bootEvent(String event) {
        }

        public void IOChangeEvent(NurEventIOChange event) {
            // This is the only path into StartInventory and StopInventory.
            HandleIOEvent(event);
        }

        public void autotuneEvent(NurEventAutotune event) {
        }

        public void tagTrackingScanEvent(NurEventTagTrackingData event) {
        }

        public void tagTrackingChangeEvent(NurEventTagTrackingChange event) {
        }
    };
}
