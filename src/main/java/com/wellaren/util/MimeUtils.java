package com.wellaren.util;

import android.webkit.MimeTypeMap;

public final class MimeUtils {

    private MimeUtils() {
    }

    /**
     * The MIME type of a URL by its file extension, or null when it has none or it is unknown.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty())
            return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
