package com.solsavio.campinglistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.UserList;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;

public class DBHelper {
	private SQLiteDatabase db;
	
	// A new status of 58 always wins; otherwise an earlier 52 is kept, and an earlier 51 is kept unless the new one is 52.
	private static int getConsolidatedSyncStatus(int existingStatus, int newStatus) {
		if (existingStatus == newStatus) return newStatus;
		if (newStatus == 58) return newStatus;
		
		if (existingStatus == 52) return existingStatus;
		// With existing 51: a new 53 keeps 51, a new 52 gives 52, and a new 58 gives 58.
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
			
			// Both zero rows and duplicate rows give null, so a key stored twice disables that
			// URL. After this check the count is always 1.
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
	
	public String getCloudServerCreateAccountUrl() {
		Cursor c = null;
		String query_str = "SE_KEY = 'scu'";
		
		try {
			c = db.query(false, "cmpl_settings", null, query_str, null, null, null, null, null);
			
			if (c == null) return null;
			
			// Same exactly-one-row rule as the login URL.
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
	
	public String getCloudServerForgotPasswordUrl() {
		Cursor c = null;
		String query_str = "SE_KEY = 'sfu'";
		
		try {
			c = db.query(false, "cmpl_settings", null, query_str, null, null, null, null, null);
			
			if (c == null) return null;
			
			// Same exactly-one-row rule as the login URL.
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
	
	public String getCloudServerChangePasswordUrl() {
		Cursor c = null;
		String query_str = "SE_KEY = 'scp'";
		
		try {
			c = db.query(false, "cmpl_settings", null, query_str, null, null, null, null, null);
			
			if (c == null) return null;
			
			// Same exactly-one-row rule as the login URL.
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
	
	public String getCloudServerSyncUrl() {
		Cursor c = null;
		String query_str = "SE_KEY = 'ssu'";
		
		try {
			c = db.query(false, "cmpl_settings", null, query_str, null, null, null, null, null);
			
			if (c == null) return null;
			
			// Same exactly-one-row rule as the login URL.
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
	
	public String getCloudServerTimeCheckUrl() {
		Cursor c = null;
		String query_str = "SE_KEY = 'tsu'";
		
		try {
			c = db.query(false, "cmpl_settings", null, query_str, null, null, null, null, null);
			
			if (c == null) return null;
			
			// Same exactly-one-row rule as the login URL.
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
	 * Returns the highest I_ORDER in the category. It returns 0 for an empty category and on any
	 * error, so the next item gets order 1 in both cases.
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
			// Every edit to a list takes that list's latest client delta plus one and stamps it on
			// all the fields it writes. It then records that delta as the new latest. Both steps
			// share one transaction, so if either throws, neither is kept.
			long delta = getCurrentLatestClientDelta(mylistsLinkId) + 1;
			
			catLinkId = addNewCategoryWithExceptionWithoutTransaction(mylistsLinkId, catTitle, delta);
			
			updateCurrentLatestClientDeltaWithoutTransaction(mylistsLinkId, delta);
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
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
			long delta = getCurrentLatestClientDelta(mylistsLinkId) + 1;

			// No note or measure unit is set. qty and msra both get the same fixed value.
			addNewItemWithExceptionWithoutTransaction(title, catLinkId, mylistsLinkId, null, -1.999999E06F,
					-1.999999E06F, null, delta);

			updateCurrentLatestClientDeltaWithoutTransaction(mylistsLinkId, delta);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Unable to add new item with category id =" + catLinkId, e);
		} finally {
			db.endTransaction();
		}
	}

	public void addNewUserList(String emailid, String mylistsLinkId) {
		
		db.beginTransaction();
		
		try {
			long delta = getCurrentLatestClientDelta(mylistsLinkId) + 1;
			
			// An existing row for this email and list is revived with an update instead of
			// inserted again, so a list never gets a second user-list row for the same email.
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

	public Long addNewItemAfterThis(Long afterId, String title, String catLinkId, String mylistsLinkId,
			String note, float qty, float msra, String msru) {

		db.beginTransaction();

		Long newItemId = null;
		
		try {
			ItemList afterThisItem = getItem(afterId);
			// Returning here skips setTransactionSuccessful, so endTransaction in the finally
			// block rolls back. Nothing has been written yet at this point.
			if (afterThisItem == null) return null;
			
			long delta = getCurrentLatestClientDelta(mylistsLinkId) + 1;

			newItemId = addNewItemWithExceptionWithoutTransaction(title, catLinkId, mylistsLinkId,
					note, qty, msra, msru, delta);

			ItemList newItem = getItem(newItemId);
			
			int current = afterThisItem.getOrder();
			int actual = newItem.getOrder();
			
			ItemList nextItem = getNextItemList(current, catLinkId);
			
			int expected = nextItem.getOrder();
			
			// move the new item up until it takes the place of the item that followed afterThisItem
			while (actual != expected) {
				if (actual <= 0) break;
				
				actual = moveUpItemListWithoutTransaction(newItem.getId(), delta);
			}
			
			updateCurrentLatestClientDeltaWithoutTransaction(mylistsLinkId, delta);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
		} finally {
			db.endTransaction();
		}
		
		return newItemId;
	}
	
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
			Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
		} finally {
			db.endTransaction();
		}
		
		return newItemId;
	}

	public long addNewItem(String title, String catLinkId, String mylistsLinkId,
			String note, float qty, float msra, String msru) {

		// Stays -1 if the transaction fails before the insert returns.
		long newItemId = -1;
		
		db.beginTransaction();
		
		try {
			long delta = getCurrentLatestClientDelta(mylistsLinkId) + 1;

			newItemId = addNewItemWithExceptionWithoutTransaction(title, catLinkId, mylistsLinkId, note,
					qty, msra, msru, delta);

			updateCurrentLatestClientDeltaWithoutTransaction(mylistsLinkId, delta);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Unable to add new item with category id =" + catLinkId, e);
		} finally {
			db.endTransaction();
		}

		return newItemId;
	}

	/**
	 * The caller must already have a transaction open and must supply the delta. This method does
	 * not advance the list's latest delta itself.
	 */
	public String addNewCategoryWithExceptionWithoutTransaction(String mylistsLinkId,
			String catTitle, long delta) {

		// Appends after the current last category, for example 3 becomes 4.
		int maxOrder = getMaxCategoryOrder(mylistsLinkId) + 1;

		ContentValues inVal=new ContentValues();

		long currentTime = GeneralUtility.getCurrentTime();

		// A new row's max delta equals the delta of every field it was created with.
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
	 * The caller owns the transaction and must advance the list's latest delta after this call.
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
	 * Only the status fields and the max delta change. Order, app id and the other fields keep
	 * their earlier values.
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
	 * The caller owns the transaction and must advance the list's latest delta after this call.
	 * The item gets a fresh I_ID, but the value returned is the SQLite row id from insert, which
	 * is -1 if the insert fails.
	 */
	public long addNewItemWithExceptionWithoutTransaction(String title, String catLinkId, String mylistsLinkId,
		String note, float qty, float msra, String msru, long delta) {

		// The new item goes to the bottom of its category, for example 5 becomes 6, or 1 in an
		// empty category.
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
			// Matches on ML_ID alone, so inactive lists are returned too. A duplicate ML_ID gives
			// null.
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
	
	public String getMyListsLinkId(String listName) {
		Cursor c = null;
		
		// Only active, permitted lists match. Two such lists with the same title give null.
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
	
}
