/*
 * Tests product search, product, inventory and tag details, and tag tracing against the server,
 * using a signed-in token and the reader that MainActivity sets up. Detail screens are created by
 * launch with one string extra, and the tests wait for their fields to fill. A tapped list row
 * must then start the next screen with the id that screen needs, which startedScreen checks and
 * consumes. The trigger tests press and release the shared NurApi and clear any held barcode or
 * in-range tag in finally blocks.
 */
package com.alletro.go;

import static com.alletro.go.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alletro.go.activity.InventoryDetailsActivity;
import com.alletro.go.activity.MainActivity;
import com.alletro.go.activity.ProductDetailsActivity;
import com.alletro.go.activity.ProductSearchActivity;
import com.alletro.go.activity.TagDetailsActivity;
import com.alletro.go.util.TraceTagController;
import com.norrelix.nurapi.NurApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Product search, product details, inventory details, tag details and trace,
 * against the Capture stand-in server and the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    /**
     * Used to read tag status back from the server in the trace test.
     */
    private String accessToken;

    /**
     * Signs in for a token, then sets up MainActivity so that GetApi and GetNurAccessory hold the
     * reader.
     */
    @Before
    public void signInWithReader() throws Exception {
        accessToken = TestSupport.signIn();
        Robolectric.setupActivity(MainActivity.class);
    }

    // ---- ProductSearchActivity ----

    @Test
    public void searchWithSeveralHitsListsThemOnceAndATapOpensThatProduct() {
        ProductSearchActivity search = Robolectric.setupActivity(ProductSearchActivity.class);
        // Typed key by key: the search for "bol" is still under way when "bolt" is sent.
        ((TextView) search.findViewById(R.id.keyword)).setText("bol");
        ((TextView) search.findViewById(R.id.keyword)).setText("bolt");

        TextView total = search.findViewById(R.id.ps_result_total);
        waitFor("the results", () -> total.getText().length() > 0);
        // After the first total appears, 300 ms gives the earlier "bol" answer time to land, so an
        // out-of-order answer would change the total before it is checked. "bolt" must give three
        // rows.
        TestSupport.settle(300);
        assertEquals("Total Records Found: 3", total.getText().toString());
        RecyclerView list = search.findViewById(R.id.recycle_view);
        assertEquals(3, list.getAdapter().getItemCount());

        // Row 1 is the second result. It must open BOLT-M10-60, passed on as productId.
        TestSupport.tapRow(list, 1);
        assertEquals("BOLT-M10-60", startedScreen(search, ProductDetailsActivity.class).getStringExtra("productId"));
    }

    @Test
    public void aScannedKeywordWithOneHitOpensTheProductAtOnce() {
        ProductSearchActivity search = Robolectric.setupActivity(ProductSearchActivity.class);
        // The accessory returns "drill" for the barcode read that the trigger starts. The finally
        // block clears it even if the wait fails.
        MainActivity.GetNurAccessory().holdBarcode("drill");
        try {
            MainActivity.GetApi().pressTrigger();
            MainActivity.GetApi().releaseTrigger();

            waitFor("the product", () -> shadowOf(search).peekNextStartedActivity() != null);
        } finally {
            MainActivity.GetNurAccessory().holdBarcode(null);
        }
        // The keyword is expected in upper case, and a single hit must open its product without a
        // tap.
        assertEquals("DRILL", ((TextView) search.findViewById(R.id.keyword)).getText().toString());
        assertEquals("DRILL-18V", startedScreen(search, ProductDetailsActivity.class).getStringExtra("productId"));
    }

    @Test
    public void aBarcodeReadThatTimesOutLeavesTheKeywordAlone() {
        ProductSearchActivity search = Robolectric.setupActivity(ProductSearchActivity.class);
        // No barcode is held, so the read started by the trigger gets nothing.
        MainActivity.GetApi().pressTrigger();
        MainActivity.GetApi().releaseTrigger();

        // 5500 ms gives the read time to time out. The keyword must stay empty and no screen may
        // open.
        TestSupport.settle(5500);
        assertEquals("", ((TextView) search.findViewById(R.id.keyword)).getText().toString());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    // ---- ProductDetailsActivity ----

    @Test
    public void productDetailsShowTheProductAndATapOpensItsInventory() {
        ProductDetailsActivity details = launch(ProductDetailsActivity.class, "productId", "DRILL-18V");

        TextView name = details.findViewById(R.id.pd_part_id);
        waitFor("the product", () -> name.getText().length() > 0);
        assertEquals("Cordless Drill 18V", name.getText().toString());
        assertEquals("18 V cordless drill driver with two batteries", ((TextView) details.findViewById(R.id.pd_part_name)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.pd_last_updated)).getText().toString().contains("2024"));
        RecyclerView list = details.findViewById(R.id.invRecyclerView);
        // The drill has two inventory rows, and tapping the first must open inventory 5001.
        assertEquals(2, list.getAdapter().getItemCount());

        TestSupport.tapRow(list, 0);
        assertEquals("5001", startedScreen(details, InventoryDetailsActivity.class).getStringExtra("inventoryId"));
    }

    @Test
    public void anUnknownProductLeavesTheDetailsEmpty() {
        // An unknown id must leave the name empty and the inventory list without items after one
        // second.
        ProductDetailsActivity details = launch(ProductDetailsActivity.class, "productId", "NO-SUCH-PART");

        TestSupport.settle(1000);
        assertEquals("", ((TextView) details.findViewById(R.id.pd_part_id)).getText().toString());
        assertEquals(0, ((RecyclerView) details.findViewById(R.id.invRecyclerView)).getAdapter().getItemCount());
    }

    // ---- InventoryDetailsActivity ----

    @Test
    public void inventoryDetailsShowTheRowAndItsTagsAndATapOpensTheTag() {
        InventoryDetailsActivity details = launch(InventoryDetailsActivity.class, "inventoryId", "5001");

        TextView lot = details.findViewById(R.id.id_lotSerial);
        RecyclerView list = details.findViewById(R.id.id_recyclerView);
        // The condition covers both the lot text and the three tag rows, so neither is read before
        // it has loaded.
        waitFor("the inventory and its tags", () -> lot.getText().length() > 0 && list.getAdapter().getItemCount() == 3);
        assertEquals("LOT-D2401", lot.getText().toString());
        assertEquals("A-01-01", ((TextView) details.findViewById(R.id.id_location)).getText().toString());
        assertEquals("North Warehouse", ((TextView) details.findViewById(R.id.id_warehouse)).getText().toString());

        TestSupport.tapRow(list, 0);
        assertEquals("TAG0001", startedScreen(details, TagDetailsActivity.class).getStringExtra("tagId"));
    }

    // ---- TagDetailsActivity and TraceTagController ----

    @Test
    public void holdingTheTriggerTracesTheTagAndAFoundTagIsSentActive() throws Exception {
        TagDetailsActivity details = launch(TagDetailsActivity.class, "tagId", "TAG0018");
        TextView status = details.findViewById(R.id.td_status);
        waitFor("the tag", () -> status.getText().length() > 0);
        assertEquals("MISSING", status.getText().toString());
        assertEquals("B-01-01", ((TextView) details.findViewById(R.id.td_location)).getText().toString());

        // While the trigger is held, scannerImageView's background must be an AnimationDrawable.
        // With the tag out of range the reading is "N/A". Once the EPC is put in range at -50, the
        // reading must show "-50 dBm".
        NurApi reader = MainActivity.GetApi();
        TextView dbm = details.findViewById(R.id.singleScanDbm);
        try {
            reader.pressTrigger();
            assertTrue(details.findViewById(R.id.scannerImageView).getBackground() instanceof AnimationDrawable);
            waitFor("no reading", () -> dbm.getText().toString().equals("N/A"));

            reader.putTagInRange("54414730303138", -50);
            waitFor("a reading", () -> dbm.getText().toString().equals("-50 dBm"));
        } finally {
            // Releasing the trigger and removing the tag in finally leaves the shared reader
            // clean. After the release, the found tag must become ACTIVE on the server and the
            // animation must be gone.
            reader.releaseTrigger();
            reader.takeTagOutOfRange("54414730303138");
        }
        waitFor("the ACTIVE status on the server", () -> TestSupport.tagStatus("TAG0018", accessToken).equals("ACTIVE"));
        assertFalse(details.findViewById(R.id.scannerImageView).getBackground() instanceof AnimationDrawable);
    }

    @Test
    public void traceRefusesAnEpcThatIsNotHex() {
        // startTagTrace must return false for "54414G", whose G is not a hex digit. It must also
        // return false for "544", three digits that do not make whole bytes. In both cases tracing
        // must not start.
        TraceTagController controller = new TraceTagController(MainActivity.GetApi());

        assertFalse(controller.startTagTrace("54414G"));
        assertFalse(controller.startTagTrace("544"));
        assertFalse(controller.isTracingTag());
    }

    /**
     * Builds the screen with an intent holding one string extra and runs it through create, start
     * and resume.
     */
    private static <T extends Activity> T launch(Class<T> screen, String key, String value) {
        return Robolectric.buildActivity(screen, new Intent().putExtra(key, value)).setup().get();
    }

    /**
     * Takes the next started intent, checks its class and returns it so the caller can read its
     * extras.
     */
    private static Intent startedScreen(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }
}
