/*
 * Keeps the checklist app's data in one SQLite database: lists, their categories and items,
 * per-user shares of each list, one pending copy/move entry, and key/value settings. A lazily
 * built singleton holds the writable database, and its public methods read rows into model objects
 * or change them, most often inside a transaction that wraps the WithoutTransaction helpers. Sync
 * runs in two steps: getSyncableContent turns every row changed since a list's last confirmed sync
 * into JSON, and applyCloudSyncChanges merges the server's answer field by field, keeping
 * whichever side has the later last-modified time. The nested open helper creates the schema,
 * seeds the settings rows and two starter lists from raw resources, imports CSV lists, and
 * upgrades schema versions 2, 3 and 4 to version 5.
 */
package com.solsavio.campinglistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;
import com.solsavio.campinglistfrgoog.R;
import com.solsavio.campinglistfrgoog.constants.Constants;
import com.solsavio.campinglistfrgoog.dto.CategoryDto;
import com.solsavio.campinglistfrgoog.dto.ItemDto;
import com.solsavio.campinglistfrgoog.dto.ListDto;
import com.solsavio.campinglistfrgoog.dto.SyncDto;
import com.solsavio.campinglistfrgoog.dto.UserListDto;
import com.solsavio.campinglistfrgoog.model.Category;
import com.solsavio.campinglistfrgoog.model.FileRow;
import com.solsavio.campinglistfrgoog.model.IPasteable;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.MyList;
import com.solsavio.campinglistfrgoog.model.PasteableCategory;
import com.solsavio.campinglistfrgoog.model.PasteableItem;
import com.solsavio.campinglistfrgoog.model.PasteableList;
import com.solsavio.campinglistfrgoog.model.UserList;
import com.solsavio.campinglistfrgoog.utility.CsvReader;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton over one writable database. Every list, category and item change here stamps its rows
 * with a per-list client delta and then stores that delta as the list's latest.
 *
 * Queries and updates the list, category and settings tables through db. Move and delete methods
 * that change several rows open their own transaction. The WithoutTransaction methods rely on one
 * the caller has already opened.
 *
 * Reads and writes the list, category, my-list, user-list and copy/move tables. Writes follow one
 * pattern: take the list's current latest client delta plus one, stamp it on the changed rows and
 * their max-delta column, and hand it to the list's counter only when at least one row changed.
 *
 * A Database Helper that provides methods to help in interacting with the 
 * database. 
 *
 */
public class DBHelper {

    /**
     * The single shared instance. getDBHelper creates it on first use and cleanup sets it back to
     * null, so the next getDBHelper call builds a fresh helper and reopens the database.
     */
    private static DBHelper dbHelper;
    /**
     * The open writable database that every query and update in this class goes through. close()
     * sets it to null and establishDb() reopens it only while it is null.
     */
    private SQLiteDatabase db;
	/**
	 * Nested SQLiteOpenHelper for this database. Besides creating and upgrading the schema it
	 * supplies the username lookup, new-list creation, CSV import and factory-list seeding that
	 * the outer class delegates to.
	 */
	private final DBOpenHelper dbOpenHelper;
    /**
     * The context given to the constructor. getPasteable hands it to every pasteable it builds.
     */
    private Context ctx;

    /**
     * Returns the shared instance and creates it on the first call. On later calls the context
     * argument is ignored, because the existing instance and the context it was built with are
     * returned unchanged.
     */
    public static DBHelper getDBHelper(Context context) {
        if (dbHelper == null)
            dbHelper = new DBHelper(context);
        return dbHelper;
    }

    /**
     * Tears down the singleton. It deletes any pending copy/move entry first so no paste carries
     * over to the next instance, then closes the database and drops the reference so getDBHelper
     * starts over.
     */
    public static void cleanup() {
        if (dbHelper != null) {
            dbHelper.clearCopyMoveTable();
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Variant for callers outside a transaction: any exception from the delete is logged and
     * swallowed, so the caller cannot tell whether the table was emptied.
     */
    public void clearCopyMoveTable() {
        try {
            clearCopyMoveTableWithException();
        } catch (Exception e) {
            Log.e("uc_cop_mov", "Exception while trying to delete entries in copy move table", e);
        }
    }

    /**
     * Deletes every row of the copy/move table, since a null where clause matches all rows.
     * Exceptions propagate, so a caller inside a transaction can let the failure abort the whole
     * paste.
     */
    public void clearCopyMoveTableWithException() {
        db.delete("cmpl_copmov", null, null);
    }

    /**
     * Private so getDBHelper is the only way to get an instance. The open helper targets version 5
     * of "j_cmpl_checklist", and getWritableDatabase inside establishDb is where the framework
     * runs onCreate or onUpgrade when the file is new or older.
     */
    private DBHelper(Context context) {
        dbOpenHelper = new DBOpenHelper(context, "j_cmpl_checklist", null, 5);
        establishDb();
        ctx = context;
    }

    /**
     * Closes only an open database and nulls the field, so establishDb can open it again later.
     */
    private void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Opens the writable database only when none is held, so calling it again while open does
     * nothing.
     */
    public void establishDb() {
        if (db == null) {
            db = dbOpenHelper.getWritableDatabase();
        }
    }

    /**
     * Copies every category and item of one list into another in a single transaction. With
     * copyOrMove 2 the source list is then soft-deleted. It returns false when either list id is
     * missing or any step throws; both paths reach endTransaction without
     * setTransactionSuccessful, so everything inserted is rolled back.
     */
    public boolean pasteListIntoList(Long fromListId, Long toListId, int copyOrMove) {
        db.beginTransaction();
        boolean status = true;
        try {
            MyList fromMyList = getMyList(fromListId);
            if (fromMyList == null)
                return false;
            MyList toMyList = getMyList(toListId);
            if (toMyList == null)
                return false;
            String fromMyListsLinkId = fromMyList.getMyListsLinkId();
            String toMyListsLinkId = toMyList.getMyListsLinkId();
            // All rows pasted into the target share one delta. Example: with the target's counter
            // at 41, every new category and item is stamped 42, and the counter is written as 42
            // at the end.
            long currentClientDelta = getCurrentLatestClientDelta(toMyListsLinkId);
            currentClientDelta += 1;
            // Link id of the category most recently created in the target list. Each item row that
            // follows a category row in the flat source rows is filed under it.
            String newCategoryLinkId = null;

            // getAllCategoriesAndItems returns a flat list: a category row, then that category's
            // active items, checked and unchecked, in the stored category and item sort orders.
            List<FileRow> fileRows = getAllCategoriesAndItems(fromMyListsLinkId);

            for (FileRow fileRow : fileRows) {
                String category = fileRow.getCategory();
                // Category rows carry only a title. Each creates a brand-new category with a new
                // link id, placed after the highest C_ORDER already in the target list.
                if (category != null) {
                    newCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toMyListsLinkId, category, currentClientDelta);
                }
                String item = fileRow.getItem();
                // Rows whose item text fails GeneralUtility.isValid are skipped. Pasted items keep
                // notes, quantity and measurement but are inserted unchecked, with new ids, at the
                // end of their new category.
                if (GeneralUtility.isValid(item)) {
                    addNewItemWithExceptionWithoutTransaction(item, newCategoryLinkId, toMyListsLinkId, fileRow.getNotes(), fileRow.getQuantity(),
                            fileRow.getMeasurementAmount(), fileRow.getMeasurementUnit(), currentClientDelta);
                }
            }
            // 2 = move: the source list is removed after copying
            if (copyOrMove == 2) {
                // The source list keeps its own counter, so deleting it takes that list's next
                // number rather than the target's delta.
                long fromClientDelta = getCurrentLatestClientDelta(fromMyListsLinkId);
                fromClientDelta += 1;
                deleteListWithoutTransaction(fromMyListsLinkId, fromClientDelta);
                updateCurrentLatestClientDeltaWithoutTransaction(fromMyListsLinkId, fromClientDelta);
            }
            // The pending copy/move entry is consumed inside the same transaction. If a later step
            // throws, the rollback brings the entry back along with everything else.
            clearCopyMoveTableWithException();
            // The target's counter is written only after all inserts. The rows already carry
            // currentClientDelta, so the counter now matches the newest stamp in that list.
            updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId, currentClientDelta);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            status = false;
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
        }
        finally {
            db.endTransaction();
        }
        return status;
    }

    /**
     * Appends copies of the source category's active items to an existing target category, without
     * creating a new category. A missing category or a null item list returns false, and the
     * transaction rolls back.
     */
    public boolean pasteCategoryIntoCategory(Long fromCategoryId, Long toCategoryId, int copyOrMove) {
        db.beginTransaction();
        boolean status = true;
        try {
            Category fromCategory = getCategory(fromCategoryId);
            if (fromCategory == null)
                return false;
            Category toCategory = getCategory(toCategoryId);
            if (toCategory == null)
                return false;
            String fromCategoryListLinkId = fromCategory.getListLinkId();
            String fromCategoryMyListsLinkId = fromCategory.getMyListsLinkId();

            String toCategoryListLinkId = toCategory.getListLinkId();
            String toCategoryMyListsLinkId = toCategory.getMyListsLinkId();
            // The delta comes from the target category's list, which may differ from the list
            // holding the source category.
            long currentClientDelta = getCurrentLatestClientDelta(toCategoryMyListsLinkId);
            currentClientDelta += 1;
            // getAllItems returns null only when no item cursor could be obtained. An empty
            // category yields an empty list: nothing is inserted, but the target counter is still
            // written below.
            List<ItemList> items = getAllItems(fromCategoryListLinkId);
            if (items == null)
                return false;
            for (ItemList item : items) {
                String itemTitle = item.getTitle();
                // Items with a null title are not copied; every other field of the source item is
                // carried over.
                if (itemTitle != null) {
                    addNewItemWithExceptionWithoutTransaction(itemTitle, toCategoryListLinkId, toCategoryMyListsLinkId,
                            item.getNotes(), item.getQuantity(), item.getMeasurementAmount(),
                            item.getMeasurementUnit(), currentClientDelta);
                }
            }
            // The target counter is stored before the move branch runs. When source and target
            // share a list, the move then reads this new value. Example: counter 10, copies
            // stamped 11, counter set to 11, deletion stamped 12, counter set to 12.
            updateCurrentLatestClientDeltaWithoutTransaction(toCategoryMyListsLinkId,
                    currentClientDelta);
            // 2 = move: the source category is removed after copying
            if (copyOrMove == 2) {
                currentClientDelta = getCurrentLatestClientDelta(fromCategoryMyListsLinkId);
                currentClientDelta += 1;
                // Marks the source category and its still-active items with status 2 under the
                // source list's next delta.
                deleteCategoryWithoutTransaction(fromCategoryListLinkId, currentClientDelta);
                updateCurrentLatestClientDeltaWithoutTransaction(fromCategoryMyListsLinkId, currentClientDelta);
            }
            clearCopyMoveTableWithException();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            status = false;
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
        }
        finally {
            db.endTransaction();
        }
        return status;
    }

    /**
     * Copies one item into a target category, and with copyOrMove 2 also soft-deletes the
     * original. A missing item or category returns false, and the transaction rolls back.
     */
    public boolean pasteItemIntoCategory(Long fromItemId, Long toCategoryId, int copyOrMove) {
        db.beginTransaction();
        boolean status = true;
        try {
            ItemList fromItem = getItem(fromItemId);
            if (fromItem == null)
                return false;
            Category toCategory = getCategory(toCategoryId);
            if (toCategory == null)
                return false;
            String toCategoryLinkId = toCategory.getListLinkId();
            String toCategoryMyListsLinkId = toCategory.getMyListsLinkId();
            // The target list's counter supplies the stamp for the new item, and the counter is
            // written right after the insert.
            long currentClientDelta = getCurrentLatestClientDelta(toCategoryMyListsLinkId);
            currentClientDelta += 1;
            String itemTitle = fromItem.getTitle();
            // An item with a null title inserts nothing, yet the target counter is still written
            // with the new delta.
            if (itemTitle != null) {
                addNewItemWithExceptionWithoutTransaction(itemTitle, toCategoryLinkId, toCategoryMyListsLinkId,
                        fromItem.getNotes(), fromItem.getQuantity(), fromItem.getMeasurementAmount(),
                        fromItem.getMeasurementUnit(), currentClientDelta);
            }
            updateCurrentLatestClientDeltaWithoutTransaction(toCategoryMyListsLinkId,
                    currentClientDelta);
            // 2 = move: the source item is removed after copying
            if (copyOrMove == 2) {
                // The source item's list counter is read after the target counter was stored, so
                // moving within one list stamps the deletion with the next number after the copy.
                currentClientDelta = getCurrentLatestClientDelta(fromItem.getMyListsLinkId());
                currentClientDelta += 1;
                // The soft delete only touches the row while I_STATUS is 1, so an item that was
                // already deleted yields 0 rows.
                deleteItemWithoutTransaction(fromItem.getId(), currentClientDelta);
                updateCurrentLatestClientDeltaWithoutTransaction(fromItem.getMyListsLinkId(), currentClientDelta);
            }
            clearCopyMoveTableWithException();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            status = false;
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
        }
        finally {
            db.endTransaction();
        }
        return status;
    }

    /**
     * Creates a new category in the target list with the source category's title, then copies the
     * source's active items into it. With copyOrMove 2 the source category is soft-deleted
     * afterwards.
     */
    public boolean pasteCategoryIntoList(Long fromCategoryId, Long toListId, int copyOrMove) {
        db.beginTransaction();
        boolean status = true;
        try {
            MyList toMyList = getMyList(toListId);
            if (toMyList == null)
                return false;
            String toMyListsLinkId = toMyList.getMyListsLinkId();
            Category fromCategory = getCategory(fromCategoryId);
            if (fromCategory == null)
                return false;
            String fromCategoryTitle = fromCategory.getTitle();
            String fromCategoryListLinkId = fromCategory.getListLinkId();
            long currentClientDelta = getCurrentLatestClientDelta(toMyListsLinkId);
            currentClientDelta += 1;
            // The new category goes after the highest C_ORDER in the target list. Its link id
            // receives every copied item below.
            String newCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toMyListsLinkId, fromCategoryTitle, currentClientDelta);
            List<ItemList> items = getAllItems(fromCategoryListLinkId);
            // Returning here leaves the freshly inserted category uncommitted: endTransaction runs
            // without setTransactionSuccessful and rolls it back.
            if (items == null)
                return false;
            for (ItemList item : items) {
                String itemTitle = item.getTitle();
                if (itemTitle != null) {
                    addNewItemWithExceptionWithoutTransaction(itemTitle, newCategoryLinkId, toMyListsLinkId,
                            item.getNotes(), item.getQuantity(), item.getMeasurementAmount(),
                            item.getMeasurementUnit(), currentClientDelta);
                }
            }
            // The target counter is written before the move branch, so when source and target are
            // the same list the deletion gets the following number.
            updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId,
                    currentClientDelta);
            // 2 = move: the source category is removed after copying
            if (copyOrMove == 2) {
                // The source category's own list supplies the counter for the deletion, which may
                // or may not be the target list.
                currentClientDelta = getCurrentLatestClientDelta(fromCategory.getMyListsLinkId());
                currentClientDelta += 1;
                deleteCategoryWithoutTransaction(fromCategoryListLinkId, currentClientDelta);
                updateCurrentLatestClientDeltaWithoutTransaction(fromCategory.getMyListsLinkId(), currentClientDelta);
            }
            clearCopyMoveTableWithException();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            status = false;
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
        }
        finally {
            db.endTransaction();
        }
        return status;
    }

    /**
     * Soft-deletes a category and its active items. The category is found by link id, and its
     * list's counter supplies the delta. A missing category raises inside the try, is logged, and
     * the transaction rolls back with nothing changed.
     */
    public void deleteCategory(Long id, String listLinkId) {
        db.beginTransaction();
        try {
            Category category = getCategory(listLinkId);
            long currentClientDelta = getCurrentLatestClientDelta(category.getMyListsLinkId());
            currentClientDelta += 1;
            deleteCategoryWithoutTransaction(listLinkId, currentClientDelta);
            // The counter is stored whatever number of rows deleteCategoryWithoutTransaction
            // reports.
            updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), currentClientDelta);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete category and items under it for category id = "  + id, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads a category's active items into model objects. Override 3 hits the default
     * checked-behavior branches, so checked and unchecked items both come back in the stored item
     * sort. The result is empty for no items and null when no cursor was obtained.
     */
    public List<ItemList> getAllItems(String categoryId) {
        Cursor cursor = getAllItemsCursorInSortedOrder(categoryId, 3);
        List<ItemList> items = null;
        try {
            if (cursor != null) {
                items = new ArrayList<>();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Walks the cursor from first to last row. getCount was checked first because
                    // moveToFirst on an empty cursor leaves no row to read.
                    while(!cursor.isAfterLast()) {
                        ItemList listItem = extractListItemFromCursor(cursor);
                        items.add(listItem);
                        cursor.moveToNext();
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("uc_item_query", "Exception while trying to query items for category link id = "  + categoryId, e);
        }
        finally {
            // The cursor from getAllItemsCursorInSortedOrder belongs to the caller, so it is
            // closed here on every path, including after an exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Soft-deletes the list whose title matches listName. getMyListsLinkId only resolves a title
     * held by exactly one active, permitted list, so a missing or duplicated name changes nothing
     * and still commits an empty transaction.
     */
    public void deleteListWithListName(String listName) {
        db.beginTransaction();
        try {
            String myListsLinkId = getMyListsLinkId(listName);
            if (myListsLinkId != null) {
                long currentClientDelta = getCurrentLatestClientDelta(myListsLinkId);
                currentClientDelta += 1;
                int numberOfDeletedItems = deleteListWithoutTransaction(myListsLinkId, currentClientDelta);
                // The counter is stored only when at least one item, category or list row actually
                // changed, so a list whose rows were all deleted already keeps its counter.
                if (numberOfDeletedItems > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, currentClientDelta);
                }
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete category, items and lists for list name = "  + listName, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Soft delete of one item by row id. The row stays in the table with status 2 and new status
     * delta, LMD and max delta, so the next upload includes the deletion. The I_STATUS = 1
     * condition makes a repeat call return 0.
     */
    public int deleteItemWithoutTransaction(Long id, long currentClientDelta) {
        long currentTimeMillis = GeneralUtility.getCurrentTime();
        ContentValues values = new ContentValues();
        values.put("I_STATUS", 2);
        values.put("I_STATUS_DELTA", currentClientDelta);
        values.put("I_STATUS_LMD", currentTimeMillis);
        values.put("I_MAX_DELTA", currentClientDelta);
        String whereClause = "_id = " + id + " and I_STATUS = 1";
        return db.update("cmpl_list", values, whereClause, null);
    }

    /**
     * Hard-deletes every list that the current user's share rows mark with UL_STATUS 2, across
     * items, categories, the list row and all user-list rows. Returns the total number of rows
     * removed, or the count reached before an exception rolled everything back.
     */
    public int purgeNotSharedLists() {
        String myEmailId = getUsername();
        Cursor cursor = null;
        int numberOfDeletedItems = 0;
        List<String> deletedMyListsLinkIds = new ArrayList<>();
        db.beginTransaction();
        try {
            // String.valueOf turns a null username into the text "null", so no share rows match
            // and nothing is purged.
            cursor = db.query(false, "cmpl_user_list", null, "UL_EMAIL_ID = ? and UL_STATUS = 2",
                    new String[]{String.valueOf(myEmailId)}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    int index = cursor.getColumnIndex("ML_ID");
                    String myListsLinkId = cursor.getString(index);
                    // Link ids are all collected before any delete runs, so the purge loop works
                    // from a fixed list rather than from the live cursor over cmpl_user_list.
                    deletedMyListsLinkIds.add(myListsLinkId);
                    cursor.moveToNext();
                }
            }
            for (String myListsLinkId : deletedMyListsLinkIds) {
                numberOfDeletedItems += purgeMyListsWithoutTransaction(myListsLinkId);
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("uc_ulist_query", "Unable to query for user lists for which access is removed ", e);
        }
        finally {
            // The transaction is ended before the cursor is closed; both happen on every path out
            // of the try.
            db.endTransaction();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return numberOfDeletedItems;
    }

    /**
     * Physically deletes every row tied to a list in the four content tables, with no status
     * marking, so nothing of the list is left to sync. Example: 2 categories, 5 items, 1 list row
     * and 2 share rows return 10.
     */
    public int purgeMyListsWithoutTransaction(String myListsLinkId) {
        int numberOfPurgedItems = 0;
        String whereClause = "ML_ID = ?";
        String[] whereArgs = new String[]{String.valueOf(myListsLinkId)};
        numberOfPurgedItems += db.delete("cmpl_list", whereClause, whereArgs);
        numberOfPurgedItems += db.delete("cmpl_category", whereClause, whereArgs);
        numberOfPurgedItems += db.delete("cmpl_my_lists", whereClause, whereArgs);
        numberOfPurgedItems += db.delete("cmpl_user_list", whereClause, whereArgs);
        return numberOfPurgedItems;
    }

    /**
     * Soft-deletes one share by email and list link: status 2 with the given delta as status delta
     * and max delta. The list row and its permit are left alone. Returns the rows changed, 0 when
     * no share matches.
     */
    public int deleteUserShareWithoutTransaction(String emailId, String myListsLinkId, long newCurrentClientDelta) {
        long currentTimeMillis = GeneralUtility.getCurrentTime();
        ContentValues values = new ContentValues();
        values.put("UL_STATUS", 2);
        values.put("UL_STATUS_DELTA", newCurrentClientDelta);
        values.put("UL_STATUS_LMD", currentTimeMillis);
        values.put("UL_MAX_DELTA", newCurrentClientDelta);
        String whereClause = "UL_EMAIL_ID = ? and ML_ID = ?";
        return db.update("cmpl_user_list", values, whereClause,
                new String[]{String.valueOf(emailId), String.valueOf(myListsLinkId)});
    }

    /**
     * Sets ML_PERMIT to 2, which hides the list from every query here that filters on ML_PERMIT =
     * 1 (sorted lists, counts, name checks). No delta or LMD is written, and the upload payload
     * carries no permit field.
     */
    public int deletePermitStatusInMyListsWithoutTransaction(String myListsLinkId) {
        ContentValues values = new ContentValues();
        values.put("ML_PERMIT", 2);
        String whereClause = "ML_ID = ?";
        return db.update("cmpl_my_lists", values, whereClause,
                new String[]{String.valueOf(myListsLinkId)});
    }

    /**
     * Soft-deletes a category in two updates: its active items first, then the category row, both
     * under the same delta and time. Returns the sum. Example: 3 active items plus the category
     * returns 4, and a category already deleted returns 0.
     */
    public int deleteCategoryWithoutTransaction(String categoryLinkId, long currentClientDelta) {
        long currentTimeMillis = GeneralUtility.getCurrentTime();
        ContentValues values = new ContentValues();
        int numberOfDeletedItems = 0;
        values.put("I_STATUS", 2);
        values.put("I_STATUS_DELTA", currentClientDelta);
        values.put("I_STATUS_LMD", currentTimeMillis);
        values.put("I_MAX_DELTA", currentClientDelta);
        numberOfDeletedItems += db.update("cmpl_list", values, "C_ID = ? and I_STATUS = 1",
                new String[]{String.valueOf(categoryLinkId)});
        // A fresh ContentValues is needed because the category table names its columns O_STATUS,
        // O_STATUS_DELTA, O_STATUS_LMD and C_MAX_DELTA instead of the item table's I_ names.
        values = new ContentValues();
        values.put("O_STATUS", 2);
        values.put("O_STATUS_DELTA", currentClientDelta);
        values.put("O_STATUS_LMD", currentTimeMillis);
        values.put("C_MAX_DELTA", currentClientDelta);
        numberOfDeletedItems += db.update("cmpl_category", values, "C_ID = ? and O_STATUS = 1",
                new String[]{String.valueOf(categoryLinkId)});

        return numberOfDeletedItems;
    }

    /**
     * Soft-deletes a whole list in three updates, items, then categories, then the list row, all
     * by ML_ID and all under one delta and time. Share rows in cmpl_user_list are not touched.
     * Returns the total rows changed.
     */
    public int deleteListWithoutTransaction(String myListsLinkId, long currentClientDelta) {
        long currentTimeMillis = GeneralUtility.getCurrentTime();
        ContentValues values = new ContentValues();
        int numberOfDeletedItems = 0;
        values.put("I_STATUS", 2);
        values.put("I_STATUS_DELTA", currentClientDelta);
        values.put("I_STATUS_LMD", currentTimeMillis);
        values.put("I_MAX_DELTA", currentClientDelta);
        numberOfDeletedItems += db.update("cmpl_list", values, "ML_ID = ? and I_STATUS = 1",
                new String[]{String.valueOf(myListsLinkId)});
        values = new ContentValues();
        values.put("O_STATUS", 2);
        values.put("O_STATUS_DELTA", currentClientDelta);
        values.put("O_STATUS_LMD", currentTimeMillis);
        values.put("C_MAX_DELTA", currentClientDelta);
        numberOfDeletedItems += db.update("cmpl_category", values, "ML_ID = ? and O_STATUS = 1",
                new String[]{String.valueOf(myListsLinkId)});
        values = new ContentValues();
        values.put("O_STATUS", 2);
        values.put("O_STATUS_DELTA", currentClientDelta);
        values.put("O_STATUS_LMD", currentTimeMillis);
        values.put("ML_MAX_DELTA", currentClientDelta);
        numberOfDeletedItems += db.update("cmpl_my_lists", values, "ML_ID = ? and O_STATUS = 1",
                new String[]{String.valueOf(myListsLinkId)});

        return numberOfDeletedItems;
    }

    /**
     * Soft-deletes a list found by row id. A missing list or missing link id skips the delete but
     * still commits the empty transaction.
     */
    public void deleteList(long myListsRowId) {
        db.beginTransaction();
        try {
            MyList myList = getMyList(myListsRowId);
            String myListsLinkId = null;

            if (myList != null) {
                myListsLinkId = myList.getMyListsLinkId();
            }
            if (myListsLinkId != null) {
                long currentClientDelta = getCurrentLatestClientDelta(myListsLinkId);
                currentClientDelta += 1;
                int numberOfDeletedItems = deleteListWithoutTransaction(myListsLinkId, currentClientDelta);
                if (numberOfDeletedItems > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, currentClientDelta);
                }
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete category, items and lists for list  = "  + myListsRowId, e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Swaps a list's ML_ORDER with the nearest active, permitted list above it. Example: the list
     * at 5 and the previous list at 3 end at 3 and 5, and 3 is returned. It returns -1 when the
     * list is already first, nothing is above it, or an error occurs.
     */
    public int moveUpMyList(Long myListsId) {
        db.beginTransaction();
        int newOrderPosition = -1;
        try {
            MyList myList = getMyList(myListsId);
            int currentOrderPosition = myList.getOrder();
            // An order of 1 or less counts as the top. The early return leaves the transaction
            // unmarked, but nothing has been written yet.
            if (currentOrderPosition <= 1)
                return -1;
            MyList previousMyList = getPreviousMyList(currentOrderPosition);
            if (previousMyList == null)
                return -1;
            // Each list has its own counter, so the moved list and the displaced list each take
            // their own next delta below.
            long currentClientDelta = getCurrentLatestClientDelta(myList.getMyListsLinkId());
            currentClientDelta += 1;
            // Besides ML_ORDER this also rewrites the current user's share row (order, order
            // delta, LMD and max delta). A count above zero means something changed and the
            // counter may advance.
            int updateCount = editMyListsOrderWithoutTransaction(myList.getMyListsLinkId(),
                    previousMyList.getOrder(), currentClientDelta);
            if (updateCount > 0)
                updateCurrentLatestClientDeltaWithoutTransaction(myList.getMyListsLinkId(), currentClientDelta);
            currentClientDelta = getCurrentLatestClientDelta(previousMyList.getMyListsLinkId());
            currentClientDelta += 1;
            updateCount = editMyListsOrderWithoutTransaction(previousMyList.getMyListsLinkId(), currentOrderPosition, currentClientDelta);
            if (updateCount > 0)
                updateCurrentLatestClientDeltaWithoutTransaction(previousMyList.getMyListsLinkId(), currentClientDelta);
            db.setTransactionSuccessful();
            // Returning inside the try after setTransactionSuccessful still commits, because the
            // finally block's endTransaction runs before the value reaches the caller.
            return previousMyList.getOrder();
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Exception while trying to update order of MY LIST with id = " + myListsId, e);
        }
        finally {
            db.endTransaction();
        }
        return newOrderPosition;
    }

    /**
     * Swaps a category's C_ORDER with the nearest active category above it in the same list. Both
     * rows share one delta because they share one list counter. Example: orders 4 and 2 become 2
     * and 4, and 2 is returned. It returns -1 at the top, with no previous category, or on error.
     */
    public int moveUpCategory(Long categoryId) {
        int prevCatPosition = -1;
        db.beginTransaction();
        try {
            Category category = getCategory(categoryId);
            int currentOrder = category.getOrder();
            if (currentOrder <= 1) {
                return prevCatPosition;
            }
            Category prevCategory = getPreviousCategory(category.getMyListsLinkId(), currentOrder);
            if (prevCategory == null) {
                return prevCatPosition;
            }
            long newCurrentLatestClientDeltaForCategory = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;
            // The two row counts are added so the counter is written if either update touched a
            // row.
            int rowsAffected = editCategoryOrderWithoutTransaction(category.getId(),
                    prevCategory.getOrder(), newCurrentLatestClientDeltaForCategory) + editCategoryOrderWithoutTransaction(prevCategory.getId(),
                    currentOrder, newCurrentLatestClientDeltaForCategory);
            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), newCurrentLatestClientDeltaForCategory);
            }
            db.setTransactionSuccessful();
            return prevCategory.getOrder();
        } catch (Exception e) {
            Log.e("uc_cat_update", "Exception while trying to update order of category with id = " + categoryId, e);
            return prevCatPosition;
        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Mirror of moveUpCategory that swaps with the nearest active category below. The last
     * category finds no next one and returns without writing anything.
     */
    public void moveDownCategory(Long categoryId) {
        db.beginTransaction();
        try {
            Category category = getCategory(categoryId);
            int currentOrder = category.getOrder();
            Category nextCategory = getNextCategory(category.getMyListsLinkId(), currentOrder);
            if (nextCategory == null) {
                return;
            }
            // One delta for both rows, taken from the list both categories belong to.
            long newCurrentLatestClientDeltaForCategory = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;
            int rowsAffected = editCategoryOrderWithoutTransaction(category.getId(),
                    nextCategory.getOrder(), newCurrentLatestClientDeltaForCategory) + editCategoryOrderWithoutTransaction(nextCategory.getId(),
                    currentOrder, newCurrentLatestClientDeltaForCategory);
            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), newCurrentLatestClientDeltaForCategory);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_cat_update", "Exception while trying to update order of category with id = " + categoryId, e);
        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Finds the active, permitted list with the highest ML_ORDER below currentOrder. The query is
     * ordered descending with limit 1, so a non-null result is the immediate neighbour.
     */
    private MyList getPreviousMyList(int currentOrder) {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_my_lists", null,
                    "ML_ORDER < '" + currentOrder + "' and O_STATUS = 1 and ML_PERMIT = 1", null, null, null,
                    "ML_ORDER DESC ", "1");
            // With limit "1" the count can only be 0 or 1, so this line turns a null cursor or an
            // empty result into null.
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
            }
            return extractMyListFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for previous my list with current order as =" + currentOrder, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Like getPreviousMyList but limited to active categories of one list, so soft-deleted
     * categories are skipped when finding the neighbour.
     */
    private Category getPreviousCategory(String myListsLinkId, int currentOrder) {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_category", null,
                    "C_ORDER < '" + currentOrder + "' and ML_ID = ? and O_STATUS = 1",
                    new String[] { String.valueOf(myListsLinkId) }, null, null, "C_ORDER DESC ", "1");
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
            }
            return extractCategoryFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for previous category with current order as =" + currentOrder, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Builds a Category from the cursor's current row. The caller must already have moved to a
     * row, and the cursor must include every named column; the queries here fetch all columns with
     * a null projection.
     */
    private static Category extractCategoryFromCursor(Cursor c) {
        Category category = new Category();
        category.setId(c.getLong(c.getColumnIndex("_id")));
        category.setListLinkId(c.getString(c.getColumnIndex("C_ID")));
        category.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        category.setMyListsLinkIdDelta(c.getLong(c.getColumnIndex("ML_ID_DELTA")));
        category.setMyListsLinkIdLmd(c.getLong(c.getColumnIndex("ML_ID_LMD")));
        category.setMaxDelta(c.getLong(c.getColumnIndex("C_MAX_DELTA")));
        category.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
        category.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
        category.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
        category.setStatus(c.getInt(c.getColumnIndex("O_STATUS")));
        category.setStatusDelta(c.getLong(c.getColumnIndex("O_STATUS_DELTA")));
        category.setStatusLmd(c.getLong(c.getColumnIndex("O_STATUS_LMD")));
        category.setOrder(c.getInt(c.getColumnIndex("C_ORDER")));
        category.setOrderDelta(c.getLong(c.getColumnIndex("C_ORDER_DELTA")));
        category.setOrderLmd(c.getLong(c.getColumnIndex("C_ORDER_LMD")));
        return category;
    }

    /**
     * Finds the active, permitted list with the lowest ML_ORDER above currentOrder, the neighbour
     * below in manual order. It returns null when the list is last.
     */
    private MyList getNextMyList(int currentOrder) {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_my_lists", null,
                    "ML_ORDER > '" + currentOrder + "' and O_STATUS = 1 and ML_PERMIT = 1", null, null, null,
                    "ML_ORDER ASC ", "1");
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
            }
            return extractMyListFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for previous my list with current order as =" + currentOrder, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Finds the nearest active category below currentOrder in the same list. duplicateCategory
     * uses it to know where the copy must end up.
     */
    private Category getNextCategory(String myListsLinkId, int currentOrder) {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_category", null,
                    "C_ORDER > '" + currentOrder + "' and ML_ID = ? and O_STATUS = 1",
                    new String[] { String.valueOf(myListsLinkId) }, null, null, "C_ORDER ASC ", "1");
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
            }
            return extractCategoryFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for next category with current order as =" + currentOrder, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    // 1 while still on the temporary local user, 2 once logged in for cloud sync
    public int getCloudSyncStatus() {
        // The settings username decides the result. Before any login it is the seeded "TEMP", and
        // equalsIgnoreCase also accepts other casings of it.
        int cloudSyncStatus;
        String username = getUsername();
        if (username.equalsIgnoreCase("TEMP")) {
            cloudSyncStatus = 1;
        } else {
            cloudSyncStatus = 2;
        }
        return cloudSyncStatus;
    }

    /**
     * Sort setting for the overview of lists. getAllListsCursorInSortedOrder maps 0 to title A–Z,
     * 1 to Z–A and any other value to manual ML_ORDER.
     */
    public int getMyListsSortType() {
        return getSortType("myl_s");
    }

    /**
     * Sort setting for categories inside a list, mapped the same way onto O_TITLE or C_ORDER by
     * getAllCategoriesCursorInSortedOrder.
     */
    public int getCategorySortType() {
        return getSortType("c_s");
    }

    /**
     * Sort setting for items inside a category, read by getAllItemsCursorInSortedOrder on every
     * call.
     */
    public int getItemSortType() {
        return getSortType("i_s");
    }

    /**
     * Reads setting l_mu, stored as text at creation and read back as an int through the cursor.
     * It returns -1 when the row is missing, duplicated or the query fails.
     */
    public int getDefaultMeasurementUnitIndex() {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_settings", null, "SE_KEY = 'l_mu'", null,
                    null, null, null, null);
            // The settings table has no unique key, so a key found zero times or more than once
            // both give the -1 fallback.
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return -1;
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
            }
            return c.getInt(c.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for sort type ", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Generic reader for the three sort keys. It returns -1 for a missing or duplicated key, which
     * the sorted-cursor methods treat like the default case, manual order.
     */
    public int getSortType(String sortType) {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_settings", null, "SE_KEY = ?", new String[] { String.valueOf(sortType) },
                    null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return -1;
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
            }
            return c.getInt(c.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for sort type ", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Reads setting i_cb. A missing row gives -1, which getAllItemsCursorInSortedOrder sends to
     * its default branch: all active items with no checked-first or unchecked-first grouping.
     */
    public int getCheckedBehavior() {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_settings", null, "SE_KEY = 'i_cb'", null,
                    null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return -1;
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
            }
            return c.getInt(c.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for checked behavior type ", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Reads the export directory stored under ex_p. It returns null when the row is missing,
     * duplicated or the query fails.
     */
    public String getCurrentExportPath() {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_settings", null, "SE_KEY = 'ex_p'", null,
                    null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
            }
            return c.getString(c.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for export path ", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns the l_b setting as text. updateLastBackup stores epoch milliseconds there, and
     * onCreate seeds it one week ahead of creation time.
     */
    public String getLastBackupTime() {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_settings", null, "SE_KEY = 'l_b'", null,
                    null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
            }
            return c.getString(c.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for last backup ", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    // Swaps the item with the previous one in its category; the caller owns the transaction and the delta.
    public int moveUpItemListWithoutTransaction(Long id, long currentLatestClientDeltaForMyLists) {
        // Returns the item's new order after swapping it with the previous active item of its
        // category, or -1 when it is already at order 1 or below or nothing is above it. Example:
        // item at 7, previous active item at 5, the item becomes 5 and the other becomes 7, and 5
        // is returned. Gaps left by deleted items stay.
        int prevItemPosition = -1;
        ItemList item = getItem(id);
        int currentOrder = item.getOrder();
        if (currentOrder > 1) {
            ItemList prevItem = getPreviousItemList(currentOrder, item.getCategoryLinkId());
            if (prevItem != null) {
                editItemOrderWithoutTransaction(item.getId(), prevItem.getOrder(), currentLatestClientDeltaForMyLists);
                editItemOrderWithoutTransaction(prevItem.getId(), currentOrder, currentLatestClientDeltaForMyLists);
                prevItemPosition = prevItem.getOrder();
            }
        }
        return prevItemPosition;
    }

    /**
     * Swaps an item with the next active item of its category, both stamped with one delta from
     * their list. The last item finds no next one and returns without writing anything.
     */
    public void moveDownItemList(Long id) {
        db.beginTransaction();
        try {
            ItemList item = getItem(id);
            int currentOrder = item.getOrder();
            ItemList nextItem = getNextItemList(currentOrder, item.getCategoryLinkId());
            if (nextItem == null) {
                return;
            }
            // One delta covers both rows because items of one category always belong to one list
            // counter.
            long newCurrentLatestClientDeltaForItem = getCurrentLatestClientDelta(item.getMyListsLinkId()) + 1;
            int rowsAffected = editItemOrderWithoutTransaction(item.getId(), nextItem.getOrder(), newCurrentLatestClientDeltaForItem)
                    + editItemOrderWithoutTransaction(nextItem.getId(), currentOrder, newCurrentLatestClientDeltaForItem);
            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(item.getMyListsLinkId(), newCurrentLatestClientDeltaForItem);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to update order of item with id = " + id, e);
        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Finds the active item with the highest I_ORDER below currentOrder in one category. Deleted
     * items are skipped, so a swap can jump over order gaps.
     */
    private ItemList getPreviousItemList(int currentOrder, String categoryLinkId) {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_list", null,
                    "I_ORDER < '" + currentOrder + "' and C_ID = ? and I_STATUS = 1",
                    new String[] { String.valueOf(categoryLinkId) }, null, null, "I_ORDER DESC ", "1");
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
            }
            return extractListItemFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for previous item list with current order as =" + currentOrder, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Finds the active item with the lowest I_ORDER above currentOrder in one category. Since a
     * new item is appended at the end, addNewItemAfterThis can find that new item here when the
     * anchor was last.
     */
    private ItemList getNextItemList(int currentOrder, String categoryLinkId) {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_list", null,
                    "I_ORDER > '" + currentOrder + "' and C_ID = ? and I_STATUS = 1",
                    new String[] { String.valueOf(categoryLinkId) }, null, null, "I_ORDER ASC ", "1");
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
            }
            return extractListItemFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for next item list with current order as =" + currentOrder, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Builds an ItemList from the cursor's current row, including every field's delta and LMD used
     * by sync. It is public and static, so any cursor over cmpl_list with all columns can be
     * mapped without an instance.
     */
    public static ItemList extractListItemFromCursor(Cursor c) {
        ItemList item = new ItemList();
        item.setId(c.getLong(c.getColumnIndex("_id")));
        item.setItemId(c.getString(c.getColumnIndex("I_ID")));
        item.setMaxDelta(c.getLong(c.getColumnIndex("I_MAX_DELTA")));
        item.setCategoryLinkId(c.getString(c.getColumnIndex("C_ID")));
        item.setCategoryLinkIdDelta(c.getLong(c.getColumnIndex("C_ID_DELTA")));
        item.setCategoryLinkIdLmd(c.getLong(c.getColumnIndex("C_ID_LMD")));
        item.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        item.setMyListsLinkIdDelta(c.getLong(c.getColumnIndex("ML_ID_DELTA")));
        item.setMyListsLinkIdLmd(c.getLong(c.getColumnIndex("ML_ID_LMD")));
        item.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
        item.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
        item.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
        item.setState(c.getInt(c.getColumnIndex("STATE")));
        item.setStateDelta(c.getLong(c.getColumnIndex("STATE_DELTA")));
        item.setStateLmd(c.getLong(c.getColumnIndex("STATE_LMD")));
        item.setOrder(c.getInt(c.getColumnIndex("I_ORDER")));
        item.setOrderDelta(c.getLong(c.getColumnIndex("I_ORDER_DELTA")));
        item.setOrderLmd(c.getLong(c.getColumnIndex("I_ORDER_LMD")));
        item.setNotes(c.getString(c.getColumnIndex("I_NOTES")));
        item.setNotesDelta(c.getLong(c.getColumnIndex("I_NOTES_DELTA")));
        item.setNotesLmd(c.getLong(c.getColumnIndex("I_NOTES_LMD")));
        // Quantity and measurement amount are read as float from REAL columns, whose schema
        // default applies when an insert leaves them out.
        item.setQuantity(c.getFloat(c.getColumnIndex("I_QTY")));
        item.setQuantityDelta(c.getLong(c.getColumnIndex("I_QTY_DELTA")));
        item.setQuantityLmd(c.getLong(c.getColumnIndex("I_QTY_LMD")));
        item.setMeasurementAmount(c.getFloat(c.getColumnIndex("I_MSR_A")));
        item.setMeasurementAmountDelta(c.getLong(c.getColumnIndex("I_MSR_A_DELTA")));
        item.setMeasurementAmountLmd(c.getLong(c.getColumnIndex("I_MSR_A_LMD")));
        item.setMeasurementUnit(c.getString(c.getColumnIndex("I_MSR_U")));
        item.setMeasurementUnitDelta(c.getLong(c.getColumnIndex("I_MSR_U_DELTA")));
        item.setMeasurementUnitLmd(c.getLong(c.getColumnIndex("I_MSR_U_LMD")));
        item.setStatus(c.getInt(c.getColumnIndex("I_STATUS")));
        item.setStatusDelta(c.getLong(c.getColumnIndex("I_STATUS_DELTA")));
        item.setStatusLmd(c.getLong(c.getColumnIndex("I_STATUS_LMD")));
        return item;
    }

    /**
     * Soft-deletes one item by row id under its list's next delta. The counter moves only when the
     * row was still active, so deleting twice leaves it unchanged.
     */
    public void deleteItem(Long id) {
        db.beginTransaction();
        try
        {
            ItemList item = getItem(id);
            long newCurrentLatestClientDelta = getCurrentLatestClientDelta(item.getMyListsLinkId()) + 1;
            int rowsAffected = deleteItemWithoutTransaction(id, newCurrentLatestClientDelta);
            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(item.getMyListsLinkId(), newCurrentLatestClientDelta);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete an item with id =" + id, e);
        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Marks one share of a list as removed (status 2) and advances the list counter when a share
     * row matched. The list stays visible on this device, since ML_PERMIT is not touched.
     */
    public void deleteUserShare(String emailId, String myListsLinkId) {
        db.beginTransaction();
        try {
            if (myListsLinkId != null) {
                long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
                int rowsAffected = deleteUserShareWithoutTransaction(emailId, myListsLinkId, newCurrentLatestClientDelta);
                if (rowsAffected > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Exception while trying to delete user share =" + emailId
                    + " and myListsLinkId =" + myListsLinkId, e);
        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Like deleteUserShare, but when a share row matched it also sets the list's ML_PERMIT to 2,
     * so the list drops out of every permit-filtered query on this device.
     */
    public void deleteMyUserShare(String emailId, String myListsLinkId) {
        db.beginTransaction();
        try {
            if (myListsLinkId != null) {
                long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
                int rowsAffected = deleteUserShareWithoutTransaction(emailId, myListsLinkId, newCurrentLatestClientDelta);
                if (rowsAffected > 0) {
                    deletePermitStatusInMyListsWithoutTransaction(myListsLinkId);
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Exception while trying to delete user share =" + emailId
                    + " and myListsLinkId =" + myListsLinkId, e);
        } finally
        {
            db.endTransaction();
        }
    }


    /**
     * Soft-deletes checked items in one of three scopes. A non-null category wins over the list
     * argument, a list link alone limits the delete to that list, and both null covers every list
     * getAllLists returns. Each affected list's counter moves only when that list had checked
     * active items.
     */
    public void deleteAllCheckedItems(String myListsLinkId, String categoryLinkId) {
		db.beginTransaction();
		try{
			if (categoryLinkId != null){
				// The category is looked up only to find its list, whose counter supplies the
				// delta. A missing category throws here, and the transaction rolls back.
				Category category = getCategory (categoryLinkId);
				
				//get the current delta for items table
				long updatedItemDelta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;
				long myListsLmd = GeneralUtility.getCurrentTime();
				ContentValues values = new ContentValues();
				// status 2 marks the item as deleted; only checked (STATE = 1), active (I_STATUS = 1) items are touched
				values.put("I_STATUS", 2); 
				values.put("I_STATUS_DELTA", updatedItemDelta);
				values.put("I_STATUS_LMD", myListsLmd);
				values.put("I_MAX_DELTA", updatedItemDelta);
				int count = db.update("cmpl_list", values, 
						"C_ID = ? AND STATE = 1 AND I_STATUS = 1", new String[] { categoryLinkId });
				
				if (count > 0){
					updateCurrentLatestClientDeltaWithoutTransaction (category.getMyListsLinkId(), updatedItemDelta);
				}
			}else if (myListsLinkId != null){
				long updatedItemDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				long myListsLmd = GeneralUtility.getCurrentTime();
				ContentValues values = new ContentValues();
				values.put("I_STATUS", 2); 
				values.put("I_STATUS_DELTA", updatedItemDelta);
				values.put("I_STATUS_LMD", myListsLmd);
				values.put("I_MAX_DELTA", updatedItemDelta);
				int count = db.update("cmpl_list", values, 
						"ML_ID = ? AND STATE = 1 AND I_STATUS = 1", new String[] { myListsLinkId });
				
				if (count > 0){
					updateCurrentLatestClientDeltaWithoutTransaction (myListsLinkId, updatedItemDelta);
				}
			}else if (myListsLinkId == null && categoryLinkId == null){
				// getAllLists returns only active, permitted lists, so deleted or hidden lists
				// keep their checked items in this branch.
				List<MyList> myLists = getAllLists();
				for (MyList myList : myLists){
					// Each list gets its own delta because counters are per list. Example: list A
					// at 7 stamps its items 8, list B at 20 stamps 21.
					long updatedItemDelta = getCurrentLatestClientDelta(myList.getMyListsLinkId()) + 1;
					long myListsLmd = GeneralUtility.getCurrentTime();
					ContentValues values = new ContentValues();
					values.put("I_STATUS", 2); 
					values.put("I_STATUS_DELTA", updatedItemDelta);
					values.put("I_STATUS_LMD", myListsLmd);
					values.put("I_MAX_DELTA", updatedItemDelta);
					int count = db.update("cmpl_list", values, 
							"ML_ID = ? AND STATE = 1 AND I_STATUS = 1", new String[] { myList.getMyListsLinkId() });
					if (count > 0){
						updateCurrentLatestClientDeltaWithoutTransaction(myList.getMyListsLinkId(), updatedItemDelta);
					}
				}
				
			}
			//sets transaction to successful
			db.setTransactionSuccessful();
	   }
	   catch(Exception e){
		   Log.e("uc_item_update", "Exception while trying to delete all checked items ", e);
	   }finally{
		   db.endTransaction();
	   }
    }
	
	/**
	 * Sets I_ORDER for each item row id in the map. The delta is derived from the list of the
	 * first key iterated, every item is stamped with it, and only that list's counter is written,
	 * so the map must hold items of a single list. Returns false only when an exception rolled
	 * everything back.
	 */
	public boolean updateOrderForAllItems (Map<Integer,Integer> updatedOrderMap){
		db.beginTransaction();
		try {
			Set<Integer> keys = updatedOrderMap.keySet();
			Long updatedItemDelta = null;
			String myListLinkId = null;
			int count = 0;
			for (Integer key : keys){
				int id = key;
				int order = updatedOrderMap.get(key);
				// The delta is computed once, on the first key, whichever key the HashMap yields
				// first. An empty map never sets it, so nothing is written and true is returned.
				if (updatedItemDelta == null){
					ItemList item = getItem (Long.valueOf(id));
					myListLinkId = item.getMyListsLinkId();
					updatedItemDelta = getCurrentLatestClientDelta(myListLinkId) + 1;
				}
				// The row counts add up so the counter is written only when at least one item
				// actually changed.
				count += editItemOrderWithoutTransaction((long) id, order, updatedItemDelta);
			}
			
			if (updatedItemDelta != null && myListLinkId != null && count > 0){
				updateCurrentLatestClientDeltaWithoutTransaction(myListLinkId, updatedItemDelta);
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e){
			Log.e("uc_item_update", "Exception while updating order", e);
			return false;
		}finally{
			db.endTransaction();
		}
		return true;
	}
	
	/**
	 * Category counterpart of updateOrderForAllItems. The first key's category decides the list
	 * and delta, so the map must hold categories of one list.
	 */
	public boolean updateOrderForAllCategories (Map<Integer,Integer> updatedOrderMap){
		db.beginTransaction();
		try {
			Set<Integer> keys = updatedOrderMap.keySet();
			Long updatedCategoryDelta = null;
			String myListLinkId = null;
			int count = 0;
			for (Integer key : keys){
				int id = key;
				int order = updatedOrderMap.get(key);
				if (updatedCategoryDelta == null){
					Category category = getCategory (Long.valueOf(id));
					myListLinkId = category.getMyListsLinkId();
					updatedCategoryDelta = getCurrentLatestClientDelta(myListLinkId) + 1;
				}
				count += editCategoryOrderWithoutTransaction((long) id, order, updatedCategoryDelta);
			}
			if (updatedCategoryDelta != null && myListLinkId != null && count > 0){
				updateCurrentLatestClientDeltaWithoutTransaction(myListLinkId, updatedCategoryDelta);
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e){
			Log.e("uc_cat_update", "Exception while updating order", e);
			return false;
		}finally{
			db.endTransaction();
		}
		return true;
	}
	
	/**
	 * Unlike the item and category versions, every key is a different list with its own counter,
	 * so each list takes its own next delta and its counter moves only when its rows changed.
	 */
	public boolean updateOrderForAllMyLists (Map<Integer,Integer> updatedOrderMap){
		db.beginTransaction();
		try {
			Set<Integer> keys = updatedOrderMap.keySet();
			for (Integer key : keys){
				int id = key;
				int order = updatedOrderMap.get(key);
				MyList myList = getMyList (Long.valueOf(id));
				String myListLinkId = myList.getMyListsLinkId();
				long updatedMyListDelta = getCurrentLatestClientDelta(myListLinkId) + 1;
				// Rewrites the list's ML_ORDER and the current user's share order, which is the
				// copy of the order that sync carries.
				int count = editMyListsOrderWithoutTransaction(myListLinkId, order, updatedMyListDelta);
				if (count > 0){
					updateCurrentLatestClientDeltaWithoutTransaction(myListLinkId, updatedMyListDelta);
				}
				
			}
			//sets transaction to successful
			db.setTransactionSuccessful();
		}
		catch(Exception e){
			Log.e("uc_mylists_query", "Exception while updating order", e);
			return false;
		}finally{
			db.endTransaction();
		}
		return true;
	}
	
	/**
	 * Sets STATE on every active item of one category that is not already in that state, with one
	 * new delta. Example: 5 items with 2 checked and state 1 updates 3 rows, and calling again
	 * updates 0 and leaves the counter alone.
	 */
	public void updateAllActiveItems (String categoryLinkId, int state){
		db.beginTransaction();
		try{
			// A missing category throws on the next line, is logged, and the transaction rolls
			// back.
			Category category = getCategory (categoryLinkId);
			
			String myListLinkId = category.getMyListsLinkId();
			
			//get the current delta for items table
			long updatedItemDelta = getCurrentLatestClientDelta(myListLinkId) + 1;
			long myListsLmd = GeneralUtility.getCurrentTime();
			
			ContentValues values = new ContentValues();
			values.put("STATE", state); 
			values.put("STATE_DELTA", updatedItemDelta);
			values.put("STATE_LMD", myListsLmd);
			values.put("I_MAX_DELTA", updatedItemDelta);
			int count = db.update("cmpl_list", values, 
						"C_ID = ? and STATE != " + state + " and I_STATUS = 1", new String[] { categoryLinkId });
			
			if (count > 0){
				updateCurrentLatestClientDeltaWithoutTransaction (myListLinkId, updatedItemDelta);
			}
			
			//sets transaction to successful
			db.setTransactionSuccessful();
		}
		catch(Exception e){
			Log.e("uc_item_update", "Exception while trying to update items with category link id ="+ categoryLinkId, e);
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * List-wide version of updateAllActiveItems. Only active items whose STATE differs are
	 * stamped, and the list counter moves only when at least one changed.
	 */
	public void updateAllActiveItemsInList (String myListLinkId, int state){
		db.beginTransaction();
		try{
			
			long updatedItemDelta = getCurrentLatestClientDelta(myListLinkId) + 1;
			long myListsLmd = GeneralUtility.getCurrentTime();
			ContentValues values = new ContentValues();
			values.put("STATE", state); 
			values.put("STATE_DELTA", updatedItemDelta);
			values.put("STATE_LMD", myListsLmd);
			values.put("I_MAX_DELTA", updatedItemDelta);
			int count = db.update("cmpl_list", values, 
							"ML_ID = ? and STATE != " + state + " and I_STATUS = 1", new String[] { myListLinkId });
			
			if (count > 0){
				updateCurrentLatestClientDeltaWithoutTransaction (myListLinkId, updatedItemDelta);
			}
			
			//sets transaction to successful
			db.setTransactionSuccessful();
		}
		catch(Exception e){
			Log.e("uc_item_update", "Exception while trying to update all items with state ="+ state, e);
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Checks every active item of a category; 1 is the checked STATE that the sharing and export
	 * code reads as checked.
	 */
	public void checkAllItems(String categoryId){
		updateAllActiveItems (categoryId, 1);
	}
	
	/**
	 * Checks every active item of a list, across all its categories.
	 */
	public void checkAllItemsInList(String myListLinkId){
		updateAllActiveItemsInList (myListLinkId, 1);
	}
	
	/**
	 * Unchecks every active item of a list by setting STATE to 0.
	 */
	public void unCheckAllItemsInList(String myListLinkId){
		updateAllActiveItemsInList (myListLinkId, 0);
	}
	
	public void unCheckAllItems(String categoryId){
		updateAllActiveItems (categoryId, 0);
	}
	
	/**
	 * Counts active items of a category by fetching the matching rows and taking the cursor's
	 * count. It returns 0 on failure as well as for an empty category.
	 */
	public int getNumberOfItems (String categoryLinkId){
		Cursor mCursor = null;
		try{
			//get all the rows for a given category excluding deleted rows
			mCursor = db.query(false, "cmpl_list", null, 
					"C_ID = ? and I_STATUS = 1", new String[] { String.valueOf(categoryLinkId) }, null, null, null, null);
			
			if (mCursor != null)
				return mCursor.getCount();
		}catch(Exception e){
			Log.e("uc_item_query", "Unable to query for number of items for categoryid " + categoryLinkId, e);
		}
		finally{
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return 0;
	}
	
	/**
	 * Counts active items across a whole list in the same way, also 0 on failure.
	 */
	public int getNumberOfItemsInList (String myListLinkId){
		Cursor mCursor = null;
		try{
			//get all the rows for a given list excluding deleted rows
			mCursor = db.query(false, "cmpl_list", null, 
					"ML_ID = ? and I_STATUS = 1", new String[] { String.valueOf(myListLinkId) }, null, null, null, null);
			
			if (mCursor != null)
				return mCursor.getCount();
		}catch(Exception e){
			Log.e("uc_item_query", "Unable to query for number of items for list link id " + myListLinkId, e);
		}
		finally{
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return 0;
	}
	
	/**
	 * Counts active unchecked (STATE 0) items of a category, 0 on failure.
	 */
	public int getNumberOfUnCheckedItems (String categoryId){
		Cursor mCursor = null;
		try{
			mCursor = db.query(false, "cmpl_list", null, 
					"C_ID = ? and STATE = 0 and I_STATUS = 1", new String[] { String.valueOf(categoryId) }, null, null, null, null);
			if (mCursor != null)
				return mCursor.getCount();
		}catch(Exception e){
			Log.e("uc_item_query", "Unable to query for categoryid "+ categoryId, e);
		}
		finally{
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return 0;
	}
	
	/**
	 * Counts active unchecked items of a whole list, 0 on failure.
	 */
	public int getNumberOfUnCheckedItemsInMyList (String myListLinkId){
		Cursor mCursor = null;
		try{
			mCursor = db.query(false, "cmpl_list", null, 
					"ML_ID = ? and STATE = 0 and I_STATUS = 1", new String[] { String.valueOf(myListLinkId) }, null, null, null, null);
			if (mCursor != null)
				return mCursor.getCount();
		}catch(Exception e){
			Log.e("uc_item_query", "Unable to query for my list link id "+ myListLinkId, e);
		}
		finally{
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return 0;
	}
    
	/**
	 * Builds a pasteable from the single pending copy/move row. It returns null when there is no
	 * row, more than one row, an unknown type, or a query failure. Types 1, 2 and 3 match what
	 * copyOrMoveList, copyOrMoveCategory and copyOrMoveItem write.
	 */
	public IPasteable getPasteable(){
		Cursor mCursor = null;
		try{
			mCursor = db.query(false, "cmpl_copmov", null, 
					null, null, null, null, null, null);
			if ((mCursor == null) || (mCursor.getCount() < 1) || (mCursor.getCount() > 1)){
				return null;
			}
			mCursor.moveToFirst();
			int type = mCursor.getInt(mCursor.getColumnIndex("CM_TY"));
			long id = mCursor.getLong(mCursor.getColumnIndex("CM_TY_ID"));
			String name = mCursor.getString(mCursor.getColumnIndex("CM_TY_NAME"));
			// The copy-or-move flag is passed through unchanged. The paste methods treat 2 as a
			// move and any other value as a copy.
			int copyOrMove = mCursor.getInt(mCursor.getColumnIndex("CM_CP_MV"));
			
			IPasteable pasteable = null;
			
			switch(type){
				case 1:
					pasteable = new PasteableList ();
					break;
				case 2:
					pasteable = new PasteableCategory ();
					break;
				case 3:
					pasteable = new PasteableItem ();
					break;
				default:
					return null;
			}
			
			pasteable.setCopyOrMove(copyOrMove);
			pasteable.setId(id);
			pasteable.setName(name);
			// The pasteable carries the context this helper was created with, not one supplied by
			// the caller.
			pasteable.setContext(ctx);
			return pasteable;

		}catch(Exception e){
			Log.e("uc_cop_mov", "Unable to query for copy move items", e);
			return null;
		}
		finally{
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
	}
	
	/**
	 * Counts lists that are both active and permitted, the same set getAllListsCursorInSortedOrder
	 * returns. It returns 0 on failure.
	 */
	public int getTotalNumberOfLists (){
		Cursor mCursor = null;
		try{
			//get all the rows excluding deleted rows
			mCursor = db.query(false, "cmpl_my_lists", null, "O_STATUS = 1 and ML_PERMIT = 1", 
					null, null, null, null, null);
			if (mCursor != null)
				return mCursor.getCount();
		}catch(Exception e){
			Log.e("uc_mylists_query", "Unable to query for total number of lists", e);
		}
		finally{
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return 0;
		
	}
	
	/**
	 * Counts active items in a list by ML_ID with the same filter as getNumberOfItemsInList, 0 on
	 * failure.
	 */
	public int getTotalNumberOfItemsInList(String myListsLinkId){
		Cursor mCursor = null;
		try{
			mCursor = db.query(false, "cmpl_list", null, "ML_ID = ? and I_STATUS = 1", 
					new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
			if (mCursor != null)
				return mCursor.getCount();
		}catch(Exception e){
			Log.e("uc_item_query", "Unable to query for total number of items", e);
		}
		finally{
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return 0;
	}
	
	/**
	 * Counts active unchecked items in a list, 0 on failure.
	 */
	public int getTotalNumberOfUnCheckedItemsInList(String myListsLinkId){
		Cursor mCursor = null;
		try{
			mCursor = db.query(false, "cmpl_list", null, "STATE = 0 and ML_ID = ? and I_STATUS = 1", 
					new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
			if (mCursor != null)
				return mCursor.getCount();
		}catch(Exception e){
			Log.e("uc_item_query", "Unable to query for total number of unchecked items ", e);
		}
		finally{
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return 0;
	}
	
	/**
	 * Returns a cursor over a list's active categories sorted by the c_s setting: 0 title A–Z
	 * ignoring case, 1 Z–A, anything else (the seeded 2, or -1 when missing) by C_ORDER. The
	 * caller owns the cursor and must close it. It is null when the query failed.
	 */
	public Cursor getAllCategoriesCursorInSortedOrder(String myListLinkId){
		Cursor mCursor = null;
		try{
			// The sort setting is read anew on each call, so a changed setting applies to the next
			// cursor without extra work.
			int categorySortType = getCategorySortType();
			switch (categorySortType){
				case 0: 
					mCursor = db.query(false, "cmpl_category", null, "ML_ID = ? and O_STATUS = 1", 
							new String[] { String.valueOf(myListLinkId) }, null, null, 
							"O_TITLE COLLATE NOCASE ASC ", null);
					break;
				case 1:
					mCursor = db.query(false, "cmpl_category", null, "ML_ID = ? and O_STATUS = 1", 
							new String[] { String.valueOf(myListLinkId) }, null, null, 
							"O_TITLE COLLATE NOCASE DESC ", null);
					break;
				default:
					//get all the rows for a given my lists id excluding deleted rows
					mCursor = db.query(false, "cmpl_category", null, "ML_ID = ? and O_STATUS = 1", 
							new String[] { String.valueOf(myListLinkId) }, null, null, 
							"C_ORDER ASC ", null);
					break;
			}
		}catch(Exception e){
			Log.e("uc_cat_query", "Unable to query for all active categories ", e);
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return mCursor;
	}
	
	/**
	 * Same scheme for the list overview: active, permitted lists sorted by myl_s on title or on
	 * ML_ORDER. The caller closes the returned cursor.
	 */
	public Cursor getAllListsCursorInSortedOrder (){
		Cursor mCursor = null;
		try{
			int mylistSortType = getMyListsSortType();
			switch (mylistSortType){
				case 0: 
					mCursor = db.query(false, "cmpl_my_lists", null, "O_STATUS = 1 and ML_PERMIT = 1", 
								null, null, null, "O_TITLE COLLATE NOCASE ASC ", null);
					break;
				case 1:
					mCursor = db.query(false, "cmpl_my_lists", null, "O_STATUS = 1 and ML_PERMIT = 1", 
								null, null, null, "O_TITLE COLLATE NOCASE DESC ", null);
					break;
				default:
					mCursor = db.query(false, "cmpl_my_lists", null, "O_STATUS = 1 and ML_PERMIT = 1", 
								null, null, null, "ML_ORDER ASC ", null);
					break;
			}
		}catch(Exception e){
			Log.e("uc_cat_query", "Unable to query for all active my lists ", e);
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return mCursor;
	}
	
	/**
	 * Unlike the display cursor, this returns every list row whatever its status or permit, so
	 * deleted and hidden lists still take part in sync. The caller closes it.
	 */
	public Cursor getAllListsCursorForSync (){
		Cursor mCursor = null;
		try{
			mCursor = db.query(false, "cmpl_my_lists", null, 
					null, null, null, null, null, null);
		}catch(Exception e){
			Log.e("uc_mylists_query", "Unable to query for all lists ", e);
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return mCursor;
	}
	
	/**
	 * Returns rows whose C_MAX_DELTA is strictly above sinceDelta, whatever their O_STATUS. After a
	 * write stamped with 42, passing 41 returns that row and passing 42 does not.
	 */
	public Cursor getAllCategoriesCursorForSync (long sinceDelta, String myListLinkId){
		Cursor mCursor = null;
		try{
			// sinceDelta is a long joined into the SQL text, and only the list link goes through a
			// bound argument.
			mCursor = db.query(false, "cmpl_category", null, "ML_ID = ? and C_MAX_DELTA > " + sinceDelta, 
					new String[] { String.valueOf(myListLinkId) }, null, null, null, null);
		}catch(Exception e){
			Log.e("uc_cat_query", "Unable to query for all categories ", e);
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return mCursor;
	}
	
	/**
	 * Items of a list whose I_MAX_DELTA exceeds sinceDelta, deleted ones included, so soft
	 * deletions reach the server. Example: an item deleted under delta 42 appears for sinceDelta
	 * 41 but not for 42.
	 */
	public Cursor getAllItemsCursorForSync (long sinceDelta, String myListLinkId){
		Cursor mCursor = null;
		try{
			mCursor = db.query(false, "cmpl_list", null, "ML_ID = ? and I_MAX_DELTA > " + sinceDelta, 
					new String[] { String.valueOf(myListLinkId) }, null, null, null, null);
		}catch(Exception e){
			Log.e("uc_item_query", "Unable to query for all items ", e);
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return mCursor;
	}
	
	/**
	 * Share rows of a list whose UL_MAX_DELTA exceeds sinceDelta, whatever their status, so
	 * removed shares are uploaded too.
	 */
	public Cursor getAllUserListsCursorForSync (long sinceDelta, String myListLinkId){
		Cursor mCursor = null;
		try{
			mCursor = db.query(false, "cmpl_user_list", null, "ML_ID = ? and UL_MAX_DELTA > " + sinceDelta, 
					new String[] { String.valueOf(myListLinkId) }, null, null, null, null);
		}catch(Exception e){
			Log.e("uc_ulist_query", "Unable to query for all User Lists ", e);
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return mCursor;
	}
	
	/**
	 * Shares of a list that are still active (UL_STATUS 1), with no delta filter. isListShared
	 * counts these.
	 */
	public Cursor getAllUndeletedUserListsCursorForSync (String myListLinkId){
		Cursor mCursor = null;
		try{
			mCursor = db.query(false, "cmpl_user_list", null, "ML_ID = ? and UL_STATUS = 1", 
					new String[] { String.valueOf(myListLinkId) }, null, null, null, null);
		}catch(Exception e){
			Log.e("uc_ulist_query", "Unable to query for all User Lists ", e);
			if (mCursor != null && mCursor.isClosed() == false){
				mCursor.close();
				mCursor = null;
			}
		}
		return mCursor;
	}


    /**
     * Description: This method gets the non-deleted list items of a category.
     *              It honors the item sort order and checked behavior
     *
     * @param categoryLinkId - The caller should pass the category
     *                     link id under which it wants to get the items
     * @param checkedOptionOverride - This is the check option that caller can
     *                     provide in order to over ride the default value in the
     *                     database for checked behavior; -1 uses the stored value
     * @return A cursor to the list items under a category
     */
    public Cursor getAllItemsCursorInSortedOrder(String categoryLinkId, int checkedOptionOverride) {

        // The single category link is bound as a query argument in every branch below, so it is
        // built once here.
        Cursor c = null;
        boolean isQueryFailed = false;
        String[] selectionArgs = new String[]{String.valueOf(categoryLinkId)};
        try {
            // Both settings are read on each call. An override other than -1 replaces only the
            // checked behavior and leaves the sort type from settings in force.
            int sortType = getItemSortType();
            int checkedBehavior;
            if (checkedOptionOverride == -1)
                checkedBehavior = getCheckedBehavior();
            else
                checkedBehavior = checkedOptionOverride;
            // Worked example with the seeded sort 2 and checked behavior 1: the default outer
            // branch orders by "STATE ASC, I_ORDER ASC", so unchecked items (0) come first in
            // manual order and checked items (1) follow. Behavior 0 would drop checked rows
            // altogether.
            switch (sortType) {
                // Alphabetical, ascending
                case 0:
                    switch (checkedBehavior) {
                        // Checked items are left out
                        case 0:
                            c = db.query(false, "cmpl_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs, null,
                                    null, "O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        // Unchecked items first
                        case 1:
                            c = db.query(false, "cmpl_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null,
                                    null, "STATE ASC, O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        // Checked items first
                        case 2:
                            c = db.query(false, "cmpl_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null,
                                    null, "STATE DESC, O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        default:
                            c = db.query(false, "cmpl_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null,
                                    null, "O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                    }
                    break;
                // Alphabetical, descending
                case 1:
                    switch (checkedBehavior) {
                        case 0:
                            c = db.query(false, "cmpl_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs, null,
                                    null, "O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                        case 1:
                            c = db.query(false, "cmpl_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null,
                                    null, "STATE ASC, O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                        case 2:
                            c = db.query(false, "cmpl_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null,
                                    null, "STATE DESC, O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                        default:
                            c = db.query(false, "cmpl_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null,
                                    null, "O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                    }

                    break;

                default:
                    switch (checkedBehavior) {
                        // Manual sort uses I_ORDER, the order the user has set
                        case 0:
                            c = db.query(false, "cmpl_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs, null,
                                    null, "I_ORDER ASC ", null);
                            break;
                        case 1:
                            c = db.query(false, "cmpl_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null,
                                    null, "STATE ASC, I_ORDER ASC ", null);
                            break;
                        case 2:
                            c = db.query(false, "cmpl_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null,
                                    null, "STATE DESC, I_ORDER ASC ", null);
                            break;
                        default:
                            c = db.query(false, "cmpl_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null,
                                    null, "I_ORDER ASC ", null);
                            break;
                    }
                    break;
            }
        } catch (Exception ex) {
            Log.e("uc_item_query", "Unable to query for all active items", ex);
            isQueryFailed = true;
        } finally {
            // Only a failed query closes and nulls the cursor. On success the open cursor goes to
            // the caller, who must close it.
            if (isQueryFailed) {
                if (c != null) {
                    if (!c.isClosed()) {
                        c.close();
                        c = null;
                    }
                }
            }
        }
        return c;
    }




    /**
     * This method queries the database for a list by its primary key id.
     *
     * @param id               The primary key id of the list
     * @return The list corresponding to the id, or null if there is no single match
     */
    public MyList getMyList(Long id) {

        // Looks up a list by primary key with the id joined into the SQL. A null id gives "_id =
        // null", which matches no row, so null comes back. Any status or permit is accepted.
        Cursor c = null;
        MyList myList = null;

        try {
            c = db.query(false, "cmpl_my_lists", null, "_id = " + id,
                    null, null, null, null, null);

            if (c == null) {
                return null;
            }

            // Anything but exactly one row returns null. The finally block still closes the cursor
            // after these early returns.
            if (c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }

            if (c.getCount() > 0) {
                c.moveToFirst();
            }

            myList = extractMyListFromCursor(c);

        } catch (Exception ex) {
            Log.e("uc_mylists_query", "Unable to query for mylist id " + id, ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }

        return myList;
    }

    /**
     * This method queries the database for a list for a specific list link id
     *
     * @param myListsLinkId The caller should pass uniquely generated guid for a list
     *                      that will never change. This guid will be used to link entities
     *                      across the system such as client, server etc.
     * @return The list corresponding to the id
     */
    public MyList getMyList(String myListsLinkId) {

        // Looks up by link id without status or permit filters, so lists that are deleted or
        // hidden on this device are still found. The sync merge relies on this to tell existing
        // lists from new ones.
        Cursor c = null;
        MyList myList = null;

        try {
            c = db.query(false, "cmpl_my_lists", null, "ML_ID = ?",
                    new String[]{String.valueOf(myListsLinkId)}, null, null, null, null);

            if (c == null) {
                return null;
            }

            if (c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }

            if (c.getCount() > 0) {
                c.moveToFirst();
            }

            myList = extractMyListFromCursor(c);

        } catch (Exception ex) {
            Log.e("uc_mylists_query", "Unable to query for mylist link id " + myListsLinkId, ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }

        return myList;
    }

    /**
     * This method queries the database for a category for a specific category link id
     *
     * @param categoryListLinkId The caller should pass uniquely generated guid for a category
     *                      that will never change. This guid will be used to link entities
     *                      across the system such as client, server etc.
     * @return The category corresponding to the id
     */
    public Category getCategory(String categoryListLinkId) {

        // Finds a category by link id whatever its status, so a soft-deleted category is still
        // returned. A duplicated link id returns null.
        Cursor c = null;
        Category category = null;

        try {
            c = db.query(false, "cmpl_category", null, "C_ID = ?",
                    new String[]{String.valueOf(categoryListLinkId)}, null, null, null, null);

            if (c == null) {
                return null;
            }

            if (c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }

            if (c.getCount() > 0) {
                c.moveToFirst();
            }

            category = extractCategoryFromCursor(c);

        } catch (Exception ex) {
            Log.e("uc_cat_query", "Unable to query for categoryListLinkId " + categoryListLinkId, ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }

        return category;

    }

    /**
     * This method queries the database for a category for a specific category id
     *
     * @param id               The primary key id of category
     * @return Returns the category corresponding to the category id
     */

    public Category getCategory(Long id) {

        // Finds a category by primary key with the id joined into the SQL. It returns null when no
        // row or more than one matches.
        Cursor c = null;
        Category category = null;

        try {
            c = db.query(false, "cmpl_category", null, "_id = " + id,
                    null, null, null, null, null);

            if (c == null) {
                return null;
            }

            if (c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }

            if (c.getCount() > 0) {
                c.moveToFirst();
            }

            category = extractCategoryFromCursor(c);

        } catch (Exception ex) {
            Log.e("uc_cat_query", "Unable to query for categoryid " + id, ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }
        return category;

    }

    /**
     * This method gets a UserList object from the database for the specified user id
     * and list link id i.e. user<->list combination
     *
     * @param emailId          Email id for which user list object should be read from the database
     * @param myListsLinkId    The guid of the list
     * @return A UserList object for the user and list
     */
    public UserList getUserList(String emailId, String myListsLinkId) {

        // Returns the share row for one email and list in any status. addNewUserList uses it to
        // choose between reviving a removed share and inserting a new one.
        Cursor c = null;
        UserList userList = null;

        try {
            c = db.query(false, "cmpl_user_list", null, "UL_EMAIL_ID = ? and ML_ID = ?",
                    new String[]{String.valueOf(emailId), String.valueOf(myListsLinkId)}, null, null, null, null);

            if (c == null) {
                return null;
            }

            if (c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }

            if (c.getCount() > 0) {
                c.moveToFirst();
            }

            userList = extractUserListFromCursor(c);

        } catch (Exception ex) {
            Log.e("uc_ulist_query", "Unable to query for userlist for email id =" + emailId, ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }

        return userList;
    }




    /**
     * This method gets the lists in their sorted order.
     *
     * @return List containing all the Lists
     */
    public List<MyList> getAllLists() {

        // Materializes the display-sorted active, permitted lists. The result is never null: no
        // lists or a failure give an empty list, possibly cut short by the exception.
        Cursor c = null;
        List<MyList> myLists = new ArrayList<>();

        try {
            c = getAllListsCursorInSortedOrder();

            if (c == null) {
                return myLists;
            }

            if (c.getCount() < 1) {
                return myLists;
            }

            if (c.getCount() > 0) {

                boolean hasdata = c.moveToFirst();
                while (hasdata) {
                    MyList myList = extractMyListFromCursor(c);
                    myLists.add(myList);
                    hasdata = c.moveToNext();
                }
            }

        } catch (Exception ex) {
            Log.e("uc_mylists_query", "Unable to query for all lists ", ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }
        return myLists;
    }




    /**
     * This method gets the lists that are to be used in a sync.
     *
     * @return List containing all the Lists
     */
    public List<MyList> getAllListsForSync() {

        // Materializes every list row for sync, deleted or hidden ones included, and returns an
        // empty list on failure.
        Cursor c = null;
        List<MyList> myLists = new ArrayList<>();

        try {
            c = getAllListsCursorForSync();

            if (c == null) {
                return myLists;
            }

            if (c.getCount() < 1) {
                return myLists;
            }

            if (c.getCount() > 0) {

                boolean hasdata = c.moveToFirst();
                while (hasdata) {
                    MyList myList = extractMyListFromCursor(c);
                    myLists.add(myList);
                    hasdata = c.moveToNext();
                }
            }

        } catch (Exception ex) {
            Log.e("uc_mylists_query", "Unable to query for all lists ", ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }
        return myLists;
    }


    /**
     * This method gets the categories of a list that are to be used in a sync
     * since the given delta.
     *
     * @return List containing all the categories
     */
    public List<Category> getAllCategoriesForSync(long sinceDelta, String myListsLinkId) {

        // Materializes categories of one list changed after sinceDelta, deleted ones included.
        // getSyncableCategoryUpdates turns them into DTOs.
        Cursor c = null;
        List<Category> categories = new ArrayList<>();

        try {
            c = getAllCategoriesCursorForSync(sinceDelta, myListsLinkId);

            if (c == null) {
                return categories;
            }

            if (c.getCount() < 1) {
                return categories;
            }

            if (c.getCount() > 0) {

                boolean hasdata = c.moveToFirst();
                while (hasdata) {
                    Category category = extractCategoryFromCursor(c);
                    categories.add(category);
                    hasdata = c.moveToNext();
                }
            }

        } catch (Exception ex) {
            Log.e("uc_cat_query", "Unable to query for all categories ", ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }

        return categories;

    }




    /**
     * This method gets the items of a list that are to be used in a sync
     * since the given delta.
     *
     * @return List containing all the items
     */
    public List<ItemList> getAllItemsForSync(long sinceDelta, String myListsLinkId) {

        // Materializes items of one list changed after sinceDelta, deleted ones included, for
        // getSyncableItemUpdates.
        Cursor c = null;
        List<ItemList> items = new ArrayList<>();

        try {
            c = getAllItemsCursorForSync(sinceDelta, myListsLinkId);

            if (c == null) {
                return items;
            }

            if (c.getCount() < 1) {
                return items;
            }

            if (c.getCount() > 0) {

                boolean hasdata = c.moveToFirst();
                while (hasdata) {
                    ItemList item = extractListItemFromCursor(c);
                    items.add(item);
                    hasdata = c.moveToNext();
                }
            }

        } catch (Exception ex) {
            Log.e("uc_item_query", "Unable to query for all items ", ex);

        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }

        return items;
    }

    /**
     * A list counts as shared when more than one undeleted user list refers to it.
     */
    public boolean isListShared(String myListsLinkId){
        // The owner's own share row counts too. Example: only the owner's row gives size 1 and
        // false, while owner plus one active share gives 2 and true.
        List<UserList> userLists = getAllUnDeletedUserListsForSync(myListsLinkId);
        if(userLists!= null && userLists.size() > 1){
            return true;
        }else{
            return false;
        }
    }


    /**
     * This method gets the undeleted user lists of a list.
     *
     * @return List containing the undeleted usersLists
     */
    public List<UserList> getAllUnDeletedUserListsForSync(String myListsLinkId) {

        // Materializes the active share rows of a list, an empty list when there are none or on
        // failure.
        Cursor c = null;
        List<UserList> userLists = new ArrayList<>();

        try {
            c = getAllUndeletedUserListsCursorForSync(myListsLinkId);

            if (c == null) {
                return userLists;
            }

            if (c.getCount() < 1) {
                return userLists;
            }

            if (c.getCount() > 0) {

                boolean hasdata = c.moveToFirst();
                while (hasdata) {
                    UserList userList = extractUserListFromCursor(c);
                    userLists.add(userList);
                    hasdata = c.moveToNext();
                }
            }

        } catch (Exception ex) {
            Log.e("uc_ulist_query", "Unable to query for all user lists ", ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }
        return userLists;
    }


    /**
     * This method gets the user lists of a list that are to be used in a sync
     * since the given delta.
     *
     * @return List containing all the usersLists
     */
    public List<UserList> getAllUserListsForSync(long sinceDelta, String myListsLinkId) {

        // Materializes share rows of a list changed after sinceDelta, removed ones included, for
        // getSyncableUserListUpdates.
        Cursor c = null;
        List<UserList> userLists = new ArrayList<>();

        try {
            c = getAllUserListsCursorForSync(sinceDelta, myListsLinkId);

            if (c == null) {
                return userLists;
            }

            if (c.getCount() < 1) {
                return userLists;
            }

            if (c.getCount() > 0) {

                boolean hasdata = c.moveToFirst();
                while (hasdata) {
                    UserList userList = extractUserListFromCursor(c);
                    userLists.add(userList);
                    hasdata = c.moveToNext();
                }
            }

        } catch (Exception ex) {
            Log.e("uc_ulist_query", "Unable to query for all user lists ", ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }
        return userLists;
    }



    /**
     * This method extracts the list object from the current row of the resultset
     * based on the database structure.
     *
     * @param c Cursor containing the resultset from the which the list object is to be extracted
     * @return list object extracted from the result set passed in
     */
    private static MyList extractMyListFromCursor(Cursor c) {
        // Reads the four sync counters besides the visible fields: the current local delta, the
        // delta last sent, the delta the server confirmed, and the server's own delta already
        // merged.
        MyList myList = new MyList();
        myList.setId(c.getLong(c.getColumnIndex("_id")));
        myList.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        myList.setOrder(c.getInt(c.getColumnIndex("ML_ORDER")));
        myList.setMaxDelta(c.getLong(c.getColumnIndex("ML_MAX_DELTA")));
        myList.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
        myList.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
        myList.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
        myList.setStatus(c.getInt(c.getColumnIndex("O_STATUS")));
        myList.setStatusDelta(c.getLong(c.getColumnIndex("O_STATUS_DELTA")));
        myList.setStatusLmd(c.getLong(c.getColumnIndex("O_STATUS_LMD")));
        myList.setCurrentLatestClientDelta(c.getLong(c.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA")));
        myList.setClientDeltaSentToServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SENT_SERVER")));
        myList.setClientDeltaSyncedWithServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SYNC_SERVER")));
        myList.setServerDeltaAlreadySyncedWithClient(c.getLong(c.getColumnIndex("ML_SERVER_DELTA")));

        return myList;
    }


    /**
     * This method extracts the user list object from the current row of the resultset
     * based on the database structure.
     *
     * @param c Cursor containing the resultset from the which the user list object is to be extracted
     * @return user list object extracted from the result set passed in
     */
    public static UserList extractUserListFromCursor(Cursor c) {

        // Owner status and app id come with their own delta and LMD columns, so sync can send and
        // merge each of them separately.
        UserList userList = new UserList();
        userList.setId(c.getLong(c.getColumnIndex("_id")));
        userList.setEmailId(c.getString(c.getColumnIndex("UL_EMAIL_ID")));
        userList.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        userList.setMaxDelta(c.getLong(c.getColumnIndex("UL_MAX_DELTA")));
        userList.setOrder(c.getInt(c.getColumnIndex("UL_ORDER")));
        userList.setOrderDelta(c.getLong(c.getColumnIndex("UL_ORDER_DELTA")));
        userList.setOrderLmd(c.getLong(c.getColumnIndex("UL_ORDER_LMD")));
        userList.setOwnerStatus(c.getInt(c.getColumnIndex("UL_O_STATUS")));
        userList.setOwnerStatusDelta(c.getLong(c.getColumnIndex("UL_O_STATUS_DELTA")));
        userList.setOwnerStatusLmd(c.getLong(c.getColumnIndex("UL_O_STATUS_LMD")));
        userList.setStatus(c.getInt(c.getColumnIndex("UL_STATUS")));
        userList.setStatusDelta(c.getLong(c.getColumnIndex("UL_STATUS_DELTA")));
        userList.setStatusLmd(c.getLong(c.getColumnIndex("UL_STATUS_LMD")));
        userList.setAppId(c.getInt(c.getColumnIndex("UL_APP_ID")));
        userList.setAppIdDelta(c.getLong(c.getColumnIndex("UL_APP_ID_DELTA")));
        userList.setAppIdLmd(c.getLong(c.getColumnIndex("UL_APP_ID_LMD")));
        return userList;
    }

    /**
     * This method gets the item with the specified item id
     *
     * @param id               The primary key id of the item to fetch
     * @return Item with the given id
     */
    public ItemList getItem(Long id) {
        // Finds an item by primary key in any status. Many callers here use the result without a
        // null check, so a missing id leads to an exception that their catch blocks log.
        Cursor c = null;
        ItemList listItem = null;

        try {
            c = db.query(false, "cmpl_list", null, "_id = " + id,
                    null, null, null, null, null);

            if (c == null) {
                return null;
            }

            if (c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }

            if (c.getCount() > 0) {
                c.moveToFirst();
            }

            listItem = extractListItemFromCursor(c);

        } catch (Exception ex) {
            Log.e("uc_item_query", "Unable to query for itemid " + id, ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }
        return listItem;
    }

    /**
     * This method gets the item with the specified item guid
     *
     * @param itemGuid               The unique item link id of the item to fetch
     * @return Item with the given id
     */
    public ItemList getItem(String itemGuid) {

        // Finds an item by its I_ID guid in any status. The sync merge uses it to decide between
        // update and insert.
        Cursor c = null;
        ItemList listItem = null;

        try {
            c = db.query(false, "cmpl_list", null, "I_ID = ?",
                    new String[]{String.valueOf(itemGuid)}, null, null, null, null);

            if (c == null) {
                return null;
            }

            if (c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }

            if (c.getCount() > 0) {
                c.moveToFirst();
            }

            listItem = extractListItemFromCursor(c);

        } catch (Exception ex) {
            Log.e("uc_item_query", "Unable to query for itemid " + itemGuid, ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }
        return listItem;
    }





    /**
     * This method edits the order of a list and of the current user's user list for it
     *
     * @param myListsLinkId    The guid of the list
     * @param newOrder         The new order that should be allotted to the list
     * @param delta            The current client delta to use for sync
     *
     * @return                 The number of rows affected by the method
     */

    private int editMyListsOrderWithoutTransaction(String myListsLinkId, int newOrder,
                                                   long delta) {

        // Local ML_ORDER has no delta or LMD of its own. The order that syncs is the current
        // user's share row, which gets UL_ORDER plus delta, LMD and max delta. The result adds up
        // both updates, normally 1 + 1 = 2, or 1 when the user has no share row.
        int totalRowsAffected = 0;
        ContentValues values = new ContentValues();

        // Edit the order
        values.put("ML_ORDER", newOrder);
        // ML_MAX_DELTA is not raised here, so a pure reorder never makes the list row itself look
        // changed to getSyncableContent.
        int rowsAffected = db.update("cmpl_my_lists", values,
                "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
        totalRowsAffected = totalRowsAffected + rowsAffected;

        // Edit the order, delta and LMD of the current user's user list
        String email = getUsername();
        long currLmd = GeneralUtility.getCurrentTime();
        values = new ContentValues();
        values.put("UL_MAX_DELTA", delta);
        values.put("UL_ORDER", newOrder);
        values.put("UL_ORDER_DELTA", delta);
        values.put("UL_ORDER_LMD", currLmd);
        rowsAffected = db.update("cmpl_user_list", values,
                "ML_ID = ? and UL_EMAIL_ID = ?",
                new String[]{String.valueOf(myListsLinkId), String.valueOf(email)});
        totalRowsAffected = totalRowsAffected + rowsAffected;

        return totalRowsAffected;
    }




    /**
     * This method edits the category
     *
     * @param id               The primary key id of the category
     * @param categoryTitle    The new category name that should be updated
     */
    public void editCategory(Long id, String categoryTitle) {

        // Renames a category under its list's next delta. The counter is written only when the row
        // id matched.
        db.beginTransaction();

        try {
            Category category = getCategory(id);
            // A missing category throws here, which the catch logs, and the transaction rolls
            // back.
            String listLinkId = category.getMyListsLinkId();
            long delta = getCurrentLatestClientDelta(listLinkId) + 1;
            long currLmd = GeneralUtility.getCurrentTime();

            ContentValues values = new ContentValues();

            // Edit the title
            values.put("O_TITLE", categoryTitle);
            values.put("O_TITLE_DELTA", delta);
            values.put("O_TITLE_LMD", currLmd);

            // Edit the max delta
            values.put("C_MAX_DELTA", delta);

            int rowsAffected = db.update("cmpl_category", values,
                    "_id = " + id, null);

            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, delta);
            }

            db.setTransactionSuccessful();

        } catch (Exception ex) {
            Log.e("uc_cat_update", "Unable to update category with id =" + id, ex);
        } finally {
            /*
             * Without setTransactionSuccessful the changes are rolled back,
             * otherwise they are committed.
             */
            db.endTransaction();
        }
    }

    /**
     * This method edits the order of a category
     *
     * @param id               The primary key id of the category
     * @param newOrder         The new order that should be allotted to the category
     * @param delta            The current client delta to use for sync
     * @return The number of rows affected by the method
     */
    private int editCategoryOrderWithoutTransaction(Long id, int newOrder,
                                                    long delta) {

        // Rewrites one category's order with its delta and LMD and raises C_MAX_DELTA to the same
        // number, but leaves the list counter to the caller. Returns 0 or 1.
        long currLmd = GeneralUtility.getCurrentTime();
        ContentValues values = new ContentValues();

        // Edit order
        values.put("C_ORDER", newOrder);
        values.put("C_ORDER_DELTA", delta);
        values.put("C_ORDER_LMD", currLmd);

        values.put("C_MAX_DELTA", delta);

        int rowsAffected = db.update("cmpl_category", values,
                "_id = " + id, null);

        return rowsAffected;
    }


    /**
     * This method edits the list item.
     *
     * @param id                    The primary key id of the list item
     * @param itemTitle             The new item name that should be updated
     * @param notes                 The new note value that should be updated
     * @param quantity              The new  quantity that should be updated
     * @param measurementAmount     The new measurement amount that should be updated
     * @param measurementUnit       The new measurement unit that should be updated
     */
    public void editItem(Long id, String itemTitle, String notes, float quantity,
                         float measurementAmount, String measurementUnit) {

        // Every editable field gets the same new delta and time even if its value did not change,
        // so the next upload sends all of them and each wins on the server only by that shared
        // LMD.
        db.beginTransaction();

        try {
            ItemList item = getItem(id);
            String listLinkId = item.getMyListsLinkId();
            long delta = getCurrentLatestClientDelta(listLinkId) + 1;
            long currLmd = GeneralUtility.getCurrentTime();

            ContentValues values = new ContentValues();

            // Edit the title
            values.put("O_TITLE", itemTitle);
            values.put("O_TITLE_DELTA", delta);
            values.put("O_TITLE_LMD", currLmd);

            // Edit the notes
            values.put("I_NOTES", notes);
            values.put("I_NOTES_DELTA", delta);
            values.put("I_NOTES_LMD", currLmd);

            // Edit the quantity
            values.put("I_QTY", quantity);
            values.put("I_QTY_DELTA", delta);
            values.put("I_QTY_LMD", currLmd);

            // Edit the measurement amount
            values.put("I_MSR_A", measurementAmount);
            values.put("I_MSR_A_DELTA", delta);
            values.put("I_MSR_A_LMD", currLmd);

            // Edit the measurement unit
            values.put("I_MSR_U", measurementUnit);
            values.put("I_MSR_U_DELTA", delta);
            values.put("I_MSR_U_LMD", currLmd);

            // Edit the max delta
            values.put("I_MAX_DELTA", delta);

            int rowsAffected = db.update("cmpl_list", values,
                    "_id = " + id, null);

            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, delta);
            }

            db.setTransactionSuccessful();

        } catch (Exception ex) {
            Log.e("uc_item_update", "Unable to update item with id =" + id, ex);
        } finally {
            /*
             * Without setTransactionSuccessful the changes are rolled back,
             * otherwise they are committed.
             */
            db.endTransaction();
        }
    }




	
	/**
	 * Rewrites one item's order with its delta, LMD and max delta. The caller keeps the
	 * transaction and writes the list counter. Returns 0 or 1.
	 */
	private int editItemOrderWithoutTransaction(Long rowId, int order, long delta) {
		long currentTime = GeneralUtility.getCurrentTime();
		ContentValues contentValues = new ContentValues();
		contentValues.put("I_ORDER", order);
		contentValues.put("I_ORDER_DELTA", delta);
		contentValues.put("I_ORDER_LMD", currentTime);	
		contentValues.put("I_MAX_DELTA", delta);
		return db.update("cmpl_list", contentValues, "_id = " + rowId, null);
	}
	
	/**
	 * Highest C_ORDER in a list, counting deleted categories as well, or 0 for a list with none.
	 * Example: orders 1, 2 and a deleted 5 make the next category 6.
	 */
	private int getMaxCategoryOrder(String myListsLinkId) {
		int maxOrder = 0;
		Cursor c = null;
		try {
			c = db.query(false, "cmpl_category", null, 
					"ML_ID = ?", new String[] { myListsLinkId }, null, null, "C_ORDER DESC ", "1");
			if(c != null && (c.getCount() >= 1)) {
				if(c.getCount() > 0) {
					c.moveToFirst();
				}
				maxOrder = c.getInt(c.getColumnIndex("C_ORDER"));
			}
		}
		catch(Exception e) {
			Log.e("uc_cat_query", "Unable to query for maximum category order ", e);
		}
		finally {
			if(c != null && !c.isClosed()) {
				c.close();
			}
		}
		return maxOrder;
	}

	/**
	 * Reads the list's ML_CURR_LATEST_CLIENT_DELTA. A missing list or a failed query gives 0, so a
	 * write on it is stamped 1.
	 */
	private long getCurrentLatestClientDelta(String myListsLinkId) {
		long currentLatestClientDelta = 0;
		Cursor c = null;
		try {
			c = db.query(false, "cmpl_my_lists", null, 
					"ML_ID = ?", new String[] { myListsLinkId }, null, null, null, null);
			if(c != null && (c.getCount() >= 1)) {
				if(c.getCount() > 0) {
					c.moveToFirst();
				}
				currentLatestClientDelta = c.getLong(c.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA"));
			}
		}
		catch(Exception e) {
			Log.e("uc_mylists_query", "Unable to query for current latest client delta ", e);
		}
		finally {
			if(c != null && !c.isClosed()) {
				c.close();
			}
		}
		return currentLatestClientDelta;
	}
	
	/**
	 * Reads setting u through the open helper. It is null when the row is missing or duplicated;
	 * on a fresh database the seeded value is "TEMP".
	 */
	public String getUsername() {
		return dbOpenHelper.getUsername(db);
	}
	
	/**
	 * Reads the cloud password from setting p, the seeded placeholder until updateUsernamePassword
	 * or updateCloudPassword replace it.
	 */
	public String getCloudPassword() {
		String password = null;
		Cursor c = null;
		try {
			c = db.query(false, "cmpl_settings", null, 
					"SE_KEY = 'p'", null, null, null, null, null);
			// exactly one stored password entry is expected
			if(c != null && (c.getCount() <= 1) && (c.getCount() >= 1)) {
				if(c.getCount() > 0) {
					c.moveToFirst();
				}
				password = c.getString(c.getColumnIndex("SE_VALUE"));
			}
		}
		catch(Exception e) {
			Log.e("uc_settings_query", "Unable to query for cloud password ", e);
		}
		finally {
			if(c != null && !c.isClosed()) {
				c.close();
			}
		}
		return password;
	}
	
	/**
	 * Builds the upload JSON for every list row. Each list carries its guid and the server delta
	 * already merged, and lists with local changes since their last confirmed sync also carry the
	 * changed list fields, categories, items and shares. Example: synced 10, counter 14, title
	 * delta 12 sends the title and records 14 as sent.
	 */
	public String getSyncableContent() {
		SyncDto syncDto = new SyncDto();
		List<ListDto> myListDtos = new ArrayList<ListDto>();
		syncDto.setMyLists(myListDtos);
		List<MyList> allMyLists = getAllListsForSync();
		
		for(MyList myList : allMyLists) {
			ListDto myListDto = new ListDto();
			myListDtos.add(myListDto);
			myListDto.setListGuid(myList.getMyListsLinkId());
			myListDto.setClientsServerDeltaBeforeSync("" + myList.getServerDeltaAlreadySyncedWithClient());
			boolean isChangesAvailable = false;
			// A counter no higher than the synced delta means nothing changed locally since the
			// server last confirmed. The list still goes in with only its guid and server delta.
			if(myList.getCurrentLatestClientDelta() > myList.getClientDeltaSyncedWithServer()) {
				long myListSinceDelta = myList.getClientDeltaSyncedWithServer();
				// The list row's own fields are checked only when its max delta passed the since
				// value. Categories, items and shares are queried regardless, since they keep
				// their own max deltas.
				if(myList.getMaxDelta() > myListSinceDelta) {
					if(myList.getTitleDelta() > myListSinceDelta) {
						isChangesAvailable = true;
						myListDto.setTitle(myList.getTitle());
						myListDto.setTitleLmd("" + myList.getTitleLmd());
					}
					if(myList.getStatusDelta() > myListSinceDelta) {
						isChangesAvailable = true;
						myListDto.setStatus("" + myList.getStatus());
						myListDto.setStatusLmd("" + myList.getStatusLmd());
					}
				}
				// Empty DTO lists are left unset on the list DTO, so unchanged parts do not appear
				// in the JSON.
				List<CategoryDto> categoryDtos = getSyncableCategoryUpdates(myListSinceDelta, myList.getMyListsLinkId());
				if(categoryDtos != null && categoryDtos.size() > 0) {
					isChangesAvailable = true;
					myListDto.setCategories(categoryDtos);
				}
				List<ItemDto> itemDtos = getSyncableItemUpdates(myListSinceDelta, myList.getMyListsLinkId());
				if(itemDtos != null && itemDtos.size() > 0) {
					isChangesAvailable = true;
					myListDto.setItems(itemDtos);
				}
				List<UserListDto> userListDtos = getSyncableUserListUpdates(myListSinceDelta, myList.getMyListsLinkId());
				if(userListDtos != null && userListDtos.size() > 0) {
					isChangesAvailable = true;
					myListDto.setUserLists(userListDtos);
				}
			}
			// With nothing to send, the synced delta jumps straight to the counter, so the next
			// upload starts after these deltas and does not scan them again.
			if(!isChangesAvailable) {
				updateClientDeltaSyncedWithServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
			}
			else {
				// When changes go out, the counter is recorded as sent but not yet as synced. The
				// synced value only moves once the server's answer is merged in
				// updateServerSyncUpdates.
				myListDto.setClientsClientDeltaSentToServer("" + myList.getCurrentLatestClientDelta());
				updateClientDeltaSentToServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
			}
		}
		return syncDto.toJson();
	}
	
	/**
	 * One DTO per category changed after sinceDelta. The guid is always set and only fields whose
	 * own delta passed are filled. Example with since 10: title delta 12 and order delta 3 send
	 * the title but not the order.
	 */
	private List<CategoryDto> getSyncableCategoryUpdates(long sinceDelta, String myListsLinkId) {
		List<CategoryDto> categoryDtoList = new ArrayList<CategoryDto>();
		List<Category> categoryList = getAllCategoriesForSync(sinceDelta, myListsLinkId);
		for(Category category : categoryList) {
			CategoryDto categoryDto = new CategoryDto();
			categoryDto.setCategoryGuid(category.getListLinkId());
			if(category.getMyListsLinkIdDelta() > sinceDelta) {
				// For the list link only the LMD is sent. The list guid itself is carried by the
				// parent list DTO.
				categoryDto.setListGuidLmd("" + category.getMyListsLinkIdLmd());
			}
			if(category.getTitleDelta() > sinceDelta) {
				categoryDto.setTitle(category.getTitle());
				categoryDto.setTitleLmd("" + category.getTitleLmd());
			}
			if(category.getOrderDelta() > sinceDelta) {
				categoryDto.setSortOrder("" + category.getOrder());
				categoryDto.setSortOrderLmd("" + category.getOrderLmd());
			}
			if(category.getStatusDelta() > sinceDelta) {
				categoryDto.setStatus("" + category.getStatus());
				categoryDto.setStatusLmd("" + category.getStatusLmd());
			}
			categoryDtoList.add(categoryDto);
		}
		return categoryDtoList;
	}
	
	/**
	 * One DTO per changed item, keyed by item guid. The category guid travels with its LMD only
	 * when the item moved category after sinceDelta.
	 */
	private List<ItemDto> getSyncableItemUpdates(long sinceDelta, String myListsLinkId) {
		List<ItemDto> itemDtoList = new ArrayList<ItemDto>();
		List<ItemList> itemList = getAllItemsForSync(sinceDelta, myListsLinkId);
		for(ItemList item : itemList) {
			ItemDto itemDto = new ItemDto();
			itemDto.setItemGuid(item.getItemId());
			if(item.getCategoryLinkIdDelta() > sinceDelta) {
				itemDto.setCategoryGuid(item.getCategoryLinkId());
				itemDto.setCategoryGuidLmd("" + item.getCategoryLinkIdLmd());
			}
			if(item.getMyListsLinkIdDelta() > sinceDelta) {
				itemDto.setListGuidLmd("" + item.getMyListsLinkIdLmd());
			}
			if(item.getTitleDelta() > sinceDelta) {
				itemDto.setTitle(item.getTitle());
				itemDto.setTitleLmd("" + item.getTitleLmd());
			}
			if(item.getOrderDelta() > sinceDelta) {
				itemDto.setSortOrder("" + item.getOrder());
				itemDto.setSortOrderLmd("" + item.getOrderLmd());
			}
			if(item.getNotesDelta() > sinceDelta) {
				itemDto.setNotes(item.getNotes());
				itemDto.setNotesLmd("" + item.getNotesLmd());
			}
			if(item.getStateDelta() > sinceDelta) {
				itemDto.setState("" + item.getState());
				itemDto.setStateLmd("" + item.getStateLmd());
			}
			if(item.getQuantityDelta() > sinceDelta) {
				itemDto.setQuantity("" + item.getQuantity());
				itemDto.setQuantityLmd("" + item.getQuantityLmd());
			}
			if(item.getMeasurementAmountDelta() > sinceDelta) {
				itemDto.setMeasurementAmount("" + item.getMeasurementAmount());
				itemDto.setMeasurementAmountLmd("" + item.getMeasurementAmountLmd());
			}
			if(item.getMeasurementUnitDelta() > sinceDelta) {
				itemDto.setMeasurementUnit(item.getMeasurementUnit());
				itemDto.setMeasurementUnitLmd("" + item.getMeasurementUnitLmd());
			}
			if(item.getStatusDelta() > sinceDelta) {
				itemDto.setStatus("" + item.getStatus());
				itemDto.setStatusLmd("" + item.getStatusLmd());
			}
			itemDtoList.add(itemDto);
		}
		return itemDtoList;
	}
	
	/**
	 * One DTO per changed share, keyed by email. Order, owner status, status and app id are each
	 * sent only when their own delta passed sinceDelta.
	 */
	private List<UserListDto> getSyncableUserListUpdates(long sinceDelta, String myListsLinkId) {
		List<UserListDto> userListDtoList = new ArrayList<UserListDto>();
		List<UserList> userList = getAllUserListsForSync(sinceDelta, myListsLinkId);
		for(UserList user : userList) {
			UserListDto userListDto = new UserListDto();
			userListDto.setEmailId(user.getEmailId());
			if(user.getOrderDelta() > sinceDelta) {
				userListDto.setSortOrder("" + user.getOrder());
				userListDto.setSortOrderLmd("" + user.getOrderLmd());
			}
			if(user.getOwnerStatusDelta() > sinceDelta) {
				userListDto.setOwnerStatus("" + user.getOwnerStatus());
				userListDto.setOwnerStatusLmd("" + user.getOwnerStatusLmd());
			}
			if(user.getStatusDelta() > sinceDelta) {
				userListDto.setStatus("" + user.getStatus());
				userListDto.setStatusLmd("" + user.getStatusLmd());
			}
			if(user.getAppIdDelta() > sinceDelta) {
				userListDto.setAppId("" + user.getAppId());
				userListDto.setAppIdLmd("" + user.getAppIdLmd());
			}
			userListDtoList.add(userListDto);
		}
		return userListDtoList;
	}
	
	/**
	 * Parses the server's JSON. Only an overall status of 55 leads to merging; any other status is
	 * returned unchanged. A null or non-numeric status makes Integer.parseInt throw
	 * NumberFormatException out of this method.
	 */
	public int applyCloudSyncChanges(String syncContent) {
		SyncDto syncDto = new SyncDto();
		syncDto.fromJson(syncContent);
		int syncStatus = Integer.parseInt(syncDto.getSyncStatus());
		// 55 is the success status, 57 the internal error status
		if(syncStatus == 55) {
			List<ListDto> myListDtos = syncDto.getMyLists();
			if(myListDtos != null) {
				for(ListDto myListDto : myListDtos) {
					int listSyncStatus = Integer.parseInt(myListDto.getSyncStatus());
					if(listSyncStatus != 55) {
						// A list-level status other than 55 is folded into the running result, yet
						// that list's changes are still merged right after.
						syncStatus = getConsolidatedSyncStatus(syncStatus, listSyncStatus);
					}
					try {
						updateServerSyncUpdates(myListDto);
					}
					catch(Exception e) {
						//Ignore the individual failures and proceed with the others
						syncStatus = getConsolidatedSyncStatus(syncStatus, 57);
					}
				}
			}
		}
		return syncStatus;
	}

    
    
	/**
	 * Updates the local database tables with list details from the server.
	 * Existing list, category, item and user list rows are updated only for 
	 * values whose last modified date on the server is newer; missing rows 
	 * are inserted.
	 * @param serverListDto list details received from the server
	 */
	private void updateServerSyncUpdates(ListDto serverListDto) throws Exception{
		
		// The whole merge of one list runs in its own transaction, so a failure part way rolls
		// back that list only and earlier lists stay merged.
		if(serverListDto != null){
			db.beginTransaction();
			try{
				String myListsLinkId = serverListDto.getListGuid();
				MyList dbList = getMyList(myListsLinkId);
				// The number stamped on every merged field. A new list starts at 1 and an existing
				// one takes the server's reported synced client delta when present. Example:
				// server reports 14, merged fields get 14, and the next upload asks for deltas
				// above 14, so merged values are not echoed back.
				long currentDeltaVersion = 1;
				//for existing list just update any changed values
				if(dbList != null){
					currentDeltaVersion = dbList.getClientDeltaSyncedWithServer();
					//existing list
					ContentValues myListValues = new ContentValues();
					if(GeneralUtility.isValid(serverListDto.getClientDeltaSyncedWithServer())){
						currentDeltaVersion = Long.parseLong(serverListDto.getClientDeltaSyncedWithServer()); 
						// The synced delta is written only when it differs, which keeps the update
						// empty when the server reports nothing new.
						if(dbList.getClientDeltaSyncedWithServer() != currentDeltaVersion){	
							myListValues.put("ML_CLIENT_DELTA_SYNC_SERVER", currentDeltaVersion);
						}//else currentDeltaVersion = list's currentDeltaVersion
					}
					if(GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync())){
						long serverDeltaVersion = Long.parseLong(serverListDto.getServerDeltaAfterSync()); 
						if(dbList.getServerDeltaAlreadySyncedWithClient() != serverDeltaVersion){
							myListValues.put("ML_SERVER_DELTA", serverDeltaVersion);
						}
					}
					boolean titleLmdUpdated = false;				
					if(GeneralUtility.isValid(serverListDto.getTitleLmd())){
						long titleLmd = Long.parseLong(serverListDto.getTitleLmd());
						// Per-field last-writer-wins: the server value replaces the local one only
						// when its LMD is strictly later, so on equal times the local value stays.
						if(dbList.getTitleLmd() < titleLmd){
							titleLmdUpdated = true;
							myListValues.put("O_TITLE", serverListDto.getTitle());
							myListValues.put("O_TITLE_DELTA", currentDeltaVersion);
							myListValues.put("O_TITLE_LMD", titleLmd);						
						}
					}
					boolean statusLmdUpdated = false;
					if(GeneralUtility.isValid(serverListDto.getStatusLmd())){
						long statusLmd = Long.parseLong(serverListDto.getStatusLmd());
						if(dbList.getStatusLmd() < statusLmd){
							statusLmdUpdated = true;
							myListValues.put("O_STATUS", Integer.parseInt(serverListDto.getStatus()));
							myListValues.put("O_STATUS_DELTA", currentDeltaVersion);
							myListValues.put("O_STATUS_LMD", statusLmd);												
						}
					}
					// The max delta is raised only when title or status actually changed, and only
					// upward, so it never drops below an earlier local stamp.
					if((titleLmdUpdated || statusLmdUpdated) && dbList.getMaxDelta() < currentDeltaVersion){
						myListValues.put("ML_MAX_DELTA", currentDeltaVersion);									
					}
					// Nothing is written when no field qualified.
					if(myListValues.size() > 0){
						db.update("cmpl_my_lists", myListValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
					}
				}else{
					//new list
					ContentValues insertMyListValues = new ContentValues();
					// A list unknown locally is inserted with all three client counters at
					// currentDeltaVersion (1), so it has no local changes to upload yet, and with
					// order 1 and permit 1 so it shows up in list views.
					insertMyListValues.put("ML_ID", myListsLinkId);
					insertMyListValues.put("ML_CURR_LATEST_CLIENT_DELTA", currentDeltaVersion);
					insertMyListValues.put("ML_CLIENT_DELTA_SENT_SERVER", currentDeltaVersion);
					insertMyListValues.put("ML_CLIENT_DELTA_SYNC_SERVER", currentDeltaVersion);
					if(GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync())){
						insertMyListValues.put("ML_SERVER_DELTA", Long.parseLong(serverListDto.getServerDeltaAfterSync()));
					}
					insertMyListValues.put("ML_MAX_DELTA", currentDeltaVersion);
	
					if(GeneralUtility.isValid(serverListDto.getTitleLmd())){
						insertMyListValues.put("O_TITLE", serverListDto.getTitle());
						insertMyListValues.put("O_TITLE_DELTA", currentDeltaVersion);
						insertMyListValues.put("O_TITLE_LMD", Long.parseLong(serverListDto.getTitleLmd()));
					}
					if(GeneralUtility.isValid(serverListDto.getStatusLmd())){
						insertMyListValues.put("O_STATUS", Integer.parseInt(serverListDto.getStatus()));						
						insertMyListValues.put("O_STATUS_DELTA", currentDeltaVersion);
						insertMyListValues.put("O_STATUS_LMD", Long.parseLong(serverListDto.getStatusLmd()));
					}										
					// Local order is reset to 1 for a newly arrived list. A later share row for
					// the logged-in user can overwrite it with the server's order.
					insertMyListValues.put("ML_ORDER", 1);
					insertMyListValues.put("ML_PERMIT", 1);
					db.insert("cmpl_my_lists", null, insertMyListValues);								
				}
				// process Categories from serverListDto
				List<CategoryDto> categoryDtoList = serverListDto.getCategories();
				if(categoryDtoList != null){						
					for(CategoryDto serverCategoryDto:categoryDtoList){
						String categoryGuid = serverCategoryDto.getCategoryGuid();
						// Categories are matched by guid alone, whatever their list. When the
						// server's list link is newer the category is re-pointed at this list.
						Category dbCategory = getCategory(categoryGuid);
						ContentValues newCategoryValues;
						if(dbCategory != null){
							//existing category
							newCategoryValues = new ContentValues();
							//list id
							if(GeneralUtility.isValid(serverCategoryDto.getListGuidLmd())){
								long listGuidLmd = Long.parseLong(serverCategoryDto.getListGuidLmd());
								if(dbCategory.getMyListsLinkIdLmd() < listGuidLmd){
									newCategoryValues.put("ML_ID", myListsLinkId);
									newCategoryValues.put("ML_ID_DELTA", currentDeltaVersion);
									newCategoryValues.put("ML_ID_LMD", listGuidLmd);									
								}
							}
							//title
							if(GeneralUtility.isValid(serverCategoryDto.getTitleLmd())){
								long titleLmd = Long.parseLong(serverCategoryDto.getTitleLmd());
								if(dbCategory.getTitleLmd() < titleLmd){
									newCategoryValues.put("O_TITLE", serverCategoryDto.getTitle());
									newCategoryValues.put("O_TITLE_DELTA", currentDeltaVersion);
									newCategoryValues.put("O_TITLE_LMD", titleLmd);									
								}
							}
							//status
							if(GeneralUtility.isValid(serverCategoryDto.getStatusLmd())){
								long statusLmd = Long.parseLong(serverCategoryDto.getStatusLmd());
								if(dbCategory.getStatusLmd() < statusLmd){
									newCategoryValues.put("O_STATUS", Integer.parseInt(serverCategoryDto.getStatus()));
									newCategoryValues.put("O_STATUS_DELTA", currentDeltaVersion);
									newCategoryValues.put("O_STATUS_LMD", statusLmd);									
								}								
							}
							//sort order
							if(GeneralUtility.isValid(serverCategoryDto.getSortOrderLmd())){
								long orderLmd = Long.parseLong(serverCategoryDto.getSortOrderLmd());
								if(dbCategory.getOrderLmd() < orderLmd){
									newCategoryValues.put("C_ORDER", Integer.parseInt(serverCategoryDto.getSortOrder()));
									newCategoryValues.put("C_ORDER_DELTA", currentDeltaVersion);
									newCategoryValues.put("C_ORDER_LMD", orderLmd);									
								}								
							}	
							//raise max delta when any changes present
							if(newCategoryValues.size() > 0 && dbCategory.getMaxDelta() < currentDeltaVersion){
								newCategoryValues.put("C_MAX_DELTA", currentDeltaVersion);
							}
							//save if any changes present
							if(newCategoryValues.size() > 0){
								db.update("cmpl_category", newCategoryValues, "C_ID = ?", new String[]{String.valueOf(categoryGuid)});
							}
						}else{
							//new category
							newCategoryValues = new ContentValues();
							// A category new to this device keeps the server's guid, so later
							// syncs match it again by C_ID.
							newCategoryValues.put("C_ID", categoryGuid);
							//list id
							if(GeneralUtility.isValid(serverCategoryDto.getListGuidLmd())){
								newCategoryValues.put("ML_ID", myListsLinkId);
								newCategoryValues.put("ML_ID_DELTA", currentDeltaVersion);
								newCategoryValues.put("ML_ID_LMD", Long.parseLong(serverCategoryDto.getListGuidLmd()));									
							}
							newCategoryValues.put("C_MAX_DELTA", currentDeltaVersion);
							//title
							if(GeneralUtility.isValid(serverCategoryDto.getTitleLmd())){
								newCategoryValues.put("O_TITLE", serverCategoryDto.getTitle());
								newCategoryValues.put("O_TITLE_DELTA", currentDeltaVersion);
								newCategoryValues.put("O_TITLE_LMD", Long.parseLong(serverCategoryDto.getTitleLmd()));									
							}
							//status
							if(GeneralUtility.isValid(serverCategoryDto.getStatusLmd())){
								newCategoryValues.put("O_STATUS", Integer.parseInt(serverCategoryDto.getStatus()));
								newCategoryValues.put("O_STATUS_DELTA", currentDeltaVersion);
								newCategoryValues.put("O_STATUS_LMD", Long.parseLong(serverCategoryDto.getStatusLmd()));									
							}
							//sort order
							if(GeneralUtility.isValid(serverCategoryDto.getSortOrderLmd())){
								newCategoryValues.put("C_ORDER", Integer.parseInt(serverCategoryDto.getSortOrder()));
								newCategoryValues.put("C_ORDER_DELTA", currentDeltaVersion);
								// The order LMD is put from the server's string, not parsed;
								// SQLite stores numeric text in an INTEGER column as an integer.
								newCategoryValues.put("C_ORDER_LMD", serverCategoryDto.getSortOrderLmd());									
							}							
							//createdBy
							newCategoryValues.put("CREATED_BY", "_guest");
							db.insert("cmpl_category", null, newCategoryValues);	
						}
					}
				}
				// process Items from serverListDto
				List<ItemDto> listItemDtoList = serverListDto.getItems();
				if(listItemDtoList != null){						
					for(ItemDto serverListItemDto:listItemDtoList){
						String listItemGuid = serverListItemDto.getItemGuid();
						// Items are matched by their I_ID guid. Each field follows the same LMD
						// comparison as categories and takes currentDeltaVersion as its delta.
						ItemList dbListItem = getItem(listItemGuid);
						ContentValues newListItemValues;
						if(dbListItem != null){
							//existing list item
							newListItemValues = new ContentValues();
							//category Link id
							if(GeneralUtility.isValid(serverListItemDto.getCategoryGuidLmd())){
								long categoryguidLmd = Long.parseLong(serverListItemDto.getCategoryGuidLmd());
								if(dbListItem.getCategoryLinkIdLmd() < categoryguidLmd){
									// The category guid is taken as sent, so an item can be filed
									// under a category whose row arrives in the same or a later
									// sync.
									newListItemValues.put("C_ID", serverListItemDto.getCategoryGuid());
									newListItemValues.put("C_ID_DELTA", currentDeltaVersion);
									newListItemValues.put("C_ID_LMD", categoryguidLmd);									
								}
							}							
							if(GeneralUtility.isValid(serverListItemDto.getListGuidLmd())){
								long listguidLmd = Long.parseLong(serverListItemDto.getListGuidLmd());
								if(dbListItem.getMyListsLinkIdLmd() < listguidLmd){
									newListItemValues.put("ML_ID", myListsLinkId);
									newListItemValues.put("ML_ID_DELTA", currentDeltaVersion);
									newListItemValues.put("ML_ID_LMD", listguidLmd);									
								}
							}
							//title
							if(GeneralUtility.isValid(serverListItemDto.getTitleLmd())){
								long titleLmd = Long.parseLong(serverListItemDto.getTitleLmd());
								if(dbListItem.getTitleLmd() < titleLmd){
									newListItemValues.put("O_TITLE", serverListItemDto.getTitle());
									newListItemValues.put("O_TITLE_DELTA", currentDeltaVersion);
									newListItemValues.put("O_TITLE_LMD", titleLmd);									
								}
							}		
							//order
							if(GeneralUtility.isValid(serverListItemDto.getSortOrderLmd())){
								long orderLmd = Long.parseLong(serverListItemDto.getSortOrderLmd());
								if(dbListItem.getOrderLmd() < orderLmd){
									newListItemValues.put("I_ORDER", Integer.parseInt(serverListItemDto.getSortOrder()));
									newListItemValues.put("I_ORDER_DELTA", currentDeltaVersion);
									newListItemValues.put("I_ORDER_LMD", orderLmd);									
								}
							}	
							//notes
							if(GeneralUtility.isValid(serverListItemDto.getNotesLmd())){
								long notesLmd = Long.parseLong(serverListItemDto.getNotesLmd());
								if(dbListItem.getNotesLmd() < notesLmd){
									newListItemValues.put("I_NOTES", serverListItemDto.getNotes());
									newListItemValues.put("I_NOTES_DELTA", currentDeltaVersion);
									newListItemValues.put("I_NOTES_LMD", notesLmd);									
								}
							}
							//state
							if(GeneralUtility.isValid(serverListItemDto.getStateLmd())){
								long stateLmd = Long.parseLong(serverListItemDto.getStateLmd());
								if(dbListItem.getStateLmd() < stateLmd){
									newListItemValues.put("STATE", Integer.parseInt(serverListItemDto.getState()));
									newListItemValues.put("STATE_DELTA", currentDeltaVersion);
									newListItemValues.put("STATE_LMD", stateLmd);									
								}
							}
							//quantity
							if(GeneralUtility.isValid(serverListItemDto.getQuantityLmd())){
								long quantityLmd = Long.parseLong(serverListItemDto.getQuantityLmd());
								if(dbListItem.getQuantityLmd() < quantityLmd){
									newListItemValues.put("I_QTY", Float.parseFloat(serverListItemDto.getQuantity()));
									newListItemValues.put("I_QTY_DELTA", currentDeltaVersion);
									newListItemValues.put("I_QTY_LMD", quantityLmd);									
								}
							}
							//measurement Amount
							if(GeneralUtility.isValid(serverListItemDto.getMeasurementAmountLmd())){
								long measurementAmountLmd = Long.parseLong(serverListItemDto.getMeasurementAmountLmd());
								if(dbListItem.getMeasurementAmountLmd() < measurementAmountLmd){
									newListItemValues.put("I_MSR_A", Float.parseFloat(serverListItemDto.getMeasurementAmount()));
									newListItemValues.put("I_MSR_A_DELTA", currentDeltaVersion);
									newListItemValues.put("I_MSR_A_LMD", measurementAmountLmd);									
								}
							}
							//measurement unit
							if(GeneralUtility.isValid(serverListItemDto.getMeasurementUnitLmd())){
								long measurementUnitLmd = Long.parseLong(serverListItemDto.getMeasurementUnitLmd());
								if(dbListItem.getMeasurementUnitLmd() < measurementUnitLmd){
									newListItemValues.put("I_MSR_U", serverListItemDto.getMeasurementUnit());
									newListItemValues.put("I_MSR_U_DELTA", currentDeltaVersion);
									newListItemValues.put("I_MSR_U_LMD", measurementUnitLmd);									
								}
							}
							//status
							if(GeneralUtility.isValid(serverListItemDto.getStatusLmd())){
								long statusLmd = Long.parseLong(serverListItemDto.getStatusLmd());
								if(dbListItem.getStatusLmd() < statusLmd){
									newListItemValues.put("I_STATUS", Integer.parseInt(serverListItemDto.getStatus()));
									newListItemValues.put("I_STATUS_DELTA", currentDeltaVersion);
									newListItemValues.put("I_STATUS_LMD", statusLmd);									
								}
							}							
							//raise max delta when any changes present
							if(newListItemValues.size() > 0 && dbListItem.getMaxDelta() < currentDeltaVersion){
								newListItemValues.put("I_MAX_DELTA", currentDeltaVersion);
							}
							//save if any changes present
							if(newListItemValues.size() > 0){
								db.update("cmpl_list", newListItemValues, "I_ID = ?", new String[]{String.valueOf(listItemGuid)});
							}
						}else{
							//new List Item
							newListItemValues = new ContentValues();
							// A new item keeps the server's guid. Fields without a server LMD are
							// left out, so the schema defaults apply, for example to quantity and
							// measurement amount.
							newListItemValues.put("I_ID", serverListItemDto.getItemGuid());							
							//category Link id
							if(GeneralUtility.isValid(serverListItemDto.getCategoryGuidLmd())){
								newListItemValues.put("C_ID", serverListItemDto.getCategoryGuid());
								newListItemValues.put("C_ID_DELTA", currentDeltaVersion);
								newListItemValues.put("C_ID_LMD", Long.parseLong(serverListItemDto.getCategoryGuidLmd()));									
							}
							newListItemValues.put("I_MAX_DELTA", currentDeltaVersion);
							if(GeneralUtility.isValid(serverListItemDto.getListGuidLmd())){
								newListItemValues.put("ML_ID", myListsLinkId);
								newListItemValues.put("ML_ID_DELTA", currentDeltaVersion);
								newListItemValues.put("ML_ID_LMD", Long.parseLong(serverListItemDto.getListGuidLmd()));									
							}
							//title
							if(GeneralUtility.isValid(serverListItemDto.getTitleLmd())){
								newListItemValues.put("O_TITLE", serverListItemDto.getTitle());
								newListItemValues.put("O_TITLE_DELTA", currentDeltaVersion);
								newListItemValues.put("O_TITLE_LMD", Long.parseLong(serverListItemDto.getTitleLmd()));									
							}
							//sort order
							if(GeneralUtility.isValid(serverListItemDto.getSortOrderLmd())){
								newListItemValues.put("I_ORDER", Integer.parseInt(serverListItemDto.getSortOrder()));
								newListItemValues.put("I_ORDER_DELTA", currentDeltaVersion);
								newListItemValues.put("I_ORDER_LMD", Long.parseLong(serverListItemDto.getSortOrderLmd()));									
							}
							//notes
							if(GeneralUtility.isValid(serverListItemDto.getNotesLmd())){
								newListItemValues.put("I_NOTES", serverListItemDto.getNotes());
								newListItemValues.put("I_NOTES_DELTA", currentDeltaVersion);
								newListItemValues.put("I_NOTES_LMD", Long.parseLong(serverListItemDto.getNotesLmd()));									
							}
							//state
							if(GeneralUtility.isValid(serverListItemDto.getStateLmd())){
								newListItemValues.put("STATE", Integer.parseInt(serverListItemDto.getState()));
								newListItemValues.put("STATE_DELTA", currentDeltaVersion);
								newListItemValues.put("STATE_LMD", Long.parseLong(serverListItemDto.getStateLmd()));									
							}
							//quantity
							if(GeneralUtility.isValid(serverListItemDto.getQuantityLmd())){
								newListItemValues.put("I_QTY", Float.parseFloat(serverListItemDto.getQuantity()));
								newListItemValues.put("I_QTY_DELTA", currentDeltaVersion);
								newListItemValues.put("I_QTY_LMD", Long.parseLong(serverListItemDto.getQuantityLmd()));									
							}
							//measurement amount
							if(GeneralUtility.isValid(serverListItemDto.getMeasurementAmountLmd())){
								newListItemValues.put("I_MSR_A", Float.parseFloat(serverListItemDto.getMeasurementAmount()));
								newListItemValues.put("I_MSR_A_DELTA", currentDeltaVersion);
								newListItemValues.put("I_MSR_A_LMD", Long.parseLong(serverListItemDto.getMeasurementAmountLmd()));									
							}
							//measurement unit
							if(GeneralUtility.isValid(serverListItemDto.getMeasurementUnitLmd())){
								newListItemValues.put("I_MSR_U", serverListItemDto.getMeasurementUnit());
								newListItemValues.put("I_MSR_U_DELTA", currentDeltaVersion);
								newListItemValues.put("I_MSR_U_LMD", Long.parseLong(serverListItemDto.getMeasurementUnitLmd()));									
							}
							//status
							if(GeneralUtility.isValid(serverListItemDto.getStatusLmd())){
								newListItemValues.put("I_STATUS", Integer.parseInt(serverListItemDto.getStatus()));
								newListItemValues.put("I_STATUS_DELTA", currentDeltaVersion);
								newListItemValues.put("I_STATUS_LMD", Long.parseLong(serverListItemDto.getStatusLmd()));									
							}
							newListItemValues.put("CREATED_BY", "_guest");
							db.insert("cmpl_list", null, newListItemValues);	
						}
					}
				}
				// process UserLists from serverListDto
				List<UserListDto> userListDtoList = serverListDto.getUserLists();
				if(userListDtoList != null){						
					for(UserListDto serverUserListDto:userListDtoList){
						String userlistEmailId = serverUserListDto.getEmailId();
						// Each share is matched by email plus this list's link. The logged-in
						// account is read from settings on each pass.
						UserList dbUserList = getUserList(userlistEmailId, myListsLinkId);
						String accountEmailId = getUsername(); 
						// A share with no status from the server is treated as active (1).
						int userlistStatus = 1;
						if(GeneralUtility.isValid(serverUserListDto.getStatus())){
							userlistStatus = Integer.parseInt(serverUserListDto.getStatus());
						}
						// A removed share for the logged-in account hard-deletes the whole list
						// locally (items, categories, list row and shares) without leaving any
						// status to upload.
						if(userlistStatus == 2 && userlistEmailId.equals(accountEmailId)){
							//purge list details
							purgeMyListsWithoutTransaction(myListsLinkId);
						}else{
							if(dbUserList != null){
								//existing userlist
								ContentValues newUserListValues = new ContentValues();
								if(GeneralUtility.isValid(serverUserListDto.getSortOrderLmd())){
									long sortOrderLmd = Long.parseLong(serverUserListDto.getSortOrderLmd());
									if(dbUserList.getOrderLmd() < sortOrderLmd){
										newUserListValues.put("UL_ORDER", Integer.parseInt(serverUserListDto.getSortOrder()));
										newUserListValues.put("UL_ORDER_DELTA", currentDeltaVersion);
										newUserListValues.put("UL_ORDER_LMD", sortOrderLmd);	
										//Check if log in user
										if(userlistEmailId.equals(accountEmailId)){
											ContentValues orderValues = new ContentValues();
											orderValues.put("ML_ORDER", Integer.parseInt(serverUserListDto.getSortOrder()));
											db.update("cmpl_my_lists", orderValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
										}
									}
								}
								if(GeneralUtility.isValid(serverUserListDto.getOwnerStatusLmd())){
									long ownerStatusLmd = Long.parseLong(serverUserListDto.getOwnerStatusLmd());
									if(dbUserList.getOwnerStatusLmd() < ownerStatusLmd){
										newUserListValues.put("UL_O_STATUS", Integer.parseInt(serverUserListDto.getOwnerStatus()));
										newUserListValues.put("UL_O_STATUS_DELTA", currentDeltaVersion);
										newUserListValues.put("UL_O_STATUS_LMD", ownerStatusLmd);	
									}
								}
								if(GeneralUtility.isValid(serverUserListDto.getStatusLmd())){
									long statusLmd = Long.parseLong(serverUserListDto.getStatusLmd());
									if(dbUserList.getStatusLmd() < statusLmd){
										userlistStatus = Integer.parseInt(serverUserListDto.getStatus());
										newUserListValues.put("UL_STATUS", userlistStatus);
										newUserListValues.put("UL_STATUS_DELTA", currentDeltaVersion);
										newUserListValues.put("UL_STATUS_LMD", statusLmd);
										//Check if log in user
										if(userlistEmailId.equals(accountEmailId)){
											ContentValues permitValues = new ContentValues();
											// Only statuses 1 and 2 map to a permit value; any other status leaves
											// ML_PERMIT as it is.
											if(userlistStatus == 1){
												permitValues.put("ML_PERMIT", 1);
											}else if(userlistStatus == 2){
												permitValues.put("ML_PERMIT", 2);
											}
											if(permitValues.size() > 0){
												db.update("cmpl_my_lists", permitValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
											}
										}
									}
								}
								if(GeneralUtility.isValid(serverUserListDto.getAppIdLmd())){
									long appIdLmd = Long.parseLong(serverUserListDto.getAppIdLmd());
									if(dbUserList.getAppIdLmd() < appIdLmd){
										newUserListValues.put("UL_APP_ID", Integer.parseInt(serverUserListDto.getAppId()));
										newUserListValues.put("UL_APP_ID_DELTA", currentDeltaVersion);
										newUserListValues.put("UL_APP_ID_LMD", appIdLmd);	
									}
								}
								// UL_MAX_DELTA is raised only when some field changed and only
								// upward.
								if(newUserListValues.size() > 0 && dbUserList.getMaxDelta() < currentDeltaVersion){
									newUserListValues.put("UL_MAX_DELTA", currentDeltaVersion);
								}		
								if(newUserListValues.size() > 0){
									db.update("cmpl_user_list", newUserListValues, "ML_ID = ? and UL_EMAIL_ID = ?",
											new String[]{String.valueOf(myListsLinkId), userlistEmailId});
								}
							}else{
								//new userList					
								ContentValues newUserListValues = new ContentValues();
								newUserListValues.put("UL_EMAIL_ID", userlistEmailId);
								newUserListValues.put("ML_ID", myListsLinkId);
								newUserListValues.put("UL_MAX_DELTA", currentDeltaVersion);
								if(GeneralUtility.isValid(serverUserListDto.getSortOrderLmd())){
									newUserListValues.put("UL_ORDER", Integer.parseInt(serverUserListDto.getSortOrder()));
									newUserListValues.put("UL_ORDER_DELTA", currentDeltaVersion);
									newUserListValues.put("UL_ORDER_LMD", Long.parseLong(serverUserListDto.getSortOrderLmd()));
									//Check if log in user
									if(userlistEmailId.equals(accountEmailId)){
										ContentValues orderValues = new ContentValues();
										orderValues.put("ML_ORDER", Integer.parseInt(serverUserListDto.getSortOrder()));
										db.update("cmpl_my_lists", orderValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
									}
								}
								if(GeneralUtility.isValid(serverUserListDto.getOwnerStatusLmd())){
									newUserListValues.put("UL_O_STATUS", Integer.parseInt(serverUserListDto.getOwnerStatus()));
									newUserListValues.put("UL_O_STATUS_DELTA", currentDeltaVersion);
									newUserListValues.put("UL_O_STATUS_LMD", Long.parseLong(serverUserListDto.getOwnerStatusLmd()));
								}
								if(GeneralUtility.isValid(serverUserListDto.getStatusLmd())){
									userlistStatus = Integer.parseInt(serverUserListDto.getStatus());
									newUserListValues.put("UL_STATUS", userlistStatus);
									newUserListValues.put("UL_STATUS_DELTA", currentDeltaVersion);
									newUserListValues.put("UL_STATUS_LMD", Long.parseLong(serverUserListDto.getStatusLmd()));
									//Check if log in user
									if(userlistEmailId.equals(accountEmailId)){
										ContentValues permitValues = new ContentValues();
										if(userlistStatus == 1){
											permitValues.put("ML_PERMIT", 1);
										}else if(userlistStatus == 2){
											permitValues.put("ML_PERMIT", 2);
										}
										if(permitValues.size() > 0){
											db.update("cmpl_my_lists", permitValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
										}
									}
								}
								if(GeneralUtility.isValid(serverUserListDto.getAppIdLmd())){
									newUserListValues.put("UL_APP_ID", Integer.parseInt(serverUserListDto.getAppId()));
									newUserListValues.put("UL_APP_ID_DELTA", currentDeltaVersion);
									newUserListValues.put("UL_APP_ID_LMD", Long.parseLong(serverUserListDto.getAppIdLmd()));
								}
								db.insert("cmpl_user_list", null, newUserListValues);							
							}
						}				
					}
				}
				db.setTransactionSuccessful();
			}catch(Exception e){
				Log.e("uc_syncupdate", "Exception while trying to update client tables after sync ", e);
				// Rethrown after logging so endTransaction rolls this list back and
				// applyCloudSyncChanges folds 57 into the overall status.
				throw e;
			}finally{
				db.endTransaction();	
			}
		}//end if serverlistdto != null
	}
	
	// A new status of 58 always wins; otherwise an earlier 52 is kept, and an earlier 51 is kept unless the new one is 52.
	private static int getConsolidatedSyncStatus(int existingStatus, int newStatus) {
		// Worked sequence starting at 55: new 51 gives 51, new 52 gives 52, a later 51 keeps 52,
		// new 58 gives 58. Equal statuses return unchanged.
		if (existingStatus == newStatus) return newStatus;
		if (newStatus == 58) return newStatus;
		
		if (existingStatus == 52) return existingStatus;
		if (existingStatus == 51 && newStatus != 52) return existingStatus;
		
		return newStatus;
	}
	
	// Each cloud server URL is stored in cmpl_settings under its own SE_KEY.
	public String getCloudServerLoginUrl() {
		Cursor c = null;
		String query_str = "SE_KEY = 'slu'";
		
		try {
			c = db.query(false, "cmpl_settings", null, query_str, null, null, null, null, null);
			
			if (c == null) return null;
			
			// Each URL key must appear exactly once. Missing or duplicated keys, and query
			// failures, give null.
			if (c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			
			return c.getString(c.getColumnIndex("SE_VALUE"));
			
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
			return null;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
    		}
		}
		
	}
	
	/**
	 * Create-account URL under scu, seeded at creation and replaced by updateCloudSettings when a
	 * valid value is passed.
	 */
	public String getCloudServerCreateAccountUrl() {
		Cursor c = null;
		String query_str = "SE_KEY = 'scu'";
		
		try {
			c = db.query(false, "cmpl_settings", null, query_str, null, null, null, null, null);
			
			if (c == null) return null;
			
			if (c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			
			return c.getString(c.getColumnIndex("SE_VALUE"));
			
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
			return null;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
    		}
		}
		
	}
	
	/**
	 * Forgot-password URL under sfu, same seeding and replacement as the other endpoint settings.
	 */
	public String getCloudServerForgotPasswordUrl() {
		Cursor c = null;
		String query_str = "SE_KEY = 'sfu'";
		
		try {
			c = db.query(false, "cmpl_settings", null, query_str, null, null, null, null, null);
			
			if (c == null) return null;
			
			if (c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			
			return c.getString(c.getColumnIndex("SE_VALUE"));
			
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
			return null;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
    		}
		}
		
	}
	
	/**
	 * Change-password URL under scp, read with the same exactly-one-row rule.
	 */
	public String getCloudServerChangePasswordUrl() {
		Cursor c = null;
		String query_str = "SE_KEY = 'scp'";
		
		try {
			c = db.query(false, "cmpl_settings", null, query_str, null, null, null, null, null);
			
			if (c == null) return null;
			
			if (c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			
			return c.getString(c.getColumnIndex("SE_VALUE"));
			
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
			return null;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
    		}
		}
		
	}
	
	/**
	 * Sync URL under ssu, read with the same rule.
	 */
	public String getCloudServerSyncUrl() {
		Cursor c = null;
		String query_str = "SE_KEY = 'ssu'";
		
		try {
			c = db.query(false, "cmpl_settings", null, query_str, null, null, null, null, null);
			
			if (c == null) return null;
			
			if (c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			
			return c.getString(c.getColumnIndex("SE_VALUE"));
			
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
			return null;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
    		}
		}
		
	}
	
	/**
	 * Time-check URL under tsu, read with the same rule.
	 */
	public String getCloudServerTimeCheckUrl() {
		Cursor c = null;
		String query_str = "SE_KEY = 'tsu'";
		
		try {
			c = db.query(false, "cmpl_settings", null, query_str, null, null, null, null, null);
			
			if (c == null) return null;
			
			if (c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			
			return c.getString(c.getColumnIndex("SE_VALUE"));
			
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for time check url ", e);
			return null;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
    		}
		}
		
	}
	
	/**
	 * Highest I_ORDER in a category, deleted items included, or 0 for an empty category. Example:
	 * orders 1 to 4 with 4 deleted place the next item at 5.
	 */
	private int getMaxListItemOrder(String catLinkId) {
		Cursor c = null;
		
		try {
			c = db.query(false, "cmpl_list", null, "C_ID = ?", 
				new String[] { catLinkId }, null, null, "I_ORDER DESC ", "1");

			if (c == null) return 0;

			if (c.getCount() < 1) return 0;

			if (c.getCount() > 0) c.moveToFirst();

			return c.getInt(c.getColumnIndex("I_ORDER"));

		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for maximum category order ", e);
			return 0;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
    		}
		}
	}
	
	// **************************************************** //
	// 				CATEGORY AND LIST OPERATIONS			//
	// **************************************************** //	
	public String addNewCategory(String mylistsLinkId, String catTitle) {
		
		db.beginTransaction();
		String catLinkId = null;
		
		try {
			long delta = getCurrentLatestClientDelta(mylistsLinkId) + 1;
			
			catLinkId = addNewCategoryWithExceptionWithoutTransaction(mylistsLinkId, catTitle, delta);
			
			updateCurrentLatestClientDeltaWithoutTransaction(mylistsLinkId, delta);
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// the category was rolled back, so its link id is not handed out
			catLinkId = null;
			Log.e("uc_cat_update", "Unable to add new category ", e);
		} finally {
			db.endTransaction();
		}
		
		return catLinkId;
	}
	
	// for adding items at the bottom of the category
	public void addNewItem(String title, String catLinkId, String mylistsLinkId) {
		
		db.beginTransaction();
		
		try {
			// The counter is written unconditionally after the insert because the insert always
			// adds one row when it succeeds.
			long delta = getCurrentLatestClientDelta(mylistsLinkId) + 1;

			// No note or measure unit is set. qty and msra both get NO_VALUE.
			addNewItemWithExceptionWithoutTransaction(title, catLinkId, mylistsLinkId, null, GeneralUtility.NO_VALUE,
					GeneralUtility.NO_VALUE, null, delta);

			updateCurrentLatestClientDeltaWithoutTransaction(mylistsLinkId, delta);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Unable to add new item with category id =" + catLinkId, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Re-activates an existing share row for this email and list in any status, or inserts a new
	 * one, under one delta, then advances the list counter.
	 */
	public void addNewUserList(String emailid, String mylistsLinkId) {
		
		db.beginTransaction();
		
		try {
			long delta = getCurrentLatestClientDelta(mylistsLinkId) + 1;
			
			UserList ul = getUserList(emailid, mylistsLinkId);
			
			if (ul != null) {
				resurrectUserListWithExceptionWithoutTransaction(emailid, mylistsLinkId, delta);
			} else {
				addNewUserListWithExceptionWithoutTransaction(emailid, mylistsLinkId, delta);
			}
			
			updateCurrentLatestClientDeltaWithoutTransaction(mylistsLinkId, delta);
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to add new user list with emailid =" + emailid + " and mylistslinkId =" + mylistsLinkId, e);
		} finally {
			db.endTransaction();
		}
		
	}

	/**
	 * Inserts an item at the end of its category, then moves it up until it takes the place of the
	 * item that followed afterId. It returns the new row id, or null when the anchor is missing or
	 * anything failed.
	 */
	public Long addNewItemAfterThis(Long afterId, String title, String catLinkId, String mylistsLinkId,
			String note, float qty, float msra, String msru) {

		db.beginTransaction();

		Long newItemId = null;
		
		try {
			ItemList afterThisItem = getItem(afterId);
			if (afterThisItem == null) return null;
			
			long delta = getCurrentLatestClientDelta(mylistsLinkId) + 1;

			// The new item lands at the highest order plus one, so it starts below every existing
			// item of the category.
			newItemId = addNewItemWithExceptionWithoutTransaction(title, catLinkId, mylistsLinkId,
					note, qty, msra, msru, delta);

			ItemList newItem = getItem(newItemId);
			
			int current = afterThisItem.getOrder();
			int actual = newItem.getOrder();
			
			// The new item is now active in the same category, so when the anchor was last this
			// finds the new item itself, and the loop below does not run.
			ItemList nextItem = getNextItemList(current, catLinkId);
			
			int expected = nextItem.getOrder();
			
			// move the new item up until it takes the place of the item that followed afterThisItem
			while (actual != expected) {
				if (actual <= 0) break;
				
				// Every swap uses the same delta, and the counter is written once after the loop.
				actual = moveUpItemListWithoutTransaction(newItem.getId(), delta);
			}
			
			updateCurrentLatestClientDeltaWithoutTransaction(mylistsLinkId, delta);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			// endTransaction below rolls the insert back, so its id is not handed out
			newItemId = null;
			Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
		} finally {
			db.endTransaction();
		}
		
		return newItemId;
	}
	
	/**
	 * Inserts an item at the end of its category, then moves it up until it holds beforeId's
	 * order. Example: beforeId at 3, the new item goes 9, 8, … 3, pushing the old item to 4. It
	 * returns the new row id or null.
	 */
	public Long addNewItemBeforeThis(Long beforeId, String title, String catLinkId,
			String mylistsLinkId, String note, float qty, float msra, String msru) {

		db.beginTransaction();

		Long newItemId = null;
		
		try {
			ItemList beforeThisItem = getItem(beforeId);
			if (beforeThisItem == null) return null;
			
			long delta = getCurrentLatestClientDelta(mylistsLinkId) + 1;

			newItemId = addNewItemWithExceptionWithoutTransaction(title, catLinkId, mylistsLinkId,
					note, qty, msra, msru, delta);

			ItemList newItem = getItem(newItemId);
			
			int after = beforeThisItem.getOrder();
			int actual = newItem.getOrder();
			
			// move the new item up until it takes the place of beforeThisItem
			while (actual != after) {
				if (actual <= 0) break;
				
				actual = moveUpItemListWithoutTransaction(newItem.getId(), delta);
			}
			
			updateCurrentLatestClientDeltaWithoutTransaction(mylistsLinkId, delta);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			// endTransaction below rolls the insert back, so its id is not handed out
			newItemId = null;
			Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
		} finally {
			db.endTransaction();
		}
		
		return newItemId;
	}

	/**
	 * Inserts an item at the end of a category with all optional fields supplied, under the list's
	 * next delta, and returns its row id.
	 */
	public long addNewItem(String title, String catLinkId, String mylistsLinkId,
			String note, float qty, float msra, String msru) {

		// -1 whenever the transaction fails and rolls back, before or after the insert.
		long newItemId = -1;
		
		db.beginTransaction();
		
		try {
			long delta = getCurrentLatestClientDelta(mylistsLinkId) + 1;

			newItemId = addNewItemWithExceptionWithoutTransaction(title, catLinkId, mylistsLinkId, note,
					qty, msra, msru, delta);

			updateCurrentLatestClientDeltaWithoutTransaction(mylistsLinkId, delta);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			newItemId = -1;
			Log.e("uc_item_update", "Unable to add new item with category id =" + catLinkId, e);
		} finally {
			db.endTransaction();
		}

		return newItemId;
	}

	/**
	 * Inserts an active category at the end of a list with a fresh guid. Every field is stamped
	 * with the given delta and the current time. It does not touch the list counter, which the
	 * caller writes.
	 */
	public String addNewCategoryWithExceptionWithoutTransaction(String mylistsLinkId,
			String catTitle, long delta) {

		// Example: existing categories at 1, 2 and a deleted 5 put this one at 6.
		int maxOrder = getMaxCategoryOrder(mylistsLinkId) + 1;

		ContentValues inVal=new ContentValues();

		long currentTime = GeneralUtility.getCurrentTime();

		inVal.put("C_MAX_DELTA",delta);
		
		inVal.put("O_TITLE", catTitle);
		inVal.put("O_TITLE_DELTA", delta);
		inVal.put("O_TITLE_LMD", currentTime);
		inVal.put("O_STATUS", 1);
		inVal.put("O_STATUS_DELTA", delta);
		inVal.put("O_STATUS_LMD", currentTime);
		inVal.put("C_ORDER", maxOrder);
		inVal.put("C_ORDER_DELTA", delta);
		inVal.put("C_ORDER_LMD", currentTime);
		
		
		String catLinkId = GeneralUtility.getUUID();
		
		inVal.put("C_ID", catLinkId);
		inVal.put("ML_ID", mylistsLinkId);
		inVal.put("ML_ID_DELTA", delta);
		inVal.put("ML_ID_LMD", currentTime);
		
		inVal.put("CREATED_BY", "_guest");
		
		db.insert("cmpl_category",null,inVal);
		
		return catLinkId;
	}
	
	/**
	 * Inserts a share row for another email. It gets owner status 2, while amIListOwner only
	 * accepts 1, order 1, active status, and every field stamped with the given delta.
	 */
	public void addNewUserListWithExceptionWithoutTransaction(String emailid, String mylistsLinkId,
			long delta) {
		
		long currentTime = GeneralUtility.getCurrentTime();
		
		ContentValues inVal = new ContentValues();
		
		inVal.put("UL_EMAIL_ID", emailid);
		inVal.put("ML_ID", mylistsLinkId);
		
		inVal.put("UL_MAX_DELTA", delta);
		
		inVal.put("UL_APP_ID", 36);
		inVal.put("UL_APP_ID_DELTA", delta);
		inVal.put("UL_APP_ID_LMD", currentTime);
		inVal.put("UL_ORDER", 1);
		inVal.put("UL_ORDER_DELTA", delta);
		inVal.put("UL_ORDER_LMD", currentTime);
		inVal.put("UL_O_STATUS", 2);
		inVal.put("UL_O_STATUS_DELTA", delta);
		inVal.put("UL_O_STATUS_LMD", currentTime);
		inVal.put("UL_STATUS", 1);
		inVal.put("UL_STATUS_DELTA", delta);
		inVal.put("UL_STATUS_LMD", currentTime);
		
		db.insert("cmpl_user_list", null, inVal);
	}

	/**
	 * Reactivates a share by rewriting only its status fields and max delta. Order, owner status
	 * and app id keep their earlier values.
	 */
	public void resurrectUserListWithExceptionWithoutTransaction(String emailid, String mylistsLinkId,
			long delta) {

		long currentTime = GeneralUtility.getCurrentTime();

		ContentValues inVal = new ContentValues();

		inVal.put("UL_MAX_DELTA", delta);

		inVal.put("UL_STATUS", 1);
		inVal.put("UL_STATUS_DELTA", delta);
		inVal.put("UL_STATUS_LMD", currentTime);

		db.update("cmpl_user_list", inVal, "ML_ID = ? and UL_EMAIL_ID = ?",
				new String[] { mylistsLinkId, emailid });

	}

	/**
	 * Inserts one active, unchecked item at the end of its category with a fresh guid and returns
	 * the row id from insert, which SQLite reports as -1 when the insert fails. It does not touch
	 * the list counter.
	 */
	public long addNewItemWithExceptionWithoutTransaction(String title, String catLinkId, String mylistsLinkId,
		String note, float qty, float msra, String msru, long delta) {

		// Example: highest order 8 in the category, deleted items counted, places the new item at
		// 9.
		int maxOrder = getMaxListItemOrder(catLinkId) + 1;

		long currentTime = GeneralUtility.getCurrentTime();

		ContentValues inVal = new ContentValues();

		inVal.put("I_MAX_DELTA",delta);

		inVal.put("C_ID", catLinkId);
		inVal.put("C_ID_DELTA", delta);
		inVal.put("C_ID_LMD", currentTime);
		inVal.put("ML_ID", mylistsLinkId);
		inVal.put("ML_ID_DELTA", delta);
		inVal.put("ML_ID_LMD", currentTime);

		inVal.put("I_ID", GeneralUtility.getUUID());
		inVal.put("CREATED_BY", "_guest");



		inVal.put("O_TITLE", title);
		inVal.put("O_TITLE_DELTA", delta);
		inVal.put("O_TITLE_LMD", currentTime);

		inVal.put("STATE",0);
		inVal.put("STATE_DELTA", delta);
		inVal.put("STATE_LMD", currentTime);

		inVal.put("I_ORDER", maxOrder);
		inVal.put("I_ORDER_DELTA", delta);
		inVal.put("I_ORDER_LMD", currentTime);


		inVal.put("I_NOTES", note);
		inVal.put("I_NOTES_DELTA", delta);
		inVal.put("I_NOTES_LMD", currentTime);

		inVal.put("I_QTY", qty);
		inVal.put("I_QTY_DELTA", delta);
		inVal.put("I_QTY_LMD", currentTime);

		inVal.put("I_MSR_A", msra);
		inVal.put("I_MSR_A_DELTA", delta);
		inVal.put("I_MSR_A_LMD", currentTime);

		inVal.put("I_MSR_U", msru);
		inVal.put("I_MSR_U_DELTA", delta);
		inVal.put("I_MSR_U_LMD", currentTime);


		inVal.put("I_STATUS", 1);
		inVal.put("I_STATUS_DELTA", delta);
		inVal.put("I_STATUS_LMD", currentTime);


		return db.insert("cmpl_list", null, inVal);
	}
	
	// **************************************************** //
	//			utility methods
	// **************************************************** //
	
	public String getListName(String mylistsLinkId) {
		Cursor c = null;
		
		String query_str = "ML_ID = ?";
		
		try {
			c = db.query(false, "cmpl_my_lists", null, query_str, new String[] { mylistsLinkId }, null, null, null, null);
			
			if (c == null) return null;
			
			if (c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			
			return c.getString(c.getColumnIndex("O_TITLE"));
			
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for list LINK ID =" + mylistsLinkId, e);
			return null;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
    		}
		}
		
	}
	
	/**
	 * Resolves an active, permitted list by exact title. The comparison has no COLLATE NOCASE, and
	 * two active lists with the same title give null.
	 */
	public String getMyListsLinkId(String listName) {
		Cursor c = null;
		
		String query_str = "O_TITLE = ? and O_STATUS = 1 and ML_PERMIT = 1";
		
		try {
			c = db.query(false, "cmpl_my_lists", null, query_str, new String[] { listName }, null, null, null, null);
			
			if (c == null) return null;
			
			if (c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			
			return c.getString(c.getColumnIndex("ML_ID"));
			
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for list name =" + listName, e);
			return null;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
    		}
		}
		
	}
	

	// Method to return category and items as plain text for sharing
	public String getAllCategoriesAndItemsForSharing(Context ctx, String myListsLinkId, String title) {
		Cursor categoryCursor = null;
		Cursor itemCursor = null;
		StringBuilder strb = new StringBuilder();
		strb.append(title);
		strb.append("\n");
		strb.append("\n");

		try {
			categoryCursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			if (categoryCursor != null && categoryCursor.getCount() > 0) {

				categoryCursor.moveToFirst();

				while (!categoryCursor.isAfterLast()) {

					// assemble the category
					String categoryTitle = categoryCursor.getString(categoryCursor.getColumnIndex("O_TITLE"));
					strb.append(categoryTitle);
					strb.append("\n");

					// get the category's items
					String categoryLinkId = categoryCursor.getString(categoryCursor.getColumnIndex("C_ID"));
					// The category cursor advances as soon as its link id is read, so nothing
					// later in the loop needs the current category row.
					categoryCursor.moveToNext();
					// Override 3 means all active items, checked and unchecked, in the stored item
					// sort.
					itemCursor = getAllItemsCursorInSortedOrder(categoryLinkId, 3);
					if (itemCursor != null && itemCursor.getCount() > 0) {
						itemCursor.moveToFirst();
						while (!itemCursor.isAfterLast()) {
							ItemList itemList = extractListItemFromCursor(itemCursor);

							strb.append("   ");
							if (itemCursor.getInt(itemCursor.getColumnIndex("STATE")) == 1) {
								strb.append("[x]");
							} else {
								strb.append("[ ]");
							}
							strb.append(" " + itemList.getTitle());
							strb.append("\n");

							// quantity and measurement share one indented line
							boolean isQuantityMeasurementExist = false;
							if (GeneralUtility.isValid(itemList.getQuantity())) {
								strb.append("       ");
								isQuantityMeasurementExist = true;
								strb.append(itemList.getQuantity());
								strb.append(" ");
								// The quantity label comes from the app's string resources through
								// the ctx parameter, not from the field held by this helper.
								strb.append(ctx.getResources().getText(R.string.qtyinitemscreen));
								strb.append("    ");
							}
							if (GeneralUtility.isValid(itemList.getMeasurementAmount())) {
								if (!isQuantityMeasurementExist) {
									strb.append("       ");
									isQuantityMeasurementExist = true;
								}
								strb.append(itemList.getMeasurementAmount());
								if (GeneralUtility.isValid(itemList.getMeasurementUnit())) {
									strb.append(" ");
									strb.append(itemList.getMeasurementUnit());
								}
							}
							if (isQuantityMeasurementExist) {
								strb.append("\n");
							}

							if (GeneralUtility.isValid(itemList.getNotes())) {
								strb.append("       ");
								strb.append(itemList.getNotes());
								strb.append("\n");
							}

							itemCursor.moveToNext();
						}
						// Each category's item cursor is closed as soon as its items are written.
						// The finally block closes whatever is still open after an exception.
						itemCursor.close();
						strb.append("\n");
					} else if (itemCursor != null) {
						itemCursor.close();
					}

				}
			}

		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for categories and items ", e);
		} finally {
			if (categoryCursor != null && !categoryCursor.isClosed()) {
				categoryCursor.close();
			}
			if (itemCursor != null && !itemCursor.isClosed()) {
				itemCursor.close();
			}
		}
		return strb.toString();
	}

	/**
	 * True when the personal password setting holds a value that GeneralUtility.isValid accepts.
	 */
	public boolean isPasswordSet() {
		return GeneralUtility.isValid(getPersonalPassword());
	}

	// Method to confirm that beta expiration date has not passed. If expiration
	// date has passed then set new expiration date for two days in
	// future.
	public boolean isAppBetaExpired() {
		String betaExpiration = getBetaValue();
		if (GeneralUtility.isValid(betaExpiration)) {
			try {
				// A stored value that does not parse as a number is caught below, and the app is
				// reported as not expired.
				long expirationMilliseconds = Long.valueOf(betaExpiration);
				long currentMilliseconds = Calendar.getInstance().getTimeInMillis();
				if (currentMilliseconds >= expirationMilliseconds) {
					// beta expiration date has passed, set new expiration date
					long futureMilliseconds = currentMilliseconds + 172800000L;
					updateBetaValue(futureMilliseconds);
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	// Returns true if it is time to check server for new time since time has
	// passed the interval stored within our database
	public boolean isItTimeToCheckTime() {
		// Defaults to true, and the seeded l_ts of -1 keeps it true on the first call. Example:
		// interval 172800000 and last check one hour ago give false.
		boolean isItTimeToCheckTime = true;
		long lastServerTimeCheck = getLastTimeCheck();
		if (lastServerTimeCheck != -1) {
			long currentTime = GeneralUtility.getCurrentTime();
			long timeCheckInterval = getTimeCheckInterval();
			if ((currentTime - lastServerTimeCheck) < timeCheckInterval) {
				isItTimeToCheckTime = false;
			}
		}
		return isItTimeToCheckTime;
	}

	/**************************/
	/*** Settings ***/
	/**************************/

	public String getBetaValue() {
		Cursor c = null;
		try {

			c = db.query(false, "cmpl_settings", null, "SE_KEY = 'beta'", null, null, null, null, null);

			if (c == null) {
				return null;
			}
			if (c.getCount() > 1) {
				return null;
			} else if (c.getCount() < 1) {
				return null;
			}

			if (c.getCount() > 0) {
				c.moveToFirst();
			}

			int colIndex = c.getColumnIndex("SE_VALUE");
			if (colIndex == -1) {
				return null;
			}

			return c.getString(colIndex);

		} catch (Exception e) {

			Log.e("uc_settings_query", "Unable to query for beta value", e);

		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return null;
	}

	/**
	 * Reads the last time check as a long. The seeded -1 and every failure case also return -1,
	 * which isItTimeToCheckTime treats as never checked.
	 */
	public long getLastTimeCheck() {
		Cursor c = null;
		try {

			c = db.query(false, "cmpl_settings", null, "SE_KEY = 'l_ts'", null, null, null, null, null);

			if (c == null) {
				return -1;
			}
			if (c.getCount() > 1) {
				return -1;
			} else if (c.getCount() < 1) {
				return -1;
			}

			if (c.getCount() > 0) {
				c.moveToFirst();
			}

			int colIndex = c.getColumnIndex("SE_VALUE");
			if (colIndex == -1) {
				return -1;
			}

			return c.getLong(colIndex);

		} catch (Exception e) {

			Log.e("uc_settings_query", "Unable to query for last time check value", e);

		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return -1;
	}

	/**
	 * Reads the time-check interval in milliseconds, seeded at 172800000 (48 hours). It returns -1
	 * when missing or on error.
	 */
	public long getTimeCheckInterval() {
		Cursor c = null;
		try {

			c = db.query(false, "cmpl_settings", null, "SE_KEY = 'ts_i'", null, null, null, null, null);

			if (c == null) {
				return -1;
			}
			if (c.getCount() > 1) {
				return -1;
			} else if (c.getCount() < 1) {
				return -1;
			}

			if (c.getCount() > 0) {
				c.moveToFirst();
			}

			int colIndex = c.getColumnIndex("SE_VALUE");
			if (colIndex == -1) {
				return -1;
			}

			return c.getLong(colIndex);

		} catch (Exception e) {

			Log.e("uc_settings_query", "Unable to query for time check interval", e);

		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return -1;
	}

	/**
	 * Removes the stored purchase record row. Any failure is logged and ignored.
	 */
	public void clearGoogleIAPPurchaseRecord() {
		try {
			db.delete("cmpl_settings", "SE_KEY = 'com.solsavio.campinglistfrgoog.google.unlt'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}

	public void insertGoogleIAPPurchaseRecord(String purchaseRecord) {
		try {
			// The old row is deleted first so at most one purchase record row exists, which
			// populateGoogleIAPPurchaseStatus requires.
			clearGoogleIAPPurchaseRecord();

			ContentValues values = new ContentValues();
			values.put("SE_KEY", "com.solsavio.campinglistfrgoog.google.unlt");
			values.put("SE_VALUE", purchaseRecord);

			db.insert("cmpl_settings", null, values);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to insert Google IAP purchase", e);
		}
	}

	public void populateGoogleIAPPurchaseStatus() {
		Cursor c = null;
		try {
			// The shared status constant is set to 3 before the lookup, so a missing or duplicated
			// record leaves it at 3, a valid record sets 1, and an exception sets 4.
			Constants.GOOGLE_IAP_STATUS = 3;

			c = db.query(false, "cmpl_settings", null, "SE_KEY = 'com.solsavio.campinglistfrgoog.google.unlt'", null, null,
					null, null, null);

			if (c == null) {
				return;
			}
			if (c.getCount() > 1) {
				return;
			} else if (c.getCount() < 1) {
				return;
			}

			if (c.getCount() > 0) {
				c.moveToFirst();
			}

			int colIndex = c.getColumnIndex("SE_VALUE");
			if (colIndex == -1) {
				return;
			}

			String purchaseRecord = c.getString(colIndex);

			if (GeneralUtility.isValid(purchaseRecord)) {
				Constants.GOOGLE_IAP_STATUS = 1;
			} else {
				// A record row whose value GeneralUtility.isValid rejects is deleted so the next
				// lookup starts clean.
				clearGoogleIAPPurchaseRecord();
			}

		} catch (Exception e) {

			Log.e("uc_settings_query", "Unable to query for Google IAP Status = ", e);
			Constants.GOOGLE_IAP_STATUS = 4;

		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * Returns the stored personal password value from p_p. authorizeUser compares it to
	 * GeneralUtility.md5 of the entry, so a match needs the stored value to be in that form.
	 */
	public String getPersonalPassword() {
		Cursor c = null;
		try {

			c = db.query(false, "cmpl_settings", null, "SE_KEY = 'p_p'", null, null, null, null, null);

			if (c == null) {
				return null;
			}
			if (c.getCount() > 1) {
				return null;
			} else if (c.getCount() < 1) {
				return null;
			}

			if (c.getCount() > 0) {
				c.moveToFirst();
			}

			int colIndex = c.getColumnIndex("SE_VALUE");
			if (colIndex == -1) {
				return null;
			}

			return c.getString(colIndex);

		} catch (Exception e) {

			Log.e("uc_settings_query", "Unable to query for password = ", e);

		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return null;
	}

	// Method to return category and items text for file extract user runs
	public List<FileRow> getAllCategoriesAndItems(String myListsLinkId) {
		Cursor categoryCursor = null;
		Cursor itemCursor = null;

		FileRow fileRow;
		FileRow fileItemRow;
		String categoryTitle;
		String categoryLinkId;
		List<FileRow> fileRows = new ArrayList<FileRow>();

		try {
			categoryCursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			if (categoryCursor != null && categoryCursor.getCount() > 0) {

				categoryCursor.moveToFirst();

				while (!categoryCursor.isAfterLast()) {

					// assemble the category
					categoryTitle = categoryCursor.getString(categoryCursor.getColumnIndex("O_TITLE"));
					fileRow = new FileRow();
					fileRow.setCategory(categoryTitle);
					fileRows.add(fileRow);

					// get the category's item list
					// the return from this will have all the items
					// in order as described by the user
					categoryLinkId = categoryCursor.getString(categoryCursor.getColumnIndex("C_ID"));
					categoryCursor.moveToNext();
					itemCursor = getAllItemsCursorInSortedOrder(categoryLinkId, 3);
					if (itemCursor != null && itemCursor.getCount() > 0) {
						itemCursor.moveToFirst();
						while (!itemCursor.isAfterLast()) {
							ItemList itemList = extractListItemFromCursor(itemCursor);

							fileItemRow = new FileRow();
							fileItemRow.setItem(itemList.getTitle());
							fileItemRow.setMeasurementAmount(itemList.getMeasurementAmount());
							fileItemRow.setMeasurementUnit(itemList.getMeasurementUnit());
							fileItemRow.setNotes(itemList.getNotes());
							fileItemRow.setQuantity(itemList.getQuantity());
							// STATE 1 exports as checked and any other state as unchecked.
							// Category rows set only the category title, which pasteListIntoList
							// uses to tell the two kinds of row apart.
							if (itemList.getState() == 1) {
								fileItemRow.setChecked(true);
							} else {
								fileItemRow.setChecked(false);
							}
							fileRows.add(fileItemRow);

							itemCursor.moveToNext();
						}
						itemCursor.close();
					} else if (itemCursor != null) {
						itemCursor.close();
					}

				}
			}

		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for categories and items ", e);
		} finally {
			if (categoryCursor != null && !categoryCursor.isClosed()) {
				categoryCursor.close();
			}
			if (itemCursor != null && !itemCursor.isClosed()) {
				itemCursor.close();
			}
		}
		return fileRows;
	}

	/**
	 * A null entry is refused. With no stored password any entry passes without touching the
	 * last-access time. A match refreshes it, which restarts the five-minute window of
	 * isAccessGranted.
	 */
	public boolean authorizeUser(String enteredPassword) {
		if (enteredPassword == null) {
			return false;
		}

		// get password from database
		// password does not exist, they are in
		// found password, then validate
		// password matches then update last access and authorize

		String storedPasswordFromDatabase = getPersonalPassword();
		if (storedPasswordFromDatabase == null) {
			// no password exists, authorize
			return true;
		} else {
			String enteredHashedPassword = GeneralUtility.md5(enteredPassword);

			if (storedPasswordFromDatabase.equals(enteredHashedPassword)) {

				// update last access
				updateLastAccessed();
				return true;
			} else {
				return false;
			}
		}
	}

	/**************************/
	/*** My List ***/
	/**************************/

	public void updateListName(Long listId, String newName) {
		db.beginTransaction();
		try {

			MyList myList = getMyList(listId);
			String myListsLinkId = myList.getMyListsLinkId();
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			long currentTime = GeneralUtility.getCurrentTime();

			ContentValues values = new ContentValues();
			values.put("O_TITLE", newName);
			values.put("O_TITLE_DELTA", newCurrentLatestClientDelta);
			values.put("O_TITLE_LMD", currentTime);
			values.put("ML_MAX_DELTA", newCurrentLatestClientDelta);
			db.update("cmpl_my_lists", values, "_id = " + listId, null);

			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to update an list name with id =" + listId, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Overwrites the counter without comparing, so callers pass the value they read plus one,
	 * after their rows are stamped.
	 */
	public void updateCurrentLatestClientDeltaWithoutTransaction(String myListsLinkId, long newCurrentClientDelta) {
		ContentValues values = new ContentValues();
		values.put("ML_CURR_LATEST_CLIENT_DELTA", newCurrentClientDelta);
		db.update("cmpl_my_lists", values, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
	}

	/**
	 * Stores the client delta the server has confirmed. getSyncableContent uses it as the lower
	 * bound for finding changes.
	 */
	public void updateClientDeltaSyncedWithServer(String myListsLinkId, long clientDeltaSyncedWithServer) {
		ContentValues values = new ContentValues();
		values.put("ML_CLIENT_DELTA_SYNC_SERVER", clientDeltaSyncedWithServer);
		db.update("cmpl_my_lists", values, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
	}

	/**
	 * Stores the client delta included in the last upload, before the server has confirmed it.
	 */
	public void updateClientDeltaSentToServer(String myListsLinkId, long sentClientDelta) {
		ContentValues values = new ContentValues();
		values.put("ML_CLIENT_DELTA_SENT_SERVER", sentClientDelta);
		db.update("cmpl_my_lists", values, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
	}

	/**
	 * Records a list as the pending copy or move. The table is emptied first so exactly one entry
	 * remains, which getPasteable requires. A missing list returns false, and the rollback
	 * restores the earlier entry.
	 */
	public boolean copyOrMoveList(Long listId, int copyMoveFlag) {
		db.beginTransaction();
		try {

			// delete contents of copy move table just in case there is junk
			clearCopyMoveTableWithException();

			// get our myList object
			MyList myList = getMyList(listId);

			// insert the correct information into the copy move table
			if (myList == null) {
				return false;
			}

			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyMoveFlag);
			values.put("CM_TY_NAME", myList.getTitle());
			values.put("CM_TY", 1);
			values.put("CM_TY_ID", listId);
			db.insert("cmpl_copmov", null, values);
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	/***************************/
	/*** Category Operations ***/
	/***************************/

	public boolean copyOrMoveCategory(Long categoryId, int copyMoveFlag) {
		db.beginTransaction();
		try {

			// delete contents of copy move table just in case there is junk
			clearCopyMoveTableWithException();

			// get our Category object
			Category category = getCategory(categoryId);

			// insert the correct information into the copy move table
			if (category == null) {
				return false;
			}

			String categoryName = category.getTitle();
			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyMoveFlag);
			values.put("CM_TY_NAME", categoryName);
			values.put("CM_TY", 2);
			values.put("CM_TY_ID", categoryId);
			db.insert("cmpl_copmov", null, values);
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	/*************************/
	/*** Item Operations ***/
	/*************************/

	public boolean copyOrMoveItem(Long itemId, int copyMoveFlag) {
		db.beginTransaction();
		try {

			// delete contents of copy move table just in case there is junk
			clearCopyMoveTableWithException();

			// get our item object
			ItemList itemList = getItem(itemId);

			// insert the correct information into the copy move table
			if (itemList == null) {
				return false;
			}

			String itemName = itemList.getTitle();
			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyMoveFlag);
			values.put("CM_TY_NAME", itemName);
			values.put("CM_TY", 3);
			values.put("CM_TY_ID", itemId);
			db.insert("cmpl_copmov", null, values);
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	/************************/
	/*** Duplicate Methods ***/
	/************************/

	public boolean duplicateList(Long duplicateList) {
		boolean success = true;
		db.beginTransaction();

		try {

			// get the list that is to be duplicated
			MyList fromDuplicateList = getMyList(duplicateList);

			// if from list is null, then return
			if (fromDuplicateList == null) {
				return false;
			}

			// Example: "Gear" becomes "Gear Copy", or "Gear Copy Copy" when an active list already
			// has that name. The check ignores case.
			String newNameOfList = fromDuplicateList.getTitle() + " Copy";

			// keep appending " Copy" until the list name doesn't exist
			while (isListNameExists(newNameOfList)) {
				newNameOfList += " Copy";
			}

			// now create a new empty list having the new
			// name of list
			String toMyListsLinkId = createNewEmptyListWithException(newNameOfList);
			MyList toMyList = getMyList(toMyListsLinkId);

			// successfully got new empty list to copy into
			// now lets copy the contents
			success = pasteListIntoList(duplicateList, toMyList.getId(), 1);

			// if the copy was not successful then return false
			if (!success) {
				// copy failed
				return success;
			}

			// copy was all good
			// move the new list up until it follows the original
			int fromMyListOrder = fromDuplicateList.getOrder();
			int toMyListOrder = toMyList.getOrder();
			// The copy already sits at the highest order, so when the original was last this finds
			// the copy itself. Example: original at 2, others at 3 and 4, copy at 5 moves to 4,
			// then 3, and stops.
			MyList nextMyList = getNextMyList(fromMyListOrder);
			int nextMyListOrder = nextMyList.getOrder();

			// moveUpMyList returns -1 on failure, which ends the loop through the toMyListOrder >
			// 0 check.
			while ((toMyListOrder != nextMyListOrder) && (toMyListOrder > 0)) {
				// move up until the duplicate list takes the place
				// of the list that followed the original
				toMyListOrder = moveUpMyList(toMyList.getId());
			}

			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to duplicate list = ", e);
			success = false;
		} finally {
			db.endTransaction();
		}

		return success;
	}

	/**
	 * Copies a category into a new category named "<title> Copy" in the same list, then moves the
	 * copy up to sit right below the original. Category names may repeat, so no further suffix is
	 * tried.
	 */
	public boolean duplicateCategory(Long duplicateCategory) {
		boolean success = true;
		db.beginTransaction();

		try {

			// get the category that is to be duplicated
			Category fromCategory = getCategory(duplicateCategory);

			// if from category is null, then return
			if (fromCategory == null) {
				return false;
			}
			String fromMyListsLinkId = fromCategory.getMyListsLinkId();
			String newNameOfCategory = fromCategory.getTitle() + " Copy";

			// category names may repeat, so no further suffixes are added

			// now create a new empty category in our destination
			String toCategoryLinkId = addNewCategory(fromMyListsLinkId, newNameOfCategory);
			Category toCategory = getCategory(toCategoryLinkId);

			// successfully got new empty category to copy into
			// now lets copy the contents
			success = pasteCategoryIntoCategory(duplicateCategory, toCategory.getId(), 1);

			// if the copy was not successful then return false
			if (!success) {
				// copy failed
				return success;
			}

			// copy was all good
			// move the new category up until it follows the original
			int fromCategoryOrder = fromCategory.getOrder();
			int toCategoryOrder = toCategory.getOrder();
			// The copy is already the last category, so when the original was last this finds the
			// copy and no move happens.
			Category nextCategory = getNextCategory(fromMyListsLinkId, fromCategoryOrder);
			int nextCategoryOrder = nextCategory.getOrder();

			while ((toCategoryOrder != nextCategoryOrder) && (toCategoryOrder > 0)) {
				// move up until the duplicate category takes the place
				// of the category that followed the original
				toCategoryOrder = moveUpCategory(toCategory.getId());
			}

			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to duplicate category = ", e);
			success = false;
		} finally {
			db.endTransaction();
		}

		return success;
	}


	/**
	 * Duplicates an item as "<title> Copy" in the same category with its notes, quantity and
	 * measurement, then moves it up to follow the original. The copy starts unchecked.
	 */
	public boolean duplicateItem(Long itemIdToDuplicate) {
		db.beginTransaction();
		try {
			// get item that we want to copy
			ItemList fromItem = getItem(itemIdToDuplicate);
			if (fromItem == null) {
				return false;
			}
			String fromItemCategoryLinkId = fromItem.getCategoryLinkId();
			String fromItemMyListsLinkId = fromItem.getMyListsLinkId();
			// create the item again in its current category with " Copy" appended to its name
			String newNameOfItem = fromItem.getTitle() + " Copy";
			long toItemId = addNewItem(newNameOfItem, fromItemCategoryLinkId, fromItemMyListsLinkId, fromItem.getNotes(), fromItem.getQuantity(), fromItem.getMeasurementAmount(), fromItem.getMeasurementUnit());
			// now move the copy up to sit right after the original item.  The id is the only thing we need
			ItemList toItem = getItem(toItemId);
			int fromItemOrder = fromItem.getOrder();
			int toItemOrder = toItem.getOrder();
			// find the item that follows the original, move the copy up until it takes that item's position
			ItemList nextItemList = getNextItemList(fromItemOrder, fromItemCategoryLinkId);
			int nextItemListOrder = nextItemList.getOrder();
			// start the delta
			long currentLatestClientDelta = getCurrentLatestClientDelta(nextItemList.getMyListsLinkId());
			currentLatestClientDelta++;
			while (toItemOrder != nextItemListOrder && toItemOrder > 0) {
				toItemOrder = moveUpItemListWithoutTransaction(toItem.getId(), currentLatestClientDelta);
			}
			updateCurrentLatestClientDeltaWithoutTransaction(nextItemList.getMyListsLinkId(), currentLatestClientDelta);
			db.setTransactionSuccessful();
			return true;
		}
		catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to duplicate category = ", e);
			return false;
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds the personal password row and a last-access row set to now, so isAccessGranted allows
	 * the next five minutes right after a password is set.
	 */
	public void insertPersonalPassword(String password) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("SE_KEY", "p_p");
			initialValues.put("SE_VALUE", password);
			db.insert("cmpl_settings", null, initialValues);
			ContentValues initialValues2 = new ContentValues();
			initialValues2.put("SE_KEY", "l_a");
			initialValues2.put("SE_VALUE", (new Date()).getTime());
			db.insert("cmpl_settings", null, initialValues2);
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to insert password", e);
		}
	}

	/**
	 * Only arguments that GeneralUtility.isValid accepts overwrite their setting, and the interval
	 * is trimmed first. These are updates, so a key with no existing row is not created.
	 */
	public void updateCloudSettings(String syncInterval, String syncTimeCheckURL, String syncDataURL,
									String syncChangePasswordURL, String syncCreateURL, String syncForgotPasswordURL, String syncLoginURL) {
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			if (GeneralUtility.isValid(syncInterval)) {
				cv.put("SE_VALUE", syncInterval.trim());
				db.update("cmpl_settings", cv, "SE_KEY = 'ts_i'", null);
			}
			if (GeneralUtility.isValid(syncTimeCheckURL)) {
				cv = new ContentValues();
				cv.put("SE_VALUE", syncTimeCheckURL);
				db.update("cmpl_settings", cv, "SE_KEY = 'tsu'", null);
			}
			if (GeneralUtility.isValid(syncDataURL)) {
				cv = new ContentValues();
				cv.put("SE_VALUE", syncDataURL);
				db.update("cmpl_settings", cv, "SE_KEY = 'ssu'", null);
			}
			if (GeneralUtility.isValid(syncChangePasswordURL)) {
				cv = new ContentValues();
				cv.put("SE_VALUE", syncChangePasswordURL);
				db.update("cmpl_settings", cv, "SE_KEY = 'scp'", null);
			}
			if (GeneralUtility.isValid(syncCreateURL)) {
				cv = new ContentValues();
				cv.put("SE_VALUE", syncCreateURL);
				db.update("cmpl_settings", cv, "SE_KEY = 'scu'", null);
			}
			if (GeneralUtility.isValid(syncForgotPasswordURL)) {
				cv = new ContentValues();
				cv.put("SE_VALUE", syncForgotPasswordURL);
				db.update("cmpl_settings", cv, "SE_KEY = 'sfu'", null);
			}
			if (GeneralUtility.isValid(syncLoginURL)) {
				cv = new ContentValues();
				cv.put("SE_VALUE", syncLoginURL);
				db.update("cmpl_settings", cv, "SE_KEY = 'slu'", null);
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update cloud settings", e);
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Refreshes the last-access time only while a personal password exists, so without one no l_a
	 * row is touched.
	 */
	public void updateLastAccessed() {
		if (getPersonalPassword() != null) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("SE_VALUE", (new Date()).getTime());
				db.update("cmpl_settings", cv, "SE_KEY = 'l_a'", null);
			}
			catch (Exception e) {
				Log.e("uc_settings_query", "Unable to update last accessed", e);
			}
		}
	}

	/**
	 * Stores the list sort type under myl_s; 0, 1 and other values map to title A–Z, Z–A and
	 * manual order.
	 */
	public void updateMyListsSortType(int sortType) {
		updateSortType("myl_s", sortType);
	}

	public void updateCategorySortType(int sortType) {
		updateSortType("c_s", sortType);
	}

	public void updateItemSortType(int sortType) {
		updateSortType("i_s", sortType);
	}

	public void updateDefaultMeasurementUnitIndex(int defaultMeasurementUnitIndex) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("SE_VALUE", defaultMeasurementUnitIndex);
			db.update("cmpl_settings", cv, "SE_KEY = 'l_mu'", null);
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	public void updateBetaValue(long betaExpiryDate) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("SE_VALUE", betaExpiryDate);
			db.update("cmpl_settings", cv, "SE_KEY = 'beta'", null);
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update beta value", e);
		}
	}

	/**
	 * The key is joined into the SQL text. The callers here pass only the fixed keys myl_s, c_s
	 * and i_s.
	 */
	public void updateSortType(String key, int sortType) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("SE_VALUE", sortType);
			db.update("cmpl_settings", cv, "SE_KEY = '" + key + "'", null);
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	/**
	 * Stores the login and cloud password and rewrites UL_EMAIL_ID on every share row, since the
	 * update has no where clause. Lists shared under the earlier username, "TEMP" at first, then
	 * belong to this account.
	 */
	public void updateUsernamePassword(String emailId, String password) {
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("SE_VALUE", emailId);
			db.update("cmpl_settings", cv, "SE_KEY = 'u'", null);
			cv = new ContentValues();
			cv.put("SE_VALUE", password);
			db.update("cmpl_settings", cv, "SE_KEY = 'p'", null);

			cv = new ContentValues();
			cv.put("UL_EMAIL_ID", emailId);
			db.update("cmpl_user_list", cv, null, null);

			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Replaces only the cloud password setting; the username and share rows are left as they are.
	 */
	public void updateCloudPassword(String password) {
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("SE_VALUE", password);
			db.update("cmpl_settings", cv, "SE_KEY = 'p'", null);

			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
		finally {
			db.endTransaction();
		}
	}
	/**
	 * Stores the checked behavior read by getAllItemsCursorInSortedOrder: 0 hides checked items, 1
	 * shows unchecked first, 2 checked first, other values no grouping.
	 */
	public void updateCheckedBehavior(int checkedBehavior) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("SE_VALUE", checkedBehavior);
			db.update("cmpl_settings", cv, "SE_KEY = 'i_cb'", null);
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	/**
	 * Stores the current time in epoch milliseconds under l_b.
	 */
	public void updateLastBackup() {
		try {
			ContentValues cv = new ContentValues();
			cv.put("SE_VALUE", (new Date()).getTime());
			db.update("cmpl_settings", cv, "SE_KEY = 'l_b'", null);
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last backup", e);
		}
	}
	/**
	 * Stores the given time as the last server time check. isItTimeToCheckTime measures the
	 * interval from it.
	 */
	public void updateLastTimeCheck(long newTimeCheckTime) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("SE_VALUE", newTimeCheckTime);
			db.update("cmpl_settings", cv, "SE_KEY = 'l_ts'", null);
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last time check", e);
		}
	}

	/**
	 * Replaces the personal password value. It updates only an existing row, so it has no effect
	 * before insertPersonalPassword.
	 */
	public void updatePersonalPassword(String password) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("SE_VALUE", password);
			db.update("cmpl_settings", cv, "SE_KEY = 'p_p'", null);
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update password", e);
		}
	}

	public void updateExportPath(String newPath) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("SE_VALUE", newPath);
			db.update("cmpl_settings", cv, "SE_KEY = 'ex_p'", null);
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Exception while trying to update new export path in settings " + newPath, e);
		}
	}

	/**
	 * Removes both the password and the last-access row, after which isAccessGranted grants access
	 * without a password.
	 */
	public void clearPersonalPassword() {
		try {
			db.delete("cmpl_settings", "SE_KEY = 'p_p'", null);
			db.delete("cmpl_settings", "SE_KEY = 'l_a'", null);
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}

	/**
	 * Creates an empty list outside any transaction of its own, logging and swallowing failures,
	 * so the caller gets no link id.
	 */
	public void createNewEmptyList(String listName) {
		try {
			createNewEmptyListWithException(listName);
		}
		catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to create an empty list name with name =" + listName, e);
		}
	}
	/**
	 * The open helper inserts the list row and the current user's owner share, both at delta 1,
	 * and returns the new link id.
	 */
	public String createNewEmptyListWithException(String listName) {
		return dbOpenHelper.addNewListWithoutTransaction(listName, db);
	}

	/**
	 * Reads the last-access time in milliseconds. A missing or duplicated row, a missing column
	 * and errors all give -1.
	 */
	public long getLastAccessed() {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "cmpl_settings",
							  null,
							  "SE_KEY = 'l_a'", null, null,null, null, null);
			if (cursor == null || cursor.getCount() > 1 || cursor.getCount() < 1) {
				return -1;
			}
			if (cursor.getCount() > 0) { cursor.moveToFirst();  }
			if (cursor.getColumnIndex("SE_VALUE") == -1) {
				return -1;
			}
			return cursor.getLong(cursor.getColumnIndex("SE_VALUE"));
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for last accessed = ", e);
			return -1;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) { cursor.close(); }
		}
	}
	/**
	 * With a personal password, access holds for under five minutes since the last access.
	 * Example: 4 minutes ago is granted, 5 minutes is not. A missing last-access time denies
	 * access.
	 */
	public boolean isAccessGranted() {
		String ppassword = getPersonalPassword();
		if (ppassword != null) {
			long lastAccessed = getLastAccessed();
			if (lastAccessed != -1) {
				Date d = new Date();
				long milis = d.getTime();
				long timeSinceAccessed = milis - lastAccessed;
				if (timeSinceAccessed >= 5 * 60 * 1000) {
					return false;
				}
			}
			else {
				return false;
			}
		}
		// if there is no password, then we have access
		return true;
	}

	/**
	 * Despite the name this writes STATE, the checked flag, with its own delta and LMD, and always
	 * advances the list counter, even when the id matched no row.
	 */
	public void updateItemStatus(Long itemId, int status) {
		db.beginTransaction();
		try {
			ItemList item = getItem(itemId);
			String myListsLinkId = item.getMyListsLinkId();
			long currentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId);
			currentLatestClientDelta++;
			long now = GeneralUtility.getCurrentTime();

			ContentValues cv = new ContentValues();
			cv.put("STATE", status);
			cv.put("STATE_DELTA", currentLatestClientDelta);
			cv.put("STATE_LMD", now);

			cv.put("I_MAX_DELTA", currentLatestClientDelta);

			db.update("cmpl_list", cv, "_id = " + itemId , null);
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, currentLatestClientDelta);
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to update an item with id =" + itemId, e);
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Replaces an existing active list of the same name: the old list is soft-deleted, then the
	 * raw resource is imported as a new list. It returns false only when something throws.
	 */
	public boolean populateFactoryList(int factoryListId, String defaultListName) {
		boolean success = true;
		try {
			if (isListNameExists(defaultListName)) {
				deleteListWithListName(defaultListName);
			}
			dbOpenHelper.prepopulateDb(db, factoryListId, defaultListName);
		}
		catch (Exception e) {
			Log.e("uc_cat_update", "Unable to import list ", e);
			success = false;
		}
		return success;
	}

	/**
	 * A title match ignores case. A query failure counts as taken, so callers never reuse a name
	 * they could not check.
	 */
	public boolean isListNameExists(String proposedListName) {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "cmpl_my_lists",
							  null,
							  "O_TITLE = ? COLLATE NOCASE  and O_STATUS = 1 and ML_PERMIT = 1",
							  new String[] { String.valueOf(proposedListName) }, null,null, null, null);
			if (cursor == null) { return false; }
			if (cursor.getCount() < 1) { return false; }
		}
		catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for list name =" + proposedListName, e);
			return true;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) { cursor.close(); }
		}
		return true;
	}

	/**
	 * Ownership means the current username's share row for this list has owner status 1, the value
	 * written for lists created on this device.
	 */
	public boolean amIListOwner(final String myListsId) {
		String username = getUsername();
		UserList userList = getUserList(username, myListsId);
		return userList != null && userList.getOwnerStatus() == 1;
	}

	/**
	 * Imports a CSV file from a path as a new list, after soft-deleting any active list with the
	 * same name. It returns false when the file cannot be opened or the import reports a bad row.
	 */
	public boolean populatePersonalList(String filename, String defaultListName) {
		if (isListNameExists(defaultListName)) { deleteListWithListName(defaultListName); }
		boolean noError = true;
		FileReader fr = null;
		try {
			fr = new FileReader(filename);
			noError = dbOpenHelper.insertListFromReader(fr, defaultListName, db);
		}
		catch (Exception e) {
			Log.e("uc_fileio", "Error while reading the input file", e);
			noError = false;
		}
		return noError;
	}

	/**
	 * Delegates to the open helper, so the export default and the seeded ex_p value share one
	 * path.
	 */
	public static String getDefaultExternalStorageDirectory() {
		return DBOpenHelper.getDefaultExternalStorageDirectory();
	}

	/**
	 * Static nested SQLiteOpenHelper. Its methods take the database as a parameter, so it works
	 * both during onCreate and onUpgrade and for the outer class's open database.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		/**
		 * Context used to open raw resources for the starter lists.
		 */
		private Context context;


		public DBOpenHelper(Context context,
		    String name, SQLiteDatabase.CursorFactory factory,
		    int version) {

			super(context, name, factory, version);
			this.context = context;
		}

		/**
		 * Runs when the database file is first created: it builds six tables and their indexes,
		 * seeds the settings rows, then imports the Help list and the Camping List. An
		 * SQLException is logged rather than rethrown.
		 */
		@Override
			public void onCreate(SQLiteDatabase db) {
				try {
					// The pending copy/move entry: CM_TY holds the kind (1 list, 2 category, 3
					// item), CM_TY_ID the row id, CM_TY_NAME its title, CM_CP_MV the copy/move
					// flag.
					String tbl_copmov = "CREATE TABLE cmpl_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);";
					db.execSQL(tbl_copmov);

					// Plain key/value settings with no unique constraint on the key, which is why
					// the readers reject duplicate rows.
					String tbl_settings = "CREATE TABLE cmpl_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);";
					db.execSQL(tbl_settings);

					// One row per list: the four sync counters, title and status with delta and
					// LMD each, a local order, and a permit flag that hides the list when it is
					// not 1.
					String tbl_my_lists = "CREATE TABLE cmpl_my_lists (_id INTEGER PRIMARY KEY autoincrement, ML_ID TEXT NOT NULL, ML_CURR_LATEST_CLIENT_DELTA INTEGER, ML_CLIENT_DELTA_SENT_SERVER INTEGER, ML_CLIENT_DELTA_SYNC_SERVER INTEGER, ML_SERVER_DELTA INTEGER, ML_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, ML_ORDER INTEGER, ML_PERMIT INTEGER);";
					db.execSQL(tbl_my_lists);

					String tbl_category = "CREATE TABLE cmpl_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, C_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, C_ORDER INTEGER, C_ORDER_DELTA INTEGER, C_ORDER_LMD INTEGER, CREATED_BY TEXT NOT NULL);";
					db.execSQL(tbl_category);

					// Items carry a delta and LMD per field; quantity and measurement amount
					// default to -1999999.0 when an insert leaves them out.
					String tbl_list = "CREATE TABLE cmpl_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, I_MAX_DELTA INTEGER, C_ID TEXT NOT NULL, C_ID_DELTA INTEGER, C_ID_LMD INTEGER, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, I_NOTES TEXT, I_NOTES_DELTA INTEGER, I_NOTES_LMD INTEGER, I_ORDER INTEGER, I_ORDER_DELTA INTEGER, I_ORDER_LMD INTEGER, STATE INTEGER, STATE_DELTA INTEGER, STATE_LMD INTEGER, I_QTY REAL DEFAULT -1999999.0, I_QTY_DELTA INTEGER, I_QTY_LMD INTEGER, I_MSR_A REAL DEFAULT -1999999.0, I_MSR_A_DELTA INTEGER, I_MSR_A_LMD INTEGER, I_MSR_U TEXT, I_MSR_U_DELTA INTEGER, I_MSR_U_LMD INTEGER, I_STATUS INTEGER, I_STATUS_DELTA INTEGER, I_STATUS_LMD INTEGER, CREATED_BY TEXT NOT NULL);";
					db.execSQL(tbl_list);

					String tbl_user_list = "CREATE TABLE cmpl_user_list (_id INTEGER PRIMARY KEY autoincrement, UL_EMAIL_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, UL_MAX_DELTA INTEGER, UL_ORDER INTEGER, UL_ORDER_DELTA INTEGER, UL_ORDER_LMD INTEGER, UL_O_STATUS INTEGER, UL_O_STATUS_DELTA INTEGER, UL_O_STATUS_LMD INTEGER, UL_APP_ID INTEGER, UL_APP_ID_DELTA INTEGER, UL_APP_ID_LMD INTEGER, UL_STATUS INTEGER, UL_STATUS_DELTA INTEGER, UL_STATUS_LMD INTEGER);";
					db.execSQL(tbl_user_list);

					String index_settings_key = "CREATE INDEX SETTINGS_KEY_IX ON cmpl_settings (SE_KEY ASC);";
					db.execSQL(index_settings_key);

					String index_my_lists_link_id = "CREATE INDEX MY_LISTS_LINK_IX ON cmpl_my_lists (ML_ID ASC);";
					db.execSQL(index_my_lists_link_id);
					String index_my_lists_max_delta = "CREATE INDEX MY_LISTS_MAX_DELTA_IX ON cmpl_my_lists (ML_MAX_DELTA ASC);";
					db.execSQL(index_my_lists_max_delta);
					String index_my_lists_title = "CREATE INDEX MY_LISTS_TITLE_IX ON cmpl_my_lists (O_TITLE ASC);";
					db.execSQL(index_my_lists_title);
					String index_my_lists_order = "CREATE INDEX MY_LISTS_ORDER_IX ON cmpl_my_lists (ML_ORDER ASC);";
					db.execSQL(index_my_lists_order);
					String index_my_lists_status = "CREATE INDEX MY_LISTS_STATUS_IX ON cmpl_my_lists (O_STATUS ASC);";
					db.execSQL(index_my_lists_status);
					String index_my_lists_permissions = "CREATE INDEX MY_LISTS_PERMIT_IX ON cmpl_my_lists (ML_PERMIT ASC);";
					db.execSQL(index_my_lists_permissions);

					String index_list_items_category_link = "CREATE INDEX LIST_ITEMS_CAT_LINK_IX ON cmpl_list (C_ID ASC);";
					db.execSQL(index_list_items_category_link);
					String index_list_items_max_delta = "CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON cmpl_list (I_MAX_DELTA ASC);";
					db.execSQL(index_list_items_max_delta);
					String index_list_items_state = "CREATE INDEX LIST_ITEMS_STATE_IX ON cmpl_list (STATE ASC);";
					db.execSQL(index_list_items_state);
					String index_list_items_order = "CREATE INDEX LIST_ITEMS_ORDER_IX ON cmpl_list (I_ORDER ASC);";
					db.execSQL(index_list_items_order);
					String index_list_items_my_lists_link = "CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON cmpl_list (ML_ID ASC);";
					db.execSQL(index_list_items_my_lists_link);
					String index_list_item_title = "CREATE INDEX LIST_ITEM_TITLE_IX ON cmpl_list (O_TITLE ASC);";
					db.execSQL(index_list_item_title);
					String index_list_item_notes = "CREATE INDEX LIST_ITEM_NOTES_IX ON cmpl_list (I_NOTES ASC);";
					db.execSQL(index_list_item_notes);
					String index_list_item_status = "CREATE INDEX LIST_ITEM_STATUS_IX ON cmpl_list (I_STATUS ASC);";
					db.execSQL(index_list_item_status);

					String index_category_max_delta = "CREATE INDEX CAT_MAX_DELTA_IX ON cmpl_category (C_MAX_DELTA ASC);";
					db.execSQL(index_category_max_delta);
					String index_category_order = "CREATE INDEX CAT_ORDER_IX ON cmpl_category (C_ORDER ASC);";
					db.execSQL(index_category_order);
					String index_category_my_lists_link = "CREATE INDEX CAT_MY_LISTS_LINK_IX ON cmpl_category (ML_ID ASC);";
					db.execSQL(index_category_my_lists_link);
					String index_category_title = "CREATE INDEX CATEGORY_TITLE_IX ON cmpl_category (O_TITLE ASC);";
					db.execSQL(index_category_title);
					String index_category_list_link_id = "CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON cmpl_category (C_ID ASC);";
					db.execSQL(index_category_list_link_id);
					String index_category_status = "CREATE INDEX CATEGORY_STATUS_IX ON cmpl_category (O_STATUS ASC);";
					db.execSQL(index_category_status);

					String index_user_list_email_id = "CREATE INDEX USER_LIST_EMAIL_ID_IX ON cmpl_user_list (UL_EMAIL_ID ASC);";
					db.execSQL(index_user_list_email_id);
					String index_user_list_my_lists_id = "CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON cmpl_user_list (ML_ID ASC);";
					db.execSQL(index_user_list_my_lists_id);
					String index_user_list_max_delta = "CREATE INDEX USER_LIST_MAX_DELTA_IX ON cmpl_user_list (UL_MAX_DELTA ASC);";
					db.execSQL(index_user_list_max_delta);
					String index_user_list_order = "CREATE INDEX USER_LIST_ORDER_IX ON cmpl_user_list (UL_ORDER ASC);";
					db.execSQL(index_user_list_order);

					// prepopulate a few settings
					prepopulateSettingsTable(db);

					// prepopulate with the help list and the camping trip planner
					prepopulateDb(db, R.raw.help, "Help");
					prepopulateDb(db, R.raw.campingtripplanner, "Camping List");
				}
				catch (SQLException e) {
					Log.e("uc_oncreate", "Error while creating DB for the first time.", e);
				}
			}


        /**
         * Seeds six endpoint settings under the keys slu, sfu, scu, scp, ssu and tsu. The URL
         * getters read them and updateCloudSettings replaces them.
         */
        public void prepopulateSettingsTableWithCloudServerUrls(
                SQLiteDatabase database) {

            // Set login endpoint
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY", "slu");
            contentValues.put("SE_VALUE",
                    "https://sync.listapp.example/SyncServer/account/login");
            database.insert("cmpl_settings", null, contentValues);

            // Set forgot password endpoint
            ContentValues contentValues1 = new ContentValues();
            contentValues1.put("SE_KEY", "sfu");
            contentValues1
                    .put("SE_VALUE",
                            "https://sync.listapp.example/SyncServer/account/forgotPassword");
            database.insert("cmpl_settings", null, contentValues1);

            // Set create account endpoint
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("SE_KEY", "scu");
            contentValues2
                    .put("SE_VALUE",
                            "https://sync.listapp.example/SyncServer/account/createAccount");
            database.insert("cmpl_settings", null, contentValues2);

            // Set change password endpoint
            ContentValues contentValues3 = new ContentValues();
            contentValues3.put("SE_KEY", "scp");
            contentValues3
                    .put("SE_VALUE",
                            "https://sync.listapp.example/SyncServer/account/changePassword");
            database.insert("cmpl_settings", null, contentValues3);

            // Set sync endpoint
            ContentValues contentValues4 = new ContentValues();
            contentValues4.put("SE_KEY", "ssu");
            contentValues4
                    .put("SE_VALUE",
                            "https://sync.listapp.example/SyncServer/sync/sync");
            database.insert("cmpl_settings", null, contentValues4);

            // Set time endpoint
            ContentValues contentValues5 = new ContentValues();
            contentValues5.put("SE_KEY", "tsu");
            contentValues5
                    .put("SE_VALUE",
                            "http://sync.listapp.example/SyncServer/time/time");
            database.insert("cmpl_settings", null, contentValues5);

        }

        /**
         * Seeds checked behavior 3, which matches no case in getAllItemsCursorInSortedOrder and so
         * gives its default ordering without grouping by STATE.
         */
        public void prepopulateSettingsTableWithCheckedBehavior(SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY", "i_cb");
            contentValues
                    .put("SE_VALUE", 3);
            database.insert("cmpl_settings", null, contentValues);
        }

        /**
         * Seeds the beta expiry value that isAppBetaExpired compares with the current time in
         * milliseconds.
         */
        public void prepopulateSettingsTableWithBetaFlag(SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY",
                    "beta");
            contentValues.put("SE_VALUE",
                    "1416027600000");
            database.insert("cmpl_settings", null, contentValues);
        }

        /**
         * Seeds the placeholder login. getCloudSyncStatus reports 1 while the username is still
         * "TEMP".
         */
        public void prepopulateSettingsTableWithUserNamePassword(
                SQLiteDatabase database) {

            // Set user name
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY",
                    "u");
            contentValues.put("SE_VALUE",
                    "TEMP");
            database.insert("cmpl_settings", null, contentValues);

            // Set password
            ContentValues contentValues1 = new ContentValues();
            contentValues1.put("SE_KEY",
                    "p");
            contentValues1.put("SE_VALUE",
                    "TEMPPASS");
            database.insert("cmpl_settings", null, contentValues1);

        }

        /**
         * Seeds all three sort types with 2, which falls to the default branches and gives manual
         * order.
         */
        public void prepopulateSettingsTableWithSortTypes(SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY",
                    "myl_s");
            contentValues.put("SE_VALUE",
                    2);
            database.insert("cmpl_settings", null, contentValues);
            ContentValues contentValues1 = new ContentValues();
            contentValues1.put("SE_KEY",
                    "c_s");
            contentValues1.put("SE_VALUE",
                    2);
            database.insert("cmpl_settings", null, contentValues1);
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("SE_KEY",
                    "i_s");
            contentValues2.put("SE_VALUE",
                    2);
            database.insert("cmpl_settings", null, contentValues2);
        }

        /**
         * Seeds the default measurement unit index as text; getDefaultMeasurementUnitIndex reads
         * it back as an int.
         */
        public void prepopulateSettingsTableWithDefaultMeasurementUnit(
                SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY",
                    "l_mu");
            contentValues.put("SE_VALUE",
                    "13");
            database.insert("cmpl_settings", null, contentValues);
        }

        /**
         * Builds the default export directory under external storage, with a trailing slash so
         * file names can be appended directly.
         */
        public static String getDefaultExternalStorageDirectory() {
            String currentDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            return currentDir + "/solsavio/";
        }

        public void prepopulateSettingsTableWithExportLocation(SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            String defaultDir = getDefaultExternalStorageDirectory();
            contentValues.put("SE_KEY",
                    "ex_p");
            contentValues.put("SE_VALUE", defaultDir);
            database.insert("cmpl_settings", null, contentValues);
        }

        /**
         * Seeds the last-backup time one week (604800000 ms) after creation time.
         */
        public void prepopulateSettingsTableWithLastBackupTime(SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY", "l_b");
            contentValues.put("SE_VALUE", new Date().getTime()
                    + 604800000L);
            database.insert("cmpl_settings", null, contentValues);
        }

        /**
         * Seeds l_ts at -1 so the first isItTimeToCheckTime call returns true, and the interval
         * ts_i at 172800000 ms, 48 hours.
         */
        public void prepopulateSettingsTableWithTimeCheckValues(SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY",
                    "l_ts");
            contentValues.put("SE_VALUE", -1);
            database.insert("cmpl_settings", null, contentValues);

            ContentValues contentValues1 = new ContentValues();
            contentValues1.put("SE_KEY",
                    "ts_i");
            contentValues1.put("SE_VALUE",
                    172800000L);
            database.insert("cmpl_settings", null, contentValues1);
        }

        /**
         * The seeds run in a fixed order inside one try, so an exception stops the remaining ones
         * and is only logged.
         */
        public void prepopulateSettingsTable(SQLiteDatabase database) {
            try {
                prepopulateSettingsTableWithExportLocation(database);
                prepopulateSettingsTableWithLastBackupTime(database);
                prepopulateSettingsTableWithSortTypes(database);
                prepopulateSettingsTableWithDefaultMeasurementUnit(database);
                prepopulateSettingsTableWithCheckedBehavior(database);
                prepopulateSettingsTableWithBetaFlag(database);
                prepopulateSettingsTableWithUserNamePassword(database);
                prepopulateSettingsTableWithTimeCheckValues(database);
                prepopulateSettingsTableWithCloudServerUrls(database);
            } catch (Exception e) {
                Log.e("uc_oncreate",
                        "Error while creating settings table", e);
            }
        }


        /**
         * Creates an active list after the highest existing ML_ORDER (any status) plus an owner
         * share for the current username. Every field is stamped delta 1 and the counters are 1,
         * 0, 0, 0, so the new list has changes for the next upload (1 > 0). Returns the new link
         * id.
         */
        public String addNewListWithoutTransaction(String title,
                                                   SQLiteDatabase db) {

            int currMyListsOrder = getMaxMyListsOrder(db);
            currMyListsOrder++;

            // Add to MY LIST
            String myListId = GeneralUtility.getUUID();
            long currTime = GeneralUtility.getCurrentTime();
            ContentValues myListsValues = new ContentValues();
            myListsValues.put("ML_ID", myListId);
            myListsValues.put(
                    "ML_CURR_LATEST_CLIENT_DELTA", 1);
            myListsValues.put(
                    "ML_CLIENT_DELTA_SENT_SERVER", 0);
            myListsValues.put(
                    "ML_CLIENT_DELTA_SYNC_SERVER", 0);
            myListsValues.put("ML_SERVER_DELTA", 0);
            myListsValues.put("ML_MAX_DELTA", 1);
            myListsValues.put("O_TITLE", title);
            myListsValues.put("O_TITLE_DELTA", 1);
            myListsValues.put("O_TITLE_LMD",
                    currTime);
            myListsValues.put("O_STATUS",
                    1);
            myListsValues.put("O_STATUS_DELTA", 1);
            myListsValues.put("O_STATUS_LMD",
                    currTime);
            myListsValues.put("ML_ORDER",
                    currMyListsOrder);
            myListsValues.put("ML_PERMIT", 1);
            db.insert("cmpl_my_lists", null, myListsValues);

            // Add to USER LIST
            ContentValues userListValues = new ContentValues();
            userListValues.put("UL_EMAIL_ID",
                    getUsername(db));
            userListValues.put("ML_ID", myListId);
            userListValues.put("UL_MAX_DELTA", 1);
            userListValues.put("UL_ORDER",
                    currMyListsOrder);
            userListValues.put("UL_ORDER_DELTA", 1);
            userListValues.put("UL_ORDER_LMD", currTime);
            userListValues.put("UL_O_STATUS",
                    1);
            userListValues
                    .put("UL_O_STATUS_DELTA", 1);
            userListValues.put("UL_O_STATUS_LMD",
                    currTime);
            userListValues.put("UL_STATUS",
                    1);
            userListValues.put("UL_STATUS_DELTA", 1);
            userListValues.put("UL_STATUS_LMD",
                    currTime);
            userListValues.put("UL_APP_ID",
                    36);
            userListValues.put("UL_APP_ID_DELTA", 1);
            userListValues.put("UL_APP_ID_LMD",
                    currTime);
            db.insert("cmpl_user_list", null, userListValues);

            return myListId;

        }



        /**
         * Highest ML_ORDER over every list row whatever its status or permit, or 0 when the table
         * is empty or the query fails.
         */
        private int getMaxMyListsOrder(SQLiteDatabase database) {
            Cursor cursor = null;
            try {
                cursor = database.query(false,
                        "cmpl_my_lists", null, null, null, null,
                        null, "ML_ORDER DESC ", "1");
                if (cursor == null || cursor.getCount() < 1) {
                    return 0;
                }

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                }

                return cursor.getInt(cursor
                        .getColumnIndex("ML_ORDER"));

            } catch (Exception e) {
                Log.e("uc_mylists_query",
                        "Unable to query for maximum my lists order ", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return 0;
        }

        /**
         * Reads setting u with the exactly-one-row rule and returns null otherwise or on error.
         */
        private String getUsername(SQLiteDatabase database) {
            Cursor cursor = null;
            try {
                cursor = database.query(false, "cmpl_settings", null,
                        "SE_KEY = 'u'", null, null, null,
                        null, null);
                if (cursor == null || cursor.getCount() > 1
                        || cursor.getCount() < 1) {
                    return null;
                }

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                }

                return cursor.getString(cursor
                        .getColumnIndex("SE_VALUE"));

            } catch (Exception e) {
                Log.e("uc_settings_query",
                        "Unable to query for username ", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return null;
        }

        /**
         * Imports CSV rows into a new list. A row with a non-empty first cell is a category;
         * otherwise a non-empty second cell is an item with optional checked, notes, quantity,
         * amount and unit cells. A row that is neither returns false at once, and rows already
         * inserted are not removed here.
         */
        public boolean insertListFromReader(Reader newList, String listName,
                                            SQLiteDatabase db) {

            CsvReader csvReader = null;
            try {

                csvReader = new CsvReader(newList);

                // Add my list

                String listId = addNewListWithoutTransaction(listName, db);
                if (listId == null) {
                    return false;
                }

                String categoryId = null;

                String catVal;
                String itemVal;
                // Category order counts up across the file, while item order restarts at 1 after
                // each category row.
                int currCategoryOrder = 1;
                int currListItemOrder = 1;
                String[] thisLine;

                // Example: a header "Category,Item,…" is skipped, "Kitchen" becomes category 1,
                // and ",Stove,y,,2" becomes Kitchen's first item, checked, with quantity 2.
                while ((thisLine = csvReader.readNext()) != null) {

                    // Identify header line
                    if (thisLine.length > 0
                            && thisLine[0].toLowerCase().trim().equals("category")) {
                        continue;
                    }

                    catVal = null;
                    itemVal = null;
                    String checkedItem = null;
                    String notes = null;
                    String quantity = null;
                    String measurementAmount = null;
                    String measurementUnit = null;

                    if (thisLine.length > 0 && !thisLine[0].trim().equals("")) {
                        catVal = thisLine[0].trim();
                    } else {
                        if (thisLine.length > 1 && !thisLine[1].trim().equals("")) {
                            itemVal = thisLine[1].trim();

                            if (thisLine.length > 2 && !thisLine[2].trim().equals(""))
                                checkedItem = thisLine[2].trim();

                            if (thisLine.length > 3 && !thisLine[3].trim().equals(""))
                                notes = thisLine[3].trim();

                            if (thisLine.length > 4 && !thisLine[4].trim().equals(""))
                                quantity = thisLine[4].trim();

                            if (thisLine.length > 5 && !thisLine[5].trim().equals(""))
                                measurementAmount = thisLine[5].trim();

                            if (thisLine.length > 6 && !thisLine[6].trim().equals(""))
                                measurementUnit = thisLine[6].trim();

                        } else {
                            // Invalid format: neither a category nor an item
                            return false;
                        }
                    }

                    // Check for a category
                    if (catVal != null) {

                        // Each category row gets a fresh guid that the item rows after it reuse as
                        // their C_ID.
                        categoryId = GeneralUtility.getUUID();
                        long currTime = GeneralUtility.getCurrentTime();

                        ContentValues category = new ContentValues();
                        category.put("O_TITLE",
                                catVal);
                        category.put(
                                "O_TITLE_DELTA",
                                1);
                        category.put(
                                "O_TITLE_LMD",
                                currTime);
                        category.put("C_ORDER",
                                currCategoryOrder++);
                        category.put("C_ORDER_DELTA",
                                1);
                        category.put("C_ORDER_LMD",
                                currTime);
                        category.put("C_ID", categoryId);
                        category.put("ML_ID", listId);
                        category.put("ML_ID_DELTA", 1);
                        category.put("ML_ID_LMD", currTime);
                        category.put("C_MAX_DELTA", 1);
                        category.put("ML_ID_DELTA", 1);
                        category.put("ML_ID_LMD", currTime);
                        category.put(
                                "O_STATUS",
                                1);
                        category.put(
                                "O_STATUS_DELTA",
                                1);
                        category.put(
                                "O_STATUS_LMD",
                                currTime);
                        // Imported categories and items are marked "_solsavio"; rows created
                        // elsewhere in this class are marked "_guest".
                        category.put("CREATED_BY", "_solsavio");

                        db.insert("cmpl_category", null, category);

                        currListItemOrder = 1;
                        continue;
                    }

                    if (itemVal != null) {
                        String listItemId = GeneralUtility.getUUID();
                        long currTime = GeneralUtility.getCurrentTime();
                        ContentValues listItem = new ContentValues();
                        listItem.put("I_MAX_DELTA", 1);
                        listItem.put("C_ID",
                                categoryId);
                        listItem.put("C_ID_DELTA",
                                1);
                        listItem.put("C_ID_LMD",
                                currTime);
                        listItem.put("ML_ID", listId);
                        listItem.put("ML_ID_DELTA", 1);
                        listItem.put("ML_ID_LMD", currTime);
                        listItem.put("I_ID", listItemId);

                        // Only the exact lowercase "y", after trimming, marks an item checked; any
                        // other value or a blank cell imports it unchecked.
                        if (checkedItem != null && "y".equals(checkedItem)) {
                            listItem.put("STATE",
                                    1);
                        } else {
                            listItem.put("STATE",
                                    0);
                        }

                        listItem.put("STATE_DELTA", 1);
                        listItem.put("STATE_LMD",
                                currTime);
                        listItem.put("I_ORDER",
                                currListItemOrder++);
                        listItem.put("I_ORDER_DELTA", 1);
                        listItem.put("I_ORDER_LMD",
                                currTime);
                        listItem.put("O_TITLE",
                                itemVal);
                        listItem.put(
                                "O_TITLE_DELTA",
                                1);
                        listItem.put(
                                "O_TITLE_LMD",
                                currTime);
                        listItem.put("CREATED_BY",
                                "_solsavio");


                        if (GeneralUtility.isValid(notes)) {
                            listItem.put("I_NOTES", notes);
                            listItem.put("I_NOTES_DELTA", 1);
                            listItem.put("I_NOTES_LMD",
                                    currTime);
                        } else {

                            // A blank field gets delta 0 and LMD 0, older than any server value,
                            // and 0 never exceeds a since delta, so the field is neither uploaded
                            // nor able to win a merge.
                            listItem.put("I_NOTES_DELTA", 0);
                            listItem.put("I_NOTES_LMD", 0);
                        }

                        // Add quantity
                        float quantityF = GeneralUtility.getFloatValue(quantity);
                        listItem.put("I_QTY",
                                quantityF);
                        if (GeneralUtility.isValid(quantity)) {
                            listItem.put(
                                    "I_QTY_DELTA", 1);
                            listItem.put("I_QTY_LMD",
                                    currTime);

                        } else {
                            listItem.put(
                                    "I_QTY_DELTA", 0);
                            listItem.put("I_QTY_LMD",
                                    0);
                        }

                        // Add measurement if amount is specified
                        float measurementAmountF = GeneralUtility
                                .getFloatValue(measurementAmount);
                        // The amount is tested on its float value. A unit is stored only together
                        // with a valid amount, so a unit cell alone is dropped.
                        if (GeneralUtility.isValid(measurementAmountF)) {
                            listItem.put("I_MSR_A",
                                    measurementAmountF);
                            listItem.put("I_MSR_A_DELTA", 1);
                            listItem.put("I_MSR_A_LMD",
                                    currTime);
                            if (GeneralUtility.isValid(measurementUnit)) {
                                listItem.put("I_MSR_U",
                                        measurementUnit);
                                listItem.put("I_MSR_U_DELTA", 1);
                                listItem.put("I_MSR_U_LMD",
                                        currTime);

                            } else {
                                listItem.put("I_MSR_U_DELTA",
                                        0);
                                listItem.put("I_MSR_U_LMD",
                                        0);
                            }
                        } else {
                            listItem.put("I_MSR_A_DELTA", 0);
                            listItem.put("I_MSR_A_LMD",
                                    0);
                            listItem.put("I_MSR_U_DELTA", 0);
                            listItem.put("I_MSR_U_LMD",
                                    0);
                        }

                        listItem.put(
                                "I_STATUS",
                                1);
                        listItem.put(
                                "I_STATUS_DELTA",
                                1);
                        listItem.put(
                                "I_STATUS_LMD",
                                currTime);
                        db.insert("cmpl_list", null, listItem);

                        continue;
                    }

                    // If it reaches here it means, invalid data line
                    return false;
                }

                return true;

            } catch (Exception e) {
                Log.e("uc_fileio", "Error while reading the input file", e);
                return false;
            } finally {
                try {
                    if (csvReader != null)
                        csvReader.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }

        }
		
		
		// Reads a list from a raw resource and inserts it into the database
		public void prepopulateDb(SQLiteDatabase db, final int resourceToRead, final String listToUpdate) {

			InputStream inputStream;
			BufferedReader reader = null;
			inputStream = null;

			try {
				try{
					inputStream = context.getResources().openRawResource(resourceToRead);

					// The BufferedReader gets a fixed buffer size in chars and is passed on as the
					// Reader that insertListFromReader parses.
					reader = new BufferedReader(new InputStreamReader(inputStream), 1016688);
					insertListFromReader(reader, listToUpdate, db);

				} catch (Exception ioEx) {
					Log.e("uc_fileio", "Error while reading the input file", ioEx);
				}

			} finally {
				// Reader and stream are each closed separately, with close errors ignored, so one
				// failing close does not skip the other.
				if (reader != null) {try {reader.close();} catch (Exception e) {}}
				if (inputStream != null) {try {inputStream.close();} catch (Exception e) {}}
			}
		}
		
		
		/**
		 * Brings a version 4 schema to version 5. It adds sync columns whose defaults stamp
		 * existing rows with delta 1 and the upgrade time, creates the share table with a "TEMP"
		 * owner row per active list, adds indexes, seeds login, time-check and endpoint settings,
		 * and imports a fresh help list under its own name.
		 */
		public void performVersion5Changes(SQLiteDatabase db)
				throws SQLException {

			Cursor c = null;

			try {
				
				long currentTime = GeneralUtility.getCurrentTime();
				
				String tableName = "cmpl_my_lists";
				
				// Existing lists start with counter 1 against sent and synced 0, so every
				// pre-existing list has changes for its first upload.
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_CURR_LATEST_CLIENT_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_CLIENT_DELTA_SENT_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_CLIENT_DELTA_SYNC_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_SERVER_DELTA INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_MAX_DELTA INTEGER DEFAULT 1;");//present delta seq
				
				db.execSQL("ALTER TABLE "+tableName+" ADD O_TITLE_DELTA INTEGER DEFAULT 1;");//delta seq for name
				db.execSQL("ALTER TABLE "+tableName+" ADD O_TITLE_LMD INTEGER DEFAULT "+currentTime+";");//time for name
				db.execSQL("ALTER TABLE "+tableName+" ADD O_STATUS INTEGER DEFAULT 1;");//status
				db.execSQL("ALTER TABLE "+tableName+" ADD O_STATUS_DELTA INTEGER DEFAULT 1;");//delta seq for status
				db.execSQL("ALTER TABLE "+tableName+" ADD O_STATUS_LMD INTEGER DEFAULT "+currentTime+";");//time for status
				
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_PERMIT INTEGER DEFAULT 1;");

				tableName = "cmpl_category";

				db.execSQL("ALTER TABLE "+tableName+" ADD ML_ID_DELTA INTEGER DEFAULT 1;");//delta number relating to present ml link
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_ID_LMD INTEGER DEFAULT "+currentTime+";");//time for present ml link

				db.execSQL("ALTER TABLE "+tableName+" ADD C_MAX_DELTA INTEGER DEFAULT 1;");//present delta seq
				
				db.execSQL("ALTER TABLE "+tableName+" ADD O_TITLE_DELTA INTEGER DEFAULT 1;");//delta seq for name
				db.execSQL("ALTER TABLE "+tableName+" ADD O_TITLE_LMD INTEGER DEFAULT "+currentTime+";");//time for name
				db.execSQL("ALTER TABLE "+tableName+" ADD O_STATUS INTEGER DEFAULT 1;");//status
				db.execSQL("ALTER TABLE "+tableName+" ADD O_STATUS_DELTA INTEGER DEFAULT 1;");//delta seq for status
				db.execSQL("ALTER TABLE "+tableName+" ADD O_STATUS_LMD INTEGER DEFAULT "+currentTime+";");//time for status

				db.execSQL("ALTER TABLE "+tableName+" ADD C_ORDER_DELTA INTEGER DEFAULT 1;");//delta seq for order in list
				db.execSQL("ALTER TABLE "+tableName+" ADD C_ORDER_LMD INTEGER DEFAULT "+currentTime+";");//time for order in list

				tableName = "cmpl_list";

				db.execSQL("ALTER TABLE "+tableName+" ADD I_MAX_DELTA INTEGER DEFAULT 1;");//present delta seq
				db.execSQL("ALTER TABLE "+tableName+" ADD C_ID_DELTA INTEGER DEFAULT 1;");//last delta for category of item
				db.execSQL("ALTER TABLE "+tableName+" ADD C_ID_LMD INTEGER DEFAULT "+currentTime+";");//last time for category of item
				
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_ID_DELTA INTEGER DEFAULT 1;");//last delta for list link of item
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_ID_LMD INTEGER DEFAULT "+currentTime+";");//last time for list link item
				
				db.execSQL("ALTER TABLE "+tableName+" ADD O_TITLE_DELTA INTEGER DEFAULT 1;");//delta seq for name
				db.execSQL("ALTER TABLE "+tableName+" ADD O_TITLE_LMD INTEGER DEFAULT "+currentTime+";");//time for name
				
				db.execSQL("ALTER TABLE "+tableName+" ADD I_NOTES_DELTA INTEGER DEFAULT 1;");//delta seq for notes
				db.execSQL("ALTER TABLE "+tableName+" ADD I_NOTES_LMD INTEGER DEFAULT "+currentTime+";");//time for notes
				db.execSQL("ALTER TABLE "+tableName+" ADD I_ORDER_DELTA INTEGER DEFAULT 1;");//delta seq for order
				db.execSQL("ALTER TABLE "+tableName+" ADD I_ORDER_LMD INTEGER DEFAULT "+currentTime+";");//time for order
				db.execSQL("ALTER TABLE "+tableName+" ADD STATE_DELTA INTEGER DEFAULT 1;");//state delta seq
				db.execSQL("ALTER TABLE "+tableName+" ADD STATE_LMD INTEGER DEFAULT "+currentTime+";");//time for state
				db.execSQL("ALTER TABLE "+tableName+" ADD I_QTY_DELTA INTEGER DEFAULT 1;");//delta seq for qty
				db.execSQL("ALTER TABLE "+tableName+" ADD I_QTY_LMD INTEGER DEFAULT "+currentTime+";");//time for qty
				
				db.execSQL("ALTER TABLE "+tableName+" ADD I_MSR_A_DELTA INTEGER DEFAULT 1;");//delta seq for measurement amount
				db.execSQL("ALTER TABLE "+tableName+" ADD I_MSR_A_LMD INTEGER DEFAULT "+currentTime+";");//time for measurement amount
				
				db.execSQL("ALTER TABLE "+tableName+" ADD I_MSR_U_DELTA INTEGER DEFAULT 1;");//delta seq for measurement unit
				db.execSQL("ALTER TABLE "+tableName+" ADD I_MSR_U_LMD INTEGER DEFAULT "+currentTime+";");//time last for measurement unit
				
				db.execSQL("ALTER TABLE "+tableName+" ADD I_STATUS INTEGER DEFAULT 1;");//item status
				db.execSQL("ALTER TABLE "+tableName+" ADD I_STATUS_DELTA INTEGER DEFAULT 1;");//delta seq for item status
				db.execSQL("ALTER TABLE "+tableName+" ADD I_STATUS_LMD INTEGER DEFAULT "+currentTime+";");//time for item status
				
				db.execSQL("CREATE TABLE cmpl_user_list (" + BaseColumns._ID
						+ " INTEGER PRIMARY KEY autoincrement, "
						+ "UL_EMAIL_ID TEXT NOT NULL, "
						+ "ML_ID TEXT NOT NULL, "
						+ "UL_MAX_DELTA INTEGER, "
						+ "UL_ORDER INTEGER, "
						+ "UL_ORDER_DELTA INTEGER, "
						+ "UL_ORDER_LMD INTEGER, "
						+ "UL_O_STATUS INTEGER, "
						+ "UL_O_STATUS_DELTA INTEGER, "
						+ "UL_O_STATUS_LMD INTEGER, "
						+ "UL_APP_ID INTEGER, "
						+ "UL_APP_ID_DELTA INTEGER, "
						+ "UL_APP_ID_LMD INTEGER, "
						+ "UL_STATUS INTEGER, "
						+ "UL_STATUS_DELTA INTEGER, "
						+ "UL_STATUS_LMD INTEGER"
						+ ");");

				// Owner rows are written for "TEMP", the same username seeded below, so
				// amIListOwner holds for these lists until the user logs in.
				tableName = "cmpl_my_lists";//copy the matching lists into user lists, assigned to TEMP
				c = db.query(false,
						tableName,
						null, "O_STATUS = 1 and ML_PERMIT = 1", null,
						null, null, "ML_ORDER ASC ", null);
				
				if (c != null && c.getCount() > 0) {
					
					c.moveToFirst();

					String userName = "TEMP";
					for (; !c.isAfterLast(); c.moveToNext()) {
						
						String mylistsLinkId = c.getString(c.getColumnIndex("ML_ID"));
						int myListOrder = c.getInt(c.getColumnIndex("ML_ORDER"));
						
						ContentValues values = new ContentValues();
						
						values.put("UL_EMAIL_ID", userName);
						values.put("ML_ID", mylistsLinkId);
						values.put("UL_MAX_DELTA", 1);
						
						values.put("UL_ORDER", myListOrder);
						values.put("UL_ORDER_DELTA", 1);
						values.put("UL_ORDER_LMD", currentTime);
						
						values.put("UL_O_STATUS", 1);
						values.put("UL_O_STATUS_DELTA", 1);
						values.put("UL_O_STATUS_LMD", currentTime);
						
						values.put("UL_STATUS", 1);
						values.put("UL_STATUS_DELTA", 1);
						values.put("UL_STATUS_LMD", currentTime);
						
						values.put("UL_APP_ID", 36);
						values.put("UL_APP_ID_DELTA", 1);
						values.put("UL_APP_ID_LMD", currentTime);

						db.insert("cmpl_user_list", null, values);
					}
				}//if (c != null && c.getCount() > 0) {
				
				db.execSQL("CREATE INDEX MY_LISTS_MAX_DELTA_IX ON " + tableName
						+ " (ML_MAX_DELTA ASC);");// index
				db.execSQL("CREATE INDEX MY_LISTS_STATUS_IX ON " + tableName + " (O_STATUS ASC);");// index
				db.execSQL("CREATE INDEX MY_LISTS_PERMIT_IX ON " + tableName + " (ML_PERMIT ASC);");// index

				tableName = "cmpl_list";
				db.execSQL("CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON " + tableName
						+ " (I_MAX_DELTA ASC);");// index
				
				db.execSQL("CREATE INDEX LIST_ITEM_STATUS_IX ON " + tableName + " (I_STATUS ASC);");// index

				tableName = "cmpl_category";
				
				db.execSQL("CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON " + tableName
						+ " (C_ID ASC);");// index
				
				db.execSQL("CREATE INDEX CATEGORY_STATUS_IX ON " + tableName + " (O_STATUS ASC);");// index

				tableName = "cmpl_user_list";
				
				db.execSQL("CREATE INDEX USER_LIST_EMAIL_ID_IX ON " + tableName
						+ " (UL_EMAIL_ID ASC);");// index
				
				db.execSQL("CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON " + tableName
						+ " (ML_ID ASC);");// index
				
				db.execSQL("CREATE INDEX USER_LIST_MAX_DELTA_IX ON " + tableName
						+ " (UL_MAX_DELTA ASC);");// index

				db.execSQL("CREATE INDEX USER_LIST_ORDER_IX ON " + tableName
						+ " (UL_ORDER ASC);");// index

				prepopulateSettingsTableWithUserNamePassword(db);

				prepopulateSettingsTableWithTimeCheckValues(db);

				prepopulateSettingsTableWithCloudServerUrls(db);

				// The help list is imported under a separate name, so an existing "Help" list is
				// not matched or replaced.
				prepopulateDb(db, R.raw.help, "Help For Updated Version");

			} catch (SQLException e) {
				throw e;
			} finally {
				if (c != null && ! c.isClosed()) {
					c.close();
				}
			}
		}// performVersion5Changes(SQLiteDatabase db) {


		/**
		 * Brings a version 3 schema to version 4. It copies M_TITLE into O_TITLE and blanks
		 * M_TITLE, adds title indexes, adds ML_ORDER numbered by title, adds notes, quantity and
		 * measurement columns, and seeds sort types, default unit, checked behavior and beta
		 * settings.
		 */
		public void performVersion4Changes(SQLiteDatabase db) throws SQLException{

			Cursor c = null;

			try {

				String tableName = "cmpl_list";//move modified titles to original titles
				String oTitleColName = "O_TITLE";
				String mTitleColName = "M_TITLE";
				// / identify the titles with
				// titles that need to be updated
				c = db.query(false, tableName, null, mTitleColName
						+ " IS NOT NULL", null, null, null, null,
						null);

				if (c != null && c.getCount() > 0) {

				 c.moveToFirst();

				 String itemModifiedTitle;

				 long mId;
				 while (!c.isAfterLast()) {
					itemModifiedTitle = c.getString(c
							.getColumnIndex(mTitleColName));
					mId = c.getLong(c.getColumnIndex("_id"));

					ContentValues values = new ContentValues();
					values.put(oTitleColName, itemModifiedTitle);
					// M_TITLE is blanked rather than nulled, so the row still matches IS NOT NULL
					// if the query is run again.
					values.put(mTitleColName, "");

					db
							.update(tableName, values, "_id = " + mId, null);

				  c.moveToNext();
				 }
				 c.close();
				} else if (c != null) {
				 c.close();
				}

				tableName = "cmpl_category";

				// / identify the categories
				// with names that need to be updated
				c = db.query(false, tableName, null, mTitleColName
						+ " IS NOT NULL", null, null, null, null,
						null);

				if (c != null && c.getCount() > 0) {

				 c.moveToFirst();

				 String modifiedName;

				 long mId;
				 while (!c.isAfterLast()) {
					modifiedName = c.getString(c.getColumnIndex(mTitleColName));
					mId = c.getLong(c.getColumnIndex("_id"));

					ContentValues values = new ContentValues();
					values.put(oTitleColName, modifiedName);
					values.put(mTitleColName, "");

					db
							.update(tableName, values, "_id = " + mId, null);

				  c.moveToNext();
				 }
				 c.close();
				} else if (c != null) {
				 c.close();
				}

				tableName = "cmpl_list";

				db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON "
					+ tableName + " (" + oTitleColName + " ASC);");// index

				tableName = "cmpl_category";

				db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON "
						+ tableName + " (" + oTitleColName + " ASC);");// index


				tableName = "cmpl_my_lists";

				// Lists get a new ML_ORDER column here, filled below from the alphabetical order
				// of their titles.
				db.execSQL("ALTER TABLE " + tableName + " ADD ML_ORDER INTEGER;");

				db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON "
						+ tableName + " (ML_ORDER ASC);");// index

				//set the sequence number according to the title for the lists

				c = db.query(false,
						tableName,
						null, null, null,
						null, null, oTitleColName+" ASC ", null);

				if (c != null && c.getCount() > 0) {

					// Positioning before the first row lets moveToNext both advance and report
					// whether a row exists.
					c.moveToPosition(-1);

					long mId;

					Map<Long, Integer> updatedOrderMap = new HashMap<Long, Integer>();

					// Example: titles "Beach", "Alpine", "Camp" sorted ascending get orders Alpine
					// 1, Beach 2, Camp 3.
					int currOrder = 1;

					while (c.moveToNext()) {

						mId = c.getLong(c.getColumnIndex("_id"));

						updatedOrderMap.put(mId, currOrder);
						++currOrder;
					}// while(c.moveToNext()){

					// Ids and orders are collected into a map and the cursor closed before any row
					// is updated.
					c.close();

					Set<Long> mIds = updatedOrderMap.keySet();

					for(long id:mIds){

						ContentValues values = new ContentValues();
						values.put("ML_ORDER", updatedOrderMap.get(id));

						// update the record
						db.update(tableName, values, "_id = " + id, null);

					}
				}

				prepopulateSettingsTableWithSortTypes(db);

				tableName = "cmpl_list";

				db.execSQL("ALTER TABLE " + tableName
						+ " ADD I_NOTES TEXT;");

				db.execSQL("ALTER TABLE " + tableName
						+ " ADD I_QTY REAL DEFAULT -1999999.0;");

				db.execSQL("ALTER TABLE " + tableName
						+ " ADD I_MSR_A REAL DEFAULT -1999999.0;");

				db.execSQL("ALTER TABLE " + tableName
						+ " ADD I_MSR_U TEXT;");

				db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON "
						+ tableName + " (I_NOTES ASC);");// index

				prepopulateSettingsTableWithDefaultMeasurementUnit(db);

				prepopulateSettingsTableWithCheckedBehavior(db);

				prepopulateSettingsTableWithBetaFlag(db);

			} catch (SQLException e) {
				throw e;
			} finally {
				// The cursors of the earlier queries are closed where they are read. This closes
				// the last one, or the one open when a step threw.
				if (c != null && ! c.isClosed()) {
					c.close();
				}
			}
		}// performVersion4Changes(SQLiteDatabase db){

		/**
		 * Handles only upgrades to version 5 from versions 2, 3 and 4, each in one transaction
		 * that rethrows SQLException after logging. Any other version pair leaves the database
		 * untouched.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

			// From version 2: creates the copy/move, settings and list tables, adds ML_ID to
			// categories and items, gathers all of them into one new list, deletes some rows by
			// their old state values, then applies the version 4 and 5 steps in turn.
			if(oldVersion == 2 && newVersion == 5){

				Cursor c = null;

				db.beginTransaction();

				try{

					String tableName = "cmpl_copmov";
					String typeCol = "CM_TY";
					String typeIdCol = "CM_TY_ID";
					String typeNameCol = "CM_TY_NAME";
					String copyOrMoveCol = "CM_CP_MV";

					db.execSQL("CREATE TABLE "+tableName+" ("
							+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement, "
							+ typeCol + " INTEGER, "
							+ typeIdCol + " INTEGER, "
							+ typeNameCol + " TEXT, "
							+ copyOrMoveCol + " INTEGER);");

					tableName = "cmpl_settings";
					String keyCol = "SE_KEY";
					String valueCol = "SE_VALUE";

					db.execSQL("CREATE TABLE "+tableName+" ("
							+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement, "
							+ keyCol + " TEXT NOT NULL, "
							+ valueCol + " TEXT NOT NULL"
							+ ");");

					tableName = "cmpl_my_lists";
					String titleColName = "O_TITLE";
					String idColName = "ML_ID";

					db.execSQL("CREATE TABLE "+tableName+" ("
							+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement, "
							+ titleColName + " TEXT NOT NULL, "
							+ idColName + " TEXT NOT NULL"
							+ ");");

					tableName = "cmpl_category";
					idColName = "ML_ID";
					String defaultIdValue = "defaultLink";

					// Existing categories and items get the placeholder link "defaultLink" so the
					// NOT NULL column can be added, and they are re-pointed at the real list a few
					// steps later.
					db.execSQL("ALTER TABLE "+tableName+" ADD "+idColName+" TEXT NOT NULL DEFAULT '"+defaultIdValue+"';");

					tableName = "cmpl_list";

					db.execSQL("ALTER TABLE "+tableName+" ADD "+idColName+" TEXT NOT NULL DEFAULT '"+defaultIdValue+"';");

					// create indexes :
					tableName = "cmpl_settings";

					db.execSQL("CREATE INDEX SETTINGS_KEY_IX ON "+tableName+" ("+keyCol+" ASC);");// index

					tableName = "cmpl_my_lists";

					db.execSQL("CREATE INDEX MY_LISTS_TITLE_IX ON "+tableName+" ("+titleColName+" ASC);");// index

					db.execSQL("CREATE INDEX MY_LISTS_LINK_IX ON "+tableName+" ("+idColName+" ASC);");// index

					tableName = "cmpl_list";
					idColName = "ML_ID";

					db.execSQL("CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON "+tableName+" ("+idColName+" ASC);");// index

					tableName = "cmpl_category";

					db.execSQL("CREATE INDEX CAT_MY_LISTS_LINK_IX ON "+tableName+" ("+idColName+" ASC);");// index

					prepopulateSettingsTableWithExportLocation(db);

					prepopulateSettingsTableWithLastBackupTime(db);

					tableName = "cmpl_category";
					String categoryID = "C_ID";
					// A category row whose C_ID equals 0.0 supplies the title of the new list, and
					// that row is then deleted; without one the title stays "Camping List".
					c = db.query(false, tableName,
							null, categoryID+" = 0.0", null, null,
							null, null, null);

					String listTitle = "Camping List";
					
					if (c != null && c.getCount() > 0) {
							
						c.moveToFirst();

						listTitle = c.getString(c.getColumnIndex("O_TITLE"));

						db.delete(tableName, categoryID+" = 0.0",null);
						
					}//if (c != null && c.getCount() > 0) {
					
					// The new list's link id is the current time in milliseconds, a dot, and a
					// random integer from 0 to 99.
					String mylistsLinkId = System.currentTimeMillis()+"."+((int) (Math.random()*100));

					ContentValues mylistsValues = new ContentValues();
					mylistsValues.put("ML_ID", mylistsLinkId);
					mylistsValues.put("O_TITLE", listTitle);

					db.insert("cmpl_my_lists", null,
							mylistsValues);

					ContentValues values = new ContentValues();
					values.put("ML_ID", mylistsLinkId);

					// assign all items to the new list
					db.update("cmpl_list", values, null, null);

					values = new ContentValues();
					values.put("ML_ID", mylistsLinkId);

					// assign all categories to the new list
					db.update("cmpl_category", values, null,
							null);

					db.delete("cmpl_list", "STATE = 2", null);

					db.delete("cmpl_category", "STATE = 1", null);

					// The version 4 step runs before version 5 because version 5 reads ML_ORDER,
					// which version 4 adds.
					performVersion4Changes(db);
					
					performVersion5Changes(db);
					
					db.setTransactionSuccessful();

				} catch (SQLException e) {
					Log.e("uc_onupdate", "Error while updating DB from version ="+oldVersion+" to version ="+newVersion, e);
					throw e;
				} finally {
					if (c != null && ! c.isClosed()) {
						c.close();
					}
					db.endTransaction();
				}
			}//if(oldVersion == 2 && newVersion == 5){
			else if(oldVersion == 3 && newVersion == 5){//upgrading from 3 to 5
				
				// From version 3 only the version 4 and version 5 steps are needed, run in order
				// within one transaction.
				db.beginTransaction();

				try {
					
					performVersion4Changes(db);
					
					performVersion5Changes(db);
					
					db.setTransactionSuccessful();
					
				} catch (SQLException e) {
					Log.e("uc_onupdate", "Error while updating DB from version ="+oldVersion+" to version ="+newVersion, e);
					throw e;
				} finally {
					db.endTransaction();
				}//try {
			}
			else if(oldVersion == 4 && newVersion == 5){
				
				// From version 4 only the version 5 step is needed. A failure rolls it back and
				// rethrows.
				db.beginTransaction();

				try {

					performVersion5Changes(db);

					db.setTransactionSuccessful();

				} catch (SQLException e) {
					Log.e("uc_onupdate", "Error while updating DB from version ="+oldVersion+" to version ="+newVersion, e);
					throw e;
				} finally {
					db.endTransaction();
				}//try {
				
			}
		}//public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

	}//private static class DBOpenHelper extends SQLiteOpenHelper {

}//public class DBHelper {
