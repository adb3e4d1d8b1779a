package com.solsavio.campinglistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.campinglistfrgoog.model.Category;
import com.solsavio.campinglistfrgoog.model.FileRow;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.MyList;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton over one writable database. Every list, category and item change here stamps its rows
 * with a per-list client delta and then stores that delta as the list's latest.
 */
public class DBHelper {

    private static DBHelper dbHelper;
    private SQLiteDatabase db;
	private final DBOpenHelper dbOpenHelper;
    private Context ctx;

    /**
     * Only the first caller's context is kept; later calls return the same instance whatever
     * context they pass. After cleanup() the next call builds a new instance and reopens the
     * database.
     */
    public static DBHelper getDBHelper(Context context) {
        if (dbHelper == null)
            dbHelper = new DBHelper(context);
        return dbHelper;
    }

    /**
     * The copy-move table is emptied before close(), because close() sets db to null and the
     * delete needs an open database.
     */
    public static void cleanup() {
        if (dbHelper != null) {
            dbHelper.clearCopyMoveTable();
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Errors are logged and dropped so cleanup() can still close the database.
     */
    public void clearCopyMoveTable() {
        try {
            clearCopyMoveTableWithException();
        } catch (Exception e) {
            Log.e("uc_cop_mov", "Exception while trying to delete entries in copy move table", e);
        }
    }

    /**
     * Lets errors reach the caller, so a paste fails as a whole and its transaction rolls back
     * instead of committing with the copy-move entries still present.
     */
    public void clearCopyMoveTableWithException() {
        db.delete("cmpl_copmov", null, null);
    }

    private DBHelper(Context context) {
        dbOpenHelper = new DBOpenHelper(context, "j_cmpl_checklist", null, 5);
        establishDb();
        ctx = context;
    }

    private void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Opens the database only when it is not already open, so repeated calls reuse the same
     * handle.
     */
    public void establishDb() {
        if (db == null) {
            db = dbOpenHelper.getWritableDatabase();
        }
    }

    /**
     * Copies every category and item of one list into another in a single transaction. Returns
     * false when either list is missing or any step throws. Those early returns skip
     * setTransactionSuccessful, so endTransaction rolls everything back.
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
            // All rows written by this paste share one delta, one past the destination's latest.
            // For example, a latest of 41 stamps the new rows 42, and 42 is then stored as the
            // latest.
            long currentClientDelta = getCurrentLatestClientDelta(toMyListsLinkId);
            currentClientDelta += 1;
            // Rows arrive in order, so each item goes under the most recently created category.
            // Items that come before any category row get a null category link.
            String newCategoryLinkId = null;

            List<FileRow> fileRows = getAllCategoriesAndItems(fromMyListsLinkId);

            for (FileRow fileRow : fileRows) {
                String category = fileRow.getCategory();
                if (category != null) {
                    newCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toMyListsLinkId, category, currentClientDelta);
                }
                String item = fileRow.getItem();
                if (GeneralUtility.isValid(item)) {
                    addNewItemWithExceptionWithoutTransaction(item, newCategoryLinkId, toMyListsLinkId, fileRow.getNotes(), fileRow.getQuantity(),
                            fileRow.getMeasurementAmount(), fileRow.getMeasurementUnit(), currentClientDelta);
                }
            }
            // 2 = move: the source list is removed after copying
            if (copyOrMove == 2) {
                // The source list gets its own delta from its own latest, separate from the
                // destination's.
                long fromClientDelta = getCurrentLatestClientDelta(fromMyListsLinkId);
                fromClientDelta += 1;
                deleteListWithoutTransaction(fromMyListsLinkId, fromClientDelta);
                updateCurrentLatestClientDeltaWithoutTransaction(fromMyListsLinkId, fromClientDelta);
            }
            clearCopyMoveTableWithException();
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
     * Copies the items of one category into an existing category. Nothing is created at category
     * level. Returns false and rolls back on a missing category, a null item list or an error.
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
            long currentClientDelta = getCurrentLatestClientDelta(toCategoryMyListsLinkId);
            currentClientDelta += 1;
            List<ItemList> items = getAllItems(fromCategoryListLinkId);
            // getAllItems returns null only when no cursor was produced. An empty category gives
            // an empty list and still succeeds.
            if (items == null)
                return false;
            for (ItemList item : items) {
                String itemTitle = item.getTitle();
                // Items with a null title are skipped, not copied.
                if (itemTitle != null) {
                    addNewItemWithExceptionWithoutTransaction(itemTitle, toCategoryListLinkId, toCategoryMyListsLinkId,
                            item.getNotes(), item.getQuantity(), item.getMeasurementAmount(),
                            item.getMeasurementUnit(), currentClientDelta);
                }
            }
            // The destination delta is stored before the source delta is read. If both categories
            // are in the same list, the deletion is therefore stamped one past the inserted items.
            updateCurrentLatestClientDeltaWithoutTransaction(toCategoryMyListsLinkId,
                    currentClientDelta);
            // 2 = move: the source category is removed after copying
            if (copyOrMove == 2) {
                currentClientDelta = getCurrentLatestClientDelta(fromCategoryMyListsLinkId);
                currentClientDelta += 1;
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
     * Copies one item into a category. An item with a null title adds nothing, but the delta is
     * still stored and a move still removes the source.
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
            long currentClientDelta = getCurrentLatestClientDelta(toCategoryMyListsLinkId);
            currentClientDelta += 1;
            String itemTitle = fromItem.getTitle();
            if (itemTitle != null) {
                addNewItemWithExceptionWithoutTransaction(itemTitle, toCategoryLinkId, toCategoryMyListsLinkId,
                        fromItem.getNotes(), fromItem.getQuantity(), fromItem.getMeasurementAmount(),
                        fromItem.getMeasurementUnit(), currentClientDelta);
            }
            updateCurrentLatestClientDeltaWithoutTransaction(toCategoryMyListsLinkId,
                    currentClientDelta);
            // 2 = move: the source item is removed after copying
            if (copyOrMove == 2) {
                currentClientDelta = getCurrentLatestClientDelta(fromItem.getMyListsLinkId());
                currentClientDelta += 1;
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
     * Recreates the source category, with its title, as a new category in the target list. Its
     * items are then copied under the new category's link id.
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
            String newCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toMyListsLinkId, fromCategoryTitle, currentClientDelta);
            List<ItemList> items = getAllItems(fromCategoryListLinkId);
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
            updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId,
                    currentClientDelta);
            // 2 = move: the source category is removed after copying
            if (copyOrMove == 2) {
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
     * id is used only in the log message; the category is looked up by listLinkId. If no category
     * matches, the dereference throws, is logged, and the transaction rolls back.
     */
    public void deleteCategory(Long id, String listLinkId) {
        db.beginTransaction();
        try {
            Category category = getCategory(listLinkId);
            long currentClientDelta = getCurrentLatestClientDelta(category.getMyListsLinkId());
            currentClientDelta += 1;
            deleteCategoryWithoutTransaction(listLinkId, currentClientDelta);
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
     * The result is null when no cursor was produced and empty when the cursor has no rows. If
     * reading fails partway, it holds only the rows read before the error.
     */
    public List<ItemList> getAllItems(String categoryId) {
        Cursor cursor = getAllItemsCursorInSortedOrder(categoryId, 3);
        List<ItemList> items = null;
        try {
            if (cursor != null) {
                items = new ArrayList<>();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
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
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * The delta is stored only when at least one row changed. Deleting an already deleted or
     * unknown list leaves the latest delta untouched.
     */
    public void deleteListWithListName(String listName) {
        db.beginTransaction();
        try {
            String myListsLinkId = getMyListsLinkId(listName);
            if (myListsLinkId != null) {
                long currentClientDelta = getCurrentLatestClientDelta(myListsLinkId);
                currentClientDelta += 1;
                int numberOfDeletedItems;
                numberOfDeletedItems = deleteListWithoutTransaction(myListsLinkId, currentClientDelta);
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
     * This is a status change from 1 to 2, not a row removal. Only rows still at status 1 match,
     * so a second call returns 0. A null id makes the clause compare with null, which matches no
     * row.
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
     * Unlike the status-based deletes, this removes rows for good. It targets every list where
     * this user's share row has status 2. Link ids are collected first and the deletes run after
     * the whole cursor is read.
     */
    public int purgeNotSharedLists() {
        String myEmailId = getUsername();
        Cursor cursor = null;
        int numberOfDeletedItems = 0;
        List<String> deletedMyListsLinkIds = new ArrayList<>();
        db.beginTransaction();
        try {
            cursor = db.query(false, "cmpl_user_list", null, "UL_EMAIL_ID = ? and UL_STATUS = 2",
                    new String[]{String.valueOf(myEmailId)}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    int index = cursor.getColumnIndex("ML_ID");
                    String myListsLinkId = cursor.getString(index);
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
            db.endTransaction();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return numberOfDeletedItems;
    }

    /**
     * Real DELETEs across items, categories, the list and its share rows. The return value is the
     * sum of rows removed from all four tables.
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
     * Marks the share row with status 2 and stamps it with the given delta rather than removing
     * it.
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
     * Only ML_PERMIT is changed; no delta or timestamp is written here.
     */
    public int deletePermitStatusInMyListsWithoutTransaction(String myListsLinkId) {
        ContentValues values = new ContentValues();
        values.put("ML_PERMIT", 2);
        String whereClause = "ML_ID = ?";
        return db.update("cmpl_my_lists", values, whereClause,
                new String[]{String.valueOf(myListsLinkId)});
    }

    /**
     * Items are marked first, then the category row. Both use the same delta and timestamp, and
     * only rows still at status 1 are touched. The count covers both tables.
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
     * Marks items, categories and the list row in that order, all with one delta and timestamp. A
     * zero result means nothing under this link id was still at status 1.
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
     * A row id with no matching list, or a list without a link id, commits an empty transaction
     * and changes nothing.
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
                int numberOfDeletedItems;
                numberOfDeletedItems = deleteListWithoutTransaction(myListsLinkId, currentClientDelta);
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
     * Swaps this list's order with the previous list's order. For example, a list at 3 whose
     * previous list is at 2 ends at 2, the other at 3, and 2 is returned. Returns -1 when the list
     * is already at order 1 or below, when there is no previous list, or on an error.
     */
    public int moveUpMyList(Long myListsId) {
        db.beginTransaction();
        int newOrderPosition = -1;
        try {
            MyList myList = getMyList(myListsId);
            int currentOrderPosition = myList.getOrder();
            if (currentOrderPosition <= 1)
                return -1;
            MyList previousMyList = getPreviousMyList(currentOrderPosition);
            if (previousMyList == null)
                return -1;
            // The two lists are separate, so each gets a delta from its own latest, and each is
            // stored only if its row changed.
            long currentClientDelta = getCurrentLatestClientDelta(myList.getMyListsLinkId());
            currentClientDelta += 1;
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
            // Returning here still runs the finally block, which commits because
            // setTransactionSuccessful was already called.
            return previousMyList.getOrder();
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Exception while trying to update order of MY LIST with id = " + myListsId, e);
        }
        finally {
            db.endTransaction();
        }
        return newOrderPosition;
    }
}
