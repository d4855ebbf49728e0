package com.wellaren.helper;

import android.content.Context;

import java.util.Locale;

public final class LanguageUtils {

    private LanguageUtils() {
    }

    /**
     * The Accept-Language header for the device locale, e.g. "en-GB,en;q=0.8".
     */
    public static String getAcceptLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.toLanguageTag() + "," + locale.getLanguage() + ";q=0.8";
    }
}
