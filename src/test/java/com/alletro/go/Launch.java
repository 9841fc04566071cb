package com.alletro.go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alletro.go.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's host here: launches SplashActivity under Robolectric as a handheld would, lets its
 * timer and the service answer, and prints the screen that opens. It is not one of the tests:
 *   mvn -q test -Dtest=Launch -Dhost=http://127.0.0.1:8080/
 * With -Dhost the handheld has that service host stored already; without it, it is new.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        String host = System.getProperty("host");
        if (host != null) {
            TestSupport.prefs().edit().putString("serviceHost", host).commit();
        }
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.waitFor("the first screen", () -> shadowOf(splash).peekNextStartedActivity() != null
                || splash.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = next == null ? splash
                : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        TestSupport.settle(500);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
