/*
 * Tests WebFragment inside MainActivity, where the first module loads NEWS_URL in the R.id.web
 * WebView. The tests drive the WebView's client, chrome client, download listener and JavaScript
 * interface through Robolectric shadows. They check the first load's header and view count, the
 * HTML module, and the options menu against history, load state and theme. They also check how
 * shouldOverrideUrlLoading routes schemes and MIME types, as well as downloads and storage
 * permission, the file chooser, the error page and state restore. The WebView is looked up again
 * after each module switch, as the instance may change.
 */
package com.wellaren.web;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ghana.premier.league.news.R;
import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

    /**
     * The first module's URL, which the error page's refresh and the Disqus logout also load
     * again.
     */
    private static final String NEWS_URL = "https://www.ghanafa.org/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ApplicationContext app;
    private WebView webView;

    @Before
    public void startApp() {
        // The controller is kept so savedStateIsRestored can recreate the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        webView = activity.findViewById(R.id.web);
        // As on the platforms before N that minSdk 21 reaches: a start from outside an activity
        // without a new task is refused.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.M;
    }

    private void showModule(int index) {
        // index is the module's position; idling commits the fragment swap before the WebView is
        // looked up again.
        shadowOf(activity).clickMenuItem(Menu.FIRST + index);
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(R.id.web);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private Menu menu() {
        // Invalidating and idling makes the menu be prepared again for the current state before
        // item visibility is read.
        activity.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private Intent nextStarted() {
        return shadowOf((Application) app).getNextStartedActivity();
    }

    /** Lets the page finish loading, as the WebView does before the user taps the next link. */
    private void pageFinished() {
        // Both calls name the same URL; tests call this before a link that must be routed rather
        // than loaded in the page.
        client().onPageFinished(webView, "https://www.ghanafa.org/fixtures");
        client().onPageFinished(webView, "https://www.ghanafa.org/fixtures");
    }

    @Test
    public void linkModuleOpensWithLanguageHeaderLogsTheViewAndTakesThePageTitle() {
        // The first load carries an Accept-Language header and raises this module's view count in
        // the module_views preferences to 1.
        assertEquals(NEWS_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals("en-US,en;q=0.8", shadowOf(webView).getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals(1, app.getSharedPreferences("module_views", Context.MODE_PRIVATE).getInt("6b1f2c1e-news", 0));

        // A page title from the chrome client becomes the action bar title.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Fixtures");
        assertEquals("Fixtures", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void htmlModuleOpensWithTheBaseUrlAndHasNoRefresh() {
        showModule(2);
        assertEquals("http://wellaren_base", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.startsWith("<h1>Ghana Premier League News</h1>"));
        assertFalse(menu().findItem(R.id.menu_refresh).isVisible());
    }

    @Test
    public void menuFollowsHistoryLoadStateAndThemeAndEachItemActs() {
        Menu menu = menu();
        // With no history and no load running, back, forward and cancel are hidden and refresh
        // shows with the light theme's black icon.
        assertFalse(menu.findItem(R.id.menu_backward).isVisible());
        assertFalse(menu.findItem(R.id.menu_forward).isVisible());
        assertTrue(menu.findItem(R.id.menu_refresh).isVisible());
        assertFalse(menu.findItem(R.id.menu_cancel).isVisible());
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());

        // Two history entries make back available, and onPageStarted marks a load as running, so
        // cancel shows.
        shadowOf(webView).pushEntryToHistory(NEWS_URL);
        shadowOf(webView).pushEntryToHistory("https://www.ghanafa.org/table");
        client().onPageStarted(webView, "https://www.ghanafa.org/table", null);
        menu = menu();
        assertTrue(menu.findItem(R.id.menu_backward).isVisible());
        assertTrue(menu.findItem(R.id.menu_cancel).isVisible());

        // Each item calls the matching WebView method once; after going back, forward becomes
        // visible.
        shadowOf(activity).clickMenuItem(R.id.menu_backward);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(menu().findItem(R.id.menu_forward).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_forward);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        // Refresh calls reload once the page has finished loading.
        pageFinished();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // With the theme set to "DARK", the next menu preparation switches to the white refresh
        // icon and the dark back icon.
        app.themeManager.theme.PrimaryBgColor = "DARK";
        menu = menu();
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.holo_dark_navigation_back, shadowOf(menu.findItem(R.id.menu_backward).getIcon()).getCreatedFromResId());
    }

    @Test
    public void schemeLinksOpenTheirScreens() {
        WebViewClient client = client();
        // Each routed link returns true, so the WebView does not load it itself; a market link is
        // opened with its URI unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example"));
        assertEquals(Uri.parse("market://details?id=com.example"), nextStarted().getData());

        // "wellaren.youtube:" is replaced by "vnd.youtube:", and the video id is also passed as
        // VIDEO_ID.
        assertTrue(client.shouldOverrideUrlLoading(webView, "wellaren.youtube:dQw4w9WgXcQ"));
        Intent youtube = nextStarted();
        assertEquals(Uri.parse("vnd.youtube:dQw4w9WgXcQ"), youtube.getData());
        assertEquals("dQw4w9WgXcQ", youtube.getStringExtra("VIDEO_ID"));

        // Video and audio links hand the URL after the prefix to the player activities.
        assertTrue(client.shouldOverrideUrlLoading(webView, "wellaren.video:http://media.example.com/goal.mp4"));
        Intent video = nextStarted();
        assertEquals(ExoMediaPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://media.example.com/goal.mp4", video.getStringExtra("URL"));

        // ShadowMediaPlayer needs media info for a data source before it accepts that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example.com/anthem.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(client.shouldOverrideUrlLoading(webView, "wellaren.audio:http://media.example.com/anthem.mp3"));
        assertEquals(MediaPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());

        assertTrue(client.shouldOverrideUrlLoading(webView, "http://wellaren_basewww.example.com/"));
        Intent base = nextStarted();
        assertEquals(WebBrowserActivity.class.getName(), base.getComponent().getClassName());
        assertEquals("http://www.example.com/", base.getStringExtra("URL"));

        // The wtai number after "mc;" becomes a tel: URI; tel: links open the dialer and mailto:
        // links use ACTION_SENDTO.
        assertTrue(client.shouldOverrideUrlLoading(webView, "wtai://wp/mc;0302123456"));
        assertEquals(Uri.parse("tel:0302123456"), nextStarted().getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0302654321"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:news@example.com"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());

        // about:blank is not routed, so the WebView loads it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"));

        pageFinished();
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        // The expected start is a market search for the link's package, not the zxing scheme
        // itself.
        assertEquals(Uri.parse("market://search?q=pname:com.example.scanner"), nextStarted().getData());

        // Share and Disqus links go to an outside viewer, a protocol-relative one over http
        assertTrue(client.shouldOverrideUrlLoading(webView, "//redirect.disqus.com/url?url=x"));
        assertEquals(Uri.parse("http://redirect.disqus.com/url?url=x"), nextStarted().getData());

        // The same link twice opens once
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0302000000"));
        // Both calls return true, but only one start is recorded, so the second nextStarted
        // returns null.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0302000000"));
        nextStarted();
        assertNull(nextStarted());
    }

    @Test
    public void webLinksAreRoutedByTheirMimeType() {
        // Granted here so the PDF link below goes straight to DownloadManager.
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An http link is routed by the MIME type of its extension: video to WebActionActivity,
        // HTML to WebBrowserActivity, PDF to a download.
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://media.example.com/goal.mp4"));
        assertEquals(WebActionActivity.class.getName(), nextStarted().getComponent().getClassName());

        pageFinished();
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://www.example.com/table.html"));
        assertEquals(WebBrowserActivity.class.getName(), nextStarted().getComponent().getClassName());

        pageFinished();
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://www.example.com/rules.pdf"));
        assertEquals(1, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        // A link tapped while a page loads opens in the page
        client().onPageStarted(webView, "http://www.example.com/", null);
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://www.example.com/news.html"));
        // While a load runs, the link is still reported as handled but is loaded into this WebView
        // instead of being routed.
        assertEquals("http://www.example.com/news.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadAsksForStoragePermissionThenEnqueuesIntoTheDownloadFolder() {
        // Without the storage permission the download only requests it, with request code 123.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://www.example.com/fixtures.pdf", "", null, "application/pdf", 1000);
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the same download is enqueued once; its local URI is fileStorage's URI for
        // the URL's last segment, and a toast names the file.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://www.example.com/fixtures.pdf", "", null, "application/pdf", 1000);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor download = downloads.query(new DownloadManager.Query());
        download.moveToFirst();
        assertEquals(app.fileStorage.getFileUri("fixtures.pdf").toString(), download.getString(download.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
        assertEquals("Downloading: fixtures.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserGivesThePickedFileOrNull() {
        // Starting from an empty array, not null, lets the final assertNull show that a cancel
        // delivered null.
        final AtomicReference<Uri[]> chosen = new AtomicReference<Uri[]>(new Uri[0]);
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen.set(value);
            }
        };
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A picked file: URI reaches the page callback as it is.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/badge.png")));
        assertEquals(Uri.parse("file:///sdcard/badge.png"), chosen.get()[0]);

        // A picked document reaches the page as a copy of its content
        Uri document = Uri.parse("content://com.example.documents/badge.png");
        // Three bytes are registered for the content URI, so the copied file the callback receives
        // has length 3.
        shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(3, new File(chosen.get()[0].getPath()).length());

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // A cancelled chooser passes null to the page callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get());
    }

    @Test
    public void javascriptBridgeShowsToastsAndTellsTheTheme() {
        // The bridge is registered under the name "WellaRen"; with the default theme it reports
        // "LIGHT".
        WebFragment.JsBridge bridge = (WebFragment.JsBridge) shadowOf(webView).getJavascriptInterface("WellaRen");
        bridge.showToast("Goal!");
        assertEquals("Goal!", ShadowToast.getTextOfLatestToast());
        assertEquals("LIGHT", bridge.getDisplayTheme());
    }

    @Test
    public void loadErrorShowsTheErrorPageAndRefreshLoadsTheModuleAgain() {
        // A load error shows its description as a toast and loads an error page containing
        // page_not_found_desc.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", NEWS_URL);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(app.getString(R.string.page_not_found_desc)));

        // Refresh after an error loads the module URL again instead of calling reload, which would
        // only reload the error page.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(NEWS_URL, webView.getOriginalUrl());
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void disqusLogoutReloadsTheModuleAndClearsHistory() {
        // Finishing the Disqus logout page loads the module again and clears the history.
        client().onPageFinished(webView, "http://disqus.com/logout");
        assertEquals(NEWS_URL, webView.getOriginalUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void savedStateIsRestored() {
        // After recreate, the WebView is restored from saved state rather than loaded again, so no
        // headers are recorded and the current entry is the pushed URL.
        shadowOf(webView).pushEntryToHistory("https://www.ghanafa.org/table");
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.web);
        assertNull(shadowOf(restored).getLastAdditionalHttpHeaders());
        assertEquals("https://www.ghanafa.org/table", restored.copyBackForwardList().getCurrentItem().getUrl());
    }
}
