package com.wellaren.manager;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;

import org.json.JSONObject;

/**
 * The app's colours from the app data.
 */
public final class ThemeManager {

    public enum ThemeDark {DARK, LIGHT}

    public static final class Theme {
        /** "DARK" for the dark screens; any other value gives the light ones. */
        public String PrimaryBgColor;
        /** The action bar's colour, as "#RRGGBB". */
        public String ActionBarBgColor;
    }

    public final Theme theme = new Theme();

    public ThemeManager(JSONObject data) {
        theme.PrimaryBgColor = data.optString("PrimaryBgColor");
        theme.ActionBarBgColor = data.optString("ActionBarBgColor");
    }

    public ThemeDark getThemeMode() {
        return "DARK".equals(theme.PrimaryBgColor) ? ThemeDark.DARK : ThemeDark.LIGHT;
    }

    public void colorActionBar(ActionBar actionBar) {
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(theme.ActionBarBgColor)));
    }
}
