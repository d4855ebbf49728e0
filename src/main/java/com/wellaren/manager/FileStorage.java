package com.wellaren.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/**
 * The app's download folder.
 */
public final class FileStorage {

    private final Context context;

    public FileStorage(Context context) {
        this.context = context;
    }

    public void prepareDownloadFolder() {
        getFolder().mkdirs();
    }

    /** The given name, else a name made from the URL and the MIME type. */
    public String getFileName(String name, String url, String mimeType) {
        return name != null ? name : URLUtil.guessFileName(url, null, mimeType);
    }

    public Uri getFileUri(String fileName) {
        return Uri.fromFile(new File(getFolder(), fileName));
    }

    private File getFolder() {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }
}
