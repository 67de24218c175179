/*
 * Stores checklists and their items in two SQLite tables. Callers open() first, which selects the
 * checklist at position 0; setCurrentChecklist then picks another by position, and every item
 * method reads or writes only rows whose checklist column equals that stored id. Moves, inserts
 * and deletes shift the neighbouring positions by one with range updates, so valid positions keep
 * counting 0, 1, 2 without gaps. queryId serves every single-value lookup and gives -1 when
 * nothing matches.
 */
package com.dranodex.checklist.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranodex.checklist.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Checklists and their items in SQLite. The current checklist is chosen by its drawer position and
 * kept by its id, so it stays current when the checklists are reordered; item positions count within it.
 */
public class ChecklistDatabase extends SQLiteOpenHelper {

    private final Context context;
    private SQLiteDatabase database;
    /**
     * Id of the current checklist, not its position; -1 when no checklist sat at the chosen
     * position.
     */
    private long currentChecklistId;

    public ChecklistDatabase(Context context) {
        // File checklist.db at schema version 1; onCreate runs when the file is first opened.
        super(context, "checklist.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE checklists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, position INTEGER)");
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, checklist INTEGER, name TEXT,"
                + " quantity INTEGER, state INTEGER, position INTEGER)");
        // Seeds one checklist at position 0 so that open(), which selects position 0, finds a row
        // on a fresh database.
        db.execSQL("INSERT INTO checklists (name, position) VALUES (?, 0)",
                new Object[] {context.getString(R.string.first_checklist_name)});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() throws SQLException {
        // The first call creates the tables through onCreate.
        database = getWritableDatabase();
        // Each open resets the current checklist to position 0, so callers wanting another one
        // call setCurrentChecklist afterwards.
        setCurrentChecklist(0);
    }

    public void setCurrentChecklist(int position) {
        currentChecklistId = queryId("SELECT _id FROM checklists WHERE position = ?", position);
    }

    public int getCurrentChecklist() {
        // The position comes back as an int, or -1 once no checklist has the stored id.
        return (int) queryId("SELECT position FROM checklists WHERE _id = ?", currentChecklistId);
    }

    private long queryId(String sql, Object... args) {
        // rawQuery takes only string arguments, so each value is passed as its text, e.g. 3
        // becomes "3".
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        Cursor cursor = database.rawQuery(sql, values);
        // First column of the first row; -1 stands for no match.
        long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return id;
    }

    private long checklistId() {
        return currentChecklistId;
    }

    public String getChecklistName(int position) {
        Cursor cursor = database.rawQuery("SELECT name FROM checklists WHERE position = ?",
                new String[] {String.valueOf(position)});
        // Null when no checklist has that position.
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }

    public ArrayList<Checklist> getChecklists() {
        ArrayList<Checklist> checklists = new ArrayList<>();
        // Sorted by position so the list follows drawer order.
        Cursor cursor = database.rawQuery("SELECT _id, name, position FROM checklists ORDER BY position", null);
        while (cursor.moveToNext()) {
            Checklist checklist = new Checklist();
            checklist.setId(cursor.getLong(0));
            checklist.setName(cursor.getString(1));
            checklist.setPosition(cursor.getInt(2));
            checklists.add(checklist);
        }
        cursor.close();
        return checklists;
    }

    public ArrayList<String> getChecklistNames() {
        ArrayList<String> names = new ArrayList<>();
        for (Checklist checklist : getChecklists()) {
            names.add(checklist.toString());
        }
        return names;
    }

    public long addChecklist(String name, int position) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("position", position);
        return database.insert("checklists", null, values);
    }

    public void renameChecklist(String name, int position) {
        // Matches by position, so it renames whichever checklist sits there now.
        database.execSQL("UPDATE checklists SET name = ? WHERE position = ?", new Object[] {name, position});
    }

    /** Moves a checklist from one position to another; the checklists between shift by one. */
    public void moveChecklist(int from, int to) {
        // The id is read before the shift because afterwards a neighbour can hold position from.
        long id = queryId("SELECT _id FROM checklists WHERE position = ?", from);
        // Moving down, e.g. from 1 to 3: rows at 2 and 3 become 1 and 2, leaving 3 free for the
        // moved row.
        if (from < to) {
            database.execSQL("UPDATE checklists SET position = position - 1 WHERE position > ? AND position <= ?",
                    new Object[] {from, to});
        } else {
            // Moving up, e.g. from 3 to 1: rows at 1 and 2 become 2 and 3, leaving 1 free.
            database.execSQL("UPDATE checklists SET position = position + 1 WHERE position >= ? AND position < ?",
                    new Object[] {to, from});
        }
        database.execSQL("UPDATE checklists SET position = ? WHERE _id = ?", new Object[] {to, id});
    }

    /** Deletes the checklist with its items; the checklists after it move up by one. */
    public void deleteChecklist(int position) {
        long id = queryId("SELECT _id FROM checklists WHERE position = ?", position);
        // Items go first, found by the checklist id read above.
        database.execSQL("DELETE FROM items WHERE checklist = ?", new Object[] {id});
        database.execSQL("DELETE FROM checklists WHERE _id = ?", new Object[] {id});
        // Closes the gap, e.g. deleting 1 of 0..3 turns 2 and 3 into 1 and 2.
        database.execSQL("UPDATE checklists SET position = position - 1 WHERE position > ?", new Object[] {position});
    }

    private ArrayList<ChecklistItem> queryItems(String condition) {
        ArrayList<ChecklistItem> items = new ArrayList<>();
        // The condition is a fragment starting with " AND" that narrows the checklist filter; rows
        // come back in position order.
        Cursor cursor = database.rawQuery("SELECT _id, name, quantity, state, position FROM items"
                + " WHERE checklist = ?" + condition + " ORDER BY position",
                new String[] {String.valueOf(checklistId())});
        while (cursor.moveToNext()) {
            ChecklistItem item = new ChecklistItem();
            item.setId(cursor.getLong(0));
            item.setName(cursor.getString(1));
            item.setQuantity(cursor.getInt(2));
            item.setStatus(cursor.getInt(3));
            item.setPosition(cursor.getInt(4));
            items.add(item);
        }
        cursor.close();
        return items;
    }

    public ArrayList<ChecklistItem> getItems() {
        return queryItems("");
    }

    public ArrayList<ChecklistItem> getUncheckedItems() {
        // State 1 means unchecked.
        return queryItems(" AND state = 1");
    }

    /** The items of the current checklist keyed by their upper-cased names. */
    public HashMap<String, ChecklistItem> getItemsByName() {
        HashMap<String, ChecklistItem> items = new HashMap<>();
        for (ChecklistItem item : getItems()) {
            // Upper-cased keys make lookups ignore case; when two items share a name, the one at
            // the later position replaces the earlier, since getItems is ordered by position.
            items.put(item.toString().toUpperCase(), item);
        }
        return items;
    }

    public long getItemId(int position) {
        // -1 when the current checklist has no item at that position.
        return queryId("SELECT _id FROM items WHERE checklist = ? AND position = ?", checklistId(), position);
    }

    /** Adds an unchecked item at the position; the items from there on move down by one. */
    public long addItem(int position, String name, int quantity) {
        long checklist = checklistId();
        // Shifting first frees the slot: inserting at 2 in 0..4 moves 2, 3 and 4 to 3, 4 and 5; a
        // position equal to the item count appends.
        database.execSQL("UPDATE items SET position = position + 1 WHERE checklist = ? AND position >= ?",
                new Object[] {checklist, position});
        ContentValues values = new ContentValues();
        values.put("checklist", checklist);
        values.put("name", name);
        values.put("quantity", quantity);
        // New items start unchecked.
        values.put("state", 1);
        values.put("position", position);
        return database.insert("items", null, values);
    }

    public void updateItem(int position, String name, int quantity) {
        database.execSQL("UPDATE items SET name = ?, quantity = ? WHERE checklist = ? AND position = ?",
                new Object[] {name, quantity, checklistId(), position});
    }

    public void setItemStatus(int position, int state) {
        database.execSQL("UPDATE items SET state = ? WHERE checklist = ? AND position = ?",
                new Object[] {state, checklistId(), position});
    }

    /** Moves an item from one position to another; the items between shift by one. */
    public void moveItem(int from, int to) {
        long checklist = checklistId();
        // Read before the shift, as in moveChecklist.
        long id = getItemId(from);
        if (from < to) {
            database.execSQL("UPDATE items SET position = position - 1"
                    + " WHERE checklist = ? AND position > ? AND position <= ?", new Object[] {checklist, from, to});
        } else {
            database.execSQL("UPDATE items SET position = position + 1"
                    + " WHERE checklist = ? AND position >= ? AND position < ?", new Object[] {checklist, to, from});
        }
        // Found by id because a neighbour may now hold the old position.
        database.execSQL("UPDATE items SET position = ? WHERE _id = ?", new Object[] {to, id});
    }

    /** Deletes the item; the items after it move up by one. */
    public void deleteItem(int position) {
        long checklist = checklistId();
        // Deleting before the shift keeps the removed row out of the renumbering.
        database.execSQL("DELETE FROM items WHERE checklist = ? AND position = ?", new Object[] {checklist, position});
        database.execSQL("UPDATE items SET position = position - 1 WHERE checklist = ? AND position > ?",
                new Object[] {checklist, position});
    }

    public void checkAllItems() {
        // 0 marks every item of the current checklist as checked; resetAllItems writes 1.
        database.execSQL("UPDATE items SET state = 0 WHERE checklist = ?", new Object[] {checklistId()});
    }

    public void resetAllItems() {
        database.execSQL("UPDATE items SET state = 1 WHERE checklist = ?", new Object[] {checklistId()});
    }

    public void deleteAllItems() {
        database.execSQL("DELETE FROM items WHERE checklist = ?", new Object[] {checklistId()});
    }

    /** One line per item: the name, then " quantity" when it is above 0, as the import reads it back. */
    public String exportItems(boolean includeChecked) {
        StringBuilder export = new StringBuilder();
        // Without checked items the state = 1 query is used; both keep position order.
        for (ChecklistItem item : includeChecked ? getItems() : getUncheckedItems()) {
            export.append(item.toString());
            if (item.getQuantity() > 0) {
                // E.g. Milk with quantity 2 becomes the line "Milk 2"; quantity 0 gives just
                // "Milk".
                export.append(" ").append(item.getQuantity());
            }
            export.append("\n");
        }
        return export.toString();
    }
}
