package com.solsavio.campinglistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solsavio.campinglistfrgoog.R;
import com.solsavio.campinglistfrgoog.constants.Constants;
import com.solsavio.campinglistfrgoog.model.Category;
import com.solsavio.campinglistfrgoog.model.FileRow;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.MyList;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DBHelper {
	private SQLiteDatabase db;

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
					categoryCursor.moveToNext();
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
						itemCursor.close();
						strb.append("\n");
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

	public void clearGoogleIAPPurchaseRecord() {
		try {
			db.delete("cmpl_settings", "SE_KEY = 'com.solsavio.campinglistfrgoog.google.unlt'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}

	public void insertGoogleIAPPurchaseRecord(String purchaseRecord) {
		try {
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
							if (itemList.getState() == 1) {
								fileItemRow.setChecked(true);
							} else {
								fileItemRow.setChecked(false);
							}
							fileRows.add(fileItemRow);

							itemCursor.moveToNext();
						}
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

	public void updateCurrentLatestClientDeltaWithoutTransaction(String myListsLinkId, long newCurrentClientDelta) {
		ContentValues values = new ContentValues();
		values.put("ML_CURR_LATEST_CLIENT_DELTA", newCurrentClientDelta);
		db.update("cmpl_my_lists", values, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
	}

	public void updateClientDeltaSyncedWithServer(String myListsLinkId, long clientDeltaSyncedWithServer) {
		ContentValues values = new ContentValues();
		values.put("ML_CLIENT_DELTA_SYNC_SERVER", clientDeltaSyncedWithServer);
		db.update("cmpl_my_lists", values, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
	}

	public void updateClientDeltaSentToServer(String myListsLinkId, long sentClientDelta) {
		ContentValues values = new ContentValues();
		values.put("ML_CLIENT_DELTA_SENT_SERVER", sentClientDelta);
		db.update("cmpl_my_lists", values, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
	}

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

			String newNameOfList;
			String currentNameOfList = fromDuplicateList.getTitle();
			currentNameOfList += " Copy";
			newNameOfList = currentNameOfList;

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
			MyList nextMyList = getNextMyList(fromMyListOrder);
			int nextMyListOrder = nextMyList.getOrder();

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
			String newNameOfCategory;
			String fromMyListsLinkId = fromCategory.getMyListsLinkId();
			String currentNameOfCategory = fromCategory.getTitle();
			newNameOfCategory = currentNameOfCategory + " Copy";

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

}
