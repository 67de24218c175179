package com.dranodex.checklist;

/**
 * One row of the checklist on the watch, decoded by Gson from the phone's JSON of ChecklistItem.
 * The state is 1 for unchecked and 0 for checked.
 */
public class Item {
    public String name;
    public int state;

    public int getState() {
        return state;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(int state) {
        this.state = state;
    }
}
