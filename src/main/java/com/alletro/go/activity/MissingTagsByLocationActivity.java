/*
 * Shows how many tags are missing at each location of the stored hub, and opens the details of a
 * location when its row is tapped. onCreate reads the service host, access token and hub id from
 * the "captureSharedPreferences" file, builds the shared Retrofit client if none exists yet, and
 * enqueues one findMissingTagLocations request. The answer fills the locations list that
 * LocationSummaryAdapter draws. The click listener reads from that same list by position, so a row
 * and its details always match.
 */
package com.alletro.go.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletro.go.R;
import com.alletro.go.adapter.LocationSummaryAdapter;
import com.alletro.go.data.model.LocationModel;
import com.alletro.go.event.ListItemClickEventListener;
import com.alletro.go.services.TagRESTService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lists the locations of the stored edge hub ("hubId") that hold MISSING tags, each with how many
 * are missing. A tap opens LocationsDetailsActivity for that location.
 */
public class MissingTagsByLocationActivity extends AppCompatActivity {

    private final String TAG = "Capture:MissingTagsByLocationActivity";
    /**
     * Being static, the client is built once and then reused, so a serviceHost changed later in
     * preferences is not picked up while this client exists.
     */
    public static Retrofit retrofit = null;
    private Toolbar toolbar;
    /**
     * This is the adapter's backing list; it is replaced only on a 200 answer, and the click
     * listener indexes it by adapter position.
     */
    private List<LocationModel> locations = new ArrayList<>();
    private LocationSummaryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_tags_by_location);

        toolbar = (Toolbar) findViewById(R.id.inner_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Missing Tags");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.missingTagsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new LocationSummaryAdapter(this, locations);
        mAdapter.setClickListener(new ListItemClickEventListener() {
            @Override
            public void clickPosition(View view, int position) {
                Bundle b = new Bundle();
                // The row's location string is passed under the key "locationId".
                b.putString("locationId", locations.get(position).getLocation());
                Intent intent = new Intent(MissingTagsByLocationActivity.this, LocationsDetailsActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(mAdapter);

        // All three values come from the same private preferences file that EdgeHubDialogFragment
        // writes "hubId" into.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
        String serviceHost = sharedPreferences.getString("serviceHost", null);
        String accessToken = sharedPreferences.getString("accessToken", null);
        String hubId = sharedPreferences.getString("hubId", null);

        // serviceHost must already be stored when the client is first built; later visits skip the
        // build and reuse the existing client.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(serviceHost)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        TagRESTService tagService = retrofit.create(TagRESTService.class);
        // The token is passed as "Bearer " plus its value, and the hub id chooses which hub's
        // missing tags are counted.
        Call<List<LocationModel>> call = tagService.findMissingTagLocations("Bearer " + accessToken, hubId);
        call.enqueue(new Callback<List<LocationModel>>() {
            @Override
            public void onResponse(Call<List<LocationModel>> call, Response<List<LocationModel>> response) {
                // On Android, Retrofit runs enqueue callbacks on the main thread, so the list and
                // adapter are changed here directly. Only 200 counts as success; any other code,
                // other 2xx codes included, is only logged, and the list keeps its old rows.
                if (response.code() == 200) {
                    locations.clear();
                    locations.addAll(response.body());
                    mAdapter.notifyDataSetChanged();
                } else {
                    Log.d(TAG, "Response Code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<LocationModel>> call, Throwable t) {
                // Network and parse failures end here; the list stays empty or as it was, and only
                // the log shows the cause.
                Log.e(TAG, "Failed: " + t.getMessage());
            }
        });
    }
}
