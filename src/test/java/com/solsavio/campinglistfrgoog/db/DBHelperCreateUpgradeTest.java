package com.solsavio.campinglistfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solsavio.campinglistfrgoog.R;
import com.solsavio.campinglistfrgoog.model.Category;
import com.solsavio.campinglistfrgoog.model.FileRow;
import com.solsavio.campinglistfrgoog.model.MyList;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperCreateUpgradeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DBHelper.cleanup();
    }

    private static List<String> titles(List<MyList> lists) {
        List<String> titles = new ArrayList<>();
        for (MyList myList : lists) titles.add(myList.getTitle());
        return titles;
    }

    private int countRows(String table) {
        try (Cursor c = context.openOrCreateDatabase("j_cmpl_checklist", 0, null).rawQuery("select * from " + table, null)) {
            return c.getCount();
        }
    }

    @Test
    public void firstOpenCreatesTablesSettingsAndBothRawLists() throws Exception {
        DBHelper db = DBHelper.getDBHelper(context);
        assertEquals(2, db.getMyListsSortType());
        assertEquals(2, db.getCategorySortType());
        assertEquals(2, db.getItemSortType());
        assertEquals(3, db.getCheckedBehavior());
        assertEquals(13, db.getDefaultMeasurementUnitIndex());
        assertEquals("TEMP", db.getUsername());
        assertEquals(1, db.getCloudSyncStatus());
        assertNotNull(db.getCloudServerSyncUrl());
        assertEquals(-1, db.getLastTimeCheck());
        assertEquals(List.of("Help", "Camping List"), titles(db.getAllLists()));

        // every non-header row of the raw file stands in the list, in file order
        String camping = db.getMyListsLinkId("Camping List");
        List<FileRow> rows = db.getAllCategoriesAndItems(camping);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.campingtripplanner)));
        reader.readLine();
        String line;
        int i = 0;
        while ((line = reader.readLine()) != null) {
            FileRow row = rows.get(i++);
            String[] cells = line.split(",");
            assertEquals(cells[0].isEmpty() ? cells[1] : cells[0], cells[0].isEmpty() ? row.getItem() : row.getCategory());
        }
        assertEquals(i, rows.size());
        assertTrue(db.getTotalNumberOfItemsInList(db.getMyListsLinkId("Help")) > 0);
        assertTrue(db.isAppBetaExpired());
    }
}
