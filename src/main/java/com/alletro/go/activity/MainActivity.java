package com.alletro.go.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alletro.go.R;
import com.norrelix.nuraccessory.NurAccessoryExtension;
import com.norrelix.nurapi.NurApi;
import com.norrelix.nurapi.NurApiAutoConnectTransport;

/**
 * Main menu. It holds the one reader API and accessory extension that every screen gets from
 * GetApi and GetNurAccessory, and connects the reader through the auto-connect transport the
 * first time it is created.
 */
public class MainActivity extends AppCompatActivity {

    private Toolbar toolbar;

    //RFID Reader Objects and Instances
    private static NurApi mApi;
    private static NurAccessoryExtension mAccessoryApi;
    private static NurApiAutoConnectTransport autoConnectTransport;

    public static NurApi GetApi() {
        return mApi;
    }

    public static NurAccessoryExtension GetNurAccessory() {
        return mAccessoryApi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.inner_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        // Created once per process, so every screen shares the same connected reader.
        if (mApi == null) {
            mApi = new NurApi();
            mAccessoryApi = new NurAccessoryExtension(mApi);
            autoConnectTransport = new NurApiAutoConnectTransport(getApplicationContext(), mApi);
            autoConnectTransport.setAddress("integrated");
        }

        TextView search = (TextView) findViewById(R.id.searchMenu);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
            }
        });

        TextView productSearch = (TextView) findViewById(R.id.productSearchMenu);
        productSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, ProductSearchActivity.class));
            }
        });

        TextView settings = (TextView) findViewById(R.id.settingsMenu);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }
}
