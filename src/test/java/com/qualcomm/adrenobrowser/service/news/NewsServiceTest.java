/*
 * Tests the news service's HTML builder and its fetch logic against a local server. One test
 * formats entry ages at unit boundaries. Another checks that a built page is reused until a forced
 * refresh comes after the update interval, which is timed from shared preferences. The last runs
 * three fetches against a broken feed to show that one fetch runs at a time and that a failed
 * fetch hands over to a waiting one.
 */
package com.qualcomm.adrenobrowser.service.news;

import static com.qualcomm.adrenobrowser.ui.news.NewsCardTest.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.qualcomm.adrenobrowser.Device;
import com.qualcomm.adrenobrowser.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class NewsServiceTest {
    private static final String[] URL = {"http://localhost:8642/rss1.xml"};
    private static final String[] NAME = {"Game News"};

    private NewsService service;

    @Before
    public void startDevice() {
        service = new Device().service(NewsService.class);
    }

    @Test
    public void timeAgoShowsTheLargestWholeUnitAndJustNowForUnderASecondOrTheFuture() {
        // Ages in milliseconds. 90,061,000 is 1 day 1 hour 1 minute 1 second and shows 1 day;
        // 7,199,000 is 1 hour 59 minutes 59 seconds and shows 1 hour, so each value is rounded
        // down to its largest whole unit.
        long[] ago = {90_061_000L, 2 * 86_400_000L + 5 * 3_600_000L, 7_199_000L, 3_599_000L,
                61_000L, 30_500L, 1_500L, 200L, -60_000L};
        String[] expected = {"1 day ago", "2 days ago", "1 hour ago", "59 minutes ago",
                "1 minute ago", "30 seconds ago", "1 second ago", "just now", "just now"};
        ArrayList<RSSEntry> entries = new ArrayList<>();
        for (int i = 0; i < ago.length; i++) {
            RSSEntry e = new RSSEntry();
            e.m_sTitle = e.m_sLink = e.m_sImageUrl = "x";
            entries.add(e);
        }
        service.buildHtmlInternal(entries, NAME); // loads the strings and plural rules first
        // now is read after the warm-up so little time passes before formatting. 3,599,000 and
        // 7,199,000 are within a second of the next whole unit and 30,500 is within half a second,
        // so a slow call would shift them.
        long now = System.currentTimeMillis();
        for (int i = 0; i < ago.length; i++) {
            entries.get(i).m_lTime = now - ago[i];
        }
        // Each entry's line names the feed, then a comma, then its age; matches come back in entry
        // order.
        Matcher m = Pattern.compile("<small>Game News, ([^<]*)</small>")
                .matcher(service.buildHtmlInternal(entries, NAME));
        for (String text : expected) {
            assertTrue(m.find());
            assertEquals(text, m.group(1));
        }
    }

    @Test
    public void pageIsCachedUntilAForcedRefreshAfterAnHour() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.put("/rss1.xml", feed("Firstly", 0));
            // false asks for the kept page; true forces a refresh, which the service honours only
            // once the interval has passed.
            String first = service.getNewsHtmlInternal(URL, null, NAME, false);
            assertTrue(first.contains("Firstly"));

            server.put("/rss1.xml", feed("Secondly", 0));
            // assertSame shows the very same String comes back, so the page is kept in memory
            // rather than rebuilt.
            assertSame(first, service.getNewsHtmlInternal(URL, null, NAME, false));
            assertSame(first, service.getNewsHtmlInternal(URL, null, NAME, true));
            // The app reads the wall clock: the last fetch is made an hour and a second older.
            SharedPreferences prefs = service.getSharedPreferences("GameBrowserPrefs", 0);
            prefs.edit().putLong(NewsService.KEY_LAST_NEWS_UPDATE, prefs.getLong(
                    NewsService.KEY_LAST_NEWS_UPDATE, 0) - NewsService.NEWS_UPDATE_INTERVAL - 1000).commit();
            // Without force even an old page is returned, and the server is not hit again.
            assertSame(first, service.getNewsHtmlInternal(URL, null, NAME, false));
            assertEquals(1, server.hits("/rss1.xml"));

            String second = service.getNewsHtmlInternal(URL, null, NAME, true);
            assertTrue(second.contains("Secondly"));
            assertEquals(2, server.hits("/rss1.xml"));
        }
    }

    @Test
    public void oneFetchAtATimeAndAWaiterFetchesWhenTheRunningFetchFails() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.put("/rss2.xml", feed("Holding", 0)).put("/rss1.xml", "<rss><channel><item>");
            // A feed read into a list that blocks holds the service's one parser, so the fetch
            // below waits for it with its broken feed already downloaded.
            CountDownLatch holding = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            // getNewsItems must read on another thread: had add run on the test thread, it would
            // wait on release forever before holding.await was reached.
            service.getNewsItems("http://localhost:8642/rss2.xml", 0, new ArrayList<RSSEntry>() {
                @Override
                public boolean add(RSSEntry e) {
                    holding.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                    return super.add(e);
                }
            }, null);
            // From here the parser stays held until release is counted down.
            holding.await();

            Object[] results = new Object[3];
            Thread first = fetchInto(results, 0);
            // BLOCKED is the state of a thread waiting to enter a monitor, so the fetch is stuck
            // on the held parser, not on the network.
            awaitState(first, Thread.State.BLOCKED);
            // The good feed is served only from now on, so whichever later fetch downloads gets
            // Goodness.
            server.put("/rss1.xml", feed("Goodness", 0));
            Thread second = fetchInto(results, 1);
            Thread third = fetchInto(results, 2);
            // WAITING rather than BLOCKED, with still only one hit: the later fetches wait for the
            // running one instead of downloading.
            awaitState(second, Thread.State.WAITING);
            awaitState(third, Thread.State.WAITING);
            assertEquals(1, server.hits("/rss1.xml"));

            // The first fetch fails: one waiter fetches, the other takes its page.
            release.countDown();
            for (Thread t : new Thread[] {first, second, third}) {
                t.join();
            }
            // The running fetch fails with the parser's exception, which reaches its caller.
            assertTrue(results[0] instanceof SAXException);
            assertTrue(((String) results[1]).contains("Goodness"));
            // Two hits in all: only one waiter downloaded, and the other received the very same
            // page object.
            assertSame(results[1], results[2]);
            assertEquals(2, server.hits("/rss1.xml"));
        }
    }

    /**
     * Stores either the page or the thrown exception in slot i; joining the thread makes that
     * write visible to the test thread.
     */
    private Thread fetchInto(Object[] results, int i) {
        Thread t = new Thread(() -> {
            try {
                results[i] = service.getNewsHtmlInternal(URL, null, NAME, false);
            } catch (Exception e) {
                results[i] = e;
            }
        });
        t.start();
        return t;
    }

    private static void awaitState(Thread t, Thread.State state) throws InterruptedException {
        // Polls every 10 ms for about 10 seconds at most and then asserts, so a thread that never
        // reaches the state fails the test.
        for (int i = 0; i < 1000 && t.getState() != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, t.getState());
    }
}
