/*
 * Checks how DBHelper builds a new database and how it upgrades older ones. The base class hands
 * each test a freshly opened helper in db. The first test checks the default settings seeded on
 * creation and that the Camping List matches the bundled CSV row for row. The other two tests
 * replace the database file with a hand-built older schema, stamp it with an old version and
 * reopen it through DBHelper, so the matching upgrade path runs on real rows.
 */
package com.solsavio.campinglistfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import com.solsavio.campinglistfrgoog.R;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.MyList;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class DBHelperCreateUpgradeTest extends DBHelperTestBase {

    /** Replaces the database with one at an older version, made by the given statements, and opens it as the app does. */
    private void openOldDatabase(int version, String... statements) {
        // Must come before the file is deleted, so the getDBHelper call at the end opens the
        // replaced file instead of reusing the cached helper.
        DBHelper.cleanup();
        // The same file name the app opens; any other name would leave the app's database
        // untouched.
        context.deleteDatabase("j_cmpl_checklist");
        SQLiteDatabase old = context.openOrCreateDatabase("j_cmpl_checklist", 0, null);
        for (String sql : statements) old.execSQL(sql);
        // setVersion writes SQLite's user_version, the number that makes the helper take the
        // 4-to-5 or 2-to-5 upgrade path when the file is reopened.
        old.setVersion(version);
        old.close();
        db = DBHelper.getDBHelper(context);
    }

    @Test
    public void firstOpenCreatesTablesSettingsAndBothRawLists() throws Exception {
        // Defaults seeded on creation: sort types 2, checked behaviour 3, measurement unit index
        // 13, and the TEMP account with its placeholder password.
        assertEquals(2, db.getMyListsSortType());
        assertEquals(2, db.getCategorySortType());
        assertEquals(2, db.getItemSortType());
        assertEquals(3, db.getCheckedBehavior());
        assertEquals(13, db.getDefaultMeasurementUnitIndex());
        assertEquals("TEMP", db.getUsername());
        assertEquals("TEMPPASS", db.getCloudPassword());
        assertEquals(DBHelper.getDefaultExternalStorageDirectory(), db.getCurrentExportPath());
        assertNotNull(db.getCloudServerSyncUrl());
        assertEquals(List.of("Help", "Camping List"), listTitles(db.getAllLists()));

        // every row of the raw file after its header stands in the list, in file order
        List<String> expected = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.campingtripplanner)));
        // The first line of the raw file is a header and produces no row.
        reader.readLine();
        String line;
        while ((line = reader.readLine()) != null) {
            String[] cells = line.split(",");
            // An empty first cell marks an item, which rows() shows as two spaces plus the title
            // in the second cell; otherwise the first cell is a category title. For example
            // ",Tent" gives "  Tent" and "Shelter" gives "Shelter". cells[1] is read only for
            // items, so a category line with a single cell never overflows.
            expected.add(cells[0].isEmpty() ? "  " + cells[1] : cells[0]);
        }
        assertEquals(expected, rows(db.getMyListsLinkId("Camping List")));
        // Only the first two Help rows are fixed here, so its later rows can change without
        // breaking the test.
        assertEquals(List.of("Getting Started", "  Tap a list to open it"), rows(db.getMyListsLinkId("Help")).subList(0, 2));
    }

    @Test
    public void version4DatabaseOpensAtVersion5() {
        // Version 4 already has the list, category and item tables with link ids. The seed is one
        // setting row, two lists, one category in L1 and one item in it.
        openOldDatabase(4,
                "CREATE TABLE cmpl_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER)",
                "CREATE TABLE cmpl_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL)",
                "CREATE TABLE cmpl_my_lists (_id INTEGER PRIMARY KEY autoincrement, O_TITLE TEXT NOT NULL, ML_ID TEXT NOT NULL, ML_ORDER INTEGER)",
                "CREATE TABLE cmpl_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, O_TITLE TEXT NOT NULL, M_TITLE TEXT, C_ORDER INTEGER, CREATED_BY TEXT NOT NULL)",
                "CREATE TABLE cmpl_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, O_TITLE TEXT NOT NULL, M_TITLE TEXT, I_ORDER INTEGER, STATE INTEGER, CREATED_BY TEXT NOT NULL, I_NOTES TEXT, I_QTY REAL DEFAULT -1999999.0, I_MSR_A REAL DEFAULT -1999999.0, I_MSR_U TEXT)",
                "INSERT INTO cmpl_settings (SE_KEY, SE_VALUE) VALUES ('i_s', '2')",
                "INSERT INTO cmpl_my_lists (O_TITLE, ML_ID, ML_ORDER) VALUES ('Trip', 'L1', 1), ('Beach', 'L2', 2)",
                "INSERT INTO cmpl_category (C_ID, ML_ID, O_TITLE, C_ORDER, CREATED_BY) VALUES ('C1', 'L1', 'Food', 1, 'x')",
                "INSERT INTO cmpl_list (I_ID, C_ID, ML_ID, O_TITLE, I_ORDER, STATE, CREATED_BY) VALUES ('I1', 'C1', 'L1', 'Bread', 1, 0, 'x')");

        // Both old lists keep their ML_ORDER order, and the upgrade appends a new help list after
        // them.
        assertEquals(List.of("Trip", "Beach", "Help For Updated Version"), listTitles(db.getAllLists()));
        MyList trip = db.getMyList("L1");
        // Each upgraded list starts at client delta 1 with nothing synced (0). A TEMP user-list
        // row is created as owner (1), and its order 2 comes from ML_ORDER.
        assertEquals(1, trip.getCurrentLatestClientDelta());
        assertEquals(0, trip.getClientDeltaSyncedWithServer());
        assertEquals(1, db.getUserList("TEMP", "L1").getOwnerStatus());
        assertEquals(2, db.getUserList("TEMP", "L2").getOrder());
        ItemList bread = db.getItem("I1");
        // Upgraded items get status 1 and max delta 1, matching the list's starting delta.
        assertEquals(1, bread.getStatus());
        assertEquals(1, bread.getMaxDelta());
        assertEquals(List.of("Food", "  Bread"), rows("L1"));
        assertEquals("TEMP", db.getUsername());
        // -1 means no time check has run yet; the interval 172800000 ms is 48 × 3,600,000 ms, two
        // days.
        assertEquals(-1, db.getLastTimeCheck());
        assertEquals(172800000L, db.getTimeCheckInterval());
        assertNotNull(db.getCloudServerLoginUrl());
        assertEquals(List.of("Getting Started", "  Tap a list to open it"),
                rows(db.getMyListsLinkId("Help For Updated Version")).subList(0, 2));
    }

    @Test
    public void version2DatabaseTakesThe2To5Path() {
        // Version 2 has no list table. The category with C_ID 0 becomes the list "My Trip", Food
        // stays as its category, and "Gone" (STATE 1) is not carried over. Item i2 (STATE 2) is
        // not carried over either.
        openOldDatabase(2,
                "CREATE TABLE cmpl_category (_id INTEGER PRIMARY KEY autoincrement, C_ID INTEGER, O_TITLE TEXT NOT NULL, M_TITLE TEXT, C_ORDER INTEGER, STATE INTEGER, CREATED_BY TEXT NOT NULL)",
                "CREATE TABLE cmpl_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, C_ID TEXT NOT NULL, O_TITLE TEXT NOT NULL, M_TITLE TEXT, I_ORDER INTEGER, STATE INTEGER, CREATED_BY TEXT NOT NULL)",
                "INSERT INTO cmpl_category (C_ID, O_TITLE, C_ORDER, STATE, CREATED_BY) VALUES (0, 'My Trip', 0, 0, 'x'), (1, 'Food', 1, 0, 'x'), (2, 'Gone', 2, 1, 'x')",
                "INSERT INTO cmpl_list (I_ID, C_ID, O_TITLE, M_TITLE, I_ORDER, STATE, CREATED_BY) VALUES ('i1', '1', 'Bread', 'Rye bread', 1, 0, 'x'), ('i2', '1', 'Old', NULL, 2, 2, 'x')");

        assertEquals(List.of("My Trip", "Help For Updated Version"), listTitles(db.getAllLists()));
        String myTrip = db.getMyListsLinkId("My Trip");
        // The item shows its M_TITLE "Rye bread" instead of its O_TITLE.
        assertEquals(List.of("Food", "  Rye bread"), rows(myTrip));
        // The surviving item is relinked to the link id of the list created from the C_ID 0 row.
        assertEquals(myTrip, db.getItem("i1").getMyListsLinkId());
        assertNull(db.getItem("i2"));
        // Settings missing from version 2 get the same defaults a new database gets, and the new
        // list gets a TEMP share row.
        assertEquals(2, db.getItemSortType());
        assertEquals(DBHelper.getDefaultExternalStorageDirectory(), db.getCurrentExportPath());
        assertNotNull(db.getUserList("TEMP", myTrip));
    }
}
