package com.wellaren.helper;

import android.graphics.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Color.WHITE for a dark background, Color.BLACK for a light one, by perceived brightness.
     */
    public static int getContrastColor(int background) {
        int brightness = (299 * Color.red(background) + 587 * Color.green(background) + 114 * Color.blue(background)) / 1000;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
