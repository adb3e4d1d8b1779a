/*
 * Drives MainActivity through Robolectric to check two things: start-up opens the list database
 * and sets up billing, and the purchase flow in SolsavioPurchasingHelper records the upgrade only
 * when the granted Purchase carries the expected payload. Constants.GOOGLE_IAP_STATUS and the
 * IabHelper grant are static, so every test first resets them to an unpaid store. The teardown
 * destroys any running activity and calls DBHelper.cleanup, so the next test gets a new helper.
 * Dialog titles are read after idling the main looper, and purchase records are read straight from
 * the cmpl_settings table.
 */
package com.solsavio.campinglistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import com.solsavio.campinglistfrgoog.constants.Constants;
import com.solsavio.campinglistfrgoog.db.DBHelper;
import com.solsavio.campinglistfrgoog.db.DBHelperTestBase;
import com.solsavio.campinglistfrgoog.googleiap.IabHelper;
import com.solsavio.campinglistfrgoog.googleiap.Purchase;
import com.solsavio.campinglistfrgoog.iap.SolsavioPurchasingHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Product id given to every granted Purchase, and also the SE_KEY of the cmpl_settings row
     * that holds the stored purchase record.
     */
    private static final String UPGRADE = "com.solsavio.campinglistfrgoog.google.unlt";
    /**
     * Fourth Purchase argument that the flow accepts; a purchase with any other value in that
     * place is refused and nothing is stored.
     */
    private static final String PAYLOAD = "com.solsavio.campinglistfrgoog.goog";

    /**
     * Overrides the callback to do nothing but set a flag, so a test can see that start-up took
     * the previously-bought path; the superclass body of the callback does not run.
     */
    public static class RecordingActivity extends MainActivity {
        boolean previouslyBought;

        @Override
        public void onUserPreviouslyBoughtUpgrade() {
            previouslyBought = true;
        }
    }

    /**
     * Kept in a field so destroy() can tear down whatever activity a test left running; a test
     * that destroys it early sets it to null so it is not destroyed twice.
     */
    private ActivityController<? extends MainActivity> controller;

    @Before
    public void unpaidStore() {
        // Status 0 with no grant is the unpaid starting point; without this reset, a status or
        // grant left by one test would leak into the next.
        Constants.GOOGLE_IAP_STATUS = 0;
        IabHelper.grantPurchase(null);
    }

    @After
    public void destroy() {
        // Tears down in Android lifecycle order before cleanup, so the helper is released only
        // after the activity is gone.
        if (controller != null) controller.pause().stop().destroy();
        DBHelper.cleanup();
    }

    private <T extends MainActivity> T start(Class<T> activityClass) {
        // Robolectric's setup() runs create, start, postCreate, resume and visible, so
        // onCreate-time billing setup has finished when this returns.
        controller = Robolectric.buildActivity(activityClass).setup();
        // The cast lets start(RecordingActivity.class) return the subclass, so the test can read
        // its flag.
        return activityClass.cast(controller.get());
    }

    private String latestDialogTitle() {
        // Runs queued main-thread work so the dialog that a purchase step posts exists before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private String purchaseRecord() {
        // The tests treat a null result as "no purchase record stored for UPGRADE".
        return DBHelperTestBase.column(RuntimeEnvironment.getApplication(), "cmpl_settings", "SE_VALUE", "SE_KEY = ?", UPGRADE);
    }

    @Test
    public void startOpensDatabaseAndSetsUpBilling() {
        MainActivity activity = start(MainActivity.class);
        DBHelper db = DBHelper.getDBHelper(activity);
        // A fresh install holds the two factory lists, Help first; with nothing granted, billing
        // setup leaves the status at 2.
        assertEquals(2, db.getTotalNumberOfLists());
        assertEquals("Help", db.getAllLists().get(0).getTitle());
        assertEquals("Camping List", db.getAllLists().get(1).getTitle());
        assertEquals(2, Constants.GOOGLE_IAP_STATUS);

        // After the activity is destroyed, the old helper reports no lists and getDBHelper hands
        // out a new instance, so destroying the activity releases the database.
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(0, db.getTotalNumberOfLists());
        assertNotSame(db, DBHelper.getDBHelper(activity));
    }

    @Test
    public void refusedOfferRecordsNothing() {
        MainActivity activity = start(MainActivity.class);
        // With no purchase granted, accepting the offer ends in the failed-purchase dialog, the
        // status stays 2 and no record is written.
        SolsavioPurchasingHelper.getSolsavioPurchasingHelper().invokePurchaseOption();
        assertEquals(activity.getString(R.string.upgradeoptiontitle), latestDialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.unlockmoretemplatesfailedpurchasetitle), latestDialogTitle());
        assertEquals(2, Constants.GOOGLE_IAP_STATUS);
        assertNull(purchaseRecord());
    }

    @Test
    public void unavailableBillingSaysSo() {
        MainActivity activity = start(MainActivity.class);
        // Status 3 is forced after start, so the next display shows the unavailable dialog instead
        // of the offer.
        Constants.GOOGLE_IAP_STATUS = 3;
        SolsavioPurchasingHelper.getSolsavioPurchasingHelper().displayPurchaseOption();
        assertEquals(activity.getString(R.string.unlockmoretemplatesunavailabletitle), latestDialogTitle());
    }

    @Test
    public void boughtUpgradeIsRecordedAndReadBackAfterRestart() {
        MainActivity activity = start(MainActivity.class);
        // Same product and order, but the payload is wrong: the purchase is refused and nothing is
        // stored.
        IabHelper.grantPurchase(new Purchase(UPGRADE, "order-1", 1234L, "another payload"));
        SolsavioPurchasingHelper.getSolsavioPurchasingHelper().displayPurchaseOption();
        assertEquals(activity.getString(R.string.unlockmoretemplatesfailedpurchasetitle), latestDialogTitle());
        assertEquals(2, Constants.GOOGLE_IAP_STATUS);
        assertNull(purchaseRecord());

        // With the right payload the status becomes 1 and the record is the order id and purchase
        // time joined by a comma, "order-1,1234".
        IabHelper.grantPurchase(new Purchase(UPGRADE, "order-1", 1234L, PAYLOAD));
        SolsavioPurchasingHelper.getSolsavioPurchasingHelper().displayPurchaseOption();
        assertEquals(1, Constants.GOOGLE_IAP_STATUS);
        assertEquals("order-1,1234", purchaseRecord());

        // The statics are reset and no grant is left, so the status of 1 after restart can only
        // come from the record stored in the database.
        controller.pause().stop().destroy();
        Constants.GOOGLE_IAP_STATUS = 0;
        IabHelper.grantPurchase(null);
        start(MainActivity.class);
        assertEquals(1, Constants.GOOGLE_IAP_STATUS);
    }

    @Test
    public void previouslyBoughtUpgradeIsRecordedAtStart() {
        // The grant is made before start, so the start-up check finds it, calls the callback and
        // stores "order-2,99".
        IabHelper.grantPurchase(new Purchase(UPGRADE, "order-2", 99L, PAYLOAD));
        RecordingActivity activity = start(RecordingActivity.class);
        assertTrue(activity.previouslyBought);
        assertEquals(1, Constants.GOOGLE_IAP_STATUS);
        assertEquals("order-2,99", purchaseRecord());
    }
}
