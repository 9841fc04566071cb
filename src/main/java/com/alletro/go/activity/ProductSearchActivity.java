/*
 * Searches products by keyword, typed or read by the accessory's barcode imager, and opens
 * ProductDetailsActivity for a picked row or a sole result. Each text change leaving more than two
 * characters calls queryCapture. It cancels any pending search, shows a touch-blocking spinner and
 * asks for page 0 with 20 results per page. Its callback either jumps straight to the details
 * screen when the total is 1, or appends the results to the products list the adapter shares. A
 * hardware I/O event from source 100 drives an aim-then-read cycle tracked by isAiming and
 * isScanning. A successful barcode writes its code into the keyword field, and the text watcher
 * turns that into a search.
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
import com.alletro.go.adapter.ProductSummaryListAdapter;
import com.alletro.go.data.model.KeywordSearchRequestData;
import com.alletro.go.data.model.ProductKeywordSearchResultsData;
import com.alletro.go.data.model.ProductSummaryModel;
import com.alletro.go.event.ListItemClickEventListener;
import com.alletro.go.services.ProductRESTService;
import com.alletro.go.util.DateTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norrelix.nuraccessory.AccessoryBarcodeResult;
import com.norrelix.nuraccessory.AccessoryBarcodeResultListener;
import com.norrelix.nuraccessory.NurAccessoryExtension;
import com.norrelix.nurapi.NurApi;
import com.norrelix.nurapi.NurApiAutoConnectTransport;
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
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ProductSearchActivity extends AppCompatActivity {

    private final String TAG = "Capture:ProductSearchActivity";

    private Toolbar toolbar;
    private NurApi mApi;
    private NurAccessoryExtension mAccessoryApi;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Holds the spinner added by the latest showProgress; each call removes the previous one
     * first, so at most one is attached at a time.
     */
    private ProgressBar progressBar;
    ProductSummaryListAdapter mAdapter;
    /**
     * onCreate replaces this initial list before creating the adapter. After that the list is only
     * cleared and appended to, never reassigned, so the adapter keeps seeing it.
     */
    List<ProductSummaryModel> products = new ArrayList<ProductSummaryModel>();
    public static Retrofit retrofit = null;
    /**
     * The most recent search call, kept so the next queryCapture can cancel it.
     */
    private Call<ProductKeywordSearchResultsData> searchCall;
    /**
     * isAiming is true from a trigger press until its release; isScanning is true from
     * readBarcodeAsync until a barcode result or a release after a cancel clears it.
     */
    private boolean isScanning;
    private boolean isAiming;
    private NurApiAutoConnectTransport autoConnectTransport = null;
    private MainActivity mainActivity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_search);

        // Setup the toolbar
        toolbar = (Toolbar) findViewById(R.id.inner_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Search Products");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Hide the keyboard if something else is clicked
        View v = getWindow().getDecorView().getRootView();
        // The listener sits on the window's root view and returns false, so it hides the keyboard
        // on touches reaching the root without consuming them.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard(v);
                return false;
            }
        });

        // Get the API and set a listener
        mApi = MainActivity.GetApi();
        mAccessoryApi = MainActivity.GetNurAccessory();
        // Both listeners are set here and again in onResume, so this screen receives trigger and
        // barcode events whenever it is in the foreground again.
        mApi.setListener(mNurApiListener);

        mAccessoryApi.registerBarcodeResultListener(mResultListener);

        // Setup the recycler view
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        products = new ArrayList<ProductSummaryModel>();
        mAdapter = new ProductSummaryListAdapter(this, products);
        recyclerView.setAdapter(mAdapter);

        // Add the selection listener
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ListItemClickEventListener() {
            @Override
            public void clickPosition(View v, int position) {
                Log.d(TAG, "Clicked");

                // Bundle the details
                Bundle b = new Bundle();
                // The product id comes from the tapped row's productId text view, not from the
                // products list by position.
                String partId = ((TextView)v.findViewById(R.id.productId)).getText().toString();
                b.putString("productId", partId);

                Log.d(TAG, "productId: " + b.getString("productId"));

                Intent next = new Intent(ProductSearchActivity.this, ProductDetailsActivity.class);
                next.putExtras(b);
                startActivity(next);
            }
        }));



        TextView keyword = (TextView)findViewById(R.id.keyword);
        keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {

                String keyword = value.toString();
                // More than two characters are needed, e.g. "AB" sends nothing and "ABC" sends a
                // search; every further keystroke sends a new one, and the previous call is
                // cancelled.
                if(keyword != null && keyword.length() > 2){

                    queryCapture(keyword);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });



        isScanning = false;
        isAiming = false;

    }

    // Hide the keyboard
    public static void hideSoftKeyboard(View v) {
        // Flag 0 hides the keyboard unconditionally for the window owning the touched view.
        InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    // Triggers the remote search; the callback updates the result list.
    public void queryCapture(String keyword){

        Log.d(TAG, "Query Capture");
        // showProgress also sets FLAG_NOT_TOUCHABLE, so the window ignores touches until
        // hideProgress runs in one of the callbacks below.
        showProgress();

        // Setup the service call
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
        String serviceHost = prefs.getString("serviceHost", null);
        String accessToken = prefs.getString("accessToken", null);

        // clear the list
        products.clear();

        // Initialize Retrofit
        if (retrofit == null) {
            // Static and built only while null, so the first serviceHost seen is kept for the life
            // of the class.
            retrofit = new Retrofit.Builder()
                    .baseUrl(serviceHost)
                    .addConverterFactory(GsonConverterFactory.create(getGson()))
                    .build();
        }

        // Call the remote service and update the panels
        ProductRESTService productService = retrofit.create(ProductRESTService.class);


        KeywordSearchRequestData data = new KeywordSearchRequestData();
        data.setKeyword(keyword);
        data.setPage(0);
        // Only page 0 is requested, so the list shows at most the 20 returned rows while the label
        // reports getTotalResults. For example, 57 matches display "Total Records Found: 57" over
        // 20 rows.
        data.setResultsPerPage(20);


        Log.d(TAG, "keyword: " + data.getKeyword());

        Call<ProductKeywordSearchResultsData> call = productService.searchProductsByKeyword("Bearer " + accessToken, data);
        // A search still under way is cancelled and ends in onFailure, so only the newest
        // keyword's reply fills the list.
        if (searchCall != null) {
            searchCall.cancel();
        }
        searchCall = call;
        // Retrofit runs this callback on the main thread, so the list, adapter and text views are
        // updated directly.
        call.enqueue(new Callback<ProductKeywordSearchResultsData>() {

            @Override
            public void onResponse(Call<ProductKeywordSearchResultsData> call,
                                   Response<ProductKeywordSearchResultsData> response) {

                Log.d(TAG, "Query Capture: Waiting on reply");

                // Service call was successful
                if (response.code() == 200) {

                    Log.d(TAG, response.body().getResults().toString());

                    // If there is only 1 record the product is displayed directly
                    if(response.body().getTotalResults() == 1){

                        Log.d(TAG, "Response count = 1");

                        // Bundle the details
                        Bundle b = new Bundle();
                        // With a total of exactly 1, the list is skipped and the first result's
                        // getExtProductId is passed as productId, the same extra the row click
                        // fills from the productId view.
                        String partId = response.body().getResults().get(0).getExtProductId();
                        b.putString("productId", partId);

                        Intent next = new Intent(ProductSearchActivity.this, ProductDetailsActivity.class);
                        next.putExtras(b);
                        startActivity(next);

                    } else{
                        // This branch also covers a total of 0, which shows "Total Records Found:
                        // 0" over an empty list.
                        Log.d(TAG, "Results greater than 1: " + response.body().getResults().size());

                        TextView resultsCount = (TextView)findViewById(R.id.ps_result_total);
                        resultsCount.setText("Total Records Found: " + response.body().getTotalResults());


                        // Appends to the list that queryCapture emptied before sending, so rows
                        // from the previous keyword are replaced, not mixed in.
                        products.addAll(response.body().getResults());
                        mAdapter.notifyDataSetChanged();

                    }
                } else {
                    // TODO: Handle this error.
                    Log.d(TAG, "Query Capture: Response code not == 200");
                    Log.d(TAG, response.code() + "");
                }

                // Runs for every non-failed reply, whatever the status, so the window accepts
                // touches again.
                hideProgress();

            }

            @Override
            public void onFailure(Call<ProductKeywordSearchResultsData> call, Throwable t) {
                Log.e(TAG, "Query Capture: Failed: " + t.getMessage());
                t.printStackTrace();
                // A call cancelled by a newer queryCapture also ends here, and it hides the
                // spinner too.
                hideProgress();
            }

        });
    }

    /**
     * Trigger cycle on source 100. If idle, a press (direction 1) turns the aimer on and a release
     * turns it off and starts readBarcodeAsync(5000), setting isScanning. A press while scanning
     * requests a cancel. A release while isScanning is still set only clears the flag, without
     * starting a read. Any exception from the accessory calls is swallowed, so a failed call
     * leaves the flags as they were set before it.
     */
    private void HandleIOEvent(final NurEventIOChange event)
    {
        // Only I/O source 100 is handled: press aims or cancels, release starts the barcode read
        try
        {
            // Events from any other source are ignored.
            switch (event.source) {
                case 100:
                    if (event.direction == 1) {
                        if(isScanning){
                            mAccessoryApi.cancelBarcodeAsync();
                        }else{
                            isAiming = true;
                            mAccessoryApi.imagerAIM(isAiming);
                        }
                    } else {
                        if(isScanning){
                            isScanning = false;
                        }else {
                            isAiming = false;
                            mAccessoryApi.imagerAIM(isAiming);
                            mAccessoryApi.readBarcodeAsync(5000);
                            isScanning = true;

                        }
                    }
                    break;
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * The only callback with a body is IOChangeEvent, which forwards to HandleIOEvent; every other
     * reader event is ignored by this screen.
     */
    private NurApiListener mNurApiListener = new NurApiListener()
    {
        public void triggeredReadEvent(NurEventTriggeredRead event) {}
        public void traceTagEvent(NurEventTraceTag event) {}
        public void programmingProgressEvent(NurEventProgrammingProgress event) {}
        public void nxpEasAlarmEvent(NurEventNxpAlarm event) {}
        public void logEvent(int level, String message) {}
        public void inventoryStreamEvent(NurEventInventory event) {}
        public void inventoryExtendedStreamEvent(NurEventInventory event) {}
        public void frequencyHopEvent(NurEventFrequencyHop event) {}
        public void epcEnumEvent(NurEventEpcEnum event) {}
        public void disconnectedEvent() {}
        public void deviceSearchEvent(NurEventDeviceInfo event) {}
        public void debugMessageEvent(String event) {}
        public void connectedEvent() {}
        public void clientDisconnectedEvent(NurEventClientInfo event) {}
        public void clientConnectedEvent(NurEventClientInfo event) {}
        public void bootEvent(String event) {}
        public void IOChangeEvent(final NurEventIOChange event)
        {
            HandleIOEvent(event);
        }
        public void autotuneEvent(NurEventAutotune event) {}
        public void tagTrackingScanEvent(NurEventTagTrackingData event) {}
        public void tagTrackingChangeEvent(NurEventTagTrackingChange event) {}
    };

    private AccessoryBarcodeResultListener mResultListener = new AccessoryBarcodeResultListener()
    {
        public void onBarcodeResult(final AccessoryBarcodeResult result)
        {
            Log.i(TAG, "BarcodeResult " + result.strBarcode);

            // Every status except 13 clears isScanning; only status 0 carries a barcode that is
            // used.
            if (result.status == 32)
            {
                isScanning = false;
            }
            else if (result.status == 13)
            {
                // Status 13 leaves the scan state unchanged
            }
            else if (result.status == 8)
            {
                isScanning = false;
            }
            else if (result.status == 0)
            {
                // The code is normalised, e.g. " ab12c " becomes "AB12C". Writing it into the
                // keyword field fires the text watcher, so codes longer than two characters start
                // a search.
                String trimmedString = result.strBarcode.trim().toUpperCase();
                setKeywordText(trimmedString);
                try
                {
                    // The confirmation beep is optional; a failure is ignored and isScanning is
                    // still cleared.
                    mAccessoryApi.beepAsync(100);
                }
                catch (Exception e)
                {
                }
                isScanning = false;
            }
            else
            {
                isScanning = false;
            }
        }
    };

    /**
     * Stops imager activity when the screen leaves view; isScanning is not cleared here because
     * onResume resets both flags.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();

        try
        {
            if(isScanning){
                mAccessoryApi.cancelBarcodeAsync();
            }
            if(isAiming){
                isAiming = false;
                mAccessoryApi.imagerAIM(isAiming);
            }
        }
        catch (Exception ex) {
            Log.i(TAG, "Exception Barcode::onStop:" + ex.getMessage());
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        mApi.setListener(mNurApiListener);
        mAccessoryApi.registerBarcodeResultListener(mResultListener);

        // Resetting the flags means the first trigger press after returning always starts a fresh
        // aim, whatever state the screen was in when it stopped.
        isScanning = false;
        isAiming = false;
    }

    public void showProgress(){

        // Posted to the UI thread, so it can be called from any thread; queryCapture reaches it
        // from the text watcher on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                RelativeLayout v = (RelativeLayout) findViewById(R.id.mainContent);
                if (progressBar != null) {
                    v.removeView(progressBar);
                }
                progressBar = new ProgressBar(ProductSearchActivity.this,null,android.R.attr.progressBarStyleLarge);
                // The size is given as 100 by 100 raw pixels, not density-independent units.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                v.addView(progressBar, params);

                progressBar.setVisibility(View.VISIBLE);
                // FLAG_NOT_TOUCHABLE blocks all input to the window, not just the list, until
                // hideProgress clears it.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            }
        });
    }

    public void hideProgress(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Relies on showProgress having already created progressBar, which queryCapture
                // does before any callback can run.
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            }
        });
    }

    public void setKeywordText(final String keywordStr){

        // Posted to the UI thread, so the barcode listener can call it whatever thread it runs on.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                TextView keyword = (TextView) findViewById(R.id.keyword);
                keyword.setText(keywordStr.trim().toUpperCase());
            }

        });
    }

    // Build the GSON model to take care of dates
    private static Gson getGson() {

        GsonBuilder gsonBuilder = new GsonBuilder();

        //This line converts Date to String.
        gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
        // serializeNulls makes the outgoing KeywordSearchRequestData write its null fields as JSON
        // nulls instead of leaving them out.
        return gsonBuilder.serializeNulls().create();

    }

    /**
     * Turns raw touches on the result list into row clicks, using the same detector logic as
     * ProductDetailsActivity's listener. A completed single tap is reported from
     * onInterceptTouchEvent, and a long press is reported from onLongPress.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private ListItemClickEventListener clicklistener;
        private GestureDetector gestureDetector;


        public RecyclerTouchListener(Context context, final RecyclerView recycleView, ListItemClickEventListener clicklistener) {

            this.clicklistener=clicklistener;
            gestureDetector = new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent return true for a tap's
                    // finishing event, which is what triggers the click below.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child=recycleView.findChildViewUnder(e.getX(),e.getY());
                    if(child!=null && clicklistener!=null)
                    {
                        clicklistener.clickPosition(child,recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }


        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child=rv.findChildViewUnder(e.getX(),e.getY());

            if(child!=null && clicklistener!=null && gestureDetector.onTouchEvent(e))
            {
                clicklistener.clickPosition(child,rv.getChildAdapterPosition(child));
            }

            // Always false, so scrolling the list keeps working and onTouchEvent is never called.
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
