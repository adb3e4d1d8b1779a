/*
 * Tests the cloud sync side of DBHelper. getSyncableContent builds the outgoing JSON and moves
 * each list's sent or synced delta markers. applyCloudSyncChanges takes server JSON, keeps for
 * each field the value with the larger ...Lmd number, and returns a sync status. Sharing, account
 * settings and the time-check schedule are checked against what the tests store. remoteList and
 * sync build the server JSON by hand, so each test can vary only the fields it checks.
 */
package com.solsavio.campinglistfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;

public class DBHelperSyncTest extends DBHelperTestBase {

    /**
     * Finds a list by its listGuid in the top-level myLists array and fails with the guid if it is
     * absent.
     */
    private static JsonObject listIn(String json, String guid) {
        for (JsonElement list : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("myLists"))
            if (list.getAsJsonObject().get("listGuid").getAsString().equals(guid)) return list.getAsJsonObject();
        throw new AssertionError(guid);
    }

    /**
     * Builds one server list, L9, with category C9, item I9 and a TEMP user list. Only the list's
     * syncStatus, its title and titleLmd, and the user list's status vary; every other ...Lmd is
     * 1000.
     */
    private static String remoteList(String listStatus, String title, String titleLmd, String userStatus) {
        return "{\"listGuid\":\"L9\",\"syncStatus\":\"" + listStatus + "\",\"title\":\"" + title + "\",\"titleLmd\":\"" + titleLmd
                + "\",\"status\":\"1\",\"statusLmd\":\"1000\","
                + "\"categories\":[{\"categoryGuid\":\"C9\",\"listGuidLmd\":\"1000\",\"title\":\"Food\",\"titleLmd\":\"1000\","
                + "\"status\":\"1\",\"statusLmd\":\"1000\",\"sortOrder\":\"1\",\"sortOrderLmd\":\"1000\"}],"
                + "\"items\":[{\"itemGuid\":\"I9\",\"categoryGuid\":\"C9\",\"categoryGuidLmd\":\"1000\",\"listGuidLmd\":\"1000\","
                + "\"title\":\"Bread\",\"titleLmd\":\"1000\",\"status\":\"1\",\"statusLmd\":\"1000\",\"state\":\"0\",\"stateLmd\":\"1000\","
                + "\"sortOrder\":\"1\",\"sortOrderLmd\":\"1000\",\"quantity\":\"2.0\",\"quantityLmd\":\"1000\"}],"
                + "\"userLists\":[{\"emailId\":\"TEMP\",\"status\":\"" + userStatus + "\",\"statusLmd\":\"1000\",\"sortOrder\":\"7\","
                + "\"sortOrderLmd\":\"1000\",\"ownerStatus\":\"1\",\"ownerStatusLmd\":\"1000\",\"appId\":\"36\",\"appIdLmd\":\"1000\"}]}";
    }

    /**
     * Wraps the given list objects in the top-level syncStatus and myLists array.
     */
    private static String sync(String status, String... lists) {
        return "{\"syncStatus\":\"" + status + "\",\"myLists\":[" + String.join(",", lists) + "]}";
    }

    @Test
    public void outgoingSyncSendsChangesAndMovesTheMarkers() {
        String trip = newList("Trip");
        String gear = db.addNewCategory(trip, "Gear");
        db.addNewItem("tent", gear, trip);
        db.addNewItem("rope", gear, trip);
        String help = db.getMyListsLinkId("Help");
        db.updateClientDeltaSyncedWithServer(help, 1);
        // Help is marked as synced up to delta 1, with its latest delta at 5.
        db.updateCurrentLatestClientDeltaWithoutTransaction(help, 5);

        // Builds the JSON and also writes each list's markers, which the asserts below read back.
        String json = db.getSyncableContent();
        JsonObject sent = listIn(json, trip);
        assertEquals("Trip", sent.get("title").getAsString());
        assertNotNull(sent.get("titleLmd"));
        JsonObject category = sent.getAsJsonArray("categories").get(0).getAsJsonObject();
        assertEquals(gear, category.get("categoryGuid").getAsString());
        assertEquals("Gear", category.get("title").getAsString());
        JsonArray items = sent.getAsJsonArray("items");
        assertEquals(2, items.size());
        assertEquals("tent", items.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(gear, items.get(0).getAsJsonObject().get("categoryGuid").getAsString());
        assertNotNull(items.get(0).getAsJsonObject().get("titleLmd"));
        // Trip's latest delta is 4 (list 1, category 2, two items 3 and 4); it is sent as
        // clientsClientDeltaSentToServer and stored in ML_CLIENT_DELTA_SENT_SERVER.
        assertEquals("4", sent.get("clientsClientDeltaSentToServer").getAsString());
        assertEquals("4", column(context, "cmpl_my_lists", "ML_CLIENT_DELTA_SENT_SERVER", "ML_ID = ?", trip));

        // Help has nothing newer than its synced delta 1: only its guid goes, and the synced marker catches up
        JsonObject unchanged = listIn(json, help);
        assertEquals(2, unchanged.size());
        assertTrue(unchanged.has("clientsServerDeltaBeforeSync"));
        assertEquals(5, db.getMyList(help).getClientDeltaSyncedWithServer());
    }

    @Test
    public void incomingSyncInsertsNewerValuesAndConsolidatesStatuses() {
        // A new list is inserted whole. Its order 7 comes from the user list's sortOrder, and the
        // call returns 55.
        assertEquals(55, db.applyCloudSyncChanges(sync("55", remoteList("55", "Remote", "1000", "1"))));
        assertEquals("Remote", db.getMyList("L9").getTitle());
        assertEquals(7, db.getMyList("L9").getOrder());
        assertEquals("Food", db.getCategory("C9").getTitle());
        assertEquals("C9", db.getItem("I9").getCategoryLinkId());
        assertEquals(2f, db.getItem("I9").getQuantity(), 0f);
        assertEquals(1, db.getUserList("TEMP", "L9").getOwnerStatus());
        assertTrue(listTitles(db.getAllLists()).contains("Remote"));

        // A titleLmd of 2000 beats the stored 1000, so the title changes; 1500 is lower than 2000,
        // so "Older" is dropped.
        assertEquals(55, db.applyCloudSyncChanges(sync("55", remoteList("55", "Renamed", "2000", "1"))));
        assertEquals("Renamed", db.getMyList("L9").getTitle());
        assertEquals(55, db.applyCloudSyncChanges(sync("55", remoteList("55", "Older", "1500", "1"))));
        assertEquals("Renamed", db.getMyList("L9").getTitle());

        // The result is not simply the top-level status: list statuses 51, 52 and 53 give 52, and
        // 52 with 58 gives 58.
        assertEquals(52, db.applyCloudSyncChanges(sync("55", remoteList("51", "Renamed", "2000", "1"),
                remoteList("52", "Renamed", "2000", "1"), remoteList("53", "Renamed", "2000", "1"))));
        assertEquals(58, db.applyCloudSyncChanges(sync("55", remoteList("52", "Renamed", "2000", "1"),
                remoteList("58", "Renamed", "2000", "1"))));
        // A list entry with a non-numeric status and no other fields is not stored, and the call
        // returns 57.
        assertEquals(57, db.applyCloudSyncChanges(sync("55", "{\"listGuid\":\"L8\",\"syncStatus\":\"55\",\"status\":\"x\",\"statusLmd\":\"1\"}")));
        assertNull(db.getMyList("L8"));

        // The top-level 57 with a list status of 55 leaves the title alone, even with a titleLmd
        // of 9000.
        assertEquals(57, db.applyCloudSyncChanges(sync("57", remoteList("55", "Ignored", "9000", "1"))));
        assertEquals("Renamed", db.getMyList("L9").getTitle());
    }

    @Test
    public void removedShareForThisAccountPurgesTheList() {
        // a share status with no permit of its own, new or newer, still lets the list's changes in
        assertEquals(55, db.applyCloudSyncChanges(sync("55", remoteList("55", "Remote", "1000", "3"))));
        assertEquals("Food", db.getCategory("C9").getTitle());
        // The replace only matches the user list's statusLmd, so share status 4 arrives at 2000
        // over the stored 3 at 1000, and the title change applies too.
        assertEquals(55, db.applyCloudSyncChanges(sync("55", remoteList("55", "Renamed", "2000", "4")
                .replace("\"statusLmd\":\"1000\",\"sortOrder\":\"7\"", "\"statusLmd\":\"2000\",\"sortOrder\":\"7\""))));
        assertEquals("Renamed", db.getMyList("L9").getTitle());
        assertEquals(4, db.getUserList("TEMP", "L9").getStatus());

        // A share status of 2 for TEMP removes the list with its category, its item and the share
        // row itself.
        db.applyCloudSyncChanges(sync("55", remoteList("55", "Remote", "1000", "1")));
        db.applyCloudSyncChanges(sync("55", remoteList("55", "Remote", "1000", "2")));
        assertNull(db.getMyList("L9"));
        assertNull(db.getCategory("C9"));
        assertNull(db.getItem("I9"));
        assertNull(db.getUserList("TEMP", "L9"));
    }

    @Test
    public void accountSettingsChangeOnlyWhatIsGiven() {
        String login = db.getCloudServerLoginUrl();
        // The test expects only the interval and sync URL to change; the login URL keeps its value
        // and the other URLs stay set.
        db.updateCloudSettings("1000", null, "https://sync.test/sync", " ", null, null, null);
        assertEquals("https://sync.test/sync", db.getCloudServerSyncUrl());
        assertEquals(1000L, db.getTimeCheckInterval());
        assertEquals(login, db.getCloudServerLoginUrl());
        assertNotNull(db.getCloudServerChangePasswordUrl());
        assertNotNull(db.getCloudServerCreateAccountUrl());
        assertNotNull(db.getCloudServerForgotPasswordUrl());
        assertNotNull(db.getCloudServerTimeCheckUrl());

        String help = db.getMyListsLinkId("Help");
        // Signing in moves the sync status from 1 to 2 and moves TEMP's share rows to the new
        // username.
        assertEquals(1, db.getCloudSyncStatus());
        db.updateUsernamePassword("me@example.org", "pw");
        assertEquals(2, db.getCloudSyncStatus());
        assertEquals("pw", db.getCloudPassword());
        assertNull(db.getUserList("TEMP", help));
        assertNotNull(db.getUserList("me@example.org", help));
        db.updateCloudPassword("pw2");
        assertEquals("pw2", db.getCloudPassword());
    }

    @Test
    public void sharingAddsRevivesAndRemovesShares() {
        String trip = newList("Trip");
        // A new list is owned by TEMP and unshared. Deleting the friend's share unshares it, and
        // adding the friend again shares it once more, leaving two user lists for sync: TEMP's and
        // the friend's.
        assertTrue(db.amIListOwner(trip));
        assertFalse(db.isListShared(trip));
        db.addNewUserList("friend@example.org", trip);
        assertTrue(db.isListShared(trip));
        db.deleteUserShare("friend@example.org", trip);
        assertFalse(db.isListShared(trip));
        db.addNewUserList("friend@example.org", trip);
        assertTrue(db.isListShared(trip));
        assertEquals(2, db.getAllUserListsForSync(0, trip).size());

        // Dropping TEMP's own share hides Trip from the list view, and the purge returns 3 and
        // removes Trip.
        db.deleteMyUserShare("TEMP", trip);
        assertFalse(listTitles(db.getAllLists()).contains("Trip"));
        assertEquals(3, db.purgeNotSharedLists());
        assertNull(db.getMyList(trip));
    }

    @Test
    public void timeCheckFollowsTheStoredInterval() {
        // No check has run yet, so a check is due. Right after one, it is not; a check stamped
        // exactly one interval ago makes it due again, so the boundary counts as due.
        assertTrue(db.isItTimeToCheckTime());
        long now = System.currentTimeMillis();
        db.updateLastTimeCheck(now);
        assertFalse(db.isItTimeToCheckTime());
        db.updateLastTimeCheck(now - db.getTimeCheckInterval());
        assertTrue(db.isItTimeToCheckTime());
    }
}
