package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts how often each module is viewed, by module guid.
 */
public final class StatsManager {

    private final SharedPreferences views;

    public StatsManager(Context context) {
        views = context.getSharedPreferences("module_views", Context.MODE_PRIVATE);
    }

    public synchronized void logModule(String guid) {
        views.edit().putInt(guid, views.getInt(guid, 0) + 1).apply();
    }
}
