/*
 * Tests the news feed selector against the news screen. A LocalServer serves both feeds, news is
 * opened through the NewsCardTest helpers, and the selector is built from the intent that the News
 * menu starts while the main activity is paused behind it. OK writes each row's checked state into
 * preferences under the feed-enabled prefix plus the feed URL, and the news page reads those
 * preferences again when the main activity resumes. Cancel finishes the selector without writing
 * anything.
 */
package com.qualcomm.adrenobrowser.ui.news;

import static com.qualcomm.adrenobrowser.ui.news.NewsCardTest.RSS1;
import static com.qualcomm.adrenobrowser.ui.news.NewsCardTest.RSS2;
import static com.qualcomm.adrenobrowser.ui.news.NewsCardTest.feed;
import static com.qualcomm.adrenobrowser.ui.news.NewsCardTest.openNews;
import static com.qualcomm.adrenobrowser.ui.news.NewsCardTest.pageHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.qualcomm.adrenobrowser.Device;
import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.LocalServer;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.news.NewsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeedSelectorActivityTest {
    private Device device;

    @Before
    public void startDevice() {
        device = new Device();
    }

    /** Opens the selector from the News menu, as the main screen goes behind it. */
    private FeedSelectorActivity openSelector(ActivityController<GameBrowserActivity> main) {
        // The config banner has to open the News menu before its select item can be clicked.
        main.get().findViewById(R.id.news_banner_config).performClick();
        main.get().findViewById(R.id.news_menu_items_select).performClick();
        // Robolectric records the started intent instead of launching it, so the selector is built
        // from that intent here.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pausing the main activity lets the later resume bring the news page up again with any
        // new feed choices.
        main.pause();
        return Robolectric.buildActivity(FeedSelectorActivity.class, intent).setup().get();
    }

    private static boolean checked(FeedSelectorActivity selector, int row) {
        // Rows are CheckedTextView children, indexed by attached position.
        return ((CheckedTextView) selector.getListView().getChildAt(row)).isChecked();
    }

    private static void tap(FeedSelectorActivity selector, int row) {
        ListView list = selector.getListView();
        // The row index is passed as both the position and the id.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void okStoresTheCheckedFeedsForNewsAndCancelLeavesThem() throws Exception {
        SharedPreferences prefs = device.app.getSharedPreferences("GameBrowserPrefs", 0);
        String game = NewsService.KEY_PREFIX_FEED_ENABLED + RSS1;
        String graphics = NewsService.KEY_PREFIX_FEED_ENABLED + RSS2;
        // The graphics feed is turned off before the app starts, so the first page carries only
        // the Gaming feed and row 1 opens unchecked.
        prefs.edit().putBoolean(graphics, false).commit();
        try (LocalServer server = new LocalServer()) {
            server.put("/rss1.xml", feed("Gaming", 3));
            server.put("/rss2.xml", feed("Shaders", 4));
            ActivityController<GameBrowserActivity> main = openNews(device);
            Activity news = main.get();
            device.settleUntil(() -> pageHas(news, "Gaming"));

            FeedSelectorActivity selector = openSelector(main);
            assertEquals(2, selector.getListView().getChildCount());
            assertEquals("Game News", ((CheckedTextView) selector.getListView().getChildAt(0))
                    .getText().toString());
            assertTrue(checked(selector, 0));
            assertFalse(checked(selector, 1));
            tap(selector, 0);
            // Tapping both rows swaps their states, so OK stores the game feed as off and the
            // graphics feed as on.
            tap(selector, 1);
            selector.findViewById(R.id.news_selector_ok).performClick();
            assertTrue(selector.isFinishing());
            assertFalse(prefs.getBoolean(game, true));
            assertTrue(prefs.getBoolean(graphics, false));

            // On resume the page is rebuilt from the stored choices: Shaders appears, Gaming is
            // gone, and rss1 has been fetched only once, for the first page.
            main.resume();
            device.settleUntil(() -> pageHas(news, "Shaders"));
            assertFalse(pageHas(news, "Gaming"));
            assertEquals(1, server.hits("/rss1.xml"));

            // A new selector opens with the stored states, and tapping row 1 and then Cancel
            // leaves both preferences as they were.
            selector = openSelector(main);
            assertFalse(checked(selector, 0));
            assertTrue(checked(selector, 1));
            tap(selector, 1);
            selector.findViewById(R.id.news_selector_cancel).performClick();
            assertTrue(selector.isFinishing());
            assertFalse(prefs.getBoolean(game, true));
            assertTrue(prefs.getBoolean(graphics, false));
        }
    }
}
