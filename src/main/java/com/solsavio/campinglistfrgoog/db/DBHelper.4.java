package com.solsavio.campinglistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.campinglistfrgoog.model.Category;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.MyList;
import com.solsavio.campinglistfrgoog.model.UserList;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {
    private SQLiteDatabase db;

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

        Cursor c = null;
        boolean isTransactionFailed = false;
        String[] selectionArgs = new String[]{String.valueOf(categoryLinkId)};
        try {
            // Sort type 0 is title ascending and 1 is title descending. Any other value falls to
            // the manual I_ORDER branch, so an unknown stored sort type still returns rows.
            int sortType = getItemSortType();
            int checkedBehavior;
            // Only -1 means "use the stored setting". Any other value, including out-of-range
            // ones, is used as given and lands in a default branch below.
            if (checkedOptionOverride == -1)
                checkedBehavior = getCheckedBehavior();
            else
                checkedBehavior = checkedOptionOverride;
            switch (sortType) {
                // Alphabetical, ascending
                case 0:
                    // Checked behavior 0 filters to STATE = 0 rows. 1 orders by STATE ascending
                    // and 2 by STATE descending before the title. Any other value ignores STATE
                    // and keeps every row.
                    switch (checkedBehavior) {
                        // Checked items are left out
                        case 0:
                            // COLLATE NOCASE makes "apple" sort before "Banana". With plain binary
                            // order every upper-case title would come first.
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
                            // Manual order ignores the title entirely, so rows with equal I_ORDER
                            // come back in no defined relative order.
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
            isTransactionFailed = true;
        } finally {
            // A cursor is closed only on failure. On success it is handed to the caller still
            // open.
            if (isTransactionFailed) {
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

        Cursor c = null;
        MyList myList = null;

        try {
            // The id is concatenated into the clause rather than bound as an argument. This works
            // because a Long only prints digits or "null".
            c = db.query(false, "cmpl_my_lists", null, "_id = " + id,
                    null, null, null, null, null);

            if (c == null) {
                return null;
            }

            // The lookup must find exactly one row. Duplicates are treated the same as a missing
            // row instead of picking one.
            if (c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }

            if (c.getCount() > 0) {
                c.moveToFirst();
            }

            // The extractor reads the current row, so the cursor must already be on the first row
            // here.
            myList = extractMyListFromCursor(c);

        } catch (Exception ex) {
            Log.e("uc_mylists_query", "Unable to query for mylist id " + id, ex);
        } finally {
            // This runs even after the early returns inside try, so every path closes the cursor.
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

        Cursor c = null;
        UserList UserList = null;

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

            UserList = extractUserListFromCursor(c);

        } catch (Exception ex) {
            Log.e("uc_ulist_query", "Unable to query for userlist for email id =" + emailId, ex);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        }

        return UserList;
    }




    /**
     * This method gets the lists in their sorted order.
     *
     * @return List containing all the Lists
     */
    public List<MyList> getAllLists() {

        Cursor c = null;
        List<MyList> MyLists = new ArrayList<>();

        try {
            // The order of the returned list is the order of the sorted cursor.
            c = getAllListsCursorInSortedOrder();

            if (c == null) {
                return MyLists;
            }

            if (c.getCount() < 1) {
                return MyLists;
            }

            if (c.getCount() > 0) {

                // If extraction throws partway through, the exception is logged and the rows read
                // so far are still returned.
                boolean hasdata = c.moveToFirst();
                while (hasdata) {
                    MyList myList = extractMyListFromCursor(c);
                    MyLists.add(myList);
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
        return MyLists;
    }




    /**
     * This method gets the lists that are to be used in a sync.
     *
     * @return List containing all the Lists
     */
    public List<MyList> getAllListsForSync() {

        Cursor c = null;
        List<MyList> MyLists = new ArrayList<>();

        try {
            c = getAllListsCursorForSync();

            if (c == null) {
                return MyLists;
            }

            if (c.getCount() < 1) {
                return MyLists;
            }

            if (c.getCount() > 0) {

                boolean hasdata = c.moveToFirst();
                while (hasdata) {
                    MyList myList = extractMyListFromCursor(c);
                    MyLists.add(myList);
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
        return MyLists;
    }


    /**
     * This method gets the categories of a list that are to be used in a sync
     * since the given delta.
     *
     * @return List containing all the categories
     */
    public List<Category> getAllCategoriesForSync(long sinceDelta, String myListsLinkId) {

        Cursor c = null;
        List<Category> Categories = new ArrayList<>();

        try {
            c = getAllCategoriesCursorForSync(sinceDelta, myListsLinkId);

            if (c == null) {
                return Categories;
            }

            if (c.getCount() < 1) {
                return Categories;
            }

            if (c.getCount() > 0) {

                boolean hasdata = c.moveToFirst();
                while (hasdata) {
                    Category category = extractCategoryFromCursor(c);
                    Categories.add(category);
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

        return Categories;

    }




    /**
     * This method gets the items of a list that are to be used in a sync
     * since the given delta.
     *
     * @return List containing all the items
     */
    public List<ItemList> getAllItemsForSync(long sinceDelta, String myListsLinkId) {

        Cursor c = null;
        List<ItemList> Items = new ArrayList<>();

        try {
            c = getAllItemsCursorForSync(sinceDelta, myListsLinkId);

            if (c == null) {
                return Items;
            }

            if (c.getCount() < 1) {
                return Items;
            }

            if (c.getCount() > 0) {

                boolean hasdata = c.moveToFirst();
                while (hasdata) {
                    ItemList item = extractListItemFromCursor(c);
                    Items.add(item);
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

        return Items;
    }

    /**
     * A list counts as shared when more than one undeleted user list refers to it.
     */
    public boolean isListShared(String myListsLinkId){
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

        Cursor c = null;
        List<UserList> UserLists = new ArrayList<>();

        try {
            c = getAllUndeletedUserListsCursorForSync(myListsLinkId);

            if (c == null) {
                return UserLists;
            }

            if (c.getCount() < 1) {
                return UserLists;
            }

            if (c.getCount() > 0) {

                boolean hasdata = c.moveToFirst();
                while (hasdata) {
                    UserList UserList = extractUserListFromCursor(c);
                    UserLists.add(UserList);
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
        return UserLists;
    }


    /**
     * This method gets the user lists of a list that are to be used in a sync
     * since the given delta.
     *
     * @return List containing all the usersLists
     */
    public List<UserList> getAllUserListsForSync(long sinceDelta, String myListsLinkId) {

        Cursor c = null;
        List<UserList> UserLists = new ArrayList<>();

        try {
            c = getAllUserListsCursorForSync(sinceDelta, myListsLinkId);

            if (c == null) {
                return UserLists;
            }

            if (c.getCount() < 1) {
                return UserLists;
            }

            if (c.getCount() > 0) {

                boolean hasdata = c.moveToFirst();
                while (hasdata) {
                    UserList UserList = extractUserListFromCursor(c);
                    UserLists.add(UserList);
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
        return UserLists;
    }



    /**
     * This method extracts the list object from the current row of the resultset
     * based on the database structure.
     *
     * @param c Cursor containing the resultset from the which the list object is to be extracted
     * @return list object extracted from the result set passed in
     */
    private static MyList extractMyListFromCursor(Cursor c) {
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

        // The total adds rows from both tables. A list row plus the current user's row gives 2,
        // and 1 means only one side matched.
        int totalRowsAffected = 0;
        ContentValues values = new ContentValues();

        // Edit the order
        values.put("ML_ORDER", newOrder);
        // Only the order value changes on the list row; no delta or LMD is stamped there. Sync
        // tracking for the order change lives on the user list row.
        int rowsAffected = db.update("cmpl_my_lists", values,
                "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
        totalRowsAffected = totalRowsAffected + rowsAffected;

        // Edit the order, delta and LMD of the current user's user list
        String email = getUsername();
        // The user list row is matched by the current username as well as the list, so only this
        // user's ordering changes.
        long currLmd = GeneralUtility.getCurrentTime();
        values = new ContentValues();
        // UL_MAX_DELTA and UL_ORDER_DELTA take the same delta, so the row's max delta keeps pace
        // with its newest field.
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

        // All reads and writes below share one transaction. A failure at any step rolls back
        // everything.
        db.beginTransaction();

        try {
            // A missing category returns null, and the next line then throws. The catch logs it
            // and the transaction rolls back.
            Category category = getCategory(id);
            String listLinkId = category.getMyListsLinkId();
            // The new delta is one past the list's latest client delta: 41 becomes 42. The title
            // delta and C_MAX_DELTA both take this value.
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

            // The list's latest client delta moves forward only when a row was really updated, so
            // a missing id does not consume a delta.
            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, delta);
            }

            // This is reached only if every step above succeeded. Without it, endTransaction rolls
            // the changes back.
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

        long currLmd = GeneralUtility.getCurrentTime();
        ContentValues values = new ContentValues();

        // Edit order
        values.put("C_ORDER", newOrder);
        values.put("C_ORDER_DELTA", delta);
        values.put("C_ORDER_LMD", currLmd);

        // The max delta is set to the same delta as the order fields, so it matches the category's
        // newest change.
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

        db.beginTransaction();

        try {
            // A missing item returns null and the next line throws. The error is logged and the
            // whole transaction rolls back.
            ItemList item = getItem(id);
            String listLinkId = item.getMyListsLinkId();
            // As with categories, the new delta is the list's latest plus one, so 41 becomes 42.
            long delta = getCurrentLatestClientDelta(listLinkId) + 1;
            long currLmd = GeneralUtility.getCurrentTime();

            // All five fields are stamped with the new delta and LMD even when their values did
            // not change. Sync then sends each of them as changed.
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

            // The latest client delta is advanced only when the item row was updated.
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




}
