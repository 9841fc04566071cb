/*
 * Signs a user in and stores the session that the other screens read. A button press checks that
 * both fields are filled and that the email fits emailPattern. attemptLogin then posts a
 * password-grant login with Basic client credentials. On 200 it stores the access and refresh
 * tokens and an expiry time in "captureSharedPreferences", fetches the current user with the new
 * token, stores it as JSON, and only then opens MainActivity. With no stored service host it opens
 * HostSetupActivity instead.
 */
package com.alletro.go.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alletro.go.R;
import com.alletro.go.data.model.TokenModel;
import com.alletro.go.data.model.UserModel;
import com.alletro.go.fragments.ErrorFullPageDialogFragment;
import com.alletro.go.services.UserRESTService;
import com.alletro.go.util.DateTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginActivity extends AppCompatActivity {

    /**
     * Static and built only when null, so the base URL and Gson set at the first login attempt
     * stay for the process. It is a separate field from LocationsDetailsActivity.retrofit.
     */
    public static Retrofit retrofit = null;
    private final String TAG = "Capture:LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        final EditText emailText = (EditText) findViewById(R.id.loginEmailText);
        emailText.requestFocus();

        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Capture:LoginActivity", "Login Button Pressed");

                EditText loginText = (EditText) findViewById(R.id.loginEmailText);
                EditText passwordText = (EditText) findViewById(R.id.loginPasswordText);

                // Both values are trimmed, so spaces alone count as empty, and the trimmed
                // password is the one sent.
                String loginString = loginText.getText().toString().trim();
                String passwordString = passwordText.getText().toString().trim();

                if (loginString.length() > 0 && passwordString.length() > 0) {
                    Log.d("Capture:LoginActivity", "Both Fields filled out");
                    if (loginString.matches(emailPattern)) {
                        Log.d("Capture:LoginActivity", "Pattern Matches");

                        attemptLogin(loginString, passwordString);


                    } else {
                        // Pattern does not match
                        TextView errorMessageText = (TextView) findViewById(R.id.loginErrorText);
                        errorMessageText.setText("Email is not a proper Email Format.");
                        errorMessageText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Both fields values not met
                    TextView errorMessageText = (TextView) findViewById(R.id.loginErrorText);
                    errorMessageText.setText("You must enter values for both Email and Password.");
                    errorMessageText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Allows letters, digits, dot, underscore or hyphen on each side of @, then one or more dots
     * and a final run of letters.
     */
    String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.+[a-zA-Z]+";

    private void attemptLogin(String email, String password) {
        Log.d("Capture:LoginActivity", "Attempt Login");

        // Reads the same preferences file that LocationsDetailsActivity reads for serviceHost and
        // accessToken.
        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
        final String serviceHost = sharedPreferences.getString("serviceHost", null);

        Log.d("Capture:LoginActivity", "Service Host " + serviceHost);

        // Without a host no Retrofit can be built, so the user is sent to set one up and this
        // attempt ends.
        if (serviceHost == null) {
            Log.d("Capture:LoginActivity", "Server Host Value is null");
            Intent i = new Intent(LoginActivity.this, HostSetupActivity.class);
            startActivity(i);
            return;
        }

        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(serviceHost)
                    .addConverterFactory(GsonConverterFactory.create(getGson()))
                    .build();
        }

        UserRESTService authService = retrofit.create(UserRESTService.class);

        Log.d("Capture:LoginActivity", "authService Created");

        // NO_WRAP keeps the Base64 text on one line, as a header value needs.
        String clientInfo = Base64.encodeToString(getString(R.string.login_client_id).getBytes(), Base64.NO_WRAP);


        Log.d("Capture:LoginActivity", "Client Info prepared");
        // The last argument is the grant type, sent with the email and password.
        Call<TokenModel> auth = authService.login( "Basic " + clientInfo, email, password, "password");
        auth.enqueue(new Callback<TokenModel>() {
            @Override
            public void onResponse(Call<TokenModel> call, Response<TokenModel> response) {
                Log.d("Capture:LoginActivity", response.toString());
                Log.d("Capture:LoginActivity", "Response Code: " + response.code());
                if (response.code() == 200) {
                    Log.d("Capture:LoginActivity", response.body().toString());
                    // Save tokens to Shared Preferences.
                    SharedPreferences sharedPreferences = LoginActivity.this.getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("accessToken", response.body().getAccessToken());
                    editor.putString("refreshToken", response.body().getRefreshToken());

                    // getExpiresIn is taken as seconds: 3600 puts expiresOn 3,600,000 ms after
                    // now.
                    Date expiresOn = new Date(new Date().getTime() + (response.body().getExpiresIn() * 1000));
                    editor.putLong("expiresOn", expiresOn.getTime());
                    // commit writes synchronously, so the tokens are stored before the user
                    // request below is made.
                    editor.commit();

                    Log.d("Capture:LoginActivity", "Access Token 2 received");
                    // Build Another Call to Get User Object
                    UserRESTService currentUser = retrofit.create(UserRESTService.class);
                    // The token comes straight from the login response, not from the preferences
                    // just written.
                    Call<UserModel> callUser = currentUser.findCurrentUser("Bearer " + response.body().getAccessToken());
                    callUser.enqueue(new Callback<UserModel>() {
                        @Override
                        public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                            // Get USER object and serialize to Shared Prefs
                            if (response.code() == 200) {
                                Log.d("Capture:LoginActivity", "Response Code: 200");
                                UserModel user = response.body();
                                // A plain Gson, not getGson, so Date fields in the stored JSON use
                                // Gson's default format.
                                Gson gson = new Gson();
                                String userObj = gson.toJson(user);
                                // save to Shared Preferences
                                SharedPreferences sharedPreferences = LoginActivity.this.getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                Log.d("Capture:LoginActivity", "User Obj: " + userObj);
                                editor.putString("user", userObj);
                                editor.commit();
                                Log.d("Capture:LoginActivity", "Saved Shared Prefs");
                                // MainActivity opens only after the user object is saved. A
                                // non-200 answer shows the error page over this screen.
                                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(i);
                            } else {
                                Log.e(TAG, "Response value: " + response.code());
                                showTransactionDialog();
                            }

                        }

                        @Override
                        public void onFailure(Call<UserModel> call, Throwable t) {
                            Log.e(TAG, "CurrentUser: Failed: " + t.getMessage());
                            showTransactionDialog();
                        }
                    });

                } else {
                    // 400 and 401 mean the credentials were refused and say so under the form. 404
                    // and 500 show the error dialog; other non-200 codes show nothing.
                    switch (response.code()) {
                            case 400:
                            case 401: {
                                TextView errorMessageText = (TextView) findViewById(R.id.loginErrorText);
                                errorMessageText.setText("The Email or Password is not correct.");
                                errorMessageText.setVisibility(View.VISIBLE);
                                break;
                            }
                            case 404:
                            case 500: {
                                showTransactionDialog();
                                break;
                            }
                        }
                }
            }

            @Override
            public void onFailure(Call<TokenModel> call, Throwable t) {
                Log.d("Capture:LoginActivity", "AuthCall Failed: " + t.getMessage());
                // Show error dialog
                showTransactionDialog();
            }
        });

    }


    /**
     * Registers DateTypeAdapter for Date fields and writes null fields instead of dropping them;
     * only the Retrofit converter uses it.
     */
    private static Gson getGson() {

        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .serializeNulls()
                .create();
    }

    /**
     * Shows the error page over the content and adds it to the back stack, so Back removes it. It
     * may come after the app has left the screen and saved its state, so state loss is allowed.
     */
    private void showTransactionDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ErrorFullPageDialogFragment customDialogFragment = new ErrorFullPageDialogFragment ();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.add(android.R.id.content, customDialogFragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }
}
