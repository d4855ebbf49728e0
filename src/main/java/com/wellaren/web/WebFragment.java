/*
 * Shows one module's web content in a WebView, either by loading its link or by rendering its
 * stored HTML under a fixed base URL, and routes every navigation the page attempts. onCreate
 * looks up the module data, onViewCreated configures the WebView and does the first load, and the
 * two nested clients report progress, titles, errors and page starts back into the fragment. The
 * flags loadComplete and userNavigated are shared by the WebViewClient callbacks and
 * onPrepareOptionsMenu, so the toolbar shows cancel or refresh depending on where a load stands.
 * File picks, downloads and special link schemes leave the WebView and are handed to other
 * activities or system services.
 */
package com.wellaren.web;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.data.Web;
import com.wellaren.helper.CleanupHelper;
import com.wellaren.helper.LanguageUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.ThemeManager;
import com.wellaren.util.FileUtils;
import com.wellaren.util.MimeUtils;
import com.ghana.premier.league.news.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosted only by an AppCompatActivity, and onResume further casts it to MainActivity; the
 * arguments must carry a "ModuleId" long.
 */
public final class WebFragment extends Fragment {

    private ApplicationContext appContext;
    /**
     * Holds the module's content: getType() decides between loading getData() as a URL ("Link")
     * and rendering it as HTML.
     */
    private Web webData;
    private Module module;
    private Long moduleId;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Set by onReceivedError after the error page has replaced the content, so the next refresh
     * reloads the module's own content instead of reloading the error page.
     */
    private boolean reloadPending;
    /**
     * Base URL for inline HTML, so relative links in stored content resolve under this prefix;
     * shouldOverrideUrlLoading and onPageStarted both recognise links built on it.
     */
    private String baseUrl = "http://wellaren_base";
    /**
     * Starts true and is cleared by shouldOverrideUrlLoading and onPageStarted; onPageFinished
     * sets it again only when no nested navigation happened.
     */
    boolean loadComplete = true;
    /**
     * Set when a new navigation begins before the previous one finished, and cleared by the next
     * onPageFinished; while set, the menu keeps showing cancel.
     */
    boolean userNavigated = false;
    /**
     * Only one of the two file-chooser callbacks is set at a time, depending on which chooser
     * entry point the WebView used; both are cleared in onActivityResult.
     */
    private ValueCallback<Uri> fileChooserCallback;
    private ValueCallback<Uri[]> fileChooserCallbackLollipop;
    /**
     * Remembers the last URL routed by shouldOverrideUrlLoading, so the same URL arriving twice in
     * a row is swallowed; onResume clears it so a link can be followed again after returning.
     */
    private String lastUrl;
    private CleanupHelper cleanupHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to ApplicationContext, which provides the data, theme,
        // stats, storage and settings managers used throughout.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        this.webData = appContext.dataManager.getWeb(moduleId);
        this.module = appContext.dataManager.getModule(moduleId);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.app_name);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_toolbar, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
            progressBar.setMax(100);

            webView = (WebView) view.findViewById(R.id.web);

            // DOM storage lets page scripts use localStorage; the check keeps the call on platform
            // versions that have it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                webView.getSettings().setDomStorageEnabled(true);

            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);
            // JavaScript must stay on for the "WellaRen" bridge added below to be reachable from
            // the page.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            // The app-wide user agent is sent with every request this view makes.
            webView.getSettings().setUserAgentString(appContext.userAgent);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setGeolocationEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                webView.getSettings().setDisplayZoomControls(false);

            webView.getSettings().setUseWideViewPort(false);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            // The chrome client receives the activity so it can reach the application context; it
            // also writes into this fragment's progressBar and file-chooser fields.
            webView.setWebChromeClient(new AppWebChromeClient((AppCompatActivity) getActivity()));
            webView.setWebViewClient(new AppWebViewClient());
            webView.setFocusableInTouchMode(true);
            webView.setFocusable(true);
            webView.setHorizontalScrollBarEnabled(false);
            // Requesting focus on touch down or up lets form fields in the page take keyboard
            // focus; returning false leaves the event for the WebView itself to handle.
            webView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            webView.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, final String mimeType, long contentLength) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } else {
                        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // The file goes to the app's download folder, so write-storage permission
                        // is required; without it the permission is requested with request code
                        // 123 and nothing is enqueued.
                        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(getActivity(), perms)) {
                            appContext.fileStorage.prepareDownloadFolder();
                            DownloadManager dm = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                            Request request = new Request(Uri.parse(url));
                            // The name is derived from the URL and MIME type and then serves as
                            // both the destination file and the notification title.
                            String fileName = appContext.fileStorage.getFileName(null, url, mimeType);
                            request.setDestinationUri(appContext.fileStorage.getFileUri(fileName));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            else
                                request.setShowRunningNotification(true);
                            // With the wifi-only setting the download waits for wifi; otherwise
                            // mobile data is allowed too, but never while roaming.
                            if (appContext.settings.isDownloadOnWifi())
                                request.setAllowedNetworkTypes(Request.NETWORK_WIFI);
                            else
                                request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
                            request.setAllowedOverRoaming(false);

                            request.setTitle(fileName);
                            request.setDescription(url);
                            request.setMimeType(mimeType);
                            dm.enqueue(request);
                            Toast.makeText(appContext, getString(R.string.downloading) + ": " + fileName, Toast.LENGTH_LONG).show();
                        } else {
                            pub.devrel.easypermissions.EasyPermissions.requestPermissions(getActivity(), 123, perms);
                        }

                    }
                }
            });

            // Page scripts reach JsBridge through the global name "WellaRen", for example
            // WellaRen.showToast("saved").
            webView.addJavascriptInterface(new JsBridge(getActivity()), "WellaRen");

            // Cookie setup failures are only logged so the page still loads; third-party cookies
            // can be enabled only from LOLLIPOP, where the per-WebView setter exists.
            try {
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                CookieSyncManager.getInstance().sync();
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            // After a configuration change the saved WebView state, including history, is restored
            // instead of loading the module content again.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // Link content is fetched with an Accept-Language header built from the app's
                // language; stored HTML is rendered under baseUrl as UTF-8.
                if (webData.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LanguageUtils.getAcceptLanguage(appContext));
                    webView.loadUrl(webData.getData(), extraHeaders);
                } else {
                    webView.loadDataWithBaseURL(baseUrl, webData.getData(), "text/html", "UTF-8", "");
                }
                reloadPending = false;
            }
            // Every view creation is logged against the module's GUID, whether or not the load
            // succeeds.
            appContext.statsManager.logModule(module.getGuid());
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // WebView.onPause is public only from HONEYCOMB; on older versions the same method is
            // invoked by reflection, and a failure is just printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            } else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Clearing lastUrl lets the page reopen the link that led away from this fragment.
        lastUrl = null;
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            } else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Shows the up arrow in the host's action bar each time the fragment returns to the
        // foreground.
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // cleanupHelper is never assigned in this class, so this only runs if it is set some other
        // way.
        if (cleanupHelper != null) cleanupHelper.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Each navigation action invalidates the options menu, so onPrepareOptionsMenu re-reads
        // canGoBack, canGoForward and the load flags.
        if (i == R.id.menu_backward) {
            webView.goBack();
            getActivity().supportInvalidateOptionsMenu();
        } else if (i == R.id.menu_refresh) {
            // After an error the original content is loaded afresh; Link content is fetched again
            // with its Accept-Language header.
            if (reloadPending) {
                if (webData.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LanguageUtils.getAcceptLanguage(appContext));
                    webView.loadUrl(webData.getData(), extraHeaders);
                } else {
                    webView.loadDataWithBaseURL(baseUrl, webData.getData(), "text/html", "UTF-8", "");
                }
                reloadPending = false;
            } else {
                // Without a pending error, Link content uses the WebView's own reload, while
                // stored HTML is rendered again because there is no URL to reload.
                if (webData.getType().equals("Link")) {
                    webView.reload();
                } else {
                    webView.loadDataWithBaseURL(baseUrl, webData.getData(), "text/html", "UTF-8", "");
                }
            }
            getActivity().supportInvalidateOptionsMenu();
        } else if (i == R.id.menu_forward) {
            webView.goForward();
            getActivity().supportInvalidateOptionsMenu();
        } else if (i == R.id.menu_cancel) {
            webView.stopLoading();
            getActivity().supportInvalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.web_fragment_option_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Back and forward are shown only when the WebView's history allows that move; with no
        // WebView both stay hidden.
        if (webView != null && webView.canGoBack()) {
            menu.findItem(R.id.menu_backward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_backward).setVisible(false);
        }

        if (webView != null && webView.canGoForward()) {
            menu.findItem(R.id.menu_forward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forward).setVisible(false);
        }

        // Refresh shows when the last load finished and no nested navigation is pending; in every
        // other state cancel shows instead.
        if (loadComplete && !userNavigated) {
            menu.findItem(R.id.menu_cancel).setVisible(false);
            menu.findItem(R.id.menu_refresh).setVisible(true);
        } else {
            menu.findItem(R.id.menu_cancel).setVisible(true);
            menu.findItem(R.id.menu_refresh).setVisible(false);
        }

        MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
        MenuItem cancelMenu = menu.findItem(R.id.menu_cancel);
        MenuItem forwardMenu = menu.findItem(R.id.menu_forward);
        MenuItem backwardMenu = menu.findItem(R.id.menu_backward);
        // Icons follow the app theme: white or dark-variant icons on the dark theme, black or
        // light-variant ones otherwise.
        ThemeManager.ThemeDark themeMode = appContext.themeManager.getThemeMode();
        if (themeMode == ThemeManager.ThemeDark.DARK) {
            refreshMenu.setIcon(R.drawable.ic_refresh_white_24dp);
            cancelMenu.setIcon(R.drawable.holo_dark_navigation_cancel);
            forwardMenu.setIcon(R.drawable.holo_dark_navigation_forward);
            backwardMenu.setIcon(R.drawable.holo_dark_navigation_back);
        } else {
            refreshMenu.setIcon(R.drawable.ic_refresh_black_24dp);
            cancelMenu.setIcon(R.drawable.holo_light_navigation_cancel);
            forwardMenu.setIcon(R.drawable.holo_light_navigation_forward);
            backwardMenu.setIcon(R.drawable.holo_light_navigation_back);
        }

        // This overrides the refresh visibility chosen above: refresh is always visible for Link
        // content, even beside cancel, and always hidden for stored HTML.
        if (webData.getType().equals("Link"))
            refreshMenu.setVisible(true);
        else
            refreshMenu.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history into the fragment state so onViewCreated can restore it; this
        // relies on webView having been set.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    public final class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public final void showToast(String content) {
            // Shows any text the page passes as a short toast, with the activity passed to the
            // constructor as the context.
            Toast.makeText(this.context, content, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public final String getDisplayTheme() {
            // Returns the current theme's primary background colour as the string held by the
            // theme, letting page scripts match their colours to the app.
            return appContext.themeManager.theme.PrimaryBgColor;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the one used by every file-chooser entry in AppWebChromeClient.
        if (requestCode == 1) {
            if (fileChooserCallback != null) {

                // A cancelled pick or a missing result intent gives null, which is passed on to
                // the callback so the page learns no file was chosen.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                        : intent.getData();
                if (result != null) {
                    // The picked content URI is turned into a file path and then a file URI before
                    // being handed to the page.
                    String path = FileUtils.getPathFromUri(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    fileChooserCallback.onReceiveValue(uri);
                } else {
                    fileChooserCallback.onReceiveValue(null);
                }
            }

            if (fileChooserCallbackLollipop != null) {
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                        : intent.getData();
                if (result != null) {
                    String path = FileUtils.getPathFromUri(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    // The newer callback takes an array, so a single pick is wrapped as a
                    // one-element array.
                    fileChooserCallbackLollipop.onReceiveValue(new Uri[]{uri});
                } else {
                    fileChooserCallbackLollipop.onReceiveValue(null);
                }
            }

            // Both callbacks are dropped after one result, so a later chooser starts from a clean
            // state.
            fileChooserCallback = null;
            fileChooserCallbackLollipop = null;
        }
    }

    /**
     * Uses the fragment's progressBar, file-chooser callbacks and activity methods, so it only
     * works while attached to this fragment.
     */
    final class AppWebChromeClient extends WebChromeClient {

        private AppCompatActivity activity;
        private ApplicationContext appContext;
        private ProgressBar videoLoadingView;
        /**
         * fullscreenParams is not used by any method shown in this class.
         */
        private final FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        public AppWebChromeClient(AppCompatActivity activity) {
            this.activity = activity;
            this.appContext = (ApplicationContext) this.activity.getApplicationContext();
        }

        // Opens a picker for any file type; the result arrives in onActivityResult
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            fileChooserCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1);
        }

        /**
         * Same behaviour as the single-argument form; acceptType is ignored and every file type is
         * offered.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            fileChooserCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1);

        }

        /**
         * The capture hint is ignored as well; all three overloads open the same chooser under
         * request code 1.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            fileChooserCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            fileChooserCallbackLollipop = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1);
            return true;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // The progress view is created once on first request and reused after that.
            if (videoLoadingView == null) {
                videoLoadingView = new ProgressBar(appContext);
            }
            return videoLoadingView;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The bar shows while progress is below 100; at 100 it is hidden and reset to 0, ready
            // for the next page, for example 40 shows 40% and 100 hides it.
            if (progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            } else {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String text) {
            super.onReceivedTitle(view, text);
            try {
                // Empty titles are ignored, so the action bar keeps its previous title, starting
                // with the app name set in onCreate.
                if (!TextUtils.isEmpty(text)) {
                    final AppCompatActivity activity = (AppCompatActivity) getActivity();
                    activity.getSupportActionBar().setTitle(text);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }
    }

    final class AppWebViewClient extends WebViewClient {


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The WebView's description of the error is shown as a toast before the built-in
            // not-found page replaces the content.
            Toast.makeText(appContext, description, Toast.LENGTH_SHORT).show();
            // Marks the content as replaced, so the next refresh in onOptionsItemSelected reloads
            // the module content.
            reloadPending = true;
            // The error page is built from localized strings and rendered under baseUrl, the same
            // way stored HTML is.
            webView.loadDataWithBaseURL(baseUrl, "<html><head><meta charset=\"utf-8\"> <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"> <title>" + getString(R.string.page_not_found) + "</title> <style type=\"text/css\"> body{padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif} " +
                    ".material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;} .container{width:95%;vertical-align:middle;} div.material404 h1{color:#FFFFFF;font-size:1.75em;} " +
                    "div.material404 p{color:#FFFFFF;font-size:1.4em;} @media only screen and (min-width : 990px) { .container{width:80%;}div.material404 h1{color:#FFFFFF;font-size:3em;}div.material404 p{color:#FFFFFF;font-size:2.0em;} } " +
                    "</style> </head> <body> <center> <div class=\"container\"> <center><div class=\"material404\"><h1>" + getString(R.string.page_not_found) + "</h1> <br /> <p>" + getString(R.string.page_not_found_desc) + "<br></p></div></center> " +
                    "<br /> </div> </center> </body> </html>", "text/html", "UTF-8", "");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!loadComplete) {
                userNavigated = true;
            }
            loadComplete = false;
            // Loads of this placeholder page are swallowed without opening anything.
            if (url.endsWith("simple-loading.html")) {
                return true;
            }
            if (url.endsWith("/latest.rss")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }

            // These share and comment-service links skip all the routing below and go straight to
            // the external ACTION_VIEW at the end of the method.
            if (url.contains("//redirect.disqus.com") || url.startsWith("https://www.facebook.com/sharer.php") || url.startsWith("https://twitter.com/intent/tweet?url=")
                    || url.equals("http://disqus.com/") || url.equals("http://disqus.com/account/") || url.startsWith("http://docs.disqus.com/kb")) {
                // Share and Disqus links are opened with an external viewer below
            } else {
                if (url == null) {
                    return false;
                }
                // A URL equal to the one just routed is swallowed, which keeps a redirect or
                // repeated event from opening the same target twice.
                if (lastUrl != null && lastUrl.equals(url)) {
                    return true;
                } else {
                    lastUrl = url;
                    try {
                        if (url != null && url.startsWith("market://")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                        try {
                            // The prefix is removed and the remainder used as a video id, for
                            // example a suffix of "abc123" becomes "vnd.youtube:abc123" and is
                            // also passed as VIDEO_ID; a URL that is only the prefix falls
                            // through.
                            if (url.startsWith("wellaren.youtube:") && url.length() > "wellaren.youtube:".length()) {
                                String videoId = url.substring("wellaren.youtube:".length());
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse( "vnd.youtube:" + videoId));
                                intent.putExtra("VIDEO_ID", videoId);
                                startActivity(intent);
                                return true;
                            }
                        } catch (Exception e1) {
                            ErrorLogger.logError(e1);
                        }
                        try {
                            // The URL after the prefix is played in ExoMediaPlayerActivity; if
                            // launching fails, the link is still consumed so the WebView never
                            // tries to load the custom scheme.
                            if (url.startsWith("wellaren.video:")) {
                                url = url.replace("wellaren.video:", "");
                                Intent playerIntent = new Intent(appContext, ExoMediaPlayerActivity.class);
                                playerIntent.putExtra("URL", url);
                                getActivity().startActivity(playerIntent);
                                return true;
                            }
                        } catch (Exception e1) {
                            ErrorLogger.logError(e1);
                            return true;
                        }
                        try {
                            // The stripped URL is given to the shared audio player as both of its
                            // arguments, then the player activity is opened; failures are consumed
                            // in the same way.
                            if (url.startsWith("wellaren.audio:")) {
                                url = url.replace("wellaren.audio:", "");
                                appContext.audioPlayer.play(url, url);
                                appContext.audioPlayer.setPlaying(false);
                                Intent playerIntent = new Intent(getActivity(), MediaPlayerActivity.class);
                                startActivity(playerIntent);
                                return true;
                            }
                        } catch (Exception e1) {
                            ErrorLogger.logError(e1);
                            return true;
                        }
                        try {
                            if (url.startsWith("http://wellaren_base")) {
                                Intent browserIntent = new Intent(getActivity(), WebBrowserActivity.class);
                                browserIntent.putExtra("URL", url.replace("http://wellaren_base", "http://"));
                                getActivity().startActivity(browserIntent);
                                return true;
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logError(ex);
                        }
                        try {
                            if (url.startsWith("wtai://wp/") && url.startsWith("wtai://wp/mc;")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                String number = url.substring(13);
                                intent.setData(Uri.parse("tel:" + number));
                                getActivity().startActivity(intent);
                                return true;
                            }

                        } catch (Exception ex) {
                            ErrorLogger.logError(ex);
                            return false;
                        }
                        try {
                            // tel links open the dialer with the number filled in rather than
                            // placing the call.
                            if (url.startsWith("tel:")) {
                                final Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                return true;
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logError(ex);
                            return false;
                        }
                        // about: URLs are left for the WebView itself to load.
                        if (url.startsWith("about:")) {
                            return false;
                        }
                        if (url.startsWith("mailto:")) {
                            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                        // When this navigation began before the previous one finished, the URL is
                        // loaded in place with the Accept-Language header, before any of the
                        // routing below is applied.
                        if (userNavigated) {
                            try {
                                final Map<String, String> extraHeaders = new HashMap<String, String>();
                                extraHeaders.put("Accept-Language", LanguageUtils.getAcceptLanguage(appContext));
                                view.loadUrl(url, extraHeaders);
                                return true;
                            } catch (Exception ex) {
                                ErrorLogger.logError(ex);
                            }
                        }
                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            // The MIME type is chosen from the URL, for example "application/pdf"
                            // for a link ending in ".pdf"; video, audio and image types open
                            // WebActionActivity.
                            String mimeType = MimeUtils.getMimeType(url);
                            if (mimeType != null && (mimeType.contains("video") || mimeType.contains("audio") || mimeType.contains("image"))) {
                                Intent playerIntent = new Intent(getActivity(), WebActionActivity.class);
                                playerIntent.putExtra("URL", url);
                                getActivity().startActivity(playerIntent);
                            } else if (mimeType != null && mimeType.contains("application") && !mimeType.contains("xhtml") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(getActivity(), perms)) {
                                    appContext.fileStorage.prepareDownloadFolder();
                                    DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                    Request request = new Request(Uri.parse(url));
                                    String fileName = appContext.fileStorage.getFileName(null, url, mimeType);
                                    request.setDestinationUri(appContext.fileStorage.getFileUri(fileName));

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    else
                                        request.setShowRunningNotification(true);
                                    if (appContext.settings.isDownloadOnWifi())
                                        request.setAllowedNetworkTypes(Request.NETWORK_WIFI);
                                    else
                                        request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
                                    request.setAllowedOverRoaming(false);

                                    request.setTitle(fileName);
                                    request.setDescription(url);
                                    request.setMimeType(mimeType);
                                    dm.enqueue(request);
                                    Toast.makeText(appContext, getString(R.string.downloading) + ": " + fileName, Toast.LENGTH_LONG).show();
                                } else {
                                    pub.devrel.easypermissions.EasyPermissions.requestPermissions(getActivity(), 123, perms);
                                }
                            } else {
                                final Intent browserIntent = new Intent(getActivity(), WebBrowserActivity.class);
                                browserIntent.putExtra("URL", url);
                                getActivity().startActivity(browserIntent);
                                return true;
                            }
                            // Media and download branches also consume the link, so the WebView
                            // itself never loads http or https URLs that reach this point.
                            return true;
                        }

                        Intent intent;
                        try {
                            // Other schemes are parsed as intent URIs; a URI that cannot be parsed
                            // is left for the WebView to load.
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException ex) {
                            Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
                            return false;
                        }

                        try {
                            if (appContext.getPackageManager().resolveActivity(intent, 0) == null) {
                                String packagename = intent.getPackage();
                                if (packagename != null) {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:"
                                            + packagename));
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    getActivity().startActivity(intent);
                                    return true;
                                }
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logError(ex);
                            return false;
                        }
                        if (intent != null) {
                            // Adding BROWSABLE and clearing the component and selector makes the
                            // intent resolve only among activities that accept browsable links,
                            // not a component the page names.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                                intent.setSelector(null);
                        }
                        try {
                            // startActivityIfNeeded returns false when this activity itself would
                            // handle the intent; in that case, or on error, the generic viewer
                            // below is tried.
                            if (getActivity().startActivityIfNeeded(intent, -1)) {
                                return true;
                            }
                        } catch (ActivityNotFoundException ex) {
                            ErrorLogger.logError(ex);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.logError(ex);
                    }

                    try {
                        // Last resort for any link the routing above did not consume: hand the raw
                        // URL to whatever app views it, or let the WebView load it if that fails.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getActivity().startActivity(intent);
                        return true;
                    } catch (Exception ex) {
                        ErrorLogger.logError(ex);
                        return false;
                    }

                }
            }
            if (url.startsWith("//")) {
                url = "http:" + url;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return true;
        }

        /**
         * Reloads the module's own content the same way onViewCreated does; used after comment and
         * sign-in pages finish so the view returns to the module.
         */
        private void loadContent(WebView view) {
            try {
                if (webData.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LanguageUtils.getAcceptLanguage(appContext));
                    view.loadUrl(webData.getData(), extraHeaders);
                } else {
                    view.loadDataWithBaseURL(baseUrl, webData.getData(), "text/html", "UTF-8", "");
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every page start clears loadComplete and refreshes the menu, so cancel shows for the
            // length of the load.
            loadComplete = false;
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
            // A start of the inline-HTML base itself needs nothing further.
            if (url.equals("http://wellaren_base")) {
                return;
            } else if (url.startsWith("http://comment")) {
                loadContent(view);
                return;
            } else if (url.startsWith("http://disqus.com/_ax/google/complete/") || url.startsWith("http://disqus.com/_ax/facebook/complete/")) {
                super.onPageStarted(view, url, favicon);
                return;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A finished load completes the page only when no nested navigation was started
            // meanwhile; otherwise userNavigated is cleared and the next finish completes it.
            if (!userNavigated) {
                loadComplete = true;
            }
            if (loadComplete && !userNavigated) {
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            } else {
                userNavigated = false;
            }
            // After a comment-service logout all cookies are removed, the module content is
            // reloaded and history is cleared so back cannot return to the signed-in pages.
            if (url.startsWith("http://disqus.com/logout")) {
                CookieManager.getInstance().removeAllCookie();
                loadContent(view);
                webView.clearHistory();
            } else if (url.startsWith("http://disqus.com/next/login-success/") || url.startsWith("http://disqus.com/_ax/twitter/complete/")) {
                loadContent(view);
                webView.clearHistory();
            }

        }
    }
}
