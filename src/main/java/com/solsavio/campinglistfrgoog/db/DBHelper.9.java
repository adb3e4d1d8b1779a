package com.solsavio.campinglistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solsavio.campinglistfrgoog.R;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.UserList;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;
import java.io.FileReader;
import java.util.Date;

public class DBHelper {
	private SQLiteDatabase db;

	private final DBOpenHelper dbOpenHelper;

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
			String currentNameOfItem = fromItem.getTitle();
			String newNameOfItem = currentNameOfItem + " Copy";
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

	public void updateCloudPassword(String password) {
		db.beginTransaction();
		try {
			ContentValues cv;
			cv = new ContentValues();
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

	public void clearPersonalPassword() {
		try {
			db.delete("cmpl_settings", "SE_KEY = 'p_p'", null);
			db.delete("cmpl_settings", "SE_KEY = 'l_a'", null);
		}
		catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}

	public void createNewEmptyList(String listName) {
		try {
			createNewEmptyListWithException(listName);
		}
		catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to create an empty list name with name =" + listName, e);
		}
	}
	public String createNewEmptyListWithException(String listName) {
		return dbOpenHelper.addNewListWithoutTransaction(listName, db);
	}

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

	public boolean amIListOwner(final String myListsId) {
		String username = getUsername();
		UserList userList = getUserList(username, myListsId);
		return userList != null && userList.getOwnerStatus() == 1;
	}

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

	public static String getDefaultExternalStorageDirectory() {
		return DBOpenHelper.getDefaultExternalStorageDirectory();
	}

	private static class DBOpenHelper extends SQLiteOpenHelper {

		private Context context;

		public DBOpenHelper(Context context,
		    String name, SQLiteDatabase.CursorFactory factory,
		    int version) {

			super(context, name, factory, version);
			this.context = context;
		}

		@Override
			public void onCreate(SQLiteDatabase db) {
				try {
					String tbl_copmov = "CREATE TABLE cmpl_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);";
					db.execSQL(tbl_copmov);

					String tbl_settings = "CREATE TABLE cmpl_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);";
					db.execSQL(tbl_settings);

					String tbl_my_lists = "CREATE TABLE cmpl_my_lists (_id INTEGER PRIMARY KEY autoincrement, ML_ID TEXT NOT NULL, ML_CURR_LATEST_CLIENT_DELTA INTEGER, ML_CLIENT_DELTA_SENT_SERVER INTEGER, ML_CLIENT_DELTA_SYNC_SERVER INTEGER, ML_SERVER_DELTA INTEGER, ML_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, ML_ORDER INTEGER, ML_PERMIT INTEGER);";
					db.execSQL(tbl_my_lists);

					String tbl_category = "CREATE TABLE cmpl_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, C_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, C_ORDER INTEGER, C_ORDER_DELTA INTEGER, C_ORDER_LMD INTEGER, CREATED_BY TEXT NOT NULL);";
					db.execSQL(tbl_category);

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
	}
}
