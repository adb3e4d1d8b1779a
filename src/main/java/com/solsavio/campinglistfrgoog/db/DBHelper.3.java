package com.solsavio.campinglistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.campinglistfrgoog.model.Category;
import com.solsavio.campinglistfrgoog.model.IPasteable;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.MyList;
import com.solsavio.campinglistfrgoog.model.PasteableCategory;
import com.solsavio.campinglistfrgoog.model.PasteableItem;
import com.solsavio.campinglistfrgoog.model.PasteableList;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the list, category, my-list, user-list and copy/move tables. Writes follow one
 * pattern: take the list's current latest client delta plus one, stamp it on the changed rows and
 * their max-delta column, and hand it to the list's counter only when at least one row changed.
 */
public class DBHelper {

	private Context ctx = null;
	private SQLiteDatabase db = null;

    /**
     * Marks checked items as deleted instead of removing rows. The category id wins when both ids
     * are given. With both null, every list from getAllLists is processed, each with its own
     * delta. Any exception is logged and swallowed, and the transaction then rolls back.
     */
    public void deleteAllCheckedItems(String myListsLinkId, String categoryLinkId) {
		db.beginTransaction();
		try{
			if (categoryLinkId != null){
				// The delta belongs to the list that owns the category, so the category is looked
				// up first. An unknown id fails here and rolls back.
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
				
				// Skipping the counter update when nothing matched keeps a no-op from consuming a
				// delta. With a current delta of 41, changed rows get 42 and 42 is handed to the
				// counter. With no match the counter stays at 41.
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
				List<MyList> myLists = getAllLists();
				// Each list keeps its own counter, so the delta is read and handed back per list,
				// not once for the whole loop.
				for (MyList myList : myLists){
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
	 * Applies new sort orders from a map of item id to order. All items share one delta taken from
	 * the first item's list, so every id in the map must belong to that list. An empty map changes
	 * nothing and still returns true. Any exception rolls everything back and returns false.
	 */
	public boolean updateOrderForAllItems (Map<Integer,Integer> updatedOrderMap){
		db.beginTransaction();
		try {
			Set<Integer> keys = updatedOrderMap.keySet();
			Long updatedItemDelta = null;
			String myListLinkId = null;
			int count = 0;
			for (Integer key : keys){
				int id = key.intValue();
				int order = updatedOrderMap.get(key).intValue();
				// Runs only on the first key; later keys reuse this delta and list id.
				if (updatedItemDelta == null){
					ItemList item = getItem (Long.valueOf(id));
					String userListLinkId = item.getMyListsLinkId();
					myListLinkId = userListLinkId;
					updatedItemDelta = Long.valueOf(getCurrentLatestClientDelta(userListLinkId) + 1);
				}
				count += editItemOrderWithoutTransaction((long) id, order, updatedItemDelta);
			}
			
			// count is summed over all items, so the counter moves once however many rows changed.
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
	 * Same rules as updateOrderForAllItems, applied to categories. There is one shared delta from
	 * the first category's list, so all ids must share a list.
	 */
	public boolean updateOrderForAllCategories (Map<Integer,Integer> updatedOrderMap){
		db.beginTransaction();
		try {
			Set<Integer> keys = updatedOrderMap.keySet();
			Long updatedCategoryDelta = null;
			String myListLinkId = null;
			int count = 0;
			for (Integer key : keys){
				int id = key.intValue();
				int order = updatedOrderMap.get(key).intValue();
				if (updatedCategoryDelta == null){
					Category category = getCategory (Long.valueOf(id));
					myListLinkId = category.getMyListsLinkId();
					updatedCategoryDelta = Long.valueOf(getCurrentLatestClientDelta(myListLinkId) + 1);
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
	 * Each list has its own counter, so a delta is read and handed back per map entry. Any
	 * exception rolls everything back and returns false.
	 */
	public boolean updateOrderForAllMyLists (Map<Integer,Integer> updatedOrderMap){
		db.beginTransaction();
		try {
			Set<Integer> keys = updatedOrderMap.keySet();
			for (Integer key : keys){
				int id = key.intValue();
				int order = updatedOrderMap.get(key).intValue();
				MyList myList = getMyList (Long.valueOf(id));
				String uListLinkId = myList.getMyListsLinkId();
				long updatedUListDelta = getCurrentLatestClientDelta(uListLinkId) + 1;
				int count = editMyListsOrderWithoutTransaction(uListLinkId, order, updatedUListDelta);
				if (count > 0){
					updateCurrentLatestClientDeltaWithoutTransaction(uListLinkId, updatedUListDelta);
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
	 * Sets STATE on every active item of a category. The STATE != state filter leaves items
	 * already in that state alone. count therefore reflects real changes, and an already fully
	 * checked category does not advance the delta. Errors are logged, swallowed and rolled back.
	 */
	public void updateAllActiveItems (String categoryLinkId, int state){
		db.beginTransaction();
		try{
			Category category = getCategory (categoryLinkId);
			
			String userListLinkId = category.getMyListsLinkId();
			
			//get the current delta for items table
			long updatedItemDelta = getCurrentLatestClientDelta(userListLinkId) + 1;
			long myListsLmd = GeneralUtility.getCurrentTime();
			
			ContentValues values = new ContentValues();
			values.put("STATE", state); 
			values.put("STATE_DELTA", updatedItemDelta);
			values.put("STATE_LMD", myListsLmd);
			values.put("I_MAX_DELTA", updatedItemDelta);
			// state is concatenated into the clause. With state 1 it reads "C_ID = ? and STATE !=
			// 1 and I_STATUS = 1".
			int count = db.update("cmpl_list", values, 
						"C_ID = ? and STATE != " + state + " and I_STATUS = 1", new String[] { categoryLinkId });
			
			if (count > 0){
				updateCurrentLatestClientDeltaWithoutTransaction (userListLinkId, updatedItemDelta);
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
	 * List-wide form of updateAllActiveItems, with the same filtering and rollback rules.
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
	 * State 1 is checked and 0 is unchecked, matching the STATE = 0 filters in the count queries.
	 */
	public void checkAllItems(String categoryId){
		updateAllActiveItems (categoryId, 1);
	}
	
	public void checkAllItemsInList(String myListLinkId){
		updateAllActiveItemsInList (myListLinkId, 1);
	}
	
	public void unCheckAllItemsInList(String myListLinkId){
		updateAllActiveItemsInList (myListLinkId, 0);
	}
	
	public void unCheckAllItems(String categoryId){
		updateAllActiveItems (categoryId, 0);
	}
	
	/**
	 * Counts by loading the matching rows and reading the cursor size. Returns 0 on a query error,
	 * which a caller cannot tell apart from an empty category.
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
	 * Rebuilds the pending copy or move from cmpl_copmov. Exactly one row must exist. Zero rows,
	 * several rows, an unknown CM_TY or any exception all give null.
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
			int copyOrMove = mCursor.getInt(mCursor.getColumnIndex("CM_CP_MV"));
			
			IPasteable pasteable = null;
			
			// CM_TY 1, 2 and 3 select a list, a category and an item.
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
	 * Counts only lists with O_STATUS = 1 and ML_PERMIT = 1, the same filter the sorted list
	 * cursor uses.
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
	 * Sort type 0 is title ascending and 1 is title descending, both ignoring case. Any other
	 * value uses C_ORDER. The caller owns the returned cursor and must close it. null is returned
	 * on failure.
	 */
	public Cursor getAllCategoriesCursorInSortedOrder(String myListLinkId){
		Cursor mCursor = null;
		try{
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
	 * Same sort rules as for categories, with ML_ORDER as the manual order. The caller closes the
	 * cursor; null is returned on failure.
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
	 * Returns every list row with no status or permit filter, so deleted lists are included. The
	 * caller closes the cursor.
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
	 * Returns rows whose C_MAX_DELTA is strictly above mDelta, whatever their O_STATUS. After a
	 * write stamped with 42, passing 41 returns that row and passing 42 does not.
	 */
	public Cursor getAllCategoriesCursorForSync (long mDelta, String myListLinkId){
		Cursor mCursor = null;
		try{
			mCursor = db.query(false, "cmpl_category", null, "ML_ID = ? and C_MAX_DELTA > " + mDelta, 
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
	 * Same rule on I_MAX_DELTA, so items marked deleted with I_STATUS 2 are returned too.
	 */
	public Cursor getAllItemsCursorForSync (long mDelta, String myListLinkId){
		Cursor mCursor = null;
		try{
			mCursor = db.query(false, "cmpl_list", null, "ML_ID = ? and I_MAX_DELTA > " + mDelta, 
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
	 * Same rule on UL_MAX_DELTA for the user-list table.
	 */
	public Cursor getAllUserListsCursorForSync (long mDelta, String myListLinkId){
		Cursor mCursor = null;
		try{
			mCursor = db.query(false, "cmpl_user_list", null, "ML_ID = ? and UL_MAX_DELTA > " + mDelta, 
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
	 * Ignores deltas and returns every user-list row of the list with UL_STATUS = 1.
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

}
