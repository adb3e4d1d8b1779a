package com.solsavio.campinglistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import com.solsavio.campinglistfrgoog.utility.CsvReader;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;
import java.io.IOException;
import java.io.Reader;
import java.util.Date;

public class DBHelper {

    private static class DBOpenHelper extends SQLiteOpenHelper {


        /**
         * Seeds one settings row per server endpoint. Each key must stay unique, because lookups
         * such as getUsername treat more than one row for a key as no value.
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

        public void prepopulateSettingsTableWithCheckedBehavior(SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY", "i_cb");
            contentValues
                    .put("SE_VALUE", 3);
            database.insert("cmpl_settings", null, contentValues);
        }

        public void prepopulateSettingsTableWithBetaFlag(SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY",
                    "beta");
            contentValues.put("SE_VALUE",
                    "1416027600000");
            database.insert("cmpl_settings", null, contentValues);
        }

        /**
         * These rows give getUsername a single "u" row to find. A second insert with key "u" would
         * make it return null.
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
         * Three separate sort settings, each seeded with the same value 2.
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

        public void prepopulateSettingsTableWithDefaultMeasurementUnit(
                SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY",
                    "l_mu");
            contentValues.put("SE_VALUE",
                    "13");
            database.insert("cmpl_settings", null, contentValues);
        }

        public static String getDefaultExternalStorageDirectory() {
            String currentDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            return currentDir + "/solsavio/";
        }

        public void prepopulateSettingsTableWithExportLocation(SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            // The external storage path is resolved once, when the defaults are written, and
            // stored as a fixed string. The returned directory always ends with a slash.
            String defaultDir = getDefaultExternalStorageDirectory();
            contentValues.put("SE_KEY",
                    "ex_p");
            contentValues.put("SE_VALUE", defaultDir);
            database.insert("cmpl_settings", null, contentValues);
        }

        public void prepopulateSettingsTableWithLastBackupTime(SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY", "l_b");
            // Stores a time one week ahead of now: 604800000 = 7 × 24 × 60 × 60 × 1000 ms.
            contentValues.put("SE_VALUE", new Date().getTime()
                    + 604800000L);
            database.insert("cmpl_settings", null, contentValues);
        }

        public void prepopulateSettingsTableWithTimeCheckValues(SQLiteDatabase database) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("SE_KEY",
                    "l_ts");
            contentValues.put("SE_VALUE", -1);
            database.insert("cmpl_settings", null, contentValues);

            ContentValues contentValues1 = new ContentValues();
            contentValues1.put("SE_KEY",
                    "ts_i");
            // 172800000 ms = 2 × 86400000, which is two days.
            contentValues1.put("SE_VALUE",
                    172800000L);
            database.insert("cmpl_settings", null, contentValues1);
        }

        /**
         * Each default is a separate insert in this order. An exception is logged and stops the
         * remaining steps, but rows already inserted stay. SQLiteDatabase.insert reports a failed
         * insert by returning -1 rather than throwing, and that result is not checked here.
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
         * Inserts the list row and its user-list row with the same order. It does not open a
         * transaction, so the caller decides whether both inserts, and the read of the current
         * maximum order, commit together.
         */
        public String addNewListWithoutTransaction(String title,
                                                   SQLiteDatabase db) {

            // New lists go after all existing ones. Example: a current maximum ML_ORDER of 4 gives
            // ML_ORDER and UL_ORDER 5.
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
            // This is null when the settings table has no row for key "u" or has more than one.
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
         * Reads the highest ML_ORDER with a descending sort limited to one row. It returns 0 for
         * an empty table or on any query error, so the first list gets order 1.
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

                // Moves to the only row the query can return.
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
         * Returns the value only when exactly one settings row has key "u". It returns null for
         * zero rows, for duplicates, or on a query error.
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

                // The count is exactly one at this point, so this always moves to that row.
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
         * Returns true only when every row was read and classified. The CsvReader is closed in
         * every case, and an IOException from closing is ignored.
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
                int currCategoryOrder = 1;
                int currListItemOrder = 1;
                String[] thisLine;

                // Each row is classified by its first two cells. A non-empty first cell starts a
                // new category, and any later cells on that row are ignored. An empty first cell
                // with a non-empty second cell is an item, read from up to seven columns. Any
                // other row, including a blank line read as a single empty cell, makes the import
                // return false.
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

                        categoryId = GeneralUtility.getUUID();
                        String outwardFacingTitle = catVal;
                        long currTime = GeneralUtility.getCurrentTime();

                        ContentValues category = new ContentValues();
                        category.put("O_TITLE",
                                outwardFacingTitle);
                        category.put(
                                "O_TITLE_DELTA",
                                1);
                        category.put(
                                "O_TITLE_LMD",
                                currTime);
                        // Categories are numbered 1, 2, 3 in file order. Item order restarts at 1
                        // under each category. Example: rows "Cat A", item, item, "Cat B", item
                        // give C_ORDER 1 and 2, and I_ORDER 1, 2, then 1.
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
                        category.put("CREATED_BY", "_solsavio");

                        db.insert("cmpl_category", null, category);

                        // A new category resets item numbering so its first item gets I_ORDER 1.
                        currListItemOrder = 1;
                        continue;
                    }

                    if (itemVal != null) {
                        String listItemId = GeneralUtility.getUUID();
                        String outwardFacingTitle = itemVal;
                        long currTime = GeneralUtility.getCurrentTime();
                        ContentValues listItem = new ContentValues();
                        listItem.put("I_MAX_DELTA", 1);
                        // An item row that comes before any category row is stored with a null
                        // C_ID, since categoryId starts as null.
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

                        // Only a trimmed, exactly lowercase "y" marks the item checked. "Y", "yes"
                        // or an empty cell all store STATE 0.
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
                                outwardFacingTitle);
                        listItem.put(
                                "O_TITLE_DELTA",
                                1);
                        listItem.put(
                                "O_TITLE_LMD",
                                currTime);
                        listItem.put("CREATED_BY",
                                "_solsavio");


                        // Optional fields follow one pattern. A present value gets DELTA 1 and LMD
                        // set to the current time. An absent one gets DELTA 0 and LMD 0, and its
                        // value column is not written.
                        if (GeneralUtility.isValid(notes)) {
                            listItem.put("I_NOTES", notes);
                            listItem.put("I_NOTES_DELTA", 1);
                            listItem.put("I_NOTES_LMD",
                                    currTime);
                        } else {

                            listItem.put("I_NOTES_DELTA", 0);
                            listItem.put("I_NOTES_LMD", 0);
                        }

                        // Add quantity
                        float quantityF = GeneralUtility.getFloatValue(quantity);
                        // I_QTY is written on every item, even when the quantity cell is empty.
                        // Only the DELTA and LMD pair records whether a quantity was actually
                        // given.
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
                        // The parsed amount, not the raw text, decides whether a measurement is
                        // stored. A unit given without a usable amount is dropped.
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

                // Returning false from any earlier point leaves the list, categories and items
                // already inserted for this call in the database. This method opens no
                // transaction, so only a caller's rollback removes them.
                return true;

            } catch (Exception e) {
                Log.e("uc_fileio", "Error while reading the input file", e);
                return false;
            } finally {
                // Closing happens on every return path, including the early false returns inside
                // the loop.
                try {
                    if (csvReader != null)
                        csvReader.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }

        }
    }
}
