/*
 * Robolectric tests of ChecklistDatabase, opened afresh on the test application before each test.
 * They check the starting checklist, item positions through insert, move and delete, and that
 * check-all and reset-all act only on the current checklist. They also check plain-text export,
 * and that deleting a checklist removes its item rows and shifts later checklists down. names()
 * joins each item's text with its position, so one assert checks order and numbering together.
 */
package com.dranodex.checklist.data;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChecklistDatabaseTest {
    @After
    public void resetWorkManager() {
        // Clears WorkManager's process-wide instance, so a later test in the same process does not
        // reuse one set up during this test.
        WorkManagerImpl.setDelegate(null);
    }


    private ChecklistDatabase db;

    @Before
    public void setUp() throws Exception {
        db = new ChecklistDatabase(RuntimeEnvironment.getApplication());
        db.open();
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (ChecklistItem item : db.getItems()) {
            // Gives for example "d0a1b2c3": item d at position 0, a at 1, and so on.
            names.append(item).append(item.getPosition());
        }
        return names.toString();
    }

    @Test
    public void freshDatabaseHoldsOneChecklistAtPositionZero() {
        assertEquals(Arrays.asList("Checklist"), db.getChecklistNames());
        assertEquals("Checklist", db.getChecklistName(db.getCurrentChecklist()));
        assertEquals(0, db.getItems().size());
    }

    @Test
    public void itemPositionsFollowAddMoveAndDelete() {
        long a = db.addItem(0, "a", 0);
        db.addItem(1, "b", 0);
        db.addItem(2, "c", 0);
        // Inserting at 0 shifts a, b and c up by one, hence d0a1b2c3.
        db.addItem(0, "d", 0);
        assertEquals("d0a1b2c3", names());
        db.moveItem(0, 3);
        assertEquals("a0b1c2d3", names());
        // Moving position 2 to 0 takes c out and shifts a and b up by one: c0a1b2d3.
        db.moveItem(2, 0);
        assertEquals("c0a1b2d3", names());
        // The id returned by addItem stays with "a" across both moves.
        assertEquals(a, db.getItemId(1));
        db.deleteItem(1);
        assertEquals("c0b1d2", names());
        // The by-name map is keyed in upper case, so "e" is looked up as "E".
        db.updateItem(1, "e", 4);
        assertEquals(4, db.getItemsByName().get("E").getQuantity());
    }

    @Test
    public void checkAllAndResetAllTouchOnlyTheCurrentChecklist() {
        db.addItem(0, "a", 0);
        db.addItem(1, "b", 0);
        db.addChecklist("Other", 1);
        db.setCurrentChecklist(1);
        db.addItem(0, "x", 0);
        db.setCurrentChecklist(0);
        db.checkAllItems();
        assertEquals(0, db.getUncheckedItems().size());
        db.resetAllItems();
        // Status 0 marks an item done, so only "a" stays unchecked.
        db.setItemStatus(1, 0);
        assertEquals("a", db.getUncheckedItems().get(0).toString());
        assertEquals(1, db.getUncheckedItems().size());
        db.setCurrentChecklist(1);
        db.checkAllItems();
        db.setCurrentChecklist(0);
        assertEquals(1, db.getUncheckedItems().size());
    }

    @Test
    public void exportWritesNameThenQuantityAboveZero() {
        db.addItem(0, "Milk", 2);
        db.addItem(1, "Bread", 0);
        db.addItem(2, "Eggs", 12);
        db.setItemStatus(2, 0);
        // Without the flag the done item, Eggs, is left out, and Bread's zero quantity is not
        // written.
        assertEquals("Milk 2\nBread\n", db.exportItems(false));
        assertEquals("Milk 2\nBread\nEggs 12\n", db.exportItems(true));
    }

    @Test
    public void deleteChecklistTakesItsItemsAndClosesUpPositions() {
        db.addChecklist("B", 1);
        db.addChecklist("C", 2);
        db.setCurrentChecklist(1);
        db.addItem(0, "b", 0);
        db.deleteChecklist(1);
        assertEquals(Arrays.asList("Checklist", "C"), db.getChecklistNames());
        assertEquals("C", db.getChecklistName(1));
        assertEquals(0, db.getItems().size());
        // Counts rows in the items table directly, so B's item must be gone from storage, not just
        // from the list.
        android.database.Cursor count = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM items", null);
        count.moveToFirst();
        assertEquals(0, count.getInt(0));
        count.close();
        db.moveChecklist(1, 0);
        db.renameChecklist("D", 0);
        assertEquals(Arrays.asList("D", "Checklist"), db.getChecklistNames());
    }
}
