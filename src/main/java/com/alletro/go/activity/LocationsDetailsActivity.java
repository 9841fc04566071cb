/*
 * Shows the tags recorded for one location and marks missing ones as found while an RFID reader
 * scans. onCreate loads the location's tags over REST into tagMap, keyed by the hex form of each
 * id so that the EPC strings from the reader can look them up. refreshTagList copies the map into
 * the list the adapter shows. A soft-trigger press starts an inventory stream and a release stops
 * it. During the stream, each reported EPC that maps to a MISSING tag is set ACTIVE locally and
 * queued in missingTagsNowFound, and on stop every queued id is sent to the server as ACTIVE. View
 * changes made from reader callbacks go through runOnUiThread.
 */
package com.alletro.go.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletro.go.R;
import com.alletro.go.adapter.TagSummaryListAdapter;
import com.alletro.go.data.dto.TagData;
import com.alletro.go.data.model.TagModel;
import com.alletro.go.event.ListItemClickEventListener;
import com.alletro.go.services.TagRESTService;
import com.norrelix.nuraccessory.NurAccessoryExtension;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LocationsDetailsActivity extends AppCompatActivity {

    /**
     * Read from the launching intent's "locationId" extra and used as the toolbar title, the
     * location label and the REST query key.
     */
    private String locationId;
    /**
     * Read in onCreate from "captureSharedPreferences", the same file LoginActivity writes, and
     * null if that key was never stored.
     */
    private String serviceHost;
    private String accessToken;
    private final String TAG = "Capture:LocationsDetailsActivity";
    private NurApi mApi;
    /**
     * True from a successful StartInventory until the next StopInventory; inventoryStreamEvent
     * restarts a stopped stream only while this is true.
     */
    private boolean inventoryActive;
    private ProgressBar progressBar;
    /**
     * Static, so it is shared by every instance of this activity and built only when null; the
     * base URL read at the first build is kept for the life of the process.
     */
    public static Retrofit retrofit = null;
    private Toolbar toolbar;
    private NurAccessoryExtension mAccessoryApi;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Keyed by asciiToHex(id) so reader EPC strings can be looked up directly; values are the same
     * TagModel objects shown in results, so setStatus on them changes what the list displays.
     */
    private Map<String, TagModel> tagMap = new HashMap<>();
    /**
     * The adapter holds this very list, so refreshTagList refills it in place rather than
     * assigning a new one.
     */
    private List<TagModel> results = new ArrayList<TagModel>();
    /**
     * Holds ids, decoded back to the server's form, of tags that were MISSING and have now been
     * scanned. Each id is added once because the tag's status is switched to ACTIVE at the same
     * moment.
     */
    private List<String> missingTagsNowFound = new ArrayList<>();
    private TextView missingTagCount;

    private TagSummaryListAdapter mAdapter;
    AnimationDrawable scanAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations_details);
        // Throws if the intent carries no extras, so callers must pass a "locationId".
        locationId = getIntent().getExtras().getString("locationId");
        toolbar = (Toolbar)findViewById(R.id.inner_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Location: " + locationId );
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        SharedPreferences sharedPreferences = this.getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
        serviceHost = sharedPreferences.getString("serviceHost", null);
        accessToken = sharedPreferences.getString("accessToken", null);

        TextView ldLocation = (TextView) findViewById(R.id.ld_location);
        TextView ldZone = (TextView) findViewById(R.id.ld_zone);
        final TextView totalTag = (TextView) findViewById(R.id.ld_totalTags);

        missingTagCount = (TextView) findViewById(R.id.ld_missingTags);
        ImageView scannerImage = (ImageView) findViewById(R.id.scannerImage);
        scannerImage.setBackgroundResource(R.drawable.signal_disabled);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.ldRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        mAdapter = new TagSummaryListAdapter(this, results);
        recyclerView.setAdapter(mAdapter);

        // A tap or long press on a row opens TagDetailsActivity for the EPC text shown in that
        // row's tl_epc view.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new ListItemClickEventListener() {
            @Override
            public void clickPosition(View view, int position) {
                // Get tag id of clicked item
                Bundle bundle = new Bundle();

                TextView tId = (TextView) view.findViewById(R.id.tl_epc);
                String tagId = tId.getText().toString();

                bundle.putString("tagId", tagId);

                Intent next = new Intent(LocationsDetailsActivity.this, TagDetailsActivity.class);
                next.putExtras(bundle);
                startActivity(next);
            }
        }));


        // Setup Retrofit
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(serviceHost)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        ldLocation.setText(locationId);

        // The list is emptied before the async load and stays empty until the response arrives.
        this.results.clear();

        TagRESTService tagService = retrofit.create(TagRESTService.class);
        // The callback runs later, after onCreate has returned, so the totals and list are filled
        // in only then.
        Call<List<TagModel>> call = tagService.findTagsByLocation("Bearer " + accessToken, locationId);
        call.enqueue(new Callback<List<TagModel>>() {
            @Override
            public void onResponse(Call<List<TagModel>> call, Response<List<TagModel>> response) {
                if (response.code() == 200) {
                    for (TagModel tag : response.body()) {
                        // Keys by the hex form: an id "AB" becomes "4142" ('A' is 0x41, 'B' is
                        // 0x42). A duplicate id keeps only the last TagModel.
                        tagMap.put(asciiToHex(tag.getId()), tag);
                    }
                    // Counts distinct keys, so duplicate ids count once.
                    totalTag.setText("" + tagMap.size());
                    refreshTagList();
                } else {
                    Log.d(TAG, "Response Code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<TagModel>> call, Throwable t) {
                Log.e(TAG, "Failed: " + t.getMessage());
            }
        });

        mApi = MainActivity.GetApi();
        mAccessoryApi = MainActivity.GetNurAccessory();
        // From here on, reader events for this screen arrive in mNurApiListener.
        mApi.setListener(mNurApiListener);
    }

    /**
     * Compares without regard to case, so "missing" and "Missing" both count.
     */
    public int getMissingTagCount(List<TagModel> tags) {
        int count = 0;
        for (TagModel tag: tags) {
            if (tag.getStatus().equalsIgnoreCase("MISSING")) {
                count++;
            }
        }
        return count;
    }

    private void updateUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Counts from results, which refreshTagList has just rebuilt.
                missingTagCount.setText("" + getMissingTagCount(results));
            }
        });
    }

    /**
     * Rebuilds results from the map's values in HashMap iteration order, then redraws the adapter
     * and the missing count.
     */
    public void refreshTagList() {
        runOnUiThread(new Runnable() {
            public void run() {
                results.clear();
                results.addAll(tagMap.values());
                mAdapter.notifyDataSetChanged();
                updateUI();
            }
        });
    }

    /**
     * Only inventoryStreamEvent and IOChangeEvent act; the other callbacks are required by the
     * interface and do nothing.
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

        public void inventoryStreamEvent(NurEventInventory event) {
            try {
                // A stream that stops while inventoryActive is still true is restarted, so
                // scanning runs until StopInventory clears the flag.
                if (event.stopped) {
                    if (inventoryActive) {
                        mApi.startInventoryStream();
                    }
                } else if (event.tagsAdded > 0) {
                    // The storage holds every tag seen since the last clear, so each event walks
                    // all of them again; tags already found are passed over by the MISSING check.
                    NurTagStorage tagStorage = mApi.getStorage();
                    for (int i = 0; i < tagStorage.size(); i++) {
                        NurTag tag = tagStorage.get(i);
                        Log.i(TAG, tag.toString());
                        // Update Tag Details
                        if (tagMap.containsKey(tag.getEpcString())) {
                            // Only tags of this location still marked MISSING are handled. Their
                            // status is set to ACTIVE below, so a tag seen again on later events
                            // is not queued twice.
                            if (tagMap.get(tag.getEpcString()).getStatus().equalsIgnoreCase("MISSING")) {

                                // Tag was missing. Found now.
                                missingTagsNowFound.add(hexToAscii(tag.getEpcString()));

                                // Update the object in the Map.
                                tagMap.get(tag.getEpcString()).setStatus("ACTIVE");

                                // A failed beep is ignored, so the found tag stays recorded.
                                try {
                                    // Beep 100 mS when a missing tag is found
                                    mAccessoryApi.beepAsync(100);
                                } catch (Exception ex) {
                                    // no accessory module found
                                }

                            }
                        }
                        // Update useable list
                        refreshTagList();
                    }
                }
            } catch (Exception ex) {
                // Any exception, including one from hexToAscii on an odd-length EPC, ends this
                // event's loop; tags not yet walked are reached again on the next event.
                Log.e(TAG, "mNurAPIListener: " + ex.getMessage());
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
            // Trigger presses and releases are routed here to start or stop scanning.
            HandleIOEvent(event);
        }

        public void autotuneEvent(NurEventAutotune event) {
        }

        public void tagTrackingScanEvent(NurEventTagTrackingData event) {
        }

        public void tagTrackingChangeEvent(NurEventTagTrackingChange event) {
        }
    };

    /**
     * Reader event paths call this, so the view changes run through runOnUiThread. True shows the
     * running animation and "ACTIVE"; false shows the disabled icon and "NOT ACTIVE".
     */
    private void updateImage(final boolean isStartInventory) {

        runOnUiThread(new Runnable() {
            public void run() {
                if (isStartInventory) {
                    ImageView image = (ImageView) findViewById(R.id.scannerImage);
                    image.setBackgroundResource(R.drawable.scanner_animation);
                    // The background set from scanner_animation is cast to AnimationDrawable and
                    // kept in scanAnimation after it starts.
                    scanAnimation = (AnimationDrawable) image.getBackground();
                    scanAnimation.start();
                    TextView statusText = (TextView) findViewById(R.id.scanStatus);
                    statusText.setText("ACTIVE");
                } else {
                    ImageView image = (ImageView) findViewById(R.id.scannerImage);
                    image.setBackgroundResource(R.drawable.signal_disabled);
                    TextView statusText = (TextView) findViewById(R.id.scanStatus);
                    statusText.setText("NOT ACTIVE");
                }
            }
        });
    }

    /**
     * Does nothing unless at least one missing tag was seen. Each one is sent as ACTIVE. Entries
     * are kept after sending, so they are sent and logged again on the next stop.
     */
    public void updateMissingTagStatus() {

        Log.i(TAG, "updateMissingTagStatus");

        // If we have missing Tags that are now found, log them.
        if (missingTagsNowFound.size() > 0) {
            showProgress();

            if (retrofit == null) {
                retrofit = new Retrofit.Builder()
                        .baseUrl(serviceHost)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
            }

            TagRESTService tagService = retrofit.create(TagRESTService.class);
            // One request per queued id; the callbacks only log the result.
            for (String tagId : missingTagsNowFound) {
                TagData tagData = new TagData();
                // This is the decoded form, matching the id the server returned from
                // findTagsByLocation.
                tagData.setId(tagId);
                tagData.setStatus("ACTIVE");
                tagService.updateTag("Bearer " + accessToken, tagData).enqueue(new Callback<TagModel>() {
                    @Override
                    public void onResponse(Call<TagModel> call, Response<TagModel> response) {
                        Log.d(TAG, "Update Tag Status: " + response.code());
                    }

                    @Override
                    public void onFailure(Call<TagModel> call, Throwable t) {
                        Log.e(TAG, "Update Tag Status: " + t.getMessage());
                    }
                });
            }

            Log.i(TAG, "Missing Tags: " + missingTagsNowFound.toString());
            // Runs as soon as the requests are queued, without waiting for their answers.
            hideProgress();
        }
    }

    /**
     * Repeated presses are ignored while active. The flag is set only after the stream starts, so
     * a failed start leaves it false, puts the inactive image back, and can be retried.
     */
    private void StartInventory() {
        Log.d(TAG, "Start INV");

        if (inventoryActive)
            return;
        try {
            updateImage(true);
            mApi.clearIdBuffer();
            mApi.startInventoryStream();
            inventoryActive = true;
        } catch (Exception ex) {
            updateImage(false);
            Log.e(TAG, "startInventory: " + ex.getMessage());
        }
    }

    /**
     * Stops the stream only if it is running. It then clears the flag so inventoryStreamEvent does
     * not restart it, and empties the tag storage so the next scan walks only newly seen tags.
     * Last, it sends the queued found tags.
     */
    private void StopInventory() {
        Log.d(TAG, "Stop INV");
        try {
            if (mApi.isInventoryStreamRunning())
                mApi.stopInventoryStream();

            inventoryActive = false;
            NurTagStorage tagStorage = mApi.getStorage();
            tagStorage.clear();

            updateImage(false);

            // Now That we have Stopped, update any "New" Tags
            updateMissingTagStatus();

        } catch (Exception ex) {
            Log.e(TAG, "stopInventory: " + ex.getMessage());
        }
    }

    /**
     * Only source 100 is handled: direction 1 starts scanning and any other direction stops it.
     * Exceptions are dropped.
     */
    private void HandleIOEvent(NurEventIOChange event) {
        try {
            switch (event.source) {
                // Soft trigger
                case 100:
                    if (event.direction == 1)
                        StartInventory();
                    else
                        StopInventory();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each char becomes its code in uppercase hex with no padding, so "AB" gives "4142".
     */
    private String asciiToHex(String asciiValue) {
        char[] chars = asciiValue.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (char aChar : chars) {
            hex.append(Integer.toHexString(aChar).toUpperCase());
        }
        return hex.toString();
    }

    /**
     * Reads two hex digits at a time, so "4142" gives "AB"; an odd length makes substring throw.
     */
    private static String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");

        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }


    /**
     * Each call replaces the previous bar with a new 100x100 px one and blocks all touches on the
     * window until hideProgress runs.
     */
    public void showProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.mainContent);
                if (progressBar != null) {
                    rl.removeView(progressBar);
                }
                progressBar = new ProgressBar(LocationsDetailsActivity.this, null, android.R.attr.progressBarStyleLarge);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,100);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                rl.addView(progressBar, params);
                progressBar.setVisibility(View.VISIBLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            }
        });
    }

    /**
     * Uses the bar created by showProgress, which must have run first; both go through
     * runOnUiThread in call order.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
    }

    // Inner Class used for RecyclerView Click Event
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ListItemClickEventListener clicklistener;

        /**
         * A tap fires clickPosition from onInterceptTouchEvent, and a long press fires it from
         * onLongPress.
         */
        public RecyclerTouchListener(Context context, final RecyclerView recycleView, ListItemClickEventListener clicklistener){

            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report the tap's up event,
                    // which triggers the click in onInterceptTouchEvent.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());

                    if(child!=null && clicklistener!=null){
                        clicklistener.clickPosition(child,  recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if(child!=null && clicklistener!=null && gestureDetector.onTouchEvent(e)){
                clicklistener.clickPosition(child, rv.getChildAdapterPosition(child));
            }
            // Returning false leaves the touch to the RecyclerView, so scrolling still works.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

}
