/*
 * Tests list, category and item editing in DBHelper. Each test builds its own list through the
 * base class's newList and reads the results back as titles in display order. Orders, moves and
 * duplicates are checked against the sort mode in use, and the last test traces how each write
 * advances the list's client delta, the counter that sync reads.
 */
package com.solsavio.campinglistfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.campinglistfrgoog.model.Category;
import com.solsavio.campinglistfrgoog.model.ItemList;
import com.solsavio.campinglistfrgoog.model.MyList;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class DBHelperListsTest extends DBHelperTestBase {

    /**
     * Looks an item up by title within one category and fails with the missing title as the
     * message, so a wrong title points straight at itself.
     */
    private long itemId(String categoryLinkId, String title) {
        for (ItemList item : db.getAllItems(categoryLinkId))
            if (item.getTitle().equals(title)) return item.getId();
        throw new AssertionError(title);
    }

    @Test
    public void listsAreCreatedSortedRenamedMovedDuplicatedAndDeleted() {
        newList("Beach");
        String alpine = newList("Alpine");
        // Sort type 2 keeps creation order; type 0 sorts by title, and type 2 is set back so the
        // moves below are seen in stored order.
        assertEquals(List.of("Help", "Camping List", "Beach", "Alpine"), listTitles(db.getAllLists()));
        db.updateMyListsSortType(0);
        assertEquals(List.of("Alpine", "Beach", "Camping List", "Help"), listTitles(db.getAllLists()));
        db.updateMyListsSortType(2);

        long alpineId = db.getMyList(alpine).getId();
        db.updateListName(alpineId, "Alps");
        // Moving Alps up gives it order 3, swapping it with Beach, which held that place.
        assertEquals(3, db.moveUpMyList(alpineId));
        assertEquals(List.of("Help", "Camping List", "Alps", "Beach"), listTitles(db.getAllLists()));

        MyList camping = db.getMyList(db.getMyListsLinkId("Camping List"));
        // The copy is named with " Copy", placed right after the original, and holds identical
        // category and item rows.
        assertTrue(db.duplicateList(camping.getId()));
        assertEquals(List.of("Help", "Camping List", "Camping List Copy", "Alps", "Beach"), listTitles(db.getAllLists()));
        assertEquals(rows(camping.getMyListsLinkId()), rows(db.getMyListsLinkId("Camping List Copy")));

        // Deleting by id and by name both remove the list, leaving the two factory lists and the
        // copy.
        db.deleteList(alpineId);
        db.deleteListWithListName("Beach");
        assertEquals(List.of("Help", "Camping List", "Camping List Copy"), listTitles(db.getAllLists()));
        assertEquals(3, db.getTotalNumberOfLists());
    }

    @Test
    public void categoriesAreEditedMovedReorderedDuplicatedAndDeleted() {
        String trip = newList("Trip");
        String a = db.addNewCategory(trip, "A");
        String b = db.addNewCategory(trip, "B");
        String c = db.addNewCategory(trip, "C");
        db.addNewItem("a1", a, trip);
        long idA = db.getCategory(a).getId();
        long idB = db.getCategory(b).getId();
        long idC = db.getCategory(c).getId();

        db.editCategory(idB, "Bee");
        // The first move up gives B order 1; once at the top, a move up returns -1 and changes
        // nothing.
        assertEquals(1, db.moveUpCategory(idB));
        assertEquals(-1, db.moveUpCategory(idB));
        // Moving A down swaps it with C, so the order becomes Bee, C, A.
        db.moveDownCategory(idA);
        assertEquals(List.of("Bee", "C", "A"), titles(db.getAllCategoriesCursorInSortedOrder(trip)));

        // The order map is keyed by int id, so the long ids are narrowed; every id here fits in an
        // int.
        assertTrue(db.updateOrderForAllCategories(Map.of((int) idA, 1, (int) idB, 2, (int) idC, 3)));
        // The copy goes right after A and carries a copy of A's item.
        assertTrue(db.duplicateCategory(idA));
        assertEquals(List.of("A", "  a1", "A Copy", "  a1", "Bee", "C"), rows(trip));

        // Needs both the row id and the link id. The category row stays with status 2, but its
        // items are gone.
        db.deleteCategory(idA, a);
        assertEquals(List.of("A Copy", "  a1", "Bee", "C"), rows(trip));
        assertEquals(0, db.getNumberOfItems(a));
        assertEquals(2, db.getCategory(a).getStatus());
    }

    @Test
    public void itemsAreAddedCheckedMovedDuplicatedAndSortedByCheckedBehaviour() {
        String trip = newList("Trip");
        String gear = db.addNewCategory(trip, "Gear");
        db.addNewItem("tent", gear, trip);
        long tent = itemId(gear, "tent");
        long stove = db.addNewItem("stove", gear, trip, "gas", 2f, 1.5f, "kg");
        // New items are placed relative to tent: lamp after it and axe before it, which shifts the
        // others down.
        long lamp = db.addNewItemAfterThis(tent, "lamp", gear, trip, null, -1999999f, -1999999f, null);
        long axe = db.addNewItemBeforeThis(tent, "axe", gear, trip, null, -1999999f, -1999999f, null);
        assertEquals(List.of("axe", "tent", "lamp", "stove"), itemTitles(db.getAllItems(gear)));
        // a failed placement rolls the new item back and hands no id out
        String food = db.addNewCategory(trip, "Food");
        // tent is not in the Food category, so placing there fails: the call returns null and the
        // new item is rolled back.
        assertNull(db.addNewItemAfterThis(tent, "cup", food, trip, null, -1999999f, -1999999f, null));
        assertEquals(0, db.getNumberOfItems(food));

        db.editItem(stove, "camp stove", "butane", 3f, 2f, "kg");
        ItemList edited = db.getItem(stove);
        assertEquals("butane", edited.getNotes());
        assertEquals(3f, edited.getQuantity(), 0f);

        // One of the four items is checked, so 3 remain unchecked.
        db.updateItemStatus(tent, 1);
        assertEquals(3, db.getNumberOfUnCheckedItems(gear));
        db.checkAllItems(gear);
        assertEquals(0, db.getNumberOfUnCheckedItems(gear));
        db.unCheckAllItems(gear);
        assertEquals(4, db.getNumberOfUnCheckedItems(gear));
        db.checkAllItemsInList(trip);
        assertEquals(0, db.getTotalNumberOfUnCheckedItemsInList(trip));
        db.unCheckAllItemsInList(trip);
        assertEquals(4, db.getNumberOfUnCheckedItemsInMyList(trip));

        db.updateItemStatus(axe, 1);
        // A null list id limits the delete to the gear category; only axe is checked and is
        // removed, and moving tent down puts it after lamp.
        db.deleteAllCheckedItems(null, gear);
        db.moveDownItemList(tent);
        assertEquals(List.of("lamp", "tent", "camp stove"), itemTitles(db.getAllItems(gear)));
        assertTrue(db.updateOrderForAllItems(Map.of((int) tent, 1, (int) lamp, 2, (int) stove, 3)));
        assertTrue(db.duplicateItem(tent));
        assertEquals(List.of("tent", "tent Copy", "lamp", "camp stove"), itemTitles(db.getAllItems(gear)));

        // With lamp checked, mode 0 hides checked items, mode 1 moves them last and mode 2 keeps
        // stored order.
        db.updateItemStatus(lamp, 1);
        assertEquals(List.of("tent", "tent Copy", "camp stove"), titles(db.getAllItemsCursorInSortedOrder(gear, 0)));
        assertEquals(List.of("tent", "tent Copy", "camp stove", "lamp"), titles(db.getAllItemsCursorInSortedOrder(gear, 1)));
        assertEquals(List.of("lamp", "tent", "tent Copy", "camp stove"), titles(db.getAllItemsCursorInSortedOrder(gear, 2)));
        db.deleteItem(lamp);
        assertEquals(3, db.getNumberOfItemsInList(trip));
    }

    @Test
    public void everyWriteStampsTheListsNextClientDelta() {
        // Each write takes the next number: the new list 1, the category 2, the item 3 and its
        // check 4, and the item records 4 as its state and max delta.
        String trip = newList("Trip");
        assertEquals(1, db.getMyList(trip).getCurrentLatestClientDelta());
        String gear = db.addNewCategory(trip, "Gear");
        assertEquals(2, db.getMyList(trip).getCurrentLatestClientDelta());
        long tent = db.addNewItem("tent", gear, trip, null, 1f, -1999999f, null);
        db.updateItemStatus(tent, 1);
        assertEquals(4, db.getMyList(trip).getCurrentLatestClientDelta());
        assertEquals(4, db.getItem(tent).getStateDelta());
        assertEquals(4, db.getItem(tent).getMaxDelta());
        // a write that changes no row takes no delta
        db.checkAllItems(gear);
        db.deleteAllCheckedItems(trip, null);
        db.deleteAllCheckedItems(trip, null);
        assertEquals(5, db.getMyList(trip).getCurrentLatestClientDelta());
        assertEquals(5, db.getItem(tent).getStatusDelta());
    }
}
