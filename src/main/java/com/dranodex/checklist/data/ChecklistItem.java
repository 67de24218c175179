package com.dranodex.checklist.data;

/**
 * One row of a checklist. The state is 1 for unchecked and 0 for checked; the field keeps the name
 * "state" because the watch reads it from the JSON of these items.
 */
public class ChecklistItem {

    private long id;
    private String name;
    private int quantity;
    private int position;
    private int state = 1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getStatus() {
        return state;
    }

    public void setStatus(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return name;
    }
}
