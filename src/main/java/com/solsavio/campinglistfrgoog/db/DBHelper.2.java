package com.solsavio.campinglistfrgoog.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.campinglistfrgoog.model.Category;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.MyList;

/**
 * Queries and updates the list, category and settings tables through db. Move and delete methods
 * that change several rows open their own transaction. The WithoutTransaction methods rely on one
 * the caller has already opened.
 */
public class DBHelper {

    private SQLiteDatabase db;

    /**
     * Swaps the category with the nearest visible one above it in the same list. Returns the order
     * it moved to, or -1 when it is already at the top, has no visible predecessor, or the update
     * throws. The two edits and the delta bump share one transaction, so a failure part way leaves
     * both orders as they were.
     */
    public int moveUpCategory(Long categoryId) {
        int prevCatPosition = -1;
        db.beginTransaction();
        try {
            Category category = getCategory(categoryId);
            int currentOrder = category.getOrder();
            // Order 1 is treated as the top and no query is made. Returning here skips
            // setTransactionSuccessful, so endTransaction commits nothing.
            if (currentOrder <= 1) {
                return prevCatPosition;
            }
            // The neighbour is the highest C_ORDER below this one among O_STATUS = 1 rows, so gaps
            // and other statuses are stepped over. For orders 2, 3 (status 0) and 5, the row at 5
            // takes 2 and the row at 2 takes 5.
            Category prevCategory = getPreviousCategory(category.getMyListsLinkId(), currentOrder);
            if (prevCategory == null) {
                return prevCatPosition;
            }
            // Both swapped rows are stamped with the same new delta, one past the list's current
            // latest. With a current latest of 41, both rows get 42.
            long newCurrentLatestClientDeltaForCategory = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;
            int rowsAffected = editCategoryOrderWithoutTransaction(category.getId(),
                    prevCategory.getOrder(), newCurrentLatestClientDeltaForCategory) + editCategoryOrderWithoutTransaction(prevCategory.getId(),
                    currentOrder, newCurrentLatestClientDeltaForCategory);
            // rowsAffected is the sum of both edits, so it is 0 to 2. The list's latest delta is
            // advanced only when at least one row actually changed, so a swap that changes nothing
            // does not use up a delta.
            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), newCurrentLatestClientDeltaForCategory);
            }
            db.setTransactionSuccessful();
            // prevCategory was read before the edits, so this is its old order, which now belongs
            // to the moved category.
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
     * Mirror of moveUpCategory with no return value. There is no order check because a missing
     * successor already ends the move.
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

    private MyList getPreviousMyList(int currentOrder) {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_my_lists", null,
                    "ML_ORDER < '" + currentOrder + "' and O_STATUS = 1 and ML_PERMIT = 1", null, null, null,
                    "ML_ORDER DESC ", "1");
            // With a limit of 1 the count is 0 or 1. This therefore returns null only when no list
            // with O_STATUS = 1 and ML_PERMIT = 1 has a lower order.
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }
            if (c != null && c.getCount() > 0) {
                // A fresh cursor sits before the first row and has to be positioned before
                // extraction.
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
     * Reads the row the cursor is currently on, so the caller must have moved it there. If the
     * query lacks one of these columns, getColumnIndex returns -1 and the getter throws; the
     * callers catch this and return null.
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
     * Mirror of getPreviousMyList, taking the lowest ML_ORDER above currentOrder.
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
     * Mirror of getPreviousCategory, taking the lowest C_ORDER above currentOrder within the same
     * list.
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
        int cloudSyncStatus;
        String username = getUsername();
        // The comparison ignores case, so any casing of TEMP counts as the temporary user.
        if (username.equalsIgnoreCase("TEMP")) {
            cloudSyncStatus = 1;
        } else {
            cloudSyncStatus = 2;
        }
        return cloudSyncStatus;
    }

    public int getMyListsSortType() {
        return getSortType("myl_s");
    }

    public int getCategorySortType() {
        return getSortType("c_s");
    }

    public int getItemSortType() {
        return getSortType("i_s");
    }

    /**
     * Same lookup as getSortType for the fixed key l_mu. -1 means the value is unset, duplicated
     * or unreadable.
     */
    public int getDefaultMeasurementUnitIndex() {
        Cursor c = null;
        try {
            c = db.query(false, "cmpl_settings", null, "SE_KEY = 'l_mu'", null,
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
     * Returns the SE_VALUE stored under the given key as an int. It returns -1 when the key is
     * absent, stored more than once, or the query fails. Callers cannot tell these cases apart
     * from a stored -1.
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
     * Same lookup for the key i_cb, with the same -1 fallback.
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
     * Returns null when the setting is absent, duplicated or unreadable. getLastBackupTime follows
     * the same rule for its key.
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
        // Returns the order the item moved to, or -1 when it is at the top or has no visible
        // predecessor. The edit counts are discarded, so the caller must advance the list's latest
        // delta itself, using the same value it passed in.
        int prevItemPosition = -1;
        ItemList item = getItem(id);
        int currentOrder = item.getOrder();
        // Order 1 is the top, so no neighbour is looked up and -1 is returned.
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
     * Neighbours are searched within the item's category (C_ID), but the delta counter belongs to
     * the item's list (ML_ID). Every move in any category of a list therefore advances the same
     * counter.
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
     * Only items with I_STATUS = 1 in the same category are candidates. Items with any other
     * status keep their order and are jumped over.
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
     * Same contract as extractCategoryFromCursor: the cursor must already be on a row of
     * cmpl_list, and every column read here has to be in the query.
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
     * The item is stamped with the list's next delta, and the list counter is advanced only if a
     * row was affected. An exception rolls back both.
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
     * With a null list id nothing is deleted, yet the empty transaction is still marked
     * successful.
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
     * Unlike deleteUserShare, this also clears the permit status on the list when a share row was
     * removed. That runs in the same transaction as the delta bump, so both commit or roll back
     * together.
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

}
