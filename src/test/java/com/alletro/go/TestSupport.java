package com.alletro.go;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import captureserver.CaptureServer;

/**
 * The Capture stand-in server, started once per test run on a free port of 127.0.0.1 (the screens
 * keep their Retrofit clients in static fields, so the address must not change), and waiting for
 * answers that arrive on other threads.
 */
final class TestSupport {

    static final String EMAIL = "operator@example.com";
    static final String PASSWORD = "capture123";

    private static CaptureServer server;

    static synchronized String serverUrl() throws IOException {
        if (server == null) {
            server = CaptureServer.start(0, "stubs/capture-data.json");
        }
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** An address of this machine where nothing listens. */
    static String deadUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("captureSharedPreferences", Context.MODE_PRIVATE);
    }

    /** Asks the server for tokens, as a signed-in user would hold them. */
    static JsonObject requestTokens(String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + "capture/oauth/token").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                RuntimeEnvironment.getApplication().getString(R.string.login_client_id).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Stores the host and a fresh access token, as the sign-in screen leaves them. */
    static String signIn() throws IOException {
        JsonObject token = requestTokens("grant_type=password&username=" + EMAIL + "&password=" + PASSWORD);
        prefs().edit()
                .putString("serviceHost", serverUrl())
                .putString("accessToken", token.get("access_token").getAsString())
                .putString("refreshToken", token.get("refresh_token").getAsString())
                .putLong("expiresOn", System.currentTimeMillis() + 3600_000L)
                .commit();
        return token.get("access_token").getAsString();
    }

    /** The status the server holds for a tag now. */
    static String tagStatus(String tagId, String accessToken) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + "capture/edgehub/tag/" + tagId).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + accessToken);
            return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("status").getAsString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Taps a row of a list the way a finger does, down then up at its middle, once the row is
     * laid out. The screens turn that into a click with their RecyclerTouchListener.
     */
    static void tapRow(RecyclerView list, int position) {
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the main looper for a while, for checks that nothing happens. */
    static void settle(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
