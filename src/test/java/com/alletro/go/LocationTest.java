/*
 * Covers the settings hub choice, area scan, missing tags by location, location search and
 * location details, using the reader held by MainActivity and a server token. Every test first
 * sets up MainActivity and takes its static NurApi. Helpers put tags in range by hex EPC and press
 * or release the trigger, and the fields record those changes so the @After can undo them. Screens
 * are checked through the laid-out RecyclerView children, drawable resource ids, progress bars
 * inside mainContent and the window touch flag. Tag status is read back from the server with the
 * token.
 */
package com.alletro.go;

import static com.alletro.go.TestSupport.prefs;
import static com.alletro.go.TestSupport.serverUrl;
import static com.alletro.go.TestSupport.settle;
import static com.alletro.go.TestSupport.signIn;
import static com.alletro.go.TestSupport.tapRow;
import static com.alletro.go.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alletro.go.activity.AreaScanActivity;
import com.alletro.go.activity.LocationSearchActivity;
import com.alletro.go.activity.LocationsDetailsActivity;
import com.alletro.go.activity.MainActivity;
import com.alletro.go.activity.MissingTagsByLocationActivity;
import com.alletro.go.activity.SettingsActivity;
import com.norrelix.nurapi.NurApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings (edge hub), area scan, missing tags by location, location search and
 * location details, against the Capture stand-in server and the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final List<String> inRange = new ArrayList<>();
    /**
     * Records whether the trigger is still held, so a test that fails between press and release
     * still gets a release.
     */
    private boolean triggerHeld;
    private String token;
    private NurApi reader;

    /**
     * MainActivity must be set up first, because GetApi and GetNurAccessory return the reader it
     * holds. The token from signIn is used by statusOnServer.
     */
    @Before
    public void connectAndSignIn() throws IOException {
        Robolectric.setupActivity(MainActivity.class);
        reader = MainActivity.GetApi();
        token = signIn();
    }

    @After
    public void leaveTheReaderAsFound() {
        // The trigger is released before the tags are removed, and the held barcode is cleared
        // last. The shared reader then starts the next test idle, with nothing in range.
        if (triggerHeld) {
            release();
        }
        inRange.forEach(reader::takeTagOutOfRange);
        MainActivity.GetNurAccessory().holdBarcode(null);
    }

    // ---- SettingsActivity and EdgeHubDialogFragment ----

    @Test
    public void settingsHubRowListsTheHubsAndStoresTheOneTapped() throws IOException {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // Settings must show the stored host in setServer, equal to serverUrl.
        assertEquals(serverUrl(), ((TextView) settings.findViewById(R.id.setServer)).getText().toString());

        settings.findViewById(R.id.hubLayout).performClick();
        // The hub dialog is found by the tag "fragment_edit_name". Its list fills only after a
        // request, so the test waits for two rows before reading them.
        waitFor("the hub dialog", () -> settings.getSupportFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        RecyclerView hubs = dialog.requireView().findViewById(R.id.edgeHubRecyclerView);
        waitFor("two hubs", () -> rows(hubs, R.id.il_lot_number, 0).size() == 2);
        assertEquals(List.of("HUB-NORTH", "HUB-SOUTH"), rows(hubs, R.id.il_lot_number, 0));

        // Position 1 is the second row, HUB-SOUTH. Tapping it must close the dialog and store that
        // id under hubId.
        hubs.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor("the dialog to close", () -> settings.getSupportFragmentManager().findFragmentByTag("fragment_edit_name") == null);
        assertEquals("HUB-SOUTH", prefs().getString("hubId", null));
    }

    // ---- AreaScanActivity ----

    @Test
    public void areaScanListsTagsReadWithOneBarIconPerBandAndStopsOnRelease() {
        // Three tags are put in range at different RSSI values before the trigger is pressed, so
        // one scan yields three rows with different bar icons.
        AreaScanActivity scan = Robolectric.setupActivity(AreaScanActivity.class);
        RecyclerView list = scan.findViewById(R.id.areaScanRecyclerView);
        inRange("TAG0001", -35); // scaled 91: five bars
        inRange("TAG0012", -60); // scaled 50: three bars
        inRange("TAG0011", -80); // scaled 16: two bars

        press();
        // Pressing the trigger must start the reader's inventory stream, and releasing it must
        // stop it.
        assertTrue(reader.isInventoryStreamRunning());
        waitFor("three rows", () -> rows(list, R.id.areaScanEpc, 0).size() == 3);
        assertEquals(R.drawable.bars_full_5, barsOf(list, "TAG0001"));
        assertEquals(R.drawable.bars_full_3, barsOf(list, "TAG0012"));
        assertEquals(R.drawable.bars_full_2, barsOf(list, "TAG0011"));

        release();
        assertFalse("the stream stops", reader.isInventoryStreamRunning());
    }

    // ---- MissingTagsByLocationActivity ----

    @Test
    public void missingTagsListsTheHubsLocationsWithMissingTagsAndOpensOne() {
        // The missing-tags list depends on the hub stored under hubId, so the hub is set before
        // the activity is created.
        prefs().edit().putString("hubId", "HUB-NORTH").commit();
        MissingTagsByLocationActivity missing = Robolectric.setupActivity(MissingTagsByLocationActivity.class);
        RecyclerView list = missing.findViewById(R.id.missingTagsRecyclerView);

        waitFor("the locations", () -> !rows(list, R.id.li_location, R.id.li_tagCount).isEmpty());
        // HUB-NORTH must list a single location, A-01-02, with a count of 2. Tapping it must open
        // that location's details.
        assertEquals(List.of("A-01-02=2"), rows(list, R.id.li_location, R.id.li_tagCount));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertOpensDetailsOf(missing, "A-01-02");
    }

    // ---- LocationSearchActivity ----

    @Test
    public void locationSearchListsTheLastKeywordsMatchesWithCountsAndOpensTheOneTapped() {
        LocationSearchActivity search = Robolectric.setupActivity(LocationSearchActivity.class);
        RecyclerView list = search.findViewById(R.id.lsRecyclerView);

        // Typed key by key: the search for "B-0" is still under way when "B-01" is sent.
        ((TextView) search.findViewById(R.id.lsKeyword)).setText("B-0");
        ((TextView) search.findViewById(R.id.lsKeyword)).setText("B-01");
        waitFor("the B-01 locations", () -> !rows(list, R.id.li_location, R.id.li_tagCount).isEmpty());
        // Once the B-01 rows appear, 300 ms more gives the earlier "B-0" answer time to arrive. If
        // it overwrote the later result, the check below would catch it.
        settle(300);
        assertEquals(List.of("B-01-01=5", "B-01-02=2"), rows(list, R.id.li_location, R.id.li_tagCount));
        // After the search exactly one progress bar may remain, and it must be hidden. The window
        // must also take touches again.
        List<View> bars = progressBars(search);
        assertEquals(1, bars.size());
        assertEquals(View.GONE, bars.get(0).getVisibility());
        assertTrue(touchable(search));

        tapRow(list, 1);
        assertOpensDetailsOf(search, "B-01-02");
    }

    @Test
    public void locationSearchSendsNothingForTwoCharacters() {
        // "B-" has only two characters. The test expects no request, so the list stays empty, no
        // progress bar is added and touches are not blocked.
        LocationSearchActivity search = Robolectric.setupActivity(LocationSearchActivity.class);
        ((TextView) search.findViewById(R.id.lsKeyword)).setText("B-");

        settle(300);
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.lsRecyclerView)).getAdapter().getItemCount());
        assertTrue(progressBars(search).isEmpty());
        assertTrue(touchable(search));
    }

    @Test
    public void locationSearchTakesTheKeywordFromABarcodeReadOnTheTrigger() {
        LocationSearchActivity search = Robolectric.setupActivity(LocationSearchActivity.class);
        RecyclerView list = search.findViewById(R.id.lsRecyclerView);
        TextView keyword = search.findViewById(R.id.lsKeyword);

        // The accessory returns "B-02-01" on the next barcode read, which pressing and releasing
        // the trigger starts. The keyword field must take that value and a search must follow.
        MainActivity.GetNurAccessory().holdBarcode("B-02-01");
        press();
        release();
        waitFor("the scanned keyword", () -> keyword.getText().toString().equals("B-02-01"));
        waitFor("its location", () -> !rows(list, R.id.li_location, R.id.li_tagCount).isEmpty());
        assertEquals(List.of("B-02-01=5"), rows(list, R.id.li_location, R.id.li_tagCount));
    }

    // ---- LocationsDetailsActivity ----

    @Test
    @Config(qualifiers = "h1600dp") // tall enough to lay out all five rows
    public void locationDetailsTurnsAMissingTagSeenActiveAndSendsItOnRelease() throws IOException {
        // This test itself sets one tag ACTIVE on the server, and that status lasts beyond the
        // test. So the MISSING count and the tag to use are read from the server first. For
        // example, if TAG0023 is already ACTIVE, missingOnServer is 2 and found is TAG0015.
        String found = null;
        int missingOnServer = 0;
        for (String id : List.of("TAG0023", "TAG0015", "TAG0014")) { // B-02-01's MISSING tags
            if ("MISSING".equals(statusOnServer(id))) {
                missingOnServer++;
                found = found == null ? id : found;
            }
        }
        assertNotNull("B-02-01 has no MISSING tag left on the server", found);
        final String tagId = found;
        LocationsDetailsActivity details = openDetails("B-02-01");
        TextView missing = details.findViewById(R.id.ld_missingTags);
        RecyclerView list = details.findViewById(R.id.ldRecyclerView);
        // Before anything is read, the missing count on screen must equal the server's count.
        assertEquals(String.valueOf(missingOnServer), missing.getText().toString());
        waitFor("five rows", () -> rows(list, R.id.tl_epc, 0).size() == 5);
        assertTrue(rows(list, R.id.tl_epc, R.id.tl_status).contains(tagId + "=MISSING"));

        // Reading the tag while the trigger is held must turn its row ACTIVE and lower the count
        // by one. The server keeps MISSING until the release sends the change.
        inRange(tagId, -50);
        press();
        waitFor(tagId + " ACTIVE", () -> rows(list, R.id.tl_epc, R.id.tl_status).contains(tagId + "=ACTIVE"));
        assertEquals(String.valueOf(missingOnServer - 1), missing.getText().toString());
        assertEquals("MISSING", statusOnServer(tagId));

        release();
        waitFor(tagId + " ACTIVE on the server", () -> "ACTIVE".equals(statusOnServer(tagId)));
    }

    @Test
    public void locationDetailsIgnoresActiveTagsAndTagsOfOtherLocations() throws IOException {
        // Neither tag may change the count: TAG0024 is already ACTIVE at this location, and
        // TAG0004 is MISSING at another one.
        LocationsDetailsActivity details = openDetails("B-02-01");
        TextView missing = details.findViewById(R.id.ld_missingTags);
        String before = missing.getText().toString();

        inRange("TAG0024", -50); // ACTIVE here
        inRange("TAG0004", -50); // MISSING at B-01-01
        press();
        // Storage holding two entries proves both tags were read. Each 500 ms settle gives any
        // update time to appear before the count is compared.
        waitFor("both tags read", () -> reader.getStorage().size() == 2);
        settle(500);
        assertEquals(before, missing.getText().toString());

        release();
        settle(500);
        assertEquals(before, missing.getText().toString());
        // No progress bar after release means nothing was sent, and TAG0004 must still be MISSING
        // on the server.
        assertTrue("nothing is sent", progressBars(details).isEmpty());
        assertEquals("MISSING", statusOnServer("TAG0004"));
    }

    // ---- helpers ----

    private void inRange(String tagId, int rssi) {
        // The reader works with hex EPCs, so the tag id is converted before it is put in range and
        // recorded for cleanup.
        String epc = hex(tagId);
        inRange.add(epc);
        reader.putTagInRange(epc, rssi);
    }

    private void press() {
        triggerHeld = true;
        reader.pressTrigger();
    }

    private void release() {
        triggerHeld = false;
        reader.releaseTrigger();
    }

    /**
     * Each char becomes two uppercase hex digits of its code, so "AB" gives "4142". A char above
     * 0xFF would give more than two digits.
     */
    private static String hex(String ascii) {
        StringBuilder hex = new StringBuilder();
        for (char c : ascii.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    /**
     * Opens one location by its locationId extra. It then waits until ld_totalTags shows 5, the
     * total of the location this class opens, so the tests read only after loading.
     */
    private static LocationsDetailsActivity openDetails(String locationId) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("locationId", locationId);
        LocationsDetailsActivity details = Robolectric.buildActivity(LocationsDetailsActivity.class, intent).setup().get();
        TextView total = details.findViewById(R.id.ld_totalTags);
        waitFor("the location's tags", () -> total.getText().toString().equals("5"));
        return details;
    }

    /** The laid-out rows of a list, as the text of one view, or "first=second" of two. */
    private static List<String> rows(RecyclerView list, int first, int second) {
        // Only the children the RecyclerView has laid out are read, not every adapter item, which
        // is why the five-row test asks for a tall screen. Passing 0 as second gives one column,
        // since 0 is never a resource id. Otherwise each row reads like "B-01-01=5".
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(first)).getText().toString();
            rows.add(second == 0 ? text : text + "=" + ((TextView) row.findViewById(second)).getText());
        }
        return rows;
    }

    /**
     * Finds the row whose EPC text matches and returns the resource id its bar drawable was
     * created from. If no row matches, it fails and lists the rows there are.
     */
    private static int barsOf(RecyclerView list, String epcText) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.areaScanEpc)).getText().toString().equals(epcText)) {
                ImageView bars = row.findViewById(R.id.scannerBarsImage);
                return shadowOf(bars.getDrawable()).getCreatedFromResId();
            }
        }
        throw new AssertionError("no row " + epcText + " in " + rows(list, R.id.areaScanEpc, 0));
    }

    /**
     * Only direct children of mainContent that are ProgressBar instances count. A bar added during
     * a request and then hidden still shows up, as GONE.
     */
    private static List<View> progressBars(Activity screen) {
        ViewGroup content = screen.findViewById(R.id.mainContent);
        List<View> bars = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ProgressBar) {
                bars.add(content.getChildAt(i));
            }
        }
        return bars;
    }

    private static boolean touchable(Activity screen) {
        // True when the window's FLAG_NOT_TOUCHABLE bit is clear, meaning touches reach the
        // screen.
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /**
     * Takes the next started intent, so it must be called once per expected launch. It checks both
     * the class and the locationId extra.
     */
    private static void assertOpensDetailsOf(Activity from, String locationId) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened", next);
        assertEquals(LocationsDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(locationId, next.getStringExtra("locationId"));
    }

    private String statusOnServer(String tagId) {
        return TestSupport.tagStatus(tagId, token);
    }
}
