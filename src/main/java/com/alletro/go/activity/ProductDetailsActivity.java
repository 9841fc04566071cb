/*
 * Shows one product's name, description, last-modified time and inventory rows, fetched by product
 * id from a REST service. onCreate reads the "productId" extra and sets up the toolbar and a
 * RecyclerView whose adapter shares the inventory list. It then enqueues an asynchronous
 * findProductById call, and its callback fills the text views, refills that list and notifies the
 * adapter. The service host and bearer token come from the "captureSharedPreferences" store.
 * Tapping or long-pressing a row opens InventoryDetailsActivity with the row's inventory id.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletro.go.R;
import com.alletro.go.adapter.InventorySummaryListAdapter;
import com.alletro.go.data.model.InventoryModel;
import com.alletro.go.data.model.ProductModel;
import com.alletro.go.event.ListItemClickEventListener;
import com.alletro.go.services.ProductRESTService;
import com.alletro.go.util.DateTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norrelix.nuraccessory.NurAccessoryExtension;
import com.norrelix.nurapi.NurApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ProductDetailsActivity extends AppCompatActivity {

    private final String TAG = "Capture:ProductDetailsActivity";


    private Toolbar toolbar;
    private NurApi mApi;
    private NurAccessoryExtension mAccessoryApi;
    private RecyclerView.LayoutManager layoutManager;
    private InventorySummaryListAdapter mAdapter;
    /**
     * Static, so the first instance of this activity to run onCreate builds it and every later
     * instance reuses it; a serviceHost stored afterwards does not change its base URL.
     */
    private static Retrofit retrofit = null;
    private boolean isScanning;
    private boolean isAiming;
    private String productId;
    /**
     * The adapter is given this same list object, so the callback clears and refills it in place
     * and then notifies the adapter; reassigning the field would leave the adapter showing the old
     * list.
     */
    private List<InventoryModel> inventory = new ArrayList<InventoryModel>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The productId extra is read right after this; the starting intent must carry an extras
        // bundle, because getExtras() returns null without one and the chained getString would
        // throw.
        setContentView(R.layout.activity_product_details);

        // Get the product id
        productId = getIntent().getExtras().getString("productId");


        // Setup the toolbar
        toolbar = (Toolbar) findViewById(R.id.inner_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Get the API
        mApi = MainActivity.GetApi();
        mAccessoryApi = MainActivity.GetNurAccessory();

        // Setup the service call
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
        String serviceHost = prefs.getString("serviceHost", null);

        String accessToken = prefs.getString("accessToken", null);

        // Setup the view references
        final TextView partId = (TextView) findViewById(R.id.pd_part_id);
        // The views are held in final locals so the anonymous Retrofit callback below can capture
        // them and write to them when the reply arrives.
        final TextView partName = (TextView) findViewById(R.id.pd_part_name);
        final TextView lastUpdated = (TextView) findViewById(R.id.pd_last_updated);


        // Setup the recycler view
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.invRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new InventorySummaryListAdapter(this, inventory);
        recyclerView.setAdapter(mAdapter);


        // Add a listener for selections
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ListItemClickEventListener() {
            @Override
            public void clickPosition(View v, int position) {

                // Bundle the details
                Bundle b = new Bundle();
                // The id is read from the tapped row's il_id text view, not from the inventory
                // list, so the row layout must keep that view filled with the inventory id.
                String inventoryId = ((TextView) v.findViewById(R.id.il_id)).getText().toString();
                b.putString("inventoryId", inventoryId);

                Intent next = new Intent(ProductDetailsActivity.this, InventoryDetailsActivity.class);
                next.putExtras(b);
                startActivity(next);

            }
        }));


        // Define the retrofit call
        if (retrofit == null) {
            // The Gson from getGson registers DateTypeAdapter for every Date field in request and
            // response bodies.
            retrofit = new Retrofit.Builder()
                    .baseUrl(serviceHost)
                    .addConverterFactory(GsonConverterFactory.create(getGson()))
                    .build();
        }
        ProductRESTService productService = retrofit.create(ProductRESTService.class);

        Call<ProductModel> call = productService.findProductById("Bearer " + accessToken, productId);
        // On Android, Retrofit delivers these callbacks on the main thread, which is why the views
        // and adapter are touched directly.
        call.enqueue(new Callback<ProductModel>() {

            @Override
            public void onResponse(Call<ProductModel> call, Response<ProductModel> response) {

                Log.d(TAG, "Response: " + response.code());

                // Only a 200 fills the screen; any other status, including other 2xx codes, is
                // only logged, and the views keep their layout defaults.
                if(response.code() == 200) {
                    Log.i(TAG, "Product Info: " + response.body().toString());
                    partId.setText(response.body().getName());
                    partName.setText(response.body().getDescription());
                    // getLastModifiedDate is passed to Date(long), so it is taken as milliseconds
                    // since the epoch and shown in Date.toString's default-time-zone format.
                    lastUpdated.setText(new Date(response.body().getLastModifiedDate()).toString());

                    // Update the list
                    inventory.clear();



                    List<InventoryModel> models = response.body().getItems();
                    inventory.addAll(models);
                    Log.d(TAG, "InventoryList Size: " + inventory.size());

                    Log.d(TAG, "Inventory: " + inventory.toString());

                    mAdapter.notifyDataSetChanged();
                    // The title reuses partId's text, which was just set to the product's name.
                    toolbar.setTitle("Part: " + partId.getText().toString());

                } else{
                    Log.e(TAG, "Response Code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ProductModel> call, Throwable t) {

                Log.e(TAG, "Failed: " + t.getMessage());
            }
        });




    }

    // Build the GSON model to take care of dates
    private static Gson getGson() {

        GsonBuilder gsonBuilder = new GsonBuilder();

        //This line converts Date to String.
        gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
        // serializeNulls only affects what this Gson writes: outgoing fields that are null are
        // written as JSON nulls instead of being left out.
        return gsonBuilder.serializeNulls().create();

    }

    /**
     * Turns raw touches on the list into row clicks through a GestureDetector. A single tap is
     * reported from onInterceptTouchEvent, and a long press is reported from the detector's
     * onLongPress. In both cases the child under the touch point and its adapter position are
     * handed to clicklistener.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private ListItemClickEventListener clicklistener;
        private GestureDetector gestureDetector;


        public RecyclerTouchListener(Context context, final RecyclerView recycleView, ListItemClickEventListener clicklistener) {

            this.clicklistener=clicklistener;
            gestureDetector = new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report true for the
                    // finishing event of a tap, which is the signal onInterceptTouchEvent waits
                    // for.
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

            // Each event is first checked for a row under its coordinates; touches in empty space
            // are still fed to nothing and ignored.
            View child=rv.findChildViewUnder(e.getX(),e.getY());

            if(child!=null && clicklistener!=null && gestureDetector.onTouchEvent(e))
            {
                clicklistener.clickPosition(child,rv.getChildAdapterPosition(child));
            }

            // Always false, so the RecyclerView never hands the gesture to onTouchEvent and keeps
            // its own scrolling.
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
