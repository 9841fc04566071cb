/*
 * Shows the server record for one tag and lets the handheld reader trace that tag's signal.
 * onCreate reads the tag id from the intent and the host and token from shared preferences, then
 * fetches the tag over Retrofit and fills the text views. It also takes the reader API from
 * MainActivity, installs its own listener and wraps the API in a TraceTagController. Reader IO
 * events start a trace when the trigger is pressed and stop it when released. Trace events update
 * the dBm readout and beep. Stopping after any positive scaled RSSI sends an update that marks the
 * tag ACTIVE, and onStop and onPause end any running trace.
 */
package com.alletro.go.activity;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alletro.go.R;
import com.alletro.go.data.dto.TagData;
import com.alletro.go.data.model.TagModel;
import com.alletro.go.services.TagRESTService;
import com.alletro.go.util.Beeper;
import com.alletro.go.util.TraceTagController;
import com.norrelix.nuraccessory.NurAccessoryExtension;
import com.norrelix.nurapi.NurApi;
import com.norrelix.nurapi.NurApiListener;
import com.norrelix.nurapi.NurEventAutotune;
import com.norrelix.nurapi.NurEventClientInfo;
import com.norrelix.nurapi.NurEventDeviceInfo;
import com.norrelix.nurapi.NurEventEpcEnum;
import com.norrelix.nurapi.NurEventFrequencyHop;
import com.norrelix.nurapi.NurEventIOChange;
import com.norrelix.nurapi.NurEventInventory;
import com.norrelix.nurapi.NurEventNxpAlarm;
import com.norrelix.nurapi.NurEventProgrammingProgress;
import com.norrelix.nurapi.NurEventTagTrackingChange;
import com.norrelix.nurapi.NurEventTagTrackingData;
import com.norrelix.nurapi.NurEventTraceTag;
import com.norrelix.nurapi.NurEventTriggeredRead;
import com.norrelix.nurapi.NurTagStorage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

 public class TagDetailsActivity extends AppCompatActivity {


     private final String TAG = "Capture:TagDetailsActivity";
     /**
      * Static, so one Retrofit instance serves every instance of this activity; it is built with
      * the serviceHost seen first and reused as long as the class stays loaded.
      */
     private static Retrofit retrofit = null;
     private String serviceHost,accessToken,tagId;
     private NurApi mApi;
     private NurAccessoryExtension mAccessoryApi;
     private Toolbar toolbar;
     /**
      * Latched true by the trace callback on the first event with a positive scaled RSSI; nothing
      * shown resets it, so every later stopTrace sends the status update.
      */
     private boolean tagFound =false;
     /**
      * Stays null until startTrace succeeds once; if stopTrace runs before that, the stop call
      * throws, the catch logs it, and the image reset after it is skipped.
      */
     AnimationDrawable scanAnimation;
     private boolean inventoryActive;
     private TraceTagController mTraceController;
     private NurTagStorage mTagStorage = new NurTagStorage();

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_tag_details);

         Bundle extras = getIntent().getExtras();

         // The same id becomes the toolbar title, the path parameter of the lookup, the hex EPC
         // for tracing and the id in the status update.
         tagId = extras.getString("tagId");

         Log.d(TAG,"Tag Id: "+tagId);
         toolbar = findViewById(R.id.inner_toolbar);
         setSupportActionBar(toolbar);
         getSupportActionBar().setTitle("EPC: "+tagId);
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         getSupportActionBar().setDisplayShowHomeEnabled(true);
         toolbar.setNavigationOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 onBackPressed();
             }
         });

         SharedPreferences sharedPreferences = this.getSharedPreferences("captureSharedPreferences", MODE_PRIVATE);

         serviceHost = sharedPreferences.getString("serviceHost", null);
         // Both values come from preferences stored by other screens and are null when the key is
         // absent.
         accessToken = sharedPreferences.getString("accessToken",null);

         final TextView lotSerial = findViewById(R.id.td_lotserial),
                 location = findViewById(R.id.td_location),
                 warehouse = findViewById(R.id.td_warehouse),
                 status = findViewById(R.id.td_status),
                 quantity = findViewById(R.id.td_quantity),
                 scanLastLocation = findViewById(R.id.singleScanLocation),
                 scanEPC = findViewById(R.id.singleScanEPC),
                 partId = findViewById(R.id.tagPartId);

         ImageView scannerImage = findViewById(R.id.scannerImageView);

         scannerImage.setBackgroundResource(R.drawable.signal_disabled);

         // Builds the client only when the static field is still empty; updateCaptureTagStatus
         // repeats the same check.
         if(retrofit==null){
             retrofit = new Retrofit.Builder()
                     .baseUrl(serviceHost)
                     .addConverterFactory(GsonConverterFactory.create())
                     .build();
         }

         Log.d(TAG,"Creating service call");
         TagRESTService tagService = retrofit.create(TagRESTService.class);
        // The token goes in as a Bearer authorization value; enqueue runs the request off the UI
        // thread, and on Android Retrofit delivers the callbacks on the main thread, so the views
        // can be set directly.
        Call<TagModel> call = tagService.findTagById("Bearer " + accessToken,
                tagId);
         call.enqueue(new Callback<TagModel>() {
             @Override
             public void onResponse(Call<TagModel> call, Response<TagModel> response) {

                 // Only status 200 fills the views; any other code is just logged and the fields
                 // keep their layout defaults.
                 if(response.code()==200){
                     Log.d(TAG,"Tag: "+response.body().toString());
                     scanEPC.setText(response.body().getId());
                     lotSerial.setText(response.body().getLotSerial());
                     location.setText(response.body().getLocation());
                     scanLastLocation.setText(response.body().getLocation());
                     status.setText(response.body().getStatus());
                     // Appending an empty string passes text, so setText shows the number itself.
                     quantity.setText(response.body().getQuantity()+"");
                     partId.setText(response.body().getProductId());
                 }else{
                     Log.d(TAG,"Tag: "+response.code());
                 }

             }

             @Override
             public void onFailure(Call<TagModel> call, Throwable t) {
                 Log.e(TAG, "Failed: " + t.getMessage());
             }
         });

         // The listener is installed on the API object obtained from MainActivity, so trigger IO
         // events from the reader reach HandleIOEvent while this screen is set up.
         mApi = MainActivity.GetApi();

         mApi.setListener(mNurApiListener);
         mAccessoryApi = MainActivity.GetNurAccessory();
         // The controller wraps the same API object, so tracing uses the reader connection already
         // held by MainActivity.
         mTraceController = new TraceTagController(mApi);
         Beeper.init(this);

         mTraceController.setListener(new TraceTagController.TraceTagListener()
         {
             @Override
             public void traceTagEvent(TraceTagController.TracedTagInfo data)
             {
                 int scaledRssi = data.scaledRssi;
                 int rssi = data.rssi;
                 // Only positive scaled values count as a find; rssi alone never sets the flag.
                 if(scaledRssi > 0){ tagFound = true; }
                 Log.d(TAG,"Scaled RSSI: "+scaledRssi);
                 Log.d(TAG,"RSSI: "+rssi);
                 TextView dbm = (TextView)findViewById(R.id.singleScanDbm);

                 // Values at or below -127 show as unavailable, e.g. -127 gives "N/A" while -60
                 // gives "-60 dBm".
                 if(rssi <= -127)
                 {
                     dbm.setText("N/A");
                 }
                 else
                 {
                     dbm.setText(rssi + " dBm");
                 }
                 // Beeps once for every trace event, so the beep rate follows how often the
                 // controller reports.
                 Beeper.beep(0);
             }

             @Override
             public void readerConnected() { }

             @Override
             public void readerDisconnected()
             {
                 // A lost reader ends the trace through the same path as releasing the trigger,
                 // including the status update when the tag was found.
                 stopTrace();
             }

             @Override
             public void IOChangeEvent(NurEventIOChange event) { }

         });


     }

     /**
      * Every callback is empty except IOChangeEvent, which passes trigger changes to
      * HandleIOEvent.
      */
     private NurApiListener mNurApiListener = new NurApiListener() {
         @Override
         public void triggeredReadEvent(NurEventTriggeredRead event) {

         }

         @Override
         public void traceTagEvent(NurEventTraceTag event) {

         }

         @Override
         public void programmingProgressEvent(final NurEventProgrammingProgress event) {

         }

         @Override
         public void nxpEasAlarmEvent(NurEventNxpAlarm event) {

         }

         @Override
         public void logEvent(int level, String txt) {

         }

         @Override
         public void inventoryStreamEvent(final NurEventInventory event) {

         }

         @Override
         public void inventoryExtendedStreamEvent(NurEventInventory event) {

         }

         @Override
         public void frequencyHopEvent(NurEventFrequencyHop event) {

         }

         @Override
         public void epcEnumEvent(NurEventEpcEnum event) {

         }

         @Override
         public void disconnectedEvent() {

         }

         @Override
         public void deviceSearchEvent(NurEventDeviceInfo event) {

         }

         @Override
         public void debugMessageEvent(String event) {

         }

         @Override
         public void connectedEvent() {

         }

         @Override
         public void clientDisconnectedEvent(NurEventClientInfo event) {

         }

         @Override
         public void clientConnectedEvent(NurEventClientInfo event) {

         }

         @Override
         public void bootEvent(String event) {

         }

         @Override
         public void IOChangeEvent(final NurEventIOChange event) {
             Log.d(TAG,"HandleIOEvent");
             HandleIOEvent(event);
         }

         @Override
         public void autotuneEvent(NurEventAutotune event) {

         }

         @Override
         public void tagTrackingScanEvent(NurEventTagTrackingData event) {

         }

         @Override
         public void tagTrackingChangeEvent(NurEventTagTrackingChange event) {

         }
     };

     /**
      * Maps the reader's IO change to a trace action and logs any exception instead of letting it
      * reach the reader callback.
      */
     private void HandleIOEvent(NurEventIOChange event) {

         try {
             Log.d(TAG,"HandleIOEvent Method");
             // Sources other than 100 fall through without any action.
             switch (event.source) {
                 // Trigger button: pressed starts tracing, released stops it
                 case 100:
                     // Direction 1 starts tracing; every other direction value stops it.
                     if (event.direction == 1) {
                         startTrace();
                     } else {
                         stopTrace();
                     }
                     break;
             }
         }
         catch(Exception ex){
             Log.e(TAG, "IOEvent: " + ex.getMessage());
         }
     }

     /**
      * Starts a trace only when none is running, then checks the EPC, the reader connection and
      * the controller's own acceptance in turn, showing a toast for each failure.
      */
     private void startTrace(){
         Log.d(TAG,"StartTrace");
         try {
             // A null tagId makes asciiToHex throw, which lands in the catch and shows "Reader
             // error".
             String selectedEpc = asciiToHex(tagId);

             if (!mTraceController.isTracingTag()) {
                 // An empty tagId hex-encodes to an empty string, so this branch handles it.
                 if (selectedEpc == null || selectedEpc.length() == 0) {
                     Toast.makeText(this, "Select EPC to locate from list", Toast.LENGTH_SHORT).show();
                     return; //we're done here.
                 }

                 if (!mApi.isConnected()) {
                     Toast.makeText(this, "Reader not connected", Toast.LENGTH_SHORT).show();
                 } else {
                     // The controller returns false when it rejects the EPC; only success swaps in
                     // and starts the scanning animation.
                     if (mTraceController.startTagTrace(selectedEpc)) {
                         Log.d(TAG, "Tracing");
                         ImageView scannerImage = findViewById(R.id.scannerImageView);
                         scannerImage.setBackgroundResource(R.drawable.scanner_animation);
                         // The background must be read back after setting the resource to get the
                         // AnimationDrawable instance to start and later stop.
                         scanAnimation = (AnimationDrawable) scannerImage.getBackground();
                         scanAnimation.start();
                     } else {
                         Toast.makeText(this, "Invalid EPC", Toast.LENGTH_SHORT).show();
                     }
                 }
             }
         } catch (Exception e) {
             Toast.makeText(this, "Reader error", Toast.LENGTH_SHORT).show();
         }

     }

     private void stopTrace(){
         try {
             // The status update is queued before the trace is stopped, so it is sent even if
             // stopping or the animation reset throws.
             if(tagFound)
             {
                 updateCaptureTagStatus();
             }
             if (mTraceController.isTracingTag()) {
                 mTraceController.stopTagTrace();
             }
             scanAnimation.stop();
             ImageView scannerImage = findViewById(R.id.scannerImageView);
             scannerImage.setBackgroundResource(R.drawable.signal_disabled);
         } catch (Exception e) {
             Log.e(TAG, "stopTrace: " + e.getMessage());
         }

     }

     // Each character becomes its upper-case hex code, e.g. "A1" -> "4131"
     private String asciiToHex(String ascii){
         // Each char widens to its int code and is written without padding, e.g. a tab becomes "9"
         // and codes above 255 give more than two digits.
         char[] ch = ascii.toCharArray();

         StringBuilder str = new StringBuilder();
         for (int i : ch) {
             str.append(Integer.toHexString(i).toUpperCase());
         }
         return str.toString();
     }

     /**
      * Sends an update with only the id and status ACTIVE set; the reply is just logged and does
      * not change the views.
      */
     public void updateCaptureTagStatus(){
         if(retrofit==null){
             retrofit = new Retrofit.Builder()
                     .baseUrl(serviceHost)
                     .addConverterFactory(GsonConverterFactory.create())
                     .build();
         }

         TagData tagData = new TagData();
         tagData.setId(tagId);
         tagData.setStatus("ACTIVE");


         TagRESTService tagRESTService = retrofit.create(TagRESTService.class);
         Call<TagModel> call = tagRESTService.updateTag("Bearer " + accessToken, tagData);
         call.enqueue(new Callback<TagModel>() {
             @Override
             public void onResponse(Call<TagModel> call, Response<TagModel> response) {
                 Log.d(TAG, "Update Tag Status: " + response.code());
             }

             @Override
             public void onFailure(Call<TagModel> call, Throwable t) {
                 Log.e(TAG, "Update Tag Status: " + t.getMessage());
             }
         });
     }
     @Override
     public void onStop()
     {
         super.onStop();

         // Stops only when a trace is running, so the status update is not sent again from an idle
         // screen.
         if (mTraceController.isTracingTag())
         {
             stopTrace();
         }
     }

     @Override
     public void onPause()
     {
         super.onPause();

         // Same guard as onStop; pausing ends tracing, so the trigger must be pressed again after
         // returning.
         if (mTraceController.isTracingTag())
         {
             stopTrace();
         }
     }
}
