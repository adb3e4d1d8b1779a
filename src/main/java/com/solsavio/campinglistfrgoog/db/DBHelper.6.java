package com.solsavio.campinglistfrgoog.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.campinglistfrgoog.dto.CategoryDto;
import com.solsavio.campinglistfrgoog.dto.ItemDto;
import com.solsavio.campinglistfrgoog.dto.ListDto;
import com.solsavio.campinglistfrgoog.dto.UserListDto;
import com.solsavio.campinglistfrgoog.model.Category;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.MyList;
import com.solsavio.campinglistfrgoog.model.UserList;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;
import java.util.List;

/**
 * A Database Helper that provides methods to help in interacting with the 
 * database. 
 *
 */
public class DBHelper {
    
	/**
	 * All reads and writes in the sync go through this handle, inside the transaction opened
	 * below.
	 */
	private SQLiteDatabase db;
    
	/**
	 * Updates the local database tables with list details from the server.
	 * Existing list, category, item and user list rows are updated only for 
	 * values whose last modified date on the server is newer; missing rows 
	 * are inserted.
	 * @param serverListDto list details received from the server
	 */
	private void updateServerSyncUpdates(ListDto serverListDto) throws Exception{
		
		// A null DTO is ignored without opening a transaction.
		if(serverListDto != null){
			db.beginTransaction();
			try{
				String myListsLinkId = serverListDto.getListGuid();
				MyList dbList = getMyList(myListsLinkId);
				// A new list starts at delta 1. Categories, items and user lists below reuse this
				// value for their *_DELTA and *_MAX_DELTA columns.
				long currentDeltaVersion = 1;
				//for existing list just update any changed values
				if(dbList != null){
					// For an existing list, every changed field below is stamped with the list's
					// stored client delta, unless the server sends one. Example: stored 5 and
					// server sends "7" gives ML_CLIENT_DELTA_SYNC_SERVER 7, and every changed
					// list, category, item and user list field gets delta 7.
					currentDeltaVersion = dbList.getClientDeltaSyncedWithServer();
					//existing list
					ContentValues musicListValues = new ContentValues();
					// The server's client delta takes precedence over the stored one. A missing or
					// invalid value keeps the stored one.
					if(GeneralUtility.isValid(serverListDto.getClientDeltaSyncedWithServer())){
						currentDeltaVersion = Long.parseLong(serverListDto.getClientDeltaSyncedWithServer()); 
						// The column is written only when the value differs, so an unchanged delta
						// adds nothing to the update.
						if(dbList.getClientDeltaSyncedWithServer() != currentDeltaVersion){	
							musicListValues.put("ML_CLIENT_DELTA_SYNC_SERVER", currentDeltaVersion);
						}//else currentDeltaVersion = list's currentDeltaVersion
					}
					if(GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync())){
						long serverDeltaVersion = Long.parseLong(serverListDto.getServerDeltaAfterSync()); 
						if(dbList.getServerDeltaAlreadySyncedWithClient() != serverDeltaVersion){
							musicListValues.put("ML_SERVER_DELTA", serverDeltaVersion);
						}
					}
					boolean titleLmdUpdated = false;				
					// Each field is guarded by its own LMD. A valid LMD paired with an unparsable
					// value, such as a non-numeric status, throws NumberFormatException and rolls
					// back the whole sync.
					if(GeneralUtility.isValid(serverListDto.getTitleLmd())){
						long titleLmd = Long.parseLong(serverListDto.getTitleLmd());
						// The strictly newer value wins. With a local LMD of 1000 and a server LMD
						// of 1200, the server title replaces the local one. With equal LMDs the
						// local value is kept.
						if(dbList.getTitleLmd() < titleLmd){
							titleLmdUpdated = true;
							musicListValues.put("O_TITLE", serverListDto.getTitle());
							musicListValues.put("O_TITLE_DELTA", currentDeltaVersion);
							musicListValues.put("O_TITLE_LMD", titleLmd);						
						}
					}
					boolean statusLmdUpdated = false;
					if(GeneralUtility.isValid(serverListDto.getStatusLmd())){
						long statusLmd = Long.parseLong(serverListDto.getStatusLmd());
						if(dbList.getStatusLmd() < statusLmd){
							statusLmdUpdated = true;
							musicListValues.put("O_STATUS", Integer.parseInt(serverListDto.getStatus()));
							musicListValues.put("O_STATUS_DELTA", currentDeltaVersion);
							musicListValues.put("O_STATUS_LMD", statusLmd);												
						}
					}
					// ML_MAX_DELTA only moves up, and only when title or status changed. A change
					// to the delta bookkeeping columns alone does not raise it.
					if((titleLmdUpdated || statusLmdUpdated) && dbList.getMaxDelta() < currentDeltaVersion){
						musicListValues.put("ML_MAX_DELTA", currentDeltaVersion);									
					}
					if(musicListValues.size() > 0){
						db.update("cmpl_my_lists", musicListValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
					}
				}else{
					//new list
					ContentValues insertMyListValues = new ContentValues();
					insertMyListValues.put("ML_ID", myListsLinkId);
					// A new list starts with the current, sent and synced client delta counters
					// all equal.
					insertMyListValues.put("ML_CURR_LATEST_CLIENT_DELTA", currentDeltaVersion);
					insertMyListValues.put("ML_CLIENT_DELTA_SENT_SERVER", currentDeltaVersion);
					insertMyListValues.put("ML_CLIENT_DELTA_SYNC_SERVER", currentDeltaVersion);
					if(GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync())){
						insertMyListValues.put("ML_SERVER_DELTA", Long.parseLong(serverListDto.getServerDeltaAfterSync()));
					}
					insertMyListValues.put("ML_MAX_DELTA", currentDeltaVersion);
	
					// On insert, a field is written only when its LMD is present. The value itself
					// is stored as sent.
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
					// These are defaults. The user list loop below can overwrite ML_ORDER and
					// ML_PERMIT for the signed-in account.
					insertMyListValues.put("ML_ORDER", 1);
					insertMyListValues.put("ML_PERMIT", 1);
					db.insert("cmpl_my_lists", null, insertMyListValues);								
				}
				// process Categories from serverListDto
				List<CategoryDto> categoryDtoList = serverListDto.getCategories();
				// A null collection is skipped, and an empty one writes nothing.
				if(categoryDtoList != null){						
					for(CategoryDto serverCategoryDto:categoryDtoList){
						String categoryGuid = serverCategoryDto.getCategoryGuid();
						// Categories are looked up by GUID alone, not scoped to this list.
						Category dbCategory = getCategory(categoryGuid);
						ContentValues newCategoryValues;
						if(dbCategory != null){
							//existing category
							newCategoryValues = new ContentValues();
							//list id
							if(GeneralUtility.isValid(serverCategoryDto.getListGuidLmd())){
								long typeIdLmd = Long.parseLong(serverCategoryDto.getListGuidLmd());
								if(dbCategory.getMyListsLinkIdLmd() < typeIdLmd){
									// The list link is always set to the list being synced, never
									// to a list id from the category DTO. Only the LMD comes from
									// the DTO.
									newCategoryValues.put("ML_ID", myListsLinkId);
									newCategoryValues.put("ML_ID_DELTA", currentDeltaVersion);
									newCategoryValues.put("ML_ID_LMD", typeIdLmd);									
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
						ItemList dbListItem = getItem(listItemGuid);
						ContentValues newListItemValues;
						if(dbListItem != null){
							//existing list item
							newListItemValues = new ContentValues();
							//category Link id
							if(GeneralUtility.isValid(serverListItemDto.getCategoryGuidLmd())){
								long categoryguidLmd = Long.parseLong(serverListItemDto.getCategoryGuidLmd());
								if(dbListItem.getCategoryLinkIdLmd() < categoryguidLmd){
									// Unlike the list link, the category link is taken from the
									// item DTO itself.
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
									// Quantity and measurement amount are parsed as float, while
									// state, order and status are parsed as int.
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
							newListItemValues.put("I_ID", serverListItemDto.getItemGuid());							
							//category Link id
							if(GeneralUtility.isValid(serverListItemDto.getCategoryGuidLmd())){
								newListItemValues.put("C_ID", serverListItemDto.getCategoryGuid());
								newListItemValues.put("C_ID_DELTA", currentDeltaVersion);
								newListItemValues.put("C_ID_LMD", Long.parseLong(serverListItemDto.getCategoryGuidLmd()));									
							}
							// A new item always gets the current delta as its max delta, whether
							// or not any field is set.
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
						// The lookup uses email and list id, the same pair that keys the update
						// below.
						UserList dbUserList = getUserList(userlistEmailId, myListsLinkId);
						// This account email decides whether the purge and the ML_ORDER and
						// ML_PERMIT mirroring apply.
						String accountEmailId = getUsername(); 
						// A missing status counts as 1, so it never triggers the purge.
						int userlistStatus = 1;
						if(GeneralUtility.isValid(serverUserListDto.getStatus())){
							userlistStatus = Integer.parseInt(serverUserListDto.getStatus());
						}
						// A status of 2 for the signed-in account purges this list locally and
						// stores no user list row for it. The status is read without checking its
						// LMD, unlike the update path below. The purge runs after this DTO's
						// categories and items were already written, inside the same open
						// transaction. A null email id throws here and rolls back the whole sync.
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
											// Only statuses 1 and 2 map to a permit value.
											if(userlistStatus == 1){
												permitValues.put("ML_PERMIT", 1);
											}else if(userlistStatus == 2){
												permitValues.put("ML_PERMIT", 2);
											}
											db.update("cmpl_my_lists", permitValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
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
								// As with categories and items, the size check comes first, so
								// UL_MAX_DELTA never triggers an update by itself.
								if(newUserListValues.size() > 0 && dbUserList.getMaxDelta() < currentDeltaVersion){
									newUserListValues.put("UL_MAX_DELTA", currentDeltaVersion);
								}		
								if(newUserListValues.size() > 0){
									// User list rows are keyed by list id and email together.
									db.update("cmpl_user_list", newUserListValues, "ML_ID" 
											+ " = ? and " 
											+ "UL_EMAIL_ID" 
											+ " = ?"
											, new String[]{String.valueOf(myListsLinkId), userlistEmailId});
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
										db.update("cmpl_my_lists", permitValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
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
				// Reached only when every row was written. Any exception skips it, so
				// endTransaction rolls back all list, category, item and user list changes from
				// this DTO together.
				db.setTransactionSuccessful();
			}catch(Exception e){
				Log.e("uc_syncupdate", "Exception while trying to update client tables after sync ", e);
				// Rethrown after logging so the caller sees the failure. The rollback itself
				// happens in finally.
				throw e;
			}finally{
				db.endTransaction();	
			}
		}//end if serverlistdto != null
	}
}
