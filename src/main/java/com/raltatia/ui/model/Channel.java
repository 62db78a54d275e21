package com.raltatia.ui.model;

import java.io.Serializable;

/**
 * The TV channel a recording was made from.
 */
public class Channel implements Serializable {
    private final int id;
    private final String name;

    public Channel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
