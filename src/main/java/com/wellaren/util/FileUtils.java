package com.wellaren.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * A file path for a picked file: a file: URI's own path, or for a content: URI a copy of its
     * content in the cache folder. Null when the content cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        File copy = new File(context.getCacheDir(), String.valueOf(uri.getLastPathSegment()).replace('/', '_'));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return copy.getPath();
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }
}
