/*
 * Lets the user choose an edge hub from the names the Capture service returns. onCreateView
 * inflates the list, attaches an EdgeHubNameAdapter over edgeHubs and calls loadEdgeHubNames. That
 * method reads the host and token from the shared preferences, builds this class's Retrofit client
 * on first use, and enqueues findEdgeHubNames. A 200 answer refills edgeHubs and redraws the list;
 * the click handler reads the tapped name from that same list.
 */
package com.alletro.go.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletro.go.R;
import com.alletro.go.adapter.EdgeHubNameAdapter;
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
 * Dialog listing the edge hub names of the Capture service. Tapping one stores it as "hubId" in
 * "captureSharedPreferences" and closes the dialog.
 */
public class EdgeHubDialogFragment extends DialogFragment {

    private final String TAG = "Capture:EdgeHubDialogFragment";
    /**
     * This client is private and static, separate from the one in MissingTagsByLocationActivity;
     * once built, it keeps its first serviceHost for as long as it exists.
     */
    private static Retrofit retrofit = null;
    /**
     * This list is shared with the adapter, and only the 200 branch of the callback changes it.
     */
    private List<String> edgeHubs = new ArrayList<>();
    private EdgeHubNameAdapter mAdapter;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public static EdgeHubDialogFragment newInstance() {
        // No arguments bundle is set; every value this dialog needs is read from shared
        // preferences when its view is created.
        return new EdgeHubDialogFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edge_hub_dialog, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.edgeHubRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new EdgeHubNameAdapter(getContext(), edgeHubs);
        mAdapter.setClickListener(new ListItemClickEventListener() {
            @Override
            public void clickPosition(View view, int position) {
                // commit writes the preferences file before it returns, unlike apply, so dismiss
                // runs only after the new hub id has been saved.
                getPreferences().edit().putString("hubId", edgeHubs.get(position)).commit();
                dismiss();
            }
        });
        recyclerView.setAdapter(mAdapter);

        // This runs on every view creation, so a recreated view sends a fresh request.
        loadEdgeHubNames();
        return view;
    }

    private SharedPreferences getPreferences() {
        // requireContext throws when the fragment is not attached, so this works only while the
        // dialog is attached.
        return requireContext().getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
    }

    private void loadEdgeHubNames() {
        SharedPreferences sharedPreferences = getPreferences();
        String serviceHost = sharedPreferences.getString("serviceHost", null);
        String accessToken = sharedPreferences.getString("accessToken", null);

        // The build is skipped when an earlier dialog already made the client; serviceHost must
        // already be stored the first time it is built.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(serviceHost)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        TagRESTService tagService = retrofit.create(TagRESTService.class);
        Call<List<String>> call = tagService.findEdgeHubNames("Bearer " + accessToken);
        call.enqueue(new Callback<List<String>>() {
            @Override
            public void onResponse(Call<List<String>> call, Response<List<String>> response) {
                // The callback runs on the main thread, so the adapter is notified directly. Any
                // code other than 200 is only logged and leaves the list as it was, which is empty
                // on the first load.
                if (response.code() == 200) {
                    edgeHubs.clear();
                    edgeHubs.addAll(response.body());
                    mAdapter.notifyDataSetChanged();
                } else {
                    Log.d(TAG, "Response Code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<String>> call, Throwable t) {
                // After a network or parse failure the dialog stays open, showing whatever list it
                // already had.
                Log.e(TAG, "Failed: " + t.getMessage());
            }
        });
    }
}
