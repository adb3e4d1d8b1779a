package com.solsavio.campinglistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.solsavio.campinglistfrgoog.R;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DBHelper {

	private static class DBOpenHelper extends SQLiteOpenHelper {
		
		/**
		 * prepopulateDb reads resources through this field, so it must be set before any upgrade
		 * runs.
		 */
		private Context context;
		
		// Reads a list from a raw resource and inserts it into the database
		public void prepopulateDb(SQLiteDatabase db, final int resourceToRead, final String listToUpdate) {

			InputStream inputStream;
			BufferedReader reader = null;
			inputStream = null;

			try {
				try{
					inputStream = context.getResources().openRawResource(resourceToRead);

					reader = new BufferedReader(new InputStreamReader(inputStream), 1016688);
					insertListFromReader(reader, listToUpdate, db);

				} catch (Exception ioEx) {
					Log.e("uc_fileio", "Error while reading the input file", ioEx);
				}

			} finally {
				// The reader is closed first, then the raw stream. Failures while closing are
				// ignored so that both close attempts are made.
				if (reader != null) {try {reader.close();} catch (Exception e) {}}
				if (inputStream != null) {try {inputStream.close();} catch (Exception e) {}}
			}
		}
		
		
		/**
		 * Adds the delta and last-modified columns used for syncing, creates cmpl_user_list with
		 * one row per visible list, adds indexes and default settings, and loads the help list. It
		 * runs inside the caller's transaction and depends on the version 4 schema.
		 */
		public void performVersion5Changes(SQLiteDatabase db)
				throws SQLException {

			Cursor c = null;

			try {
				
				// Read once, so every LMD column default and every copied user-list row carries
				// the same upgrade time.
				long currentTime = GeneralUtility.getCurrentTime();
				
				String tableName = "cmpl_my_lists";
				
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_CURR_LATEST_CLIENT_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_CLIENT_DELTA_SENT_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_CLIENT_DELTA_SYNC_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_SERVER_DELTA INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_MAX_DELTA INTEGER DEFAULT 1;");//present delta seq
				
				db.execSQL("ALTER TABLE "+tableName+" ADD O_TITLE_DELTA INTEGER DEFAULT 1;");//delta seq for name
				// The time is built into the column DEFAULT, so existing rows take the upgrade
				// time, and rows inserted later without a value take it as well.
				db.execSQL("ALTER TABLE "+tableName+" ADD O_TITLE_LMD INTEGER DEFAULT "+currentTime+";");//time for name
				db.execSQL("ALTER TABLE "+tableName+" ADD O_STATUS INTEGER DEFAULT 1;");//status
				db.execSQL("ALTER TABLE "+tableName+" ADD O_STATUS_DELTA INTEGER DEFAULT 1;");//delta seq for status
				db.execSQL("ALTER TABLE "+tableName+" ADD O_STATUS_LMD INTEGER DEFAULT "+currentTime+";");//time for status
				
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_PERMIT INTEGER DEFAULT 1;");

				tableName = "cmpl_category";

				db.execSQL("ALTER TABLE "+tableName+" ADD ML_ID_DELTA INTEGER DEFAULT 1;");//delta number relating to present ml link
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_ID_LMD INTEGER DEFAULT "+currentTime+";");//time for present ml link

				db.execSQL("ALTER TABLE "+tableName+" ADD C_MAX_DELTA INTEGER DEFAULT 1;");//present delta seq
				
				db.execSQL("ALTER TABLE "+tableName+" ADD O_TITLE_DELTA INTEGER DEFAULT 1;");//delta seq for name
				db.execSQL("ALTER TABLE "+tableName+" ADD O_TITLE_LMD INTEGER DEFAULT "+currentTime+";");//time for name
				db.execSQL("ALTER TABLE "+tableName+" ADD O_STATUS INTEGER DEFAULT 1;");//status
				db.execSQL("ALTER TABLE "+tableName+" ADD O_STATUS_DELTA INTEGER DEFAULT 1;");//delta seq for status
				db.execSQL("ALTER TABLE "+tableName+" ADD O_STATUS_LMD INTEGER DEFAULT "+currentTime+";");//time for status

				db.execSQL("ALTER TABLE "+tableName+" ADD C_ORDER_DELTA INTEGER DEFAULT 1;");//delta seq for order in list
				db.execSQL("ALTER TABLE "+tableName+" ADD C_ORDER_LMD INTEGER DEFAULT "+currentTime+";");//time for order in list

				tableName = "cmpl_list";

				db.execSQL("ALTER TABLE "+tableName+" ADD I_MAX_DELTA INTEGER DEFAULT 1;");//present delta seq
				db.execSQL("ALTER TABLE "+tableName+" ADD C_ID_DELTA INTEGER DEFAULT 1;");//last delta for category of item
				db.execSQL("ALTER TABLE "+tableName+" ADD C_ID_LMD INTEGER DEFAULT "+currentTime+";");//last time for category of item
				
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_ID_DELTA INTEGER DEFAULT 1;");//last delta for list link of item
				db.execSQL("ALTER TABLE "+tableName+" ADD ML_ID_LMD INTEGER DEFAULT "+currentTime+";");//last time for list link item
				
				db.execSQL("ALTER TABLE "+tableName+" ADD O_TITLE_DELTA INTEGER DEFAULT 1;");//delta seq for name
				db.execSQL("ALTER TABLE "+tableName+" ADD O_TITLE_LMD INTEGER DEFAULT "+currentTime+";");//time for name
				
				db.execSQL("ALTER TABLE "+tableName+" ADD I_NOTES_DELTA INTEGER DEFAULT 1;");//delta seq for notes
				db.execSQL("ALTER TABLE "+tableName+" ADD I_NOTES_LMD INTEGER DEFAULT "+currentTime+";");//time for notes
				db.execSQL("ALTER TABLE "+tableName+" ADD I_ORDER_DELTA INTEGER DEFAULT 1;");//delta seq for order
				db.execSQL("ALTER TABLE "+tableName+" ADD I_ORDER_LMD INTEGER DEFAULT "+currentTime+";");//time for order
				db.execSQL("ALTER TABLE "+tableName+" ADD STATE_DELTA INTEGER DEFAULT 1;");//state delta seq
				db.execSQL("ALTER TABLE "+tableName+" ADD STATE_LMD INTEGER DEFAULT "+currentTime+";");//time for state
				db.execSQL("ALTER TABLE "+tableName+" ADD I_QTY_DELTA INTEGER DEFAULT 1;");//delta seq for qty
				db.execSQL("ALTER TABLE "+tableName+" ADD I_QTY_LMD INTEGER DEFAULT "+currentTime+";");//time for qty
				
				db.execSQL("ALTER TABLE "+tableName+" ADD I_MSR_A_DELTA INTEGER DEFAULT 1;");//delta seq for measurement amount
				db.execSQL("ALTER TABLE "+tableName+" ADD I_MSR_A_LMD INTEGER DEFAULT "+currentTime+";");//time for measurement amount
				
				db.execSQL("ALTER TABLE "+tableName+" ADD I_MSR_U_DELTA INTEGER DEFAULT 1;");//delta seq for measurement unit
				db.execSQL("ALTER TABLE "+tableName+" ADD I_MSR_U_LMD INTEGER DEFAULT "+currentTime+";");//time last for measurement unit
				
				db.execSQL("ALTER TABLE "+tableName+" ADD I_STATUS INTEGER DEFAULT 1;");//item status
				db.execSQL("ALTER TABLE "+tableName+" ADD I_STATUS_DELTA INTEGER DEFAULT 1;");//delta seq for item status
				db.execSQL("ALTER TABLE "+tableName+" ADD I_STATUS_LMD INTEGER DEFAULT "+currentTime+";");//time for item status
				
				db.execSQL("CREATE TABLE " + "cmpl_user_list (" + BaseColumns._ID
						+ " INTEGER PRIMARY KEY autoincrement, "
						+ "UL_EMAIL_ID" + " TEXT NOT NULL, "
						+ "ML_ID" +" TEXT NOT NULL, "
						+ "UL_MAX_DELTA"+" INTEGER, "
						+ "UL_ORDER"+" INTEGER, "
						+ "UL_ORDER_DELTA"+" INTEGER, "
						+ "UL_ORDER_LMD"+" INTEGER, "
						+ "UL_O_STATUS"+" INTEGER, "
						+ "UL_O_STATUS_DELTA"+" INTEGER, "
						+ "UL_O_STATUS_LMD"+" INTEGER, "
						+ "UL_APP_ID"+" INTEGER, "
						+ "UL_APP_ID_DELTA"+" INTEGER, "
						+ "UL_APP_ID_LMD"+" INTEGER, "
						+ "UL_STATUS"+" INTEGER, "
						+ "UL_STATUS_DELTA"+" INTEGER, "
						+ "UL_STATUS_LMD"+" INTEGER"
						+ ");");

				// Only lists with O_STATUS 1 and ML_PERMIT 1 are copied. Both columns were just
				// added with default 1, so every existing list matches. tableName stays
				// cmpl_my_lists for the first three indexes below.
				tableName = "cmpl_my_lists";//copy the matching lists into user lists, assigned to TEMP
				c = db.query(false,
						tableName,
						null, "O_STATUS = 1 and ML_PERMIT = 1", null,
						null, null, "ML_ORDER ASC ", null);
				
				if (c != null && c.getCount() > 0) {
					
					c.moveToFirst();

					// Copied rows are owned by the placeholder user name "TEMP".
					String userName = "TEMP";
					for (; !c.isAfterLast(); c.moveToNext()) {
						
						String mylistsLinkId = c.getString(c.getColumnIndex("ML_ID"));
						int MLOrder = c.getInt(c.getColumnIndex("ML_ORDER"));
						
						ContentValues values = new ContentValues();
						
						values.put("UL_EMAIL_ID", userName);
						values.put("ML_ID", mylistsLinkId);
						values.put("UL_MAX_DELTA", 1);
						
						values.put("UL_ORDER", MLOrder);
						values.put("UL_ORDER_DELTA", 1);
						values.put("UL_ORDER_LMD", currentTime);
						
						values.put("UL_O_STATUS", 1);
						values.put("UL_O_STATUS_DELTA", 1);
						values.put("UL_O_STATUS_LMD", currentTime);
						
						values.put("UL_STATUS", 1);
						values.put("UL_STATUS_DELTA", 1);
						values.put("UL_STATUS_LMD", currentTime);
						
						values.put("UL_APP_ID", 36);
						values.put("UL_APP_ID_DELTA", 1);
						values.put("UL_APP_ID_LMD", currentTime);

						db.insert("cmpl_user_list", null, values);
					}
				}//if (c != null && c.getCount() > 0) {
				
				// Indexes are created after the bulk insert, so the insert does not have to
				// maintain them row by row.
				db.execSQL("CREATE INDEX "
						+ "MY_LISTS_MAX_DELTA_IX ON " + tableName
						+ " (" + "ML_MAX_DELTA"
						+ " ASC" + ");");// index
				db.execSQL("CREATE INDEX "
						+ "MY_LISTS_STATUS_IX ON " + tableName + " ("
						+ "O_STATUS" + " ASC" + ");");// index
				db.execSQL("CREATE INDEX "
						+ "MY_LISTS_PERMIT_IX ON " + tableName + " ("
						+ "ML_PERMIT" + " ASC" + ");");// index

				tableName = "cmpl_list";
				db.execSQL("CREATE INDEX "
						+ "LIST_ITEMS_MAX_DELTA_IX ON " + tableName
						+ " (" + "I_MAX_DELTA" + " ASC" + ");");// index
				
				db.execSQL("CREATE INDEX "
						+ "LIST_ITEM_STATUS_IX ON " + tableName + " ("
						+ "I_STATUS" + " ASC" + ");");// index

				tableName = "cmpl_category";
				
				db.execSQL("CREATE INDEX "
						+ "CATEGORY_LIST_LINK_ID_IX ON " + tableName
						+ " (" + "C_ID" + " ASC" + ");");// index
				
				db.execSQL("CREATE INDEX "
						+ "CATEGORY_STATUS_IX ON " + tableName + " ("
						+ "O_STATUS" + " ASC" + ");");// index

				tableName = "cmpl_user_list";
				
				db.execSQL("CREATE INDEX "
						+ "USER_LIST_EMAIL_ID_IX ON " + tableName
						+ " (" + "UL_EMAIL_ID" + " ASC" + ");");// index
				
				db.execSQL("CREATE INDEX "
						+ "USER_LIST_MY_LISTS_LINK_IX ON " + tableName
						+ " (" + "ML_ID" + " ASC" + ");");// index
				
				db.execSQL("CREATE INDEX "
						+ "USER_LIST_MAX_DELTA_IX ON " + tableName
						+ " (" + "UL_MAX_DELTA" + " ASC" + ");");// index

				db.execSQL("CREATE INDEX "
						+ "USER_LIST_ORDER_IX ON " + tableName
						+ " (" + "UL_ORDER" + " ASC" + ");");// index

				prepopulateSettingsTableWithUserNamePassword(db);

				prepopulateSettingsTableWithTimeCheckValues(db);

				prepopulateSettingsTableWithCloudServerUrls(db);

				// prepopulateDb logs and swallows its own failures, so a missing or unreadable
				// help resource does not roll back the upgrade.
				prepopulateDb(db, R.raw.help, "Help For Updated Version");

			} catch (SQLException e) {
				throw e;
			} finally {
				if (c != null && ! c.isClosed()) {
					c.close();
				}
			}
		}// performVersion5Changes(SQLiteDatabase db) {


		/**
		 * Moves modified titles into O_TITLE, adds ML_ORDER and the item note, quantity and
		 * measurement columns, and adds settings. It runs inside the caller's transaction.
		 */
		public void performVersion4Changes(SQLiteDatabase db) throws SQLException{

			Cursor c = null;

			try {

				String tableName = "cmpl_list";//move modified titles to original titles
				String oTitleColName = "O_TITLE";
				String mTitleColName = "M_TITLE";
				// / identify the titles with
				// titles that need to be updated
				c = db.query(false, tableName, null, mTitleColName
						+ " IS NOT NULL", null, null, null, null,
						null);

				if (c != null && c.getCount() > 0) {

				 c.moveToFirst();

				 String itemModifiedTitle;

				 long mId;
				 while (!c.isAfterLast()) {
					itemModifiedTitle = c.getString(c
							.getColumnIndex(mTitleColName));
					mId = c.getLong(c.getColumnIndex("_id"));

					ContentValues values = new ContentValues();
					values.put(oTitleColName, itemModifiedTitle);
					// M_TITLE is set to an empty string, not NULL, after it is copied into
					// O_TITLE.
					values.put(mTitleColName, "");

					db
							.update(tableName, values, "_id"
									+ " = " + mId, null);

				  c.moveToNext();
				 }
				 c.close();
				}

				tableName = "cmpl_category";

				// / identify the categories
				// with names that need to be updated
				c = db.query(false, tableName, null, mTitleColName
						+ " IS NOT NULL", null, null, null, null,
						null);

				if (c != null && c.getCount() > 0) {

				 c.moveToFirst();

				 String modifiedName;

				 long mId;
				 while (!c.isAfterLast()) {
					modifiedName = c.getString(c.getColumnIndex(mTitleColName));
					mId = c.getLong(c.getColumnIndex("_id"));

					ContentValues values = new ContentValues();
					values.put(oTitleColName, modifiedName);
					values.put(mTitleColName, "");

					db
							.update(tableName, values, "_id"
									+ " = " + mId, null);

				  c.moveToNext();
				 }
				 c.close();
				}

				tableName = "cmpl_list";

				db.execSQL("CREATE INDEX " + "LIST_ITEM_TITLE_IX ON "
					+ tableName + " (" + oTitleColName + " ASC" + ");");// index

				tableName = "cmpl_category";

				db.execSQL("CREATE INDEX " + "CATEGORY_TITLE_IX ON "
						+ tableName + " (" + oTitleColName + " ASC" + ");");// index


				tableName = "cmpl_my_lists";

				db.execSQL("ALTER TABLE " + tableName + " ADD ML_ORDER INTEGER;");

				db.execSQL("CREATE INDEX " + "MY_LISTS_ORDER_IX ON "
						+ tableName + " (" + "ML_ORDER" + " ASC" + ");");// index

				//set the sequence number according to the title for the lists

				c = db.query(false,
						tableName,
						null, null, null,
						null, null, oTitleColName+" ASC ", null);

				// Lists are numbered 1..n in ascending title order. For example, "Beach" and
				// "Alpine" get Alpine = 1 and Beach = 2. Ids are collected first and the cursor is
				// closed before any updates run.
				if (c != null && c.getCount() > 0) {

					c.moveToPosition(-1);

					long mId;

					Map<Long, Integer> updatedOrderMap = new HashMap<Long, Integer>();

					int currOrder = 1;

					while (c.moveToNext()) {

						mId = c.getLong(c.getColumnIndex("_id"));

						updatedOrderMap.put(mId, currOrder);
						++currOrder;
					}// while(c.moveToNext()){

					c.close();

					Set<Long> mIds = updatedOrderMap.keySet();

					// The map's iteration order does not matter, because each id carries its own
					// order value.
					for(long id:mIds){

						ContentValues values = new ContentValues();
						values.put("ML_ORDER", updatedOrderMap.get(id));

						// update the record
						db.update(tableName, values, "_id"
								+ " = " + id, null);

					}
				}

				prepopulateSettingsTableWithSortTypes(db);

				tableName = "cmpl_list";

				db.execSQL("ALTER TABLE " + tableName
						+ " ADD I_NOTES TEXT;");

				// Existing rows get this default value for quantity. The measurement amount below
				// gets the same default.
				db.execSQL("ALTER TABLE " + tableName
						+ " ADD I_QTY REAL DEFAULT -1999999.0;");

				db.execSQL("ALTER TABLE " + tableName
						+ " ADD I_MSR_A REAL DEFAULT -1999999.0;");

				db.execSQL("ALTER TABLE " + tableName
						+ " ADD I_MSR_U TEXT;");

				db.execSQL("CREATE INDEX " + "LIST_ITEM_NOTES_IX ON "
						+ tableName + " (" + "I_NOTES" + " ASC" + ");");// index

				prepopulateSettingsTableWithDefaultMeasurementUnit(db);

				prepopulateSettingsTableWithCheckedBehavior(db);

				prepopulateSettingsTableWithBetaFlag(db);

			} catch (SQLException e) {
				throw e;
			} finally {
				// A cursor from a query that returned no rows is never closed inside the if
				// blocks. Only the last one is closed here.
				if (c != null && ! c.isClosed()) {
					c.close();
				}
			}
		}// performVersion4Changes(SQLiteDatabase db){

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

			// Only the 2→5, 3→5 and 4→5 upgrade paths are handled; any other version pair leaves
			// the schema unchanged. Each path runs in one transaction, so a failure at any step
			// rolls back every change made before it.
			if(oldVersion == 2 && newVersion == 5){

				Cursor c = null;

				db.beginTransaction();

				try{

					String tableName = "cmpl_copmov";
					String typeCol = "CM_TY";
					String typeIdCol = "CM_TY_ID";
					String typeNameCol = "CM_TY_NAME";
					String cpRbCol = "CM_CP_MV";

					db.execSQL("CREATE TABLE "+tableName+" ("
							+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement, "
							+ typeCol + " INTEGER, "
							+ typeIdCol + " INTEGER, "
							+ typeNameCol + " TEXT, "
							+ cpRbCol + " INTEGER" + ");");

					tableName = "cmpl_settings";
					String keyCol = "SE_KEY";
					String valueCol = "SE_VALUE";

					db.execSQL("CREATE TABLE "+tableName+" ("
							+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement, "
							+ keyCol + " TEXT NOT NULL, "
							+ valueCol + " TEXT NOT NULL"
							+ ");");

					tableName = "cmpl_my_lists";
					String titleColName = "O_TITLE";
					String idColName = "ML_ID";

					db.execSQL("CREATE TABLE "+tableName+" ("
							+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement, "
							+ titleColName + " TEXT NOT NULL, "
							+ idColName + " TEXT NOT NULL"
							+ ");");

					tableName = "cmpl_category";
					idColName = "ML_ID";
					String defaultIdValue = "defaultLink";

					// SQLite needs a default before it can add a NOT NULL column to an existing
					// table. Every existing row gets 'defaultLink' until the update below relinks
					// it.
					db.execSQL("ALTER TABLE "+tableName+" ADD "+idColName+" TEXT NOT NULL DEFAULT '"+defaultIdValue+"';");

					tableName = "cmpl_list";

					db.execSQL("ALTER TABLE "+tableName+" ADD "+idColName+" TEXT NOT NULL DEFAULT '"+defaultIdValue+"';");

					// create indexes :
					tableName = "cmpl_settings";

					db.execSQL("CREATE INDEX "+"SETTINGS_KEY_IX ON "+tableName+" ("+keyCol+" ASC"+");");// index

					tableName = "cmpl_my_lists";

					db.execSQL("CREATE INDEX "+"MY_LISTS_TITLE_IX ON "+tableName+" ("+titleColName+" ASC"+");");// index

					db.execSQL("CREATE INDEX "+"MY_LISTS_LINK_IX ON "+tableName+" ("+idColName+" ASC"+");");// index

					tableName = "cmpl_list";
					idColName = "ML_ID";

					db.execSQL("CREATE INDEX "+"LIST_ITEMS_MY_LISTS_LINK_IX "
							+"ON "+tableName+" ("+idColName+" ASC"+");");// index

					tableName = "cmpl_category";

					db.execSQL("CREATE INDEX "+"CAT_MY_LISTS_LINK_IX "
							+"ON "+tableName+" ("+idColName+" ASC"+");");// index

					prepopulateSettingsTableWithExportLocation(db);

					prepopulateSettingsTableWithLastBackupTime(db);

					// Categories with C_ID 0 are removed as categories. The first such row's title
					// becomes the name of the new list, and "Camping List" is used when there is
					// no such row.
					tableName = "cmpl_category";
					String categoryID = "C_ID";
					c = db.query(false, tableName,
							null, categoryID+" = 0.0", null, null,
							null, null, null);

					String listTitle = "Camping List";
					
					if (c != null && c.getCount() > 0) {
							
						c.moveToFirst();

						String COL_NAME_KEY = "O_TITLE";
						
						listTitle = c.getString(c.getColumnIndex(COL_NAME_KEY));

						db.delete(tableName, categoryID+" = 0.0",null);
						
					}//if (c != null && c.getCount() > 0) {
					
					// The link id is the current time in milliseconds, a dot, and a random integer
					// from 0 to 99, for example "123456.42". Every item and category is linked to
					// this one new list below.
					String mylistsLinkId = System.currentTimeMillis()+"."+((int) (Math.random()*100));

					ContentValues mylistsValues = new ContentValues();
					mylistsValues.put("ML_ID", mylistsLinkId);
					mylistsValues.put("O_TITLE", listTitle);

					db.insert("cmpl_my_lists", null,
							mylistsValues);

					ContentValues values = new ContentValues();
					values.put("ML_ID", mylistsLinkId);

					// assign all items to the new list
					db.update("cmpl_list", values, null, null);

					values = new ContentValues();
					values.put("ML_ID", mylistsLinkId);

					// assign all categories to the new list
					db.update("cmpl_category", values, null,
							null);

					// These deletes run after the relinking, so only rows still in the tables are
					// attached to the new list.
					db.delete("cmpl_list", "STATE = 2", null);

					db.delete("cmpl_category", "STATE = 1", null);

					// Version 4 must run before version 5, because version 5 reads ML_ORDER, which
					// version 4 adds, and expects every list to have a value in it.
					performVersion4Changes(db);
					
					performVersion5Changes(db);
					
					db.setTransactionSuccessful();

				} catch (SQLException e) {
					Log.e("uc_onupdate", "Error while updating DB from version ="+oldVersion+" to version ="+newVersion, e);
					throw e;
				} finally {
					if (c != null && ! c.isClosed()) {
						c.close();
					}
					// endTransaction without setTransactionSuccessful rolls the transaction back.
					// The SQLException is logged and rethrown so the caller sees that the upgrade
					// failed.
					db.endTransaction();
				}
			}//if(oldVersion == 2 && newVersion == 5){
			else if(oldVersion == 3 && newVersion == 5){//upgrading from 3 to 5
				
				db.beginTransaction();

				try {
					
					performVersion4Changes(db);
					
					performVersion5Changes(db);
					
					db.setTransactionSuccessful();
					
				} catch (SQLException e) {
					Log.e("uc_onupdate", "Error while updating DB from version ="+oldVersion+" to version ="+newVersion, e);
					throw e;
				} finally {
					db.endTransaction();
				}//try {
			}
			else if(oldVersion == 4 && newVersion == 5){
				
				db.beginTransaction();

				try {

					performVersion5Changes(db);

					db.setTransactionSuccessful();

				} catch (SQLException e) {
					Log.e("uc_onupdate", "Error while updating DB from version ="+oldVersion+" to version ="+newVersion, e);
					throw e;
				} finally {
					db.endTransaction();
				}//try {
				
			}
		}//public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

	}//private static class DBOpenHelper extends SQLiteOpenHelper {

}//public class DBHelper {
