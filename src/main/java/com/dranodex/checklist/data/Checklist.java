package com.dranodex.checklist.data;

/**
 * A named checklist at a position in the drawer.
 */
public class Checklist {

    private long id;
    private String name;
    private int position;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return name;
    }
}
