/*
 * Sets up a DBHelper from getDBHelper with Robolectric's application context before each test and
 * calls DBHelper.cleanup after it. Subclasses build lists with newList and turn query results into
 * plain string lists through rows, listTitles, itemTitles and titles. column reads one value
 * straight from the database file, past DBHelper.
 */
package com.solsavio.campinglistfrgoog.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.solsavio.campinglistfrgoog.model.FileRow;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.MyList;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opens the database as the app does and closes it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class DBHelperTestBase {

    protected final Context context = RuntimeEnvironment.getApplication();
    protected DBHelper db;

    @Before
    public void openDatabase() {
        db = DBHelper.getDBHelper(context);
    }

    @After
    public void closeDatabase() {
        DBHelper.cleanup();
    }

    protected String newList(String title) {
        db.createNewEmptyList(title);
        // The id comes from a lookup by title, so the title must find the list just created.
        return db.getMyListsLinkId(title);
    }

    /** A list's categories and, indented, their items, as export gives them. */
    protected List<String> rows(String myListsLinkId) {
        List<String> rows = new ArrayList<>();
        for (FileRow row : db.getAllCategoriesAndItems(myListsLinkId))
            rows.add(row.getCategory() != null ? row.getCategory() : "  " + row.getItem());
        return rows;
    }

    protected static List<String> listTitles(List<MyList> lists) {
        List<String> titles = new ArrayList<>();
        for (MyList myList : lists) titles.add(myList.getTitle());
        return titles;
    }

    protected static List<String> itemTitles(List<ItemList> items) {
        List<String> titles = new ArrayList<>();
        for (ItemList item : items) titles.add(item.getTitle());
        return titles;
    }

    /** Reads and closes a cursor of categories or items. */
    protected static List<String> titles(Cursor c) {
        List<String> titles = new ArrayList<>();
        while (c.moveToNext()) titles.add(c.getString(c.getColumnIndex("O_TITLE")));
        c.close();
        return titles;
    }

    /** A value that no DBHelper getter returns, read from the database file itself. */
    public static String column(Context context, String table, String column, String where, String... args) {
        // Opens a second, read-only connection on the app's database file; try-with-resources
        // closes the cursor, then finally closes this connection even when the query throws.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(context.getDatabasePath("j_cmpl_checklist").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = file.query(table, new String[] {column}, where, args, null, null, null)) {
            // Only the first matching row is read, and no match gives null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            file.close();
        }
    }
}
