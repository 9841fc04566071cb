/*
 * Shows one inventory record and the tags linked to it, identified by the "inventoryId" extra that
 * the caller must supply. onCreate reads the service host and access token saved in the
 * "captureSharedPreferences" file and sets up a toolbar with back navigation and a tag list. It
 * then sends two independent Retrofit requests with a Bearer header: one fills the detail text
 * views, the other replaces the contents of the list behind the adapter. The two answers can
 * arrive in either order. Tapping or long-pressing a tag row opens TagDetailsActivity for the EPC
 * text shown in that row.
 */
package com.alletro.go.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletro.go.R;
import com.alletro.go.adapter.TagSummaryListAdapter;
import com.alletro.go.data.model.InventoryModel;
import com.alletro.go.data.model.TagModel;
import com.alletro.go.event.ListItemClickEventListener;
import com.alletro.go.services.InventoryRESTService;
import com.alletro.go.services.TagRESTService;
import com.norrelix.nuraccessory.NurAccessoryExtension;
import com.norrelix.nurapi.NurApi;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class InventoryDetailsActivity extends AppCompatActivity {

    /**
     * Constant declaration
     */
    private final String TAG = "Capture:InventoryDetailsActivity";

    /**
     * Rest API configurations
     */
    private static Retrofit retrofit = null;

    /**
     * Bundle variables
     */
    private String inventoryId;

    /**
     * UI component declaration
     */
    private Toolbar toolbar;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Shared by reference with mAdapter. It is only changed in place and then followed by a notify
     * call, so the adapter keeps seeing the same list object.
     */
    private List<TagModel> tags = new ArrayList<>();
    private TagSummaryListAdapter mAdapter;

    /**
     * RFID Components
     */
    private NurApi mApi;
    private NurAccessoryExtension mAccessoryApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_details);

        /**
         * Loading inventory ID
         */
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras containing "inventoryId". With no extras at all,
        // getExtras() returns null and this line throws.
        inventoryId = extras.getString("inventoryId");

        /**
         * Preparing the toolbar
         */
        toolbar = (Toolbar) findViewById(R.id.inner_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("ID: " + inventoryId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        /**
         * Loading RFID components
         */
        mApi = MainActivity.GetApi();
        mAccessoryApi = MainActivity.GetNurAccessory();

        /**
         * Loading shared preferences
         */
        SharedPreferences captureSharedPreferences = getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
        // Both default to null when the key was never saved. serviceHost is written by
        // HostSetupActivity after a successful probe.
        String serviceHost = captureSharedPreferences.getString("serviceHost", null);
        String accessToken = captureSharedPreferences.getString("accessToken", null);

        /**
         * Initializing the activity components
         */
        Log.d(TAG, inventoryId);
        TextView lotNumber = findViewById(R.id.id_lotSerial);
        TextView location = findViewById(R.id.id_location);
        TextView reference = findViewById(R.id.id_reference);
        TextView quantity = findViewById(R.id.id_quantity);
        TextView externalQuantity = findViewById(R.id.id_extQuantity);
        TextView warehouseName = findViewById(R.id.id_warehouse);
        ImageView inventoryImage = findViewById(R.id.inventoryImage);
        // The image starts hidden, and nothing in this class makes it visible again.
        inventoryImage.setVisibility(View.GONE);
        Button uploadBtn = findViewById(R.id.uploadImageBtn);

        /**
         * Preparing the recycler view
         */
        RecyclerView recyclerView = findViewById(R.id.id_recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new TagSummaryListAdapter(this, tags);
        recyclerView.setAdapter(mAdapter);
        // A tap or long press on a row passes that row's view here. The tag ID comes from the
        // row's visible tl_epc text rather than from the position.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ListItemClickEventListener() {
            @Override
            public void clickPosition(View view, int position) {
                Bundle b = new Bundle();
                TextView epc = view.findViewById(R.id.tl_epc);
                b.putString("tagId", epc.getText().toString());
                Intent next = new Intent(InventoryDetailsActivity.this, TagDetailsActivity.class);
                next.putExtras(b);
                startActivity(next);
            }
        }));

        /**
         * Loading inventory details
         */
        if (retrofit == null) {
            // The stored host is only read when no client exists yet; otherwise the earlier client
            // and its host are reused.
            retrofit = new Retrofit.Builder()
                    .baseUrl(serviceHost)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        InventoryRESTService inventoryService = retrofit.create(InventoryRESTService.class);
        // The token is sent as a Bearer header value. inventoryId is the same string shown in the
        // toolbar title.
        Call<InventoryModel> invCall = inventoryService.findInventoryById("Bearer " + accessToken, inventoryId);
        // The text views are effectively final locals, which lets this anonymous callback capture
        // them. The callback runs on the main thread, so it can set them directly.
        invCall.enqueue(new Callback<InventoryModel>() {
            @Override
            public void onResponse(Call<InventoryModel> call, Response<InventoryModel> response) {
                if (response.code() == 200) {
                    Log.d(TAG, response.toString());
                    lotNumber.setText(response.body().getLotSerial());
                    location.setText(response.body().getLocation());
                    reference.setText(response.body().getReference());
                    // Appending "" turns the value into a String, so setText takes the
                    // CharSequence overload rather than the int one, which expects a resource ID.
                    quantity.setText(response.body().getQuantity() + "");
                    externalQuantity.setText(response.body().getExternalQuantity() + "");
                    warehouseName.setText(response.body().getWarehouseName());
                } else {
                    // Non-200 answers are only logged, and the fields keep their layout text.
                    Log.d(TAG, response.toString());
                }
            }

            @Override
            public void onFailure(Call<InventoryModel> call, Throwable t) {
                Log.e(TAG, "Failed: " + t.getMessage());
            }
        });

        /**
         * Preparing the rest service for tags
         */
        TagRESTService tagService = retrofit.create(TagRESTService.class);

        /**
         * Loading tags into the recycler view
         */
        Call<List<TagModel>> tagCall = tagService.findTagsByInventoryId("Bearer " + accessToken, inventoryId);
        tagCall.enqueue(new Callback<List<TagModel>>() {
            @Override
            public void onResponse(Call<List<TagModel>> call, Response<List<TagModel>> response) {
                if (response.code() == 200) {
                    Log.d(TAG, response.body().toString());
                    // Clearing first means a repeat load replaces the rows instead of adding
                    // duplicates. An empty body leaves the list empty.
                    tags.clear();
                    tags.addAll(response.body());
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<List<TagModel>> call, Throwable t) {
                Log.d(TAG, "Failed: " + t.getMessage());
            }
        });

        /**
         * Upload button event-listener
         */
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

    }

    /**
     * Turns gestures on a RecyclerView into ListItemClickEventListener calls, passing the child
     * view under the finger and its adapter position. That position is RecyclerView.NO_POSITION
     * (-1) when the row has no adapter position at that moment.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ListItemClickEventListener clicklistener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, ListItemClickEventListener clicklistener) {
            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report the up event of a
                    // single tap as handled, and that is what triggers the click in
                    // onInterceptTouchEvent.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press is raised by the detector itself rather than returned from an
                    // intercepted event. So it looks up the row again and calls the listener
                    // directly, which means a press-and-hold also counts as a click.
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
            // Because of short-circuit evaluation, an event reaches the detector only when a child
            // is under it and a listener is set. Events over empty space are never fed to the
            // detector.
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.clickPosition(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never takes over the gesture, so the RecyclerView still scrolls and
            // the row's own views still receive the touch.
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
