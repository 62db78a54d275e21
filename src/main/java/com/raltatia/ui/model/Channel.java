package com.raltatia.ui.model;

import java.io.Serializable;

/**
 * The TV channel a recording was made from.
 */
public class Channel implements Serializable {
    private final String name;

    public Channel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
