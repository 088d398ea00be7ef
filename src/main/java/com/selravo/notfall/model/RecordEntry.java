/*
 * Holds an id, title, description, priority and a list of integers, all set once in the
 * constructor and read through getters, with no setters.
 */
package com.selravo.notfall.model;

import java.util.ArrayList;
import java.util.List;

public class RecordEntry {
    private int id;
    private String title;
    private String description;
    private int priority;

    private ArrayList<Integer> values;

    public RecordEntry(int id, String title, String description, int priority, List<Integer> values) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.priority = priority;
        // Copies the caller's list, so later changes to that list do not reach this entry; a null
        // list throws NullPointerException.
        this.values = new ArrayList<>(values);
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the internal copy itself, so changes made through it do alter this entry.
     */
    public List<Integer> getValues() {
        return values;
    }

    public String getTitle() {
        return title;
    }

    public int getPriority() {
        return this.priority;
    }
}
