package com.raltatia.ui.model;

/**
 * Holds the recording handed to it, so that other screens can read what is being played.
 */
public class DvrProvider {
    private static final DvrProvider INSTANCE = new DvrProvider();

    private Dvr request;

    public static DvrProvider getInstance() {
        return INSTANCE;
    }

    public Dvr getRequest() {
        return request;
    }

    public void setRequest(Dvr request) {
        this.request = request;
    }
}
