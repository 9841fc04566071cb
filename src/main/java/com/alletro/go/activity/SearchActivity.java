/*
 * Presents the search menu: a toolbar whose up arrow acts as Back, plus text entries that start
 * other screens. Tapping the scan area opens AreaScanActivity, the missing-tags-by-location entry
 * opens MissingTagsByLocationActivity, and the tags-by-location entry opens
 * LocationSearchActivity. RFID reader objects are taken from MainActivity's static getters during
 * onCreate rather than created here.
 */
package com.alletro.go.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alletro.go.R;
import com.norrelix.nuraccessory.NurAccessoryExtension;
import com.norrelix.nurapi.NurApi;

public class SearchActivity extends AppCompatActivity {
    private int batteryPower = 0;
    private Toolbar toolbar;

    //RFID Reader Objects and Instances
    private NurApi mApi;
    private NurAccessoryExtension mAccessoryApi;

    private final String TAG = "Capture:SearchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        toolbar = (Toolbar) findViewById(R.id.inner_toolbar);
        // getSupportActionBar returns this toolbar's wrapper only after this call, so the title
        // and up-arrow settings below depend on this order.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Search");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow is routed to onBackPressed, so it returns to whichever screen started this
        // one instead of navigating to a declared parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //Set up RFID Reader Objects
        mApi = MainActivity.GetApi();
        // Both objects are read once in onCreate, so a later reassignment inside MainActivity does
        // not update these fields.
        mAccessoryApi = MainActivity.GetNurAccessory();

        TextView scanArea = (TextView) findViewById(R.id.scanArea);
        // A touch listener runs for every MotionEvent of a gesture (down, any moves, up), not once
        // per tap. Only the up event calls startActivity, so a tap opens one scan screen.
        // Returning true consumes the events, so no click is dispatched.
        scanArea.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent e){
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    Intent scanPage = new Intent(SearchActivity.this, AreaScanActivity.class);
                    SearchActivity.this.startActivity(scanPage);
                }
                return true;
            }
        });

        TextView findMissingTagsByLocation = (TextView) findViewById(R.id.findMissingTagsByLocation);
        // Unlike the scan area, these entries use click listeners, which fire once per completed
        // tap and leave the rest of touch handling to the view.
        findMissingTagsByLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent scanPage = new Intent(SearchActivity.this, MissingTagsByLocationActivity.class);
                SearchActivity.this.startActivity(scanPage);
            }
        });

        TextView findAllMissingTags = (TextView) findViewById(R.id.findAllMissingTags);
        findAllMissingTags.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d(TAG, "find all missing tags");
            }
        });

        TextView findTagsByLocation = (TextView) findViewById(R.id.findTagsByLocation);
        findTagsByLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent scanPage = new Intent(SearchActivity.this, LocationSearchActivity.class);
                SearchActivity.this.startActivity(scanPage);
            }
        });

    }
}
