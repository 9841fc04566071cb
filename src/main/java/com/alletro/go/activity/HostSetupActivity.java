/*
 * Asks for a service host address, probes it with a connection check, and only on an HTTP 200
 * answer saves it and opens the login screen. The submit click reads the field, builds the shared
 * static Retrofit client from that text if none exists, then enqueues the check. Both callbacks
 * clear the client, so the next attempt builds one from whatever is typed then. Each failure path
 * (empty text, text Retrofit rejects as a base URL, a non-200 code or a network error) shows the
 * same error view and moves on no further.
 */
package com.alletro.go.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alletro.go.R;
import com.alletro.go.services.UserRESTService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HostSetupActivity extends AppCompatActivity {

    /**
     * RESTful Service Configuration
     */
    public static Retrofit retrofit = null;
    private String TAG = "Capture:HostSetupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_setup);
        Log.d(TAG, "Content View Loaded.");

        Button setupSubmitButton = findViewById(R.id.setupSubmitButton);
        setupSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Submit Button Clicked.");
                TextView hostURL = findViewById(R.id.hostIPText);
                // Whitespace-only input counts as empty. The message view is shown with whatever
                // text it already holds, either the layout's own or text set by an earlier
                // failure, and no request is made.
                if (hostURL.getText().toString().trim().length() == 0) {
                    TextView message = findViewById(R.id.setupErrorMessage);
                    message.setVisibility(View.VISIBLE);
                } else {
                    // The text present at this click is probed and, on 200, stored, even if the
                    // field is edited while the request is in flight.
                    final String host = hostURL.getText().toString();
                    // The static client keeps the base URL from the text present when it was
                    // built. Retrofit requires that text to be a full http or https URL ending in
                    // '/'; other text shows the error and sends no request.
                    if (retrofit == null) {
                        try {
                            retrofit = new Retrofit.Builder()
                                    .baseUrl(host)
                                    .addConverterFactory(GsonConverterFactory.create())
                                    .build();
                        } catch (IllegalArgumentException e) {
                            TextView message = findViewById(R.id.setupErrorMessage);
                            message.setText("Enter the host address as a full URL ending in '/', such as http://host:port/.");
                            message.setVisibility(View.VISIBLE);
                            // Returning here leaves retrofit null, so a corrected entry gets a
                            // fresh build on the next click.
                            return;
                        }
                    }
                    /**
                     * Check availability of the host URL by connecting to the authentication service.
                     */
                    Log.d(TAG, host);
                    // The call is only enqueued here. Retrofit on Android runs the callbacks later
                    // on the main thread, which is why they can change views directly.
                    UserRESTService authService = retrofit.create(UserRESTService.class);
                    Call<Void> call = authService.checkServiceHostConnection();
                    /**
                     * Processing service response
                     */
                    call.enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // Cleared before anything else, so every answer, success or not, makes
                            // the next click rebuild the client from the text typed then.
                            retrofit = null;
                            Log.d(TAG, "Response Code: " + response.code());
                            // Only exactly 200 counts as reachable. Any other code, including
                            // other 2xx codes, goes to the error branch.
                            if (response.code() == 200) {
                                /**
                                 * Storing the inputted service host URL
                                 */
                                SharedPreferences captureSharedPreferences =
                                        getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor captureSharedPreferencesEditor = captureSharedPreferences.edit();
                                captureSharedPreferencesEditor.putString("serviceHost", host);
                                // commit writes to storage before returning, so the host is saved
                                // before the next screen starts. InventoryDetailsActivity reads
                                // this same "serviceHost" key to build its own client.
                                captureSharedPreferencesEditor.commit();
                                /**
                                 * Forwarding to the login page
                                 */
                                Intent next = new Intent(HostSetupActivity.this, LoginActivity.class);
                                startActivity(next);
                            } else {
                                Log.d(TAG, "Failed: " + response.code());
                                TextView message = findViewById(R.id.setupErrorMessage);
                                message.setText("The host address entered is not reachable. Check your internet connection and the host address entered and try again.");
                                message.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            // Reached when no HTTP answer arrives at all, for example on a refused
                            // connection or a timeout, as opposed to an answer with an error code.
                            retrofit = null;
                            Log.d(TAG, "Failed: " + t.getMessage());
                            TextView message = findViewById(R.id.setupErrorMessage);
                            message.setText("The host address entered is not reachable. Check your internet connection and the host address entered and try again.");
                            message.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }
}
