package com.raltatia.ui.model;

import java.io.Serializable;

/**
 * A programme of the TV guide. Its start is in seconds since the epoch, its duration in seconds.
 */
public class Event implements Serializable {
    private final int id;
    private final String name;
    private final String description;
    private final long start;
    private final long duration;

    public Event(int id, String name, String description, long start, long duration) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.start = start;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getStart() {
        return start;
    }

    public long getDuration() {
        return duration;
    }
}
