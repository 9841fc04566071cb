/*
 * Shows the stored service host and lets the user open the edge hub dialog. The host text is read
 * from the private preferences file captureSharedPreferences, key serviceHost, in onCreate and
 * again in onResume. This keeps the label current when the user comes back from another activity.
 * The edge hub row shows EdgeHubDialogFragment through the support fragment manager, and the
 * activity implements that fragment's interaction interface.
 */
package com.alletro.go.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.alletro.go.R;
import com.alletro.go.fragments.EdgeHubDialogFragment;

public class SettingsActivity extends AppCompatActivity implements EdgeHubDialogFragment.OnFragmentInteractionListener {
    private Toolbar toolbar;
    private String serverURL;
    private String hubId;
    private final String TAG = "Capture:SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        toolbar = (Toolbar) findViewById(R.id.inner_toolbar);
        // This must come before getSupportActionBar so the title and up-arrow calls below act on
        // this toolbar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);

        TextView captureServer = (TextView) findViewById(R.id.setServer);
        // With no stored host the default null is passed, and a TextView shows null as empty text.
        captureServer.setText(sharedPreferences.getString("serviceHost", null));

        ViewGroup setServerUrlLayoutContainer = findViewById(R.id.serverLayout);
        setServerUrlLayoutContainer.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                Toast.makeText(SettingsActivity.this, "server layout clicked", Toast.LENGTH_SHORT).show();
            }
        });

        ViewGroup edgeHubDialogLayoutContainer = findViewById(R.id.hubLayout);
        edgeHubDialogLayoutContainer.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                Log.d(TAG, "On Click");
                // Each tap creates a new dialog instance and shows it under the tag
                // fragment_edit_name, by which the fragment manager can find it.
                FragmentManager fm = getSupportFragmentManager();
                EdgeHubDialogFragment edgeHubDialogFragment = EdgeHubDialogFragment.newInstance();
                edgeHubDialogFragment.show(fm, "fragment_edit_name");
            }
        });
    }

    @Override
    public void onResume(){
        // onCreate runs only once per instance, so the host is read again here to pick up a value
        // changed while another activity was in front.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);

        TextView captureServer = (TextView) findViewById(R.id.setServer);
        captureServer.setText(sharedPreferences.getString("serviceHost", null));

        super.onResume();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
