package com.wellaren.context;

import android.app.Application;
import android.os.Build;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.manager.AudioPlayer;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.DataManager;
import com.wellaren.manager.FileStorage;
import com.wellaren.manager.ForumManager;
import com.wellaren.manager.Settings;
import com.wellaren.manager.StatsManager;
import com.wellaren.manager.ThemeManager;

/**
 * The application: holds the managers that the screens share.
 */
public class ApplicationContext extends Application {

    public DataManager dataManager;
    public ThemeManager themeManager;
    public ForumManager forumManager;
    public CredentialStore credentialStore;
    public FileStorage fileStorage;
    public Settings settings;
    public StatsManager statsManager;
    public AudioPlayer audioPlayer;
    public String userAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        dataManager = new DataManager(this);
        themeManager = new ThemeManager(dataManager.theme);
        forumManager = new ForumManager(dataManager);
        credentialStore = new CredentialStore(this);
        fileStorage = new FileStorage(this);
        settings = new Settings(this);
        statsManager = new StatsManager(this);
        audioPlayer = new AudioPlayer();
        userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") " + getPackageName();
    }
}
