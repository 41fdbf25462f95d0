/*
 * Reads and writes two string keys in a private SharedPreferences file. The render id it holds
 * names the output files that BoothActivity shows and that the tests check.
 */
package com.evvovo.boothcore.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's state and last render id, kept in its SharedPreferences. */
public class PreferencesStore {
    private static final String PREFERENCES = "booth";
    private static final String STATE = "state";
    private static final String LAST_RENDER_ID = "last_render_id";

    private final SharedPreferences preferences;

    private PreferencesStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static PreferencesStore getInstance(Context context) {
        // Returns a new wrapper on each call, but all of them open the same named preferences, so
        // values are shared.
        return new PreferencesStore(context);
    }

    public void setState(String state) {
        // apply() updates memory at once and writes to disk in the background, so a get right
        // after sees the new value.
        preferences.edit().putString(STATE, state).apply();
    }

    public String getState() {
        // null until something sets it; the no-photo test relies on that.
        return preferences.getString(STATE, null);
    }

    public void setLastRenderId(String id) {
        preferences.edit().putString(LAST_RENDER_ID, id).apply();
    }

    public String getLastRenderId() {
        return preferences.getString(LAST_RENDER_ID, null);
    }
}
