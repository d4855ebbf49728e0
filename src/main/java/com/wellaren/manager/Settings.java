package com.wellaren.manager;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's settings, kept in the default shared preferences.
 */
public final class Settings {

    private final Context context;

    public Settings(Context context) {
        this.context = context;
    }

    /** Whether downloads wait for Wi-Fi; off unless the user turned it on. */
    public boolean isDownloadOnWifi() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("download_on_wifi", false);
    }
}
