/*
 * Checks the splash route when nothing is stored, the main menu and the search menu, reading each
 * opened screen from the next started intent. The splash test drives the lifecycle through an
 * ActivityController and steps the main-looper clock to measure the delay. The menu tests set up
 * MainActivity so GetApi holds a connected reader. assertOpens clicks one view and consumes the
 * intent that click starts.
 */
package com.alletro.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import com.alletro.go.activity.AreaScanActivity;
import com.alletro.go.activity.HostSetupActivity;
import com.alletro.go.activity.LocationSearchActivity;
import com.alletro.go.activity.MainActivity;
import com.alletro.go.activity.MissingTagsByLocationActivity;
import com.alletro.go.activity.ProductSearchActivity;
import com.alletro.go.activity.SearchActivity;
import com.alletro.go.activity.SettingsActivity;
import com.alletro.go.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Launch with nothing stored, the main menu and the search menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void splashWithNothingStoredOpensHostSetupAfterThreeSecondsShownAndCloses() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();

        // Left during the delay, it opens nothing until it is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The splash is stopped after 2000 ms, and after 3000 ms more, longer than the whole
        // delay, it must still have opened nothing.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        controller.restart().resume();

        // After resume, nothing may open at 2900 ms, and HostSetupActivity must open by 3100 ms.
        // So the wait is counted again from resume rather than from creation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(HostSetupActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A second read returns null, so exactly one screen was started. isFinishing keeps Back
        // from returning to the splash.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainHandsOutAConnectedReaderAndOpensItsThreeScreens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        // Setting up MainActivity must leave its static reader connected and its accessory set.
        assertTrue(MainActivity.GetApi().isConnected());
        assertTrue(MainActivity.GetNurAccessory() != null);
        assertOpens(main, R.id.searchMenu, SearchActivity.class);
        assertOpens(main, R.id.productSearchMenu, ProductSearchActivity.class);
        assertOpens(main, R.id.settingsMenu, SettingsActivity.class);
    }

    @Test
    public void searchOpensAreaScanMissingTagsAndLocationSearch() {
        Robolectric.setupActivity(MainActivity.class);
        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);

        // A tap on the scan area, with the finger moving a little, opens one scan screen.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Every event is at (1,1) with time 0. DOWN, MOVE and UP in that order form one touch
            // gesture on scanArea.
            search.findViewById(R.id.scanArea).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        assertEquals(AreaScanActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // Null here shows that the gesture started one AreaScan screen, not one per event.
        assertEquals(null, shadowOf(search).getNextStartedActivity());
        assertOpens(search, R.id.findMissingTagsByLocation, MissingTagsByLocationActivity.class);
        assertOpens(search, R.id.findTagsByLocation, LocationSearchActivity.class);
    }

    /**
     * Clicks and then consumes the next intent, so each successive call checks only its own
     * launch.
     */
    private static void assertOpens(Activity from, int viewId, Class<?> screen) {
        from.findViewById(viewId).performClick();
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
