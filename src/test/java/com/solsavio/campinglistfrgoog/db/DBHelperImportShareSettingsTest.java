/*
 * Covers CSV import into personal and factory lists, the plain-text share format and export rows,
 * stored settings, the personal password lock and the beta expiry check. csv() writes the given
 * text to a temporary file and returns its path, which is what populatePersonalList reads. Every
 * test works on the helper the base class opened in db.
 */
package com.solsavio.campinglistfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.campinglistfrgoog.R;
import com.solsavio.campinglistfrgoog.model.FileRow;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

public class DBHelperImportShareSettingsTest extends DBHelperTestBase {

    /**
     * Writes text as-is, so each test controls every separator and line break of its import.
     */
    private String csv(String text) throws Exception {
        File file = File.createTempFile("list", ".csv");
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    @Test
    public void importReadsCategoriesAndItemsAndRefusesAnUnknownRow() throws Exception {
        // The header line is skipped. "Food" starts a category, and the item cells are title,
        // checked flag, notes, quantity, amount and unit: "y" gives state 1 and "6" gives quantity
        // 6. Rice leaves quantity empty, which reads back as not valid, and has amount 2.5 in kg.
        assertTrue(db.populatePersonalList(csv("Category,Item\nFood\n,Apples,y,Red ones,6\n,Rice,,,,2.5,kg\n"), "Pantry"));
        String pantry = db.getMyListsLinkId("Pantry");
        List<FileRow> rows = db.getAllCategoriesAndItems(pantry);
        assertEquals("Food", rows.get(0).getCategory());
        List<ItemList> items = db.getAllItems(db.getAllCategoriesForSync(0, pantry).get(0).getListLinkId());
        ItemList apples = items.get(0);
        assertEquals("Apples", apples.getTitle());
        assertEquals(1, apples.getState());
        assertEquals("Red ones", apples.getNotes());
        assertEquals(6f, apples.getQuantity(), 0f);
        ItemList rice = items.get(1);
        assertFalse(GeneralUtility.isValid(rice.getQuantity()));
        assertEquals(2.5f, rice.getMeasurementAmount(), 0f);
        assertEquals("kg", rice.getMeasurementUnit());

        // Each of these returns false: input with a row of only commas, input with a blank line,
        // and a path that does not exist.
        assertFalse(db.populatePersonalList(csv("Food\n,Apples\n,,\n"), "Broken"));
        assertFalse(db.populatePersonalList(csv("Food\n\n,Apples\n"), "Blank line"));
        assertFalse(db.populatePersonalList("/no/such/dir/x.csv", "Missing"));

        // Reloading the factory list replaces the Camping List under a new link id. The list count
        // stays the same and the old link id has no items left.
        String oldCamping = db.getMyListsLinkId("Camping List");
        int lists = db.getTotalNumberOfLists();
        assertTrue(db.populateFactoryList(R.raw.campingtripplanner, "Camping List"));
        assertNotEquals(oldCamping, db.getMyListsLinkId("Camping List"));
        assertEquals(lists, db.getTotalNumberOfLists());
        assertEquals(0, db.getTotalNumberOfItemsInList(oldCamping));
        assertTrue(db.getNumberOfItemsInList(db.getMyListsLinkId("Camping List")) > 0);
    }

    @Test
    public void shareAndExportGiveTheCategoriesAndItems() {
        String trip = newList("Trip");
        String gear = db.addNewCategory(trip, "Gear");
        // -1999999f marks an absent number, the same value as the schema's REAL column default, so
        // tent has only a quantity and rope only an amount and unit.
        long tent = db.addNewItem("tent", gear, trip, "big", 2f, -1999999f, null);
        db.addNewItem("rope", gear, trip, null, -1999999f, 15f, "meters");
        db.updateItemStatus(tent, 1);

        // The share text is the title, a blank line, each category, then each item indented three
        // spaces with [x] or [ ]. Detail lines are indented seven spaces: quantity as "2.0 qty"
        // plus four spaces, the amount with its unit, then the notes. A blank line ends each
        // category. Absent values print nothing, so rope has no quantity line.
        assertEquals("Trip\n\nGear\n   [x] tent\n       2.0 qty    \n       big\n   [ ] rope\n       15.0 meters\n\n",
                db.getAllCategoriesAndItemsForSharing(context, trip, "Trip"));
        // Export gives one row per category and one per item: Gear, tent and rope make 3.
        List<FileRow> rows = db.getAllCategoriesAndItems(trip);
        assertEquals(3, rows.size());
        assertEquals("Gear", rows.get(0).getCategory());
        assertEquals("tent", rows.get(1).getItem());
        assertEquals("big", rows.get(1).getNotes());
        assertEquals(2f, rows.get(1).getQuantity(), 0f);
        assertEquals("rope", rows.get(2).getItem());
        assertEquals(15f, rows.get(2).getMeasurementAmount(), 0f);
        assertEquals("meters", rows.get(2).getMeasurementUnit());
    }

    @Test
    public void settingsReadBackWhatWasStored() {
        db.updateMyListsSortType(1);
        db.updateCategorySortType(0);
        db.updateItemSortType(1);
        db.updateDefaultMeasurementUnitIndex(4);
        db.updateCheckedBehavior(1);
        db.updateExportPath("/sdcard/lists/");
        // Taken before the write, so the stored millisecond value can be bounded on both sides.
        long before = System.currentTimeMillis();
        db.updateLastBackup();
        assertEquals(1, db.getMyListsSortType());
        assertEquals(0, db.getCategorySortType());
        assertEquals(1, db.getItemSortType());
        assertEquals(4, db.getDefaultMeasurementUnitIndex());
        assertEquals(1, db.getCheckedBehavior());
        assertEquals("/sdcard/lists/", db.getCurrentExportPath());
        long backup = Long.parseLong(db.getLastBackupTime());
        assertTrue(backup >= before && backup <= System.currentTimeMillis());
    }

    @Test
    public void passwordLockLetsOnlyThePasswordIn() {
        // With no password stored, any non-null input is let in, but null is refused.
        assertTrue(db.authorizeUser("anything"));
        assertFalse(db.authorizeUser(null));
        // md5 returns 32 lowercase hex characters; the stored password is this digest, not the
        // plain text.
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", GeneralUtility.md5("secret"));

        db.insertPersonalPassword(GeneralUtility.md5("secret"));
        assertTrue(db.isPasswordSet());
        // Input is hashed before it is compared, so a change of case produces a different digest
        // and is refused.
        assertFalse(db.authorizeUser("Secret"));
        assertTrue(db.authorizeUser("secret"));
        assertTrue(db.isAccessGranted());

        db.clearPersonalPassword();
        assertNull(db.getPersonalPassword());
        assertTrue(db.authorizeUser("anything"));
    }

    @Test
    public void betaExpiryStaysInForceAndMovesTwoDaysAhead() {
        // The first check reports expired and stores a new expiry about 172800000 ms (two days)
        // ahead; 60000 ms of slack allows for test run time, and the second check then passes.
        assertTrue(db.isAppBetaExpired());
        long next = Long.parseLong(db.getBetaValue());
        assertTrue(next - System.currentTimeMillis() > 172800000L - 60000L);
        assertFalse(db.isAppBetaExpired());
    }
}
