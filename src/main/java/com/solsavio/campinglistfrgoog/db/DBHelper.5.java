package com.solsavio.campinglistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.campinglistfrgoog.dto.CategoryDto;
import com.solsavio.campinglistfrgoog.dto.ItemDto;
import com.solsavio.campinglistfrgoog.dto.ListDto;
import com.solsavio.campinglistfrgoog.dto.SyncDto;
import com.solsavio.campinglistfrgoog.dto.UserListDto;
import com.solsavio.campinglistfrgoog.model.Category;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.MyList;
import com.solsavio.campinglistfrgoog.model.UserList;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {
	private final DBOpenHelper dbOpenHelper;
	private SQLiteDatabase db;
	
	/**
	 * Callers supply the transaction. I_MAX_DELTA takes the same delta as the order change, so the
	 * sync filters (which compare against a list's synced delta) pick this row up. Returns 0 when
	 * no row has this id.
	 */
	private int editItemOrderWithoutTransaction(Long rowId, int order, long delta) {
		int rowsAffected = 0;
		long currentTime = GeneralUtility.getCurrentTime();
		ContentValues contentValues = new ContentValues();
		contentValues.put("I_ORDER", order);
		contentValues.put("I_ORDER_DELTA", delta);
		contentValues.put("I_ORDER_LMD", currentTime);	
		contentValues.put("I_MAX_DELTA", delta);
		rowsAffected += db.update("cmpl_list", contentValues, "_id = " + rowId, null);
		return rowsAffected;
	}
	
	/**
	 * Returns the highest C_ORDER for the list, or 0 when the list has no categories or the query
	 * fails.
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
	 * Returns 0 when the list row is missing or the query fails.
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
	
	public String getUsername() {
		return dbOpenHelper.getUsername(db);
	}
	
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
	 * Builds the outgoing JSON and also moves each list's sync markers. Lists with nothing newer
	 * than the last synced client delta move straight to the current latest delta. Lists with
	 * changes record it as "sent", to be confirmed later.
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
			// A field or row is sent only if its delta is strictly greater than the synced delta.
			// For example, with a synced delta of 12, a title delta of 15 is sent but a status
			// delta of 12 is not.
			if(myList.getCurrentLatestClientDelta() > myList.getClientDeltaSyncedWithServer()) {
				long myListSinceDelta = myList.getClientDeltaSyncedWithServer();
				// The list's own title and status are skipped unless its max delta passed the
				// synced delta.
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
				// Child rows are checked even when the list row itself is unchanged.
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
			// Even when the list's current delta has advanced, no sent marker is written if every
			// filter came back empty. The synced marker then catches up so the list is not
			// rescanned.
			if(!isChangesAvailable) {
				updateClientDeltaSyncedWithServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
			}
			else {
				myListDto.setClientsClientDeltaSentToServer("" + myList.getCurrentLatestClientDelta());
				updateClientDeltaSentToServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
			}
		}
		return syncDto.toJson();
	}
	
	private List<CategoryDto> getSyncableCategoryUpdates(long sinceDelta, String myListsLinkId) {
		List<CategoryDto> categoryDtoList = new ArrayList<CategoryDto>();
		List<Category> categoryList = getAllCategoriesForSync(sinceDelta, myListsLinkId);
		for(Category category : categoryList) {
			CategoryDto categoryDto = new CategoryDto();
			// The GUID is always set so the receiver can match a partial record. A DTO may carry
			// only its GUID if no field passed the filter.
			categoryDto.setCategoryGuid(category.getListLinkId());
			if(category.getMyListsLinkIdDelta() > sinceDelta) {
				// Only the timestamp is sent; the list GUID is the enclosing list's.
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
	 * A missing or non-numeric status makes Integer.parseInt throw to the caller. Any top-level
	 * status other than 55 is returned without applying anything.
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
					// A list with a non-success status still has its updates applied below. Only
					// the returned status is degraded.
					int tmpSyncStatus = Integer.parseInt(myListDto.getSyncStatus());
					if(tmpSyncStatus != 55) {
						syncStatus = getConsolidatedSyncStatus(syncStatus, tmpSyncStatus);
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

}
