/*
 * Decides the first real screen after a splash delay of about 3 s. With no service host stored it
 * opens HostSetupActivity; otherwise attemptAutoLogin inspects the stored access token, refresh
 * token and expiry. A missing access token opens LoginActivity. An unexpired one is confirmed by
 * pinging the service host before MainActivity opens. An expired one is refreshed, the new tokens
 * and the current user are saved, and MainActivity opens; rejected refreshes lead to LoginActivity
 * and service errors add a full-page error overlay.
 */
package com.alletro.go.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alletro.go.R;
import com.alletro.go.data.model.TokenModel;
import com.alletro.go.data.model.UserModel;
import com.alletro.go.fragments.ErrorFullPageDialogFragment;
import com.alletro.go.services.UserRESTService;
import com.google.gson.Gson;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SplashActivity extends AppCompatActivity {
    private String TAG = "Capture:SplashActivity";
    /**
     * Shared by every instance in the process and built once, the first time a network call is
     * needed. Later calls reuse it with the base URL from that first build, even if serviceHost
     * has changed since.
     */
    public static Retrofit retrofit = null;
    /**
     * Kept in a field so onPause can cancel the timer started in onResume.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Log.d(TAG, "SplashActivity Content View Loaded.");
    }

    @Override
    protected void onResume(){
        super.onResume();

        // The interval (5000) exceeds the total (3000), so onTick runs once at start and onFinish
        // after about 3 s. onPause cancels it, so a return to this screen during the delay starts
        // the delay again, and only one timer navigates. Each navigation finishes this screen, so
        // Back from the next screen leaves the app.
        timer = new CountDownTimer(3000, 5000) {
            public void onTick(long millisUntilFinished) {

            }

            // Runs on the main thread once the 3 s delay ends, so it can start activities
            // directly.
            public void onFinish() {
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
                String serviceHostValue = sharedPreferences.getString("serviceHost", null);
                Log.d(TAG, "Service Host Value: " + serviceHostValue);

                // Only an absent key yields null; an empty stored string counts as a set host and
                // goes on to auto-login.
                if (serviceHostValue == null) {
                    Log.d(TAG, "Service host not set. Redirect to Setup Activity");
                    Intent setupIntent = new Intent(SplashActivity.this, HostSetupActivity.class);
                    SplashActivity.this.startActivity(setupIntent);
                    SplashActivity.this.finish();
                } else {
                    Log.d(TAG, "Service host defined as: " + serviceHostValue + ". Attempting AutoLogin.");
                    attemptAutoLogin();
                }
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        timer.cancel();
    }

    /**
     * Chooses among four routes from the stored tokens: login when there is no access token, a
     * host check when the token is unexpired, a refresh when it has expired and a refresh token
     * exists, and login otherwise. Every route ends by finishing this activity, except the error
     * overlay, which keeps it open.
     */
    private void attemptAutoLogin() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
        String serviceHost = sharedPreferences.getString("serviceHost", null);
        String accessToken = sharedPreferences.getString("accessToken", null);
        String refreshToken = sharedPreferences.getString("refreshToken", null);
        // A missing expiresOn defaults to 0, the 1970 epoch, which is never after now, so a token
        // without a stored expiry takes the refresh branch.
        Date expiresOn = new Date(sharedPreferences.getLong("expiresOn", 0l));

        // A null access token goes straight to login, even when a refresh token is stored.
        if (accessToken == null) {
            Log.d(TAG, "Access token is null. sending to login");

            Intent loginActivity = new Intent(SplashActivity.this, LoginActivity.class);
            SplashActivity.this.startActivity(loginActivity);
            SplashActivity.this.finish();
        } else if (accessToken != null && expiresOn.after(new Date())) {
            Log.d(TAG, "Access token is not null. Sending to MainActivity");

            if (retrofit == null) {
                retrofit = new Retrofit.Builder()
                        .baseUrl(serviceHost)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
            }

            UserRESTService serverUpService = retrofit.create(UserRESTService.class);

            // No token is sent with this check; only the status matters. Retrofit calls onResponse
            // for any HTTP status, so a 200 opens MainActivity and any other status, e.g. 401 or
            // 503, shows the error overlay. onFailure covers network or conversion errors.
            Call<Void> call = serverUpService.checkServiceHostConnection();

            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.code() ==  200) {
                        Intent mainActivity = new Intent(SplashActivity.this, MainActivity.class);
                        SplashActivity.this.startActivity(mainActivity);
                        SplashActivity.this.finish();
                    } else {
                        Log.d(TAG, "Code: " + response.code() + " - " + response);
                        showTransactionDialog();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.d(TAG, "Code: " + t.getMessage());
                    showTransactionDialog();
                }
            });

        } else {
            Log.d(TAG, "Access Token is not null but has expired. Check for Refresh Token.");

            if(refreshToken != null){
                String rawClientInfoPair = getString(R.string.login_client_id);
                // The login_client_id resource string is Base64-encoded without line breaks, since
                // an HTTP Basic Authorization value must be a single line.
                String encodedClientInfo = Base64.encodeToString(rawClientInfoPair.getBytes(), Base64.NO_WRAP);
                Log.d(TAG, "Refresh Token Not Null. Getting new Token.");

                if (retrofit == null) {
                    retrofit = new Retrofit.Builder()
                            .baseUrl(serviceHost)
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                }

                UserRESTService authService = retrofit.create(UserRESTService.class);
                Log.d(TAG, "authService created.");

                // Follows the OAuth 2.0 refresh_token grant: client credentials go in the Basic
                // header, with the grant type and the stored refresh token as arguments.
                Call<TokenModel> call = authService.refreshToken("Basic " + encodedClientInfo,"refresh_token", refreshToken);

                call.enqueue(new Callback<TokenModel>() {
                    @Override
                    public void onResponse(Call<TokenModel> call, Response<TokenModel> response) {
                        Log.d(TAG, "Service responded. Check status and handle response.");
                        Log.d(TAG, "Response Code: " + response.code());

                        switch(response.code()){
                            case 200:
                                Log.d(TAG, "Response Object: " + response.body().toString());

                                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("accessToken", response.body().getAccessToken());
                                editor.putString("refreshToken", response.body().getRefreshToken());

                                // expiresIn is taken as seconds and turned into an absolute time
                                // in milliseconds; e.g. expiresIn 3600 at time T gives T +
                                // 3,600,000, the value later compared in attemptAutoLogin.
                                Date newExpiration = new Date(new Date().getTime() + (response.body().getExpiresIn() * 1000));
                                editor.putLong("expiresOn", newExpiration.getTime());
                                // commit writes synchronously, so the new tokens and expiry are
                                // stored before the user lookup starts.
                                editor.commit();

                                // Setup Current User Service Call
                                UserRESTService userService = retrofit.create(UserRESTService.class);
                                // Uses the freshly issued access token, not the previously stored
                                // one, as a Bearer credential.
                                Call<UserModel> userCall = userService.findCurrentUser("Bearer " + response.body().getAccessToken());

                                userCall.enqueue(new Callback<UserModel>() {
                                    @Override
                                    public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                                        // Only 200 counts as success here; e.g. a 401 for the new
                                        // token still shows the overlay, not the login screen.
                                        switch(response.code()){
                                            case 200:
                                                Log.d(TAG, "User Current Response Code: " + response.code());

                                                // get User Object from response
                                                UserModel user = response.body();
                                                // Serialize User
                                                Gson gson = new Gson();
                                                // The whole UserModel is stored as one JSON string
                                                // under the key user, replacing any earlier value.
                                                String userObj = gson.toJson(user);

                                                // Save User to SharedPrefs
                                                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                Log.d(TAG, "User Obj: " + userObj);
                                                editor.putString("user", userObj);
                                                // commit finishes before MainActivity starts, so the
                                                // user entry is already on disk when that screen
                                                // opens.
                                                editor.commit();
                                                Log.d(TAG, "Saved Shared Prefs");

                                                // send to Main Activity
                                                Intent mainActivity = new Intent(SplashActivity.this, MainActivity.class);
                                                SplashActivity.this.startActivity(mainActivity);
                                                SplashActivity.this.finish();
                                                break;

                                            // A failed user lookup shows the error overlay. The
                                            // refreshed tokens saved above remain.
                                            default:
                                                Log.e(TAG, "Response value: " + response.code());
                                                showTransactionDialog();
                                                break;
                                        }

                                    }

                                    @Override
                                    public void onFailure(Call<UserModel> call, Throwable t){
                                        Log.e(TAG, "CurrentUser: Failed: " + t.getMessage());
                                        showTransactionDialog();
                                    }

                                });
                                // This break ends the outer switch; the nested callback does the
                                // routing once the user lookup returns.
                                break;

                            // 400, 401 and 403 mean the refresh was rejected, so the user must sign
                            // in again.
                            case 401:
                            case 403:
                                Log.d(TAG, "Code: " + response.code() + " - " + response.body());
                                Intent loginActivity = new Intent(SplashActivity.this, LoginActivity.class);
                                SplashActivity.this.startActivity(loginActivity);
                                SplashActivity.this.finish();
                                break;

                            case 400:
                                Log.d(TAG, "Code: " + response.code() + " - " + response.body());
                                Intent loginPage = new Intent(SplashActivity.this, LoginActivity.class);
                                SplashActivity.this.startActivity(loginPage);
                                SplashActivity.this.finish();
                                break;

                            // 500, 404, 503 and any other status are treated as service problems
                            // and show the error overlay rather than the login screen.
                            default:
                            case 500:
                                Log.d(TAG, "Code: " + response.code() + " - " + response);
                                showTransactionDialog();
                                break;

                            case 404:
                                Log.d(TAG, "Code: " + response.code() + " - " + response);
                                showTransactionDialog();
                                break;

                            case 503:
                                Log.d(TAG, "Code: " + response.code() + " - " + response);
                                showTransactionDialog();
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<TokenModel> call, Throwable t) {
                        // Unlike a failed host check, a network failure during refresh sends the
                        // user to login rather than to the error overlay.
                        Log.d(TAG, "Failed: " + t.getMessage());
                        Intent loginActivity = new Intent(SplashActivity.this, LoginActivity.class);
                        SplashActivity.this.startActivity(loginActivity);
                        SplashActivity.this.finish();
                    }
                });

            } else {
                // The access token has expired and there is no refresh token, so nothing can be
                // renewed and login is the only path.
                Log.d(TAG, "Refresh Token is Null. Forward to LoginActivity.");

                Intent activity = new Intent(SplashActivity.this, LoginActivity.class);
                SplashActivity.this.startActivity(activity);
                SplashActivity.this.finish();
            }
        }

    }

    /**
     * Adds ErrorFullPageDialogFragment as a plain fragment over the root content view, not as a
     * dialog. It goes on the back stack, so Back removes it. Each call adds another instance. It
     * may come after the app has left the screen and saved its state, so state loss is allowed.
     */
    private void showTransactionDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ErrorFullPageDialogFragment customDialogFragment = new ErrorFullPageDialogFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.add(android.R.id.content, customDialogFragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

}
