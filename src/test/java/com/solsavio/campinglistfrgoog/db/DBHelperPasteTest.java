/*
 * Tests copy or move followed by paste in DBHelper. A copyOrMove call stores one pending
 * pasteable, returned by getPasteable, that records the source id, its name and the mode: 1 copies
 * and 2 moves. The matching paste call takes those values, writes the rows and clears the pending
 * pasteable. A paste whose source or target is absent returns false and leaves both the rows and
 * the pending pasteable as they were.
 */
package com.solsavio.campinglistfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.campinglistfrgoog.model.IPasteable;
import com.solsavio.campinglistfrgoog.model.PasteableCategory;
import com.solsavio.campinglistfrgoog.model.PasteableItem;
import com.solsavio.campinglistfrgoog.model.PasteableList;
import java.util.List;
import org.junit.Test;

public class DBHelperPasteTest extends DBHelperTestBase {

    @Test
    public void copiedListPastesIntoAnotherList() {
        String camping = db.getMyListsLinkId("Camping List");
        long campingId = db.getMyList(camping).getId();
        String trip = newList("Trip");
        // A fresh database has nothing pending.
        assertNull(db.getPasteable());

        assertTrue(db.copyOrMoveList(campingId, 1));
        IPasteable pasteable = db.getPasteable();
        assertTrue(pasteable instanceof PasteableList);
        assertEquals(campingId, pasteable.getId());
        assertEquals("Camping List", pasteable.getName());
        assertEquals(1, pasteable.getCopyOrMove());

        // Copying a list into another list fills the target with the same rows and creates no new
        // list; the pending pasteable is cleared afterwards.
        assertTrue(db.pasteListIntoList(pasteable.getId(), db.getMyList(trip).getId(), pasteable.getCopyOrMove()));
        assertEquals(rows(camping), rows(trip));
        assertEquals(List.of("Help", "Camping List", "Trip"), listTitles(db.getAllLists()));
        assertNull(db.getPasteable());
    }

    @Test
    public void movedCategoryAndItemLeaveTheirOldPlace() {
        String camping = db.getMyListsLinkId("Camping List");
        String trip = newList("Trip");
        String food = db.addNewCategory(trip, "Food");
        // Shelter is the first Camping List category in the order this call returns for 0.
        long shelterId = db.getAllCategoriesForSync(0, camping).get(0).getId();
        String shelter = db.getCategory(shelterId).getListLinkId();

        assertTrue(db.copyOrMoveCategory(shelterId, 2));
        IPasteable category = db.getPasteable();
        assertTrue(category instanceof PasteableCategory);
        assertEquals("Shelter", category.getName());
        assertTrue(db.pasteCategoryIntoList(category.getId(), db.getMyList(trip).getId(), category.getCopyOrMove()));
        // The moved category is appended after the target's Food with its four items. The source
        // row is kept with status 2 and no items.
        assertEquals(List.of("Food", "Shelter", "  Tent", "  Sleeping bag", "  Sleeping pad", "  Tarp"), rows(trip));
        assertEquals(2, db.getCategory(shelterId).getStatus());
        assertEquals(0, db.getNumberOfItems(shelter));

        // Picks the Tent item from the moved Shelter category in Trip.
        long tentId = db.getAllItems(db.getAllCategoriesForSync(2, trip).get(0).getListLinkId()).get(0).getId();
        assertTrue(db.copyOrMoveItem(tentId, 2));
        IPasteable item = db.getPasteable();
        assertTrue(item instanceof PasteableItem);
        assertEquals("Tent", item.getName());
        // The moved item joins Food in the same list, and its old row gets status 2.
        assertTrue(db.pasteItemIntoCategory(item.getId(), db.getCategory(food).getId(), item.getCopyOrMove()));
        assertEquals(List.of("Food", "  Tent", "Shelter", "  Sleeping bag", "  Sleeping pad", "  Tarp"), rows(trip));
        assertEquals(2, db.getItem(tentId).getStatus());
    }

    @Test
    public void categoryIntoCategoryCopiesItemsAndMissingTargetsChangeNothing() {
        String trip = newList("Trip");
        String a = db.addNewCategory(trip, "A");
        String b = db.addNewCategory(trip, "B");
        db.addNewItem("a1", a, trip);
        db.addNewItem("a2", a, trip);
        long idA = db.getCategory(a).getId();
        long idB = db.getCategory(b).getId();

        assertTrue(db.copyOrMoveCategory(idA, 1));
        // Pasting one category into another copies A's items into B and leaves A as it was.
        assertTrue(db.pasteCategoryIntoCategory(idA, idB, 1));
        assertEquals(List.of("A", "  a1", "  a2", "B", "  a1", "  a2"), rows(trip));

        long tripId = db.getMyList(trip).getId();
        assertTrue(db.copyOrMoveCategory(idA, 2));
        // 999 names no row here; each paste involving it returns false.
        assertFalse(db.pasteListIntoList(999L, tripId, 1));
        assertFalse(db.pasteListIntoList(tripId, 999L, 1));
        assertFalse(db.pasteCategoryIntoList(idA, 999L, 2));
        assertFalse(db.pasteCategoryIntoCategory(idA, 999L, 2));
        assertFalse(db.pasteItemIntoCategory(999L, idB, 1));
        // The failed pastes wrote nothing and kept the move of A pending; copyOrMove of an absent
        // id also returns false.
        assertEquals(List.of("A", "  a1", "  a2", "B", "  a1", "  a2"), rows(trip));
        assertNotNull(db.getPasteable());
        assertFalse(db.copyOrMoveCategory(999L, 1));
    }
}
