/*
 * Lets the user look up locations by keyword and open one for details. A keyword longer than two
 * characters, typed or filled in from a barcode read by the handheld accessory, runs queryCapture.
 * queryCapture posts the uppercased keyword to a REST service through a shared Retrofit instance
 * and refills the list behind the RecyclerView adapter. The reader's trigger drives the barcode
 * imager through HandleIOEvent. The isAiming and isScanning flags are shared between that handler,
 * the barcode result listener, onStop and onResume. A tap or long press on a row starts
 * LocationsDetailsActivity with that row's location text.
 */
package com.alletro.go.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletro.go.R;
import com.alletro.go.adapter.LocationSummaryAdapter;
import com.alletro.go.data.model.LocationModel;
import com.alletro.go.data.model.LocationSearchData;
import com.alletro.go.event.ListItemClickEventListener;
import com.alletro.go.services.TagRESTService;
import com.norrelix.nuraccessory.AccessoryBarcodeResult;
import com.norrelix.nuraccessory.AccessoryBarcodeResultListener;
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

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LocationSearchActivity extends AppCompatActivity {

    private final String TAG = "Capture:LocationSearchActivity";
    /**
     * The adapter gets this same list instance, so searches clear and refill it in place. The
     * adapter only redraws after notifyDataSetChanged.
     */
    private List<LocationModel> locations = new ArrayList<>();
    private Toolbar toolbar;
    private RecyclerView.LayoutManager layoutManager;
    private LocationSummaryAdapter mAdapter;
    private NurAccessoryExtension mAccessoryApi;
    private NurApi mApi;
    /**
     * isAiming is true while the imager aim is switched on after a trigger press. isScanning is
     * true from readBarcodeAsync until a cancel, release or barcode result clears it.
     */
    private boolean isAiming, isScanning;
    /**
     * Built once, on the first search, from the serviceHost stored at that moment. While it is
     * non-null, later searches reuse it even if the stored host changes.
     */
    public static Retrofit retrofit = null;
    private ProgressBar progressBar;
    /**
     * Holds the most recent search request so the next keystroke can cancel it.
     */
    private Call<List<LocationModel>> searchCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_search);

        toolbar = (Toolbar) findViewById(R.id.inner_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Find Locations");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Set up touch listener on the root view to hide keyboard.
        View v = getWindow().getDecorView().getRootView();
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard(v);
                return false;
            }
        });
        // These come from MainActivity's static getters. onResume repeats the two listener calls
        // below so the listeners are set again each time the activity comes back to the
        // foreground.
        mApi = MainActivity.GetApi();
        mAccessoryApi = MainActivity.GetNurAccessory();

        mApi.setListener(mNurApiListener);
        mAccessoryApi.registerBarcodeResultListener(mResultListener);

        // v is the window's root view, so this lookup searches the whole content hierarchy.
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.lsRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        mAdapter = new LocationSummaryAdapter(this, locations);
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ListItemClickEventListener() {
            @Override
            public void clickPosition(View view, int position) {
                Bundle b = new Bundle();
                // The id passed on is the text shown in the row's li_location view, not a field
                // read from the adapter's model.
                b.putString("locationId", ((TextView) view.findViewById(R.id.li_location)).getText().toString());

                // Start LocationsDetailsActivity
                Intent intent = new Intent(LocationSearchActivity.this, LocationsDetailsActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        }));

        TextView keyword = (TextView) v.findViewById(R.id.lsKeyword);


        keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence keywordValue, int start, int before, int count) {
                String keyword = keywordValue.toString();

                // Searches start from the third character and run again on every later change. For
                // example, "AB" does nothing, "ABC" searches, and "ABCD" searches again, which
                // cancels the "ABC" request.
                if (keyword != null && keyword.length() > 2) {
                    queryCapture(keyword);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        isScanning = false;
        isAiming = false;
    }

    /**
     * Static, so it works with any view. The keyboard is closed for the window that the given view
     * is attached to.
     */
    public static void hideSoftKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Only source 100 is handled. Trace: press (direction 1) turns aim on; release turns aim off
     * and starts a read with argument 5000, setting isScanning. A press during that read cancels
     * it. The following release only clears isScanning and returns, so no new read starts. Any
     * exception from the accessory calls is dropped, and the flags keep whatever values they had
     * when it was thrown.
     */
    private void HandleIOEvent(NurEventIOChange ev) {
        Log.d(TAG, "IOEvent");

        try {
            switch (ev.source) {
                case 100: // trigger
                    if (ev.direction == 1) {
                        if (isScanning) {
                            mAccessoryApi.cancelBarcodeAsync();
                        } else {
                            isAiming = true;
                            mAccessoryApi.imagerAIM(isAiming);
                        }
                    } else {
                        if (isScanning) {
                            isScanning = false;
                            return;
                        }

                        isAiming = false;
                        mAccessoryApi.imagerAIM(isAiming);
                        mAccessoryApi.readBarcodeAsync(5000);
                        isScanning = true;
                    }
                    break;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Stops a running read and switches off the aim so the imager is not left active once the
     * screen is hidden. isScanning is not cleared here; onResume resets it.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        try {
            if (isScanning)
                mAccessoryApi.cancelBarcodeAsync();

            if (isAiming) {
                isAiming = false;
                mAccessoryApi.imagerAIM(isAiming);
            }

        } catch (Exception ex) {
            Log.i(TAG, "Exception Barcode::onStop:" + ex.getMessage());
        }
    }

    /**
     * Sets the reader listeners to this activity again and starts from a clean trigger state, with
     * no aim and no scan.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        mApi.setListener(mNurApiListener);
        mAccessoryApi.registerBarcodeResultListener(mResultListener);
        isScanning = false;
        isAiming = false;
    }

    /**
     * Reads the host, access token and hub id from the private preferences on each call. The list
     * is emptied before the request; rows only reach the adapter in onResponse.
     */
    private void queryCapture(String keyword) {
        showProgress();
        final SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                "captureSharedPreferences", Context.MODE_PRIVATE);

        final String serviceHost = sharedPref.getString("serviceHost", null);
        final String accessToken = sharedPref.getString("accessToken", null);
        final String hubId = sharedPref.getString("hubId", null);

        Log.d(TAG, "Text field greater than 2 chars");
        locations.clear();

        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(serviceHost)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        TagRESTService tagClient = retrofit.create(TagRESTService.class);
        LocationSearchData locationSearchData = new LocationSearchData();
        // Sends the keyword in upper case and always asks for the first page (0) with up to 20
        // records.
        locationSearchData.setKeyword(keyword.toUpperCase());
        locationSearchData.setPage(0);
        locationSearchData.setRecordsPerPage(20);
        locationSearchData.setHubId(hubId);

        // The token is sent with a "Bearer " prefix, for example "Bearer abc" for token "abc".
        Call<List<LocationModel>> call = tagClient.findLocationsByKeyword("Bearer " + accessToken, locationSearchData);
        // A search still under way is cancelled and ends in onFailure, so only the newest
        // keyword's reply fills the list.
        if (searchCall != null) {
            searchCall.cancel();
        }
        searchCall = call;
        // enqueue runs the request off the main thread. Retrofit on Android delivers these
        // callbacks on the main thread, so the adapter can be updated directly in them.
        call.enqueue(new Callback<List<LocationModel>>() {
            @Override
            public void onResponse(Call<List<LocationModel>> call, Response<List<LocationModel>> response) {
                // Only status 200 adds results. Any other code, including other 2xx codes, is just
                // logged and leaves the list empty.
                if (response.code() == 200) {
                    locations.addAll(response.body());
                    mAdapter.notifyDataSetChanged();
                } else {
                    Log.d(TAG, "Response Code: " + response.code());
                }
                hideProgress();
            }

            @Override
            public void onFailure(Call<List<LocationModel>> call, Throwable t) {
                Log.e(TAG, "Failed: " + t.getMessage());
                hideProgress();
            }
        });
    }


    /**
     * Each call replaces the previous ProgressBar in mainContent with a new one, kept in the field.
     * Touches to the window are blocked until hideProgress clears the flag.
     */
    public void showProgress() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout v = (RelativeLayout) findViewById(R.id.mainContent);
                // RelativeLayout.LayoutParams sizes are in pixels, so the bar is 100 by 100
                // pixels, centred in mainContent.
                int progressBarSize = 100;
                // Removing the previous bar keeps repeated searches from stacking spinners in the
                // layout.
                if (progressBar != null) {
                    v.removeView(progressBar);
                }
                progressBar = new ProgressBar(LocationSearchActivity.this, null,
                        android.R.attr.progressBarStyleLarge);
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(progressBarSize, progressBarSize);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                v.addView(progressBar, params);
                progressBar.setVisibility(View.VISIBLE);

                // FLAG_NOT_TOUCHABLE stops the window from receiving touch events, so rows and the
                // keyword field cannot be used while a search is shown as running.
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

        });

    }

    /**
     * Uses the progressBar field, so showProgress must have run first. The bar is only hidden
     * here; it stays in the layout until the next showProgress removes it.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });

    }

    // To make sure this is called from the main thread
    // use runOnUiThread()
    public void setKeywordText(final String keywordStr) {
        // Setting the text fires the keyword TextWatcher, so a scanned value longer than two
        // characters starts a search. For example, " abc12 " becomes "ABC12".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView keyword = (TextView) findViewById(R.id.lsKeyword);
                keyword.setText(keywordStr.trim().toUpperCase());
            }
        });

    }

    /**
     * Turns taps and long presses on RecyclerView rows into clickPosition calls with the row view
     * and its adapter position.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private ListItemClickEventListener clicklistener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ListItemClickEventListener clicklistener) {

            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report the finger lift of
                    // a tap, which is the condition onInterceptTouchEvent checks before reporting
                    // a click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press also reports the row under the finger, so holding a row opens
                    // it just as a tap does.
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null) {
                        clicklistener.clickPosition(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.clickPosition(child, rv.getChildAdapterPosition(child));

            }
            // Always false, so the RecyclerView keeps handling scrolling and the touch stream is
            // never taken over here.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

    }

    // ----- NUR listeners
    private NurApiListener mNurApiListener = new NurApiListener() {
        @Override
        public void triggeredReadEvent(NurEventTriggeredRead event) {

        }

        @Override
        public void inventoryStreamEvent(NurEventInventory event) {

        }

        @Override
        public void IOChangeEvent(NurEventIOChange event) {
            HandleIOEvent(event);
        }

        @Override
        public void traceTagEvent(NurEventTraceTag event) {

        }

        @Override
        public void epcEnumEvent(NurEventEpcEnum event) {

        }

        @Override
        public void inventoryExtendedStreamEvent(NurEventInventory event) {

        }

        @Override
        public void programmingProgressEvent(NurEventProgrammingProgress event) {

        }

        @Override
        public void deviceSearchEvent(NurEventDeviceInfo event) {

        }

        @Override
        public void clientConnectedEvent(NurEventClientInfo event) {

        }

        @Override
        public void clientDisconnectedEvent(NurEventClientInfo event) {

        }

        @Override
        public void nxpEasAlarmEvent(NurEventNxpAlarm event) {

        }

        @Override
        public void bootEvent(String event) {

        }

        @Override
        public void debugMessageEvent(String event) {

        }

        @Override
        public void frequencyHopEvent(NurEventFrequencyHop event) {

        }

        @Override
        public void autotuneEvent(NurEventAutotune event) {

        }

        @Override
        public void tagTrackingScanEvent(NurEventTagTrackingData event) {

        }

        @Override
        public void tagTrackingChangeEvent(NurEventTagTrackingChange event) {

        }

        @Override
        public void logEvent(int level, String message) {

        }

        @Override
        public void connectedEvent() {

        }

        @Override
        public void disconnectedEvent() {

        }

    };

    /**
     * Only status 0 uses the barcode: it fills the keyword field, beeps with argument 100 and
     * clears isScanning. Status 13 returns and leaves isScanning as it was. Every other status,
     * including 32 and 8, just clears isScanning.
     */
    private AccessoryBarcodeResultListener mResultListener = new AccessoryBarcodeResultListener() {
        @Override
        public void onBarcodeResult(AccessoryBarcodeResult result) {
            Log.d(TAG, "BarcodeResult " + result.strBarcode);
            if (result.status == 32)
                isScanning = false;
            else if (result.status == 13)
                return;
            else if (result.status == 8)
                isScanning = false;
            else if (result.status == 0) {
                setKeywordText(result.strBarcode);
                try {
                    // An exception from the beep is ignored so that isScanning is still cleared on
                    // the next line.
                    mAccessoryApi.beepAsync(100);
                } catch (Exception ex) {
                }
                isScanning = false;
            } else
                isScanning = false;
        }
    };

}
