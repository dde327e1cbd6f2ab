/*
 * Builds an HTML news page from RSS feeds inside a service that clients bind to through
 * NewsBinder. Each public request method wraps its work in a Task and queues it with queueRequest,
 * and processRequest later runs that task. Task.run reports the result to the caller's handler.
 * getNewsHtmlInternal keeps the last successful page in newsHtml and reuses it for up to
 * NEWS_UPDATE_INTERVAL. The newsRequested flag and wait/notifyAll on the service's monitor let
 * only one caller fetch at a time, while any other caller waits for that result. Feeds are parsed
 * by one shared RSSHandler, and buildHtmlInternal turns the sorted entries into markup.
 */
package com.qualcomm.adrenobrowser.service.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.SuccessAndFailureHandler;
import com.qualcomm.adrenobrowser.service.ThreadedService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.xml.sax.SAXException;

public class NewsService extends ThreadedService<NewsService.Task<?>> {

    public static final String TAG = NewsService.class.getSimpleName();
    
    private final NewsBinder mBinder = new NewsBinder();
    
    /**
     * Created in onCreate and shared by every queued task, so onCreate must run before any request
     * is processed.
     */
    private RSSHandler mRssHandler;
    /**
     * Last page that was fully built, read and written only while holding this service's monitor.
     */
    private String newsHtml;
    /**
     * True while one caller is fetching feeds; other callers of getNewsHtmlInternal wait on this
     * object until it is cleared.
     */
    private boolean newsRequested;
    
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    public static final long NEWS_UPDATE_INTERVAL = 60 * 60 * 1000;
    public static final String KEY_LAST_NEWS_UPDATE = "news.last_update";
    public static final String KEY_PREFIX_FEED_ENABLED = "news.feed_enabled.";

    /**
     * Returned from onBind so that clients can reach this service instance through getService and
     * call its request methods directly.
     */
    public class NewsBinder extends Binder {
        public NewsService getService() {
            return NewsService.this;
        }
    }
    
    public NewsService() {
        super(TAG);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The default image URL from resources is given to the parser as the image for items whose
        // description yields none.
        mRssHandler = new RSSHandler(getString(R.string.url_default_news_image));
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void processRequest(Task request) throws InterruptedException {
        // Handler callbacks and the reporting of parse or network failures happen inside Task.run,
        // and only InterruptedException can leave this method as a checked exception.
        request.run();
    }
    
    /**
     * Get HTML page with the latest news feeds.
     * @param rssUrl Array of RSS URLs.
     * @param rssIconUrl Array of favicon URLs (not used).
     * @param rssName Array of names to display next to each news item.
     * @param forceRefresh True to fetch latest news (if it's time), false to return
     * a cached copy (if available).
     */
    public void getNewsHtml(final String[] rssUrl, final String[] rssIconUrl,
            final String[] rssName, final boolean forceRefresh,
            SuccessAndFailureHandler<String> handler) {
        // The fetch, build and caching all happen later, when the queued task runs, and the page
        // or the failure goes to handler.
        queueRequest(new Task<String>(handler) {
            @Override
            public String getResult() throws IOException, SAXException, InterruptedException {
                return getNewsHtmlInternal(rssUrl, rssIconUrl, rssName, forceRefresh);
            }
        });
    }

    /**
     * Get news items from an RSS feed.
     * @param rssUrl URL of the RSS feed.
     * @param rssIndex Index of the RSS feed.
     * @param outEntries List to add the news items to.
     */
    public void getNewsItems(final String rssUrl, final int rssIndex,
                             final Collection<RSSEntry> outEntries,
                             SuccessAndFailureHandler<Integer> handler) {
        // The Integer result is the number of entries this feed added to outEntries; they are
        // appended in parse order and not sorted.
        queueRequest(new Task<Integer>(handler) {
            @Override
            public Integer getResult() throws IOException, SAXException {
                return mRssHandler.readFeed(rssUrl, rssIndex, outEntries);
            }
        });
    }

    /**
     * Construct an HTML page from a list of news items.
     * @param entryList List of news items.
     * @param feedNames Names of the RSS feeds to be displayed next to each news item
     * (indexed by each entry's feed index).
     */
    public void buildHtml(final ArrayList<RSSEntry> entryList,
                          final String[] feedNames, SuccessAndFailureHandler<String> handler) {
        queueRequest(new Task<String>(handler) {
            @Override
            public String getResult() {
                return buildHtmlInternal(entryList, feedNames);
            }
        });
    }

    String getNewsHtmlInternal(String[] rssUrl, String[] rssIconUrl, String[] rssName,
            boolean forceRefresh) throws IOException, SAXException, InterruptedException {

        SharedPreferences prefs =
                getSharedPreferences("GameBrowserPrefs", Context.MODE_PRIVATE);

        // see whether we have to fetch
        long lastUpdate = prefs.getLong(KEY_LAST_NEWS_UPDATE, 0);
        long now = System.currentTimeMillis();

        String newNewsHtml = null;
        boolean success = false;

        // Cache check: for example, with a last update at 10:00, a call at 10:30 with forceRefresh
        // true still returns the cache because 30 minutes is under the hour. When no page is
        // cached yet, the code always goes on to fetch.
        synchronized (this) {
            if (newsHtml != null
                && (!forceRefresh || now - lastUpdate < NEWS_UPDATE_INTERVAL)) {
                return newsHtml;
            }

            // wait releases the monitor until the fetching caller calls notifyAll. If that fetch
            // fails, newsHtml stays null, the loop ends once the flag clears, and this caller
            // takes over the fetch itself.
            if (newsRequested) {
                do {
                    // wait for the response
                    wait();

                    if (newsHtml != null) {
                        return newsHtml;
                    }
                } while (newsRequested);
            }
            
            // Claiming the fetch inside the lock means at most one caller reads feeds. The network
            // work below runs after the lock is released, so cache checks are not blocked
            // meanwhile.
            newsRequested = true;
        }

        try {
            ArrayList<RSSEntry> entryList = new ArrayList<RSSEntry>();

            // Each entry records its position in rssUrl as its feed index, so rssName must have an
            // element for every URL position.
            for (int iRssIndex = 0; iRssIndex < rssUrl.length; iRssIndex++) {
                mRssHandler.readFeed(rssUrl[iRssIndex], iRssIndex, entryList);
            }

            // Sorts newest first, by RSSEntry.compareTo.
            Collections.sort(entryList);

            newNewsHtml = buildHtmlInternal(entryList, rssName);
            
            success = true;

            // The timestamp is stored only after every feed was read and the page was built, so a
            // failed fetch does not delay the next attempt.
            prefs.edit().putLong(KEY_LAST_NEWS_UPDATE, now).commit();

            return newNewsHtml;
        } finally {
            // Runs on success and on exception alike: the cache changes only on success, but the
            // flag is always cleared and waiters are always woken, so none of them blocks forever.
            synchronized (this) {
                if (success) {
                    newsHtml = newNewsHtml;
                }
                newsRequested = false;
                notifyAll();
            }
        }
    }

    String buildHtmlInternal(ArrayList<RSSEntry> entryList, String[] feedNames) {
        Resources res = getResources();
        String header = res.getString(R.string.html_news_header);
        String footer = res.getString(R.string.html_news_footer);
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append(header);
        
        // RSSHandler adds entries while holding the same list's lock, so iteration does not
        // overlap with a parse filling this list.
        synchronized (entryList) {
            for (RSSEntry OneEntry : entryList) {
                // Positional arguments to the item template are link, image URL, title, feed name
                // and relative time. feedNames must be longer than every entry's feed index, or
                // the lookup throws.
                String item = res.getString(R.string.html_news_item,
                    TextUtils.htmlEncode(OneEntry.m_sLink),
                    TextUtils.htmlEncode(OneEntry.m_sImageUrl),
                    TextUtils.htmlEncode(OneEntry.m_sTitle),
                    feedNames[OneEntry.m_iFeedIndex],
                    GetDisplayTimeAgo(OneEntry.m_lTime, res));

                htmlBuilder.append(item);
            }
        }

        htmlBuilder.append(footer);

        return htmlBuilder.toString();
    }
    
    // determine the display time difference between a given time and now
    private static String GetDisplayTimeAgo(long TimeThen, Resources res) {

        String Result;
        long TimeNow = System.currentTimeMillis();
        long DiffTime = TimeNow - TimeThen;

        // The variable starts as total seconds and is divided step by step. For example,
        // 90,061,000 ms gives 90,061 s, so seconds 1, minutes 1501 % 60 = 1, hours 25 % 24 = 1 and
        // days 1.
        long days = TimeUnit.MILLISECONDS.toSeconds(DiffTime);
        long ElapsedSeconds = days % 60;
        days /= 60;
        long ElapsedMinutes = days % 60;
        days /= 60;
        long ElapsedHours = days % 24;
        days /= 24;

        // Only the largest non-zero unit is shown, so the example above reads as one day. A
        // difference of zero or below, such as an entry time in the future, falls through to the
        // time_ago_negative string.
        if (days > 0) {
            Result = res.getQuantityString(R.plurals.time_ago_days, (int) days, days);
        } else if (ElapsedHours > 0) {
            Result = res.getQuantityString(R.plurals.time_ago_hours, (int) ElapsedHours,
                    ElapsedHours);
        } else if (ElapsedMinutes > 0) {
            Result = res.getQuantityString(R.plurals.time_ago_minutes, (int) ElapsedMinutes,
                    ElapsedMinutes);
        } else if (ElapsedSeconds > 0) {
            Result = res.getQuantityString(R.plurals.time_ago_seconds, (int) ElapsedSeconds,
                    ElapsedSeconds);
        } else {
            Result = res.getString(R.string.time_ago_negative);
        }

        return Result;
    }

    /**
     * One unit of queued work: subclasses compute a value in getResult, and run delivers that
     * value to the optional handler.
     */
    abstract static class Task<T> implements Comparable<Task<?>> {
        private final SuccessAndFailureHandler<T> mHandler;

        /**
         * Any two tasks compare as equal, so ordering gives no task precedence over another.
         */
        @Override
        public int compareTo(Task another) {
            // all tasks are equal
            return 0;
        }

        public Task(SuccessAndFailureHandler<T> handler) {
            mHandler = handler;
        }

        protected abstract T getResult() throws InterruptedException, SAXException, IOException;
        
        /**
         * With a handler, it gets sendStarting before the work and then either sendSuccess or
         * sendFailure. Without one, the result is discarded and parse or I/O failures are
         * swallowed.
         */
        public final void run() throws InterruptedException {
            try {
                if (mHandler != null) {
                    mHandler.sendStarting();
                    T result = getResult();
                    mHandler.sendSuccess(result);
                } else {
                    getResult();
                }
            } catch (SAXException e) {
            	if (mHandler != null){
                	mHandler.sendFailure(e);
            	}
            } catch (IOException e) {
            	if (mHandler != null){
                	mHandler.sendFailure(e);
            	}
            }
        }
    }
}
