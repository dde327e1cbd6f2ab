/*
 * Shows, inside a card, a news page built from the RSS feeds the user has enabled. When the card
 * gains focus it binds the news service; once connected, refresh asks the service for each enabled
 * feed's items, requestReturned counts the replies and, when ready, hands the sorted items back to
 * the service to build HTML, and htmlReturned shows that HTML in a WebView and saves it to a cache
 * file. The saved page is loaded on first view, so something appears before the feeds return.
 * requestsOut, newItems and someFailed belong to one round of requests, and refresh resets them
 * before sending.
 */
package com.qualcomm.adrenobrowser.ui.news;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.HelpOverlayActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.SuccessAndFailureHandler;
import com.qualcomm.adrenobrowser.service.news.NewsService;
import com.qualcomm.adrenobrowser.service.news.RSSEntry;
import com.qualcomm.adrenobrowser.ui.card.Card;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class NewsCard extends Card<Object> implements View.OnClickListener, ServiceConnection {
    static final String TAG = NewsCard.class.getSimpleName();

    private static final String KEY_SHOWN_HELP = "news.didHelp";

    /**
     * Items the service adds to as each feed returns; the same set is passed to every request, so
     * it holds all feeds' entries and is cleared between rounds or when the menu forces a refresh.
     */
    private final HashSet<RSSEntry> currentItems = new HashSet<RSSEntry>();
    /**
     * Enabled-feed entries copied from currentItems and sorted by RSSEntry's natural order, then
     * passed to the service to render.
     */
    private final ArrayList<RSSEntry> sortedItems = new ArrayList<RSSEntry>();
    /**
     * Number of feed requests still awaited in the current round; refresh returns early while it
     * is above zero.
     */
    private int requestsOut;
    /**
     * Entries added this round; starts at 1 on a forced refresh so the page is rebuilt even if no
     * feed adds anything.
     */
    private int newItems;
    private boolean someFailed;
    /**
     * Time of the last round that sent any request, compared with
     * NewsService.NEWS_UPDATE_INTERVAL.
     */
    private long lastUpdate;
    /**
     * Set by onReleaseFocus when focus was lost because of a pause; onClaimFocus uses it to decide
     * whether a refresh is needed.
     */
    private boolean mPaused;

    boolean mNeedRefresh;
    boolean mDisplayingConnectError = false;

    protected final GameBrowserActivity activity;
    private ViewGroup rootView;
    /**
     * One flag per entry of RSS_URL, filled from preferences by updateActive and indexed by
     * RSSEntry.m_iFeedIndex.
     */
    private final boolean[] activeFeeds;

    private WebView webView;
    private ViewAnimator statusAnimator;
    private Button mInfoButton;
    private Button mConfigButton;
    /**
     * Child indices in statusAnimator, looked up once in getView and used to switch the status
     * strip between blank, loading and no-feeds.
     */
    private int infoIndexBlank;
    private int infoIndexLoading;
    private int infoIndexNoFeeds;

    /**
     * True when a page from the cache file is on screen; while it is, a failed round leaves it
     * showing instead of loading the error page.
     */
    private boolean haveCachedPage = false;

    /**
     * Parallel arrays from resources: feed i's URL and display name share index i, which is also
     * the index sent with each request.
     */
    private final String[] RSS_URL;
    private final String[] RSS_NAME;

    public NewsCard(GameBrowserActivity context) {
        super(context);
        activity = context;
        RSS_URL = context.getResources().getStringArray(R.array.url_rss);

        RSS_NAME = context.getResources().getStringArray(R.array.url_rss_name);

        activeFeeds = new boolean[RSS_URL.length];

        // Starts true so the first service connection forces a fetch regardless of lastUpdate.
        mNeedRefresh = true;
    }

    @Override
    public View getView() {

        // The view tree is built once and reused; onClaimFocus checks statusAnimator for null
        // because focus may come before the first getView.
        if (rootView == null) {
            rootView = (ViewGroup) View.inflate(activity, R.layout.news, null);

            statusAnimator = (ViewAnimator) rootView.findViewById(R.id.news_info);
            View loadingBar = statusAnimator.findViewById(R.id.news_info_loading);
            View error = statusAnimator.findViewById(R.id.news_info_error);
            View noFeeds = statusAnimator.findViewById(R.id.news_info_no_feeds);

            mInfoButton = (Button)rootView.findViewById(R.id.news_banner_info);
            mConfigButton = (Button)rootView.findViewById(R.id.news_banner_config);

            infoIndexBlank = statusAnimator.indexOfChild(statusAnimator.findViewById(R.id.news_info_blank));
            infoIndexLoading = statusAnimator.indexOfChild(loadingBar);
            infoIndexNoFeeds = statusAnimator.indexOfChild(noFeeds);

            // The error and no-feeds panels are clickable; onClick blanks the status for both, and
            // no-feeds also opens the feed selector.
            error.setOnClickListener(this);
            noFeeds.setOnClickListener(this);

            mInfoButton.setOnClickListener(this);
            mConfigButton.setOnClickListener(this);

            // Must run after rootView exists, since it looks up the WebView inside it.
            setupWebView();
        }

        return rootView;
    }

    /**
     * Returns the directory for the saved page and the WebView app cache. On API 9 and later it
     * calls getExternalFilesDir("cache") through reflection; if that throws or returns null, it
     * uses a .adrenobrowser folder in external storage, creating it when absent.
     */
    private String GetCacheFileDir() {

        File cacheDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                final Method getExternalFilesDirMethod = Context.class.getMethod("getExternalFilesDir", String.class);
                cacheDir = (File) getExternalFilesDirMethod.invoke(activity, "cache");
            } catch (SecurityException e) {
                // ignore it, we'll use some fall backs down below
            } catch (NoSuchMethodException e) {
                // ignore it, we'll use some fall backs down below
            } catch (IllegalArgumentException e) {
                // ignore it, we'll use some fall backs down below
            } catch (IllegalAccessException e) {
                // ignore it, we'll use some fall backs down below
            } catch (InvocationTargetException e) {
                // ignore it, we'll use some fall backs down below
            }
        }

        if (cacheDir == null) {

            cacheDir = new File(Environment.getExternalStorageDirectory(), ".adrenobrowser");
            if (cacheDir.exists() == false) {
                cacheDir.mkdirs();
            }
        }

        return cacheDir.toString();
    }

    private String GetCacheFileName() {
        String cacheDir = GetCacheFileDir();
        // Joins the cache directory with the file name from resources; htmlReturned writes this
        // file and setupWebView reads it.
        return cacheDir + File.separator + activity.getString(R.string.newscache_file);
    }

    private void initWebView() {

        webView = (WebView) rootView.findViewById(R.id.news_webview);
        // Routes link clicks to webClient, which opens them outside the card.
        webView.setWebViewClient(webClient);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setLightTouchEnabled(false);

        String cacheDir = GetCacheFileDir();

        webView.getSettings().setAppCacheEnabled(true);
        // Loads from the cache when a copy exists, otherwise from the network; the app cache
        // shares the saved page's directory and is capped at 10485760 bytes.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setAppCachePath(cacheDir);
        webView.getSettings().setAppCacheMaxSize(10485760L /* 10 MB */);
    }

    private void setupWebView() {

        initWebView();

        // Shows the page saved by the last htmlReturned, if any, so the card is not empty while
        // feeds load; haveCachedPage records whether the file had content.
        String FileName = GetCacheFileName();
        try {
            File inFile = new File(FileName);
            long lSize = inFile.length();

            if (lSize > 0) {
                haveCachedPage = true;

                // Sized by the file length and filled with a single read call.
                CharBuffer inBuffer = CharBuffer.allocate( (int)lSize);
                BufferedReader in = new BufferedReader(new FileReader(FileName));
                try {
                    int numBytes = in.read(inBuffer);

                    if (numBytes > 0) {
                        // read advanced the position and toString starts at the position, so
                        // rewind sets it back to 0 to get the text from the start.
                        inBuffer.rewind();
                        webView.loadDataWithBaseURL("file:///", inBuffer.toString(), "text/html", "utf-8", null);
                    }
                } finally {
                    in.close();
                }
            }
            else {
                haveCachedPage = false;
            }

        } catch (IOException e) {
            // the cached page could not be shown, so the error page still may be
            haveCachedPage = false;
            int iDebug = 5150;
            int i = iDebug + 10;
        }
    }

    /**
     * Starts a round of feed requests unless one is still out. Without forceRefresh it also skips
     * when less than NEWS_UPDATE_INTERVAL has passed since the last round. It is called from
     * onServiceConnected and from the refresh menu item.
     */
    void refresh(boolean forceRefresh) {
        if (requestsOut > 0) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastUpdate < NewsService.NEWS_UPDATE_INTERVAL && !forceRefresh) {
            return;
        }

        requestsOut = 0;
        newItems = (forceRefresh) ? 1 : 0;
        someFailed = false;
        // One request per enabled feed, each tagged with its index i and sharing currentItems and
        // feedHandler; with 3 of 5 feeds enabled, requestsOut ends at 3.
        for (int i = 0; i < RSS_URL.length; i++) {
            if (activeFeeds[i]) {
                mService.getNewsItems(RSS_URL[i], i, currentItems, feedHandler);
                ++requestsOut;
            }
        }

        // With no feed enabled nothing is sent, lastUpdate stays as it was and the no-feeds panel
        // is shown.
        if (requestsOut > 0) {
            statusAnimator.setDisplayedChild(infoIndexLoading);
            lastUpdate = now;
        } else {
            statusAnimator.setDisplayedChild(infoIndexNoFeeds);
        }
        mNeedRefresh = false;
    }

    /**
     * Turns each reply into a requestReturned call; a failure is passed on as -1.
     */
    private final SuccessAndFailureHandler<Integer> feedHandler =
        new SuccessAndFailureHandler<Integer>() {
            @Override public void success(Integer t) { requestReturned(t); }
            @Override public void failure(Exception e) {
                Log.w(TAG, "Feed failed");
                requestReturned(-1);
            }
        };

    /**
     * Counts one reply and decides whether to render. It waits while requests are out and nothing
     * new has arrived; once any reply brings entries, or the round was forced, it renders at once
     * and sets requestsOut to 0. Example: a forced round with three feeds whose first reply adds 0
     * still has newItems at 1, so rendering starts on that first reply.
     */
    void requestReturned(int itemsAdded) {
        if (itemsAdded < 0) {
            someFailed = true;
        } else {
            newItems += itemsAdded;
        }

        --requestsOut;
        Log.i(TAG, "requestReturned( " + itemsAdded + " ) => " + requestsOut + " requests still out");
        if (requestsOut > 0 && newItems <= 0) {
            // Keep waiting for others
            return;
        }

        Log.i(TAG, "Processing News Feed: " + currentItems.size() + " items");
        // Nothing collected at all: the error page loads unless a cached page is showing, and the
        // flag makes the next focus after a pause retry.
        if (currentItems.size() <= 0) {

            statusAnimator.setDisplayedChild(infoIndexBlank);

            if (!haveCachedPage) {
                webView.loadUrl(activity.getString(R.string.url_news_error));
            }

            mDisplayingConnectError = true;
            return;
        }
        mDisplayingConnectError = false;

        // Re-reads the enabled flags so entries from feeds turned off since the round began are
        // dropped below.
        updateActive();
        if (newItems > 0) {

            // Locks sortedItems, then currentItems, while copying and sorting.
            synchronized (sortedItems) {
                sortedItems.clear();

                synchronized (currentItems) {
                    for (RSSEntry e : currentItems) {
                        if (activeFeeds[e.m_iFeedIndex]) {
                            sortedItems.add(e);
                        }
                    }
                }

                Collections.sort(sortedItems);
            }

            Log.i(TAG, "Calling buildHtml with " + sortedItems.size() + " items");

            if (mService != null) {
                mService.buildHtml(sortedItems, RSS_NAME, htmlHandler);
            } else {
                // The card let the service go before its feeds came back: its next focus fetches
                // them again, as new.
                lastUpdate = 0;
                currentItems.clear();
            }

            if (requestsOut == 0) {
                // Free up space b/w updates if no more are expected.
                currentItems.clear();
            }

            // Ends the round: replies that still arrive after this do not hold back the next
            // refresh.
            requestsOut = 0;
            statusAnimator.setDisplayedChild(infoIndexBlank);
        } else {
            requestsOut = 0;
            statusAnimator.setDisplayedChild(infoIndexBlank);
        }
    }

    /**
     * Opens any link the page tries to follow with an ACTION_VIEW intent and returns true so the
     * WebView itself never navigates; when no activity handles it, a toast is shown instead.
     */
    private final WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri dest = Uri.parse(url);
            try {
                // Make sure next update finishes...
                requestsOut = 0;
                statusAnimator.setDisplayedChild(infoIndexBlank);

                Intent i = new Intent(Intent.ACTION_VIEW, dest);
                activity.startActivity(i);
                activity.m_GBTracker.TrackNewsRead();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.error_bad_url, 1000).show();
            }
            return true;
        }
    };

    /**
     * Shows the HTML the service built and saves it for the next start. HTML shorter than 300
     * characters is dropped, returning before the help check. Null means rendering failed: the
     * status goes blank and the error page loads unless a cached page is showing.
     */
    void htmlReturned(String html) {
        if (null != html) {
            Log.i(TAG, "    News HTML (" + html.length() + " bytes) from " + sortedItems.size() + " items");
        }

        if (html != null) {
            if (html.length() < 300) {
                return;
            }
            requestsOut = 0;
            if (someFailed) {
                // FIXME: We should keep the error screen around / redisplay it if all are failures...
                statusAnimator.setDisplayedChild(infoIndexBlank);
            } else {
                statusAnimator.setDisplayedChild(infoIndexBlank);
            }

            // History is cleared before and after loading so the back stack holds no earlier page.
            webView.clearHistory();
            webView.clearView();
            webView.loadDataWithBaseURL("file:///", html, "text/html", "utf-8", null);
            webView.clearHistory();

            // save the new webpage to the sdcard as the cache, so it can be shown right away next time
            String FileName = GetCacheFileName();

            try
            {
                // Overwrites the cache file with the new page; a write error is ignored and the
                // page still shows.
                BufferedWriter out = new BufferedWriter( new FileWriter(FileName) );
                try {
                    out.write( html );
                } finally {
                    out.close();
                }
            }
            catch (IOException e)
            {
                int iDebug = 5150;
                int i = iDebug + 10;
            }

        } else {
            requestsOut = 0;
            statusAnimator.setDisplayedChild(infoIndexBlank);

            if (!haveCachedPage) {
                webView.loadUrl(activity.getString(R.string.url_news_error));
            }
        }

        // The help overlay opens once, after the first render or render failure; the flag is saved
        // right after starting it.
        SharedPreferences prefs = activity.getSharedPreferences("GameBrowserPrefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_SHOWN_HELP, false)) {
            Intent i = new Intent(activity, HelpOverlayActivity.class);
            i.putExtra("Help.Overlay", R.layout.help_news);
            activity.startActivity(i);

            prefs.edit().putBoolean(KEY_SHOWN_HELP, true).commit();
        }
    }

    /**
     * A failed build reaches htmlReturned as null.
     */
    private final SuccessAndFailureHandler<String> htmlHandler =
        new SuccessAndFailureHandler<String>() {
            @Override public void success(String html) { htmlReturned(html); }
            @Override public void failure(Exception e) { htmlReturned(null);
        }
    };


  /* ---------------------- */
 /* --- CARD INTERFACE --- */
/* ---------------------- */

    @Override
    public boolean hasMenu() { return true; }

    /**
     * Reads each feed's enabled flag from preferences, keyed by its URL and true when unset,
     * stores it in activeFeeds and returns whether any flag differs from before.
     */
    private boolean updateActive() {
        boolean anyChange = false;
        SharedPreferences prefs = activity.getSharedPreferences("GameBrowserPrefs", Context.MODE_PRIVATE);
        for (int i = 0; i < RSS_URL.length; i++) {
            boolean newVal = prefs.getBoolean("news.feed_enabled." + RSS_URL[i], true);
            if (newVal != activeFeeds[i]) {
                anyChange = true;
            }
            activeFeeds[i] = newVal;
        }
        return anyChange;
    }

    /**
     * Binds the news service, whose connection callback runs refresh, and sets mNeedRefresh: true
     * if the feed choices changed, false if focus was lost without a pause, true after a pause if
     * the last round showed the connect error; otherwise it keeps its value.
     */
    @Override
    public void onClaimFocus() {
        super.onClaimFocus();

        Intent i = new Intent(activity, NewsService.class);
        activity.bindService(i, this, Context.BIND_AUTO_CREATE);

        if (updateActive()) {
            // Feeds changed since last refresh
            mNeedRefresh = true;
        } else if (!mPaused) {
            // Didn't pause since last refresh, don't need one.
            mNeedRefresh = false;
        } else if (mDisplayingConnectError) {
            // Last update failed, try again.
            mNeedRefresh = true;
        }
        mPaused = false;
        if (null != statusAnimator) {
            statusAnimator.setDisplayedChild(infoIndexBlank);
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        // The binder is the service's own NewsBinder, so the card calls the service directly.
        NewsService.NewsBinder b = (NewsService.NewsBinder)binder;
        mService = b.getService();

        // Runs the refresh decided in onClaimFocus; even when false, refresh still fetches once
        // the interval has passed.
        refresh(mNeedRefresh);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        mService = null;
    }

    /**
     * Unbinding clears mService, so a round still out when focus is lost reaches the null branch
     * in requestReturned.
     */
    @Override
    public void onReleaseFocus(boolean pausing) {
        mPaused = pausing;
        activity.unbindService(this);
        mService = null;
        super.onReleaseFocus(pausing);
    }


  /* --------------------------- */
 /* --- CARD / MENU CALLBACKS * */
/* --------------------------- */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.news_banner_info:
            {
                Intent i = new Intent(activity, HelpOverlayActivity.class);
                i.putExtra("Help.Overlay", R.layout.help_news);
                activity.startActivity(i);
                break;
            }
            case R.id.news_banner_config:
            {
                activity.getCategoriesController().toggleMenu();
                break;
            }
            // There is no break here: after opening the selector this falls into the error case
            // and blanks the status too.
            case R.id.news_info_no_feeds:
                selectFeeds();
            case R.id.news_info_error:
                statusAnimator.setDisplayedChild(infoIndexBlank);
                break;
        }
    }

    @Override
    public void onMenuItemClicked(int menuItemId) {
        switch (menuItemId) {
            case R.id.news_menu_items_select:
                // Both items drop the cached-page flag and the collected entries, so the next
                // round starts empty and a failure shows the error page.
                haveCachedPage = false;
                currentItems.clear();
                selectFeeds();
                break;
            case R.id.news_menu_items_refresh:
                haveCachedPage = false;
                currentItems.clear();
                // Passing true skips the interval check.
                refresh(true);
                break;
            default:
                super.onMenuItemClicked(menuItemId);
                break;
        }
    }

    /**
     * Opens FeedSelectorActivity; updateActive picks up any change to the feed preferences on the
     * next focus.
     */
    private void selectFeeds() {
        Intent i = new Intent();
        i.setClass(activity, FeedSelectorActivity.class);
        activity.startActivity(i);
    }

    /**
     * Set in onServiceConnected and cleared on disconnect and in onReleaseFocus; requestReturned
     * checks it for null.
     */
    NewsService mService;
}
