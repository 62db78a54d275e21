package com.raltatia.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the last player shown, DVR or video, and what it played, so that the app can return
 * to it.
 */
public class History {
    public static final String PREFERENCES = "HistoryPreferences";
    public static final String KEY_LAST_PLAYER = "last_player";
    public static final String KEY_LAST_ID = "last_id";

    private final SharedPreferences preferences;

    private History(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static History getInstance(Context context) {
        return new History(context.getApplicationContext());
    }

    public void setHistoryVideoLibraryPlayer(int videoId) {
        save("video", videoId);
    }

    public void setHistoryDvrLibraryPlayer(int eventId) {
        save("dvr", eventId);
    }

    private void save(String player, int id) {
        preferences.edit().putString(KEY_LAST_PLAYER, player).putInt(KEY_LAST_ID, id).apply();
    }
}
