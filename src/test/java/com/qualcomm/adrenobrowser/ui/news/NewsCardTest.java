/*
 * Tests the News card. A LocalServer serves RSS text built by feed, the app is started past the
 * EULA with News tapped, and the page the WebView receives through loadDataWithBaseURL is parsed
 * with ITEM into "link image title | feed, age" strings. The static helpers are shared with
 * FeedSelectorActivityTest. The cases cover merging the enabled feeds newest first with links that
 * open outside the app, building the page on return when the feeds arrive after News was left,
 * showing the cached page at the next start with Refresh fetching again or falling back to the
 * error page, and the message shown when no feed is enabled.
 */
package com.qualcomm.adrenobrowser.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ViewAnimator;

import com.qualcomm.adrenobrowser.Device;
import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.LocalServer;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.news.NewsService;
import com.qualcomm.adrenobrowser.ui.card.CardSliderTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class NewsCardTest {
    /**
     * Each feed URL also forms a preference key once it is put after
     * NewsService.KEY_PREFIX_FEED_ENABLED, and the server paths /rss1.xml and /rss2.xml are the
     * ones these URLs name.
     */
    static final String RSS1 = "http://localhost:8642/rss1.xml";
    static final String RSS2 = "http://localhost:8642/rss2.xml";
    /**
     * Group 1 is the link, group 2 the image source, group 3 the bold title and group 4 the small
     * line with the feed name and age. Each character class stops at the next quote or tag, so a
     * match stays inside one item's div.
     */
    private static final Pattern ITEM = Pattern.compile("<div><a href=\"([^\"]*)\"><img src=\""
            + "([^\"]*)\"/><b>([^<]*)</b></a><br/><small>([^<]*)</small></div>");

    Device device;

    @Before
    public void startDevice() {
        device = new Device();
    }

    /** A feed of items given as title and minutes ago; its first item is always dropped. */
    public static String feed(Object... titlesAndMinutes) {
        // The arguments alternate a title String with a minutes Number, and an empty call gives a
        // feed holding only the leading title-only item. Each item uses its title for the link,
        // the guid and a .png image in an escaped img tag in its description. Its pubDate is now
        // minus the minutes, so 180 gives three hours ago, written with toGMTString.
        StringBuilder b = new StringBuilder("<rss><channel><item><title>dropped</title></item>");
        for (int i = 0; i < titlesAndMinutes.length; i += 2) {
            String title = (String) titlesAndMinutes[i];
            long minutes = ((Number) titlesAndMinutes[i + 1]).longValue();
            b.append("<item><title>").append(title).append("</title><link>http://localhost/")
                    .append(title).append("</link><guid>").append(title).append("</guid><pubDate>")
                    .append(new Date(System.currentTimeMillis() - minutes * 60000).toGMTString())
                    .append("</pubDate><description>&lt;img src=\"http://localhost:8642/")
                    .append(title).append(".png\"&gt;</description></item>");
        }
        return b.append("</channel></rss>").toString();
    }

    /** Starts the app as a user does, accepting the EULA on a fresh install, and taps News. */
    static ActivityController<GameBrowserActivity> openNews(Device device) {
        ActivityController<GameBrowserActivity> main = startMyGames(device);
        // Settling after the tap lets the card switch and the feed fetches run.
        main.get().findViewById(R.id.nav_icon_news).performClick();
        device.settle();
        return main;
    }

    /** Starts the app, accepting the EULA on a fresh install, until My Games has loaded. */
    static ActivityController<GameBrowserActivity> startMyGames(Device device) {
        ActivityController<GameBrowserActivity> main = device.startAccepted();
        ViewAnimator splash = main.get().findViewById(R.id.splash_animator);
        // My Games, where the app starts, closes the splash once its group is loaded (at least
        // 2 s, real time).
        device.settleUntil(() -> splash.getDisplayedChild() == 1);
        return main;
    }

    static ShadowWebView web(Activity main) {
        // The last loadDataWithBaseURL on this shadow holds the page the news card built.
        return shadowOf((WebView) main.findViewById(R.id.news_webview));
    }

    /** The page's items as "link image title | feed, time ago". */
    static List<String> items(Activity main) {
        List<String> items = new ArrayList<>();
        Matcher m = ITEM.matcher(web(main).getLastLoadDataWithBaseURL().data);
        while (m.find()) {
            items.add(m.group(1) + " " + m.group(2) + " " + m.group(3) + " | " + m.group(4));
        }
        return items;
    }
    static boolean pageHas(Activity main, String title) {
        ShadowWebView.LoadDataWithBaseURL page = web(main).getLastLoadDataWithBaseURL();
        // Returns false before any page has been loaded, so it can be polled from the moment News
        // opens.
        return page != null && page.data.contains(title);
    }

    @Test
    public void enabledFeedsMakeOnePageNewestFirstWhoseLinksOpenOutside() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Oldest is 180 minutes old and Newest 1 minute in feed 1, and Middle is 1500 minutes
            // old in feed 2. Across both feeds the page orders them Newest, Oldest, Middle, with
            // ages shown as 1 minute, 3 hours and 1 day, and names each item's feed, Game News for
            // rss1 and Graphics News for rss2.
            server.put("/rss1.xml", feed("Oldest", 180, "Newest", 1));
            server.put("/rss2.xml", feed("Middle", 25 * 60));
            Activity main = openNews(device).get();
            device.settleUntil(() -> items(main).size() == 3);

            String l = "http://localhost/";
            String i = "http://localhost:8642/";
            assertEquals(List.of(l + "Newest " + i + "Newest.png Newest | Game News, 1 minute ago",
                    l + "Oldest " + i + "Oldest.png Oldest | Game News, 3 hours ago",
                    l + "Middle " + i + "Middle.png Middle | Graphics News, 1 day ago"), items(main));

            // Clears earlier intents so the next started activity is the one the link starts.
            shadowOf(main).clearNextStartedActivities();
            WebView view = main.findViewById(R.id.news_webview);
            // Returning true keeps the WebView from loading the link itself, and the app starts an
            // ACTION_VIEW intent for it instead.
            assertTrue(web(main).getWebViewClient().shouldOverrideUrlLoading(view, l + "Newest"));
            Intent outside = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(Uri.parse(l + "Newest"), outside.getData());
        }
    }

    @Test
    public void leavingNewsBeforeItsFeedsComeBackBuildsThePageOnReturn() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.put("/rss1.xml", feed("Latecomer", 5)).put("/rss2.xml", feed());
            // A 500 ms server delay keeps both feeds in flight while News is left.
            server.delay = 500;
            Activity main = startMyGames(device).get();
            main.findViewById(R.id.nav_icon_news).performClick();
            // Idling the main looper once starts the fetches without waiting for them to finish.
            shadowOf(Looper.getMainLooper()).idle();
            // Ending the card fade completes the transition before the next icon tap.
            CardSliderTest.endFade(main.findViewById(R.id.animator_card));
            main.findViewById(R.id.nav_icon_games).performClick();
            device.settle();
            // Each feed was requested once while My Games was showing, and coming back to News
            // builds the page from those results.
            assertEquals(2, server.hits("/rss1.xml") + server.hits("/rss2.xml"));
            CardSliderTest.endFade(main.findViewById(R.id.animator_card));
            main.findViewById(R.id.nav_icon_news).performClick();
            device.settleUntil(() -> pageHas(main, "Latecomer"));
        }
    }

    @Test
    public void pageIsShownFromItsCacheAtTheNextStartAndRefreshFetchesAgain() throws Exception {
        String firstPage;
        try (LocalServer server = new LocalServer()) {
            server.put("/rss1.xml", feed("Cached", 5)).put("/rss2.xml", feed());
            ActivityController<GameBrowserActivity> first = openNews(device);
            device.settleUntil(() -> pageHas(first.get(), "Cached"));
            firstPage = web(first.get()).getLastLoadDataWithBaseURL().data;
            // The first activity is destroyed and its server closed, so the next start has no feed
            // it can reach.
            first.pause().stop().destroy();
        }

        // No feed can be reached now: the next start shows the cached page, Refresh the error page.
        Activity main = openNews(device).get();
        // The cached page is shown exactly as before, and getLastLoadedUrl being null shows
        // nothing was loaded by URL.
        assertEquals(firstPage, web(main).getLastLoadDataWithBaseURL().data);
        assertNull(web(main).getLastLoadedUrl());
        main.findViewById(R.id.news_banner_config).performClick();
        main.findViewById(R.id.news_menu_items_refresh).performClick();
        device.settleUntil(() -> web(main).getLastLoadedUrl() != null);
        // Refresh with no server reachable loads the bundled error asset.
        assertEquals("file:///android_asset/news_error.html", web(main).getLastLoadedUrl());

        try (LocalServer server = new LocalServer()) {
            server.put("/rss1.xml", feed("Freshly", 2)).put("/rss2.xml", feed());
            main.findViewById(R.id.news_banner_config).performClick();
            main.findViewById(R.id.news_menu_items_refresh).performClick();
            device.settleUntil(() -> pageHas(main, "Freshly"));
            // A new server answers the second Refresh, and rss1 is fetched once from it.
            assertEquals(1, server.hits("/rss1.xml"));
        }
    }

    @Test
    public void withNoFeedEnabledTheMessageShowsAndItsTapOpensTheFeedSelector() {
        // Both feeds are turned off in preferences before the app starts.
        device.app.getSharedPreferences("GameBrowserPrefs", 0).edit()
                .putBoolean(NewsService.KEY_PREFIX_FEED_ENABLED + RSS1, false)
                .putBoolean(NewsService.KEY_PREFIX_FEED_ENABLED + RSS2, false).commit();
        Activity main = openNews(device).get();
        ViewAnimator status = main.findViewById(R.id.news_info);
        // The news_info animator shows its no-feeds child instead of a page.
        assertEquals(R.id.news_info_no_feeds, status.getCurrentView().getId());

        shadowOf(main).clearNextStartedActivities();
        // Tapping that message starts FeedSelectorActivity.
        status.getCurrentView().performClick();
        assertEquals(FeedSelectorActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
