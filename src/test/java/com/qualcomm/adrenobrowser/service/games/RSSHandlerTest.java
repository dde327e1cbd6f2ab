/*
 * Parses a small feed through RSSHandler.readFeed and checks the result. A feed that is not newer
 * than the last update yields nothing; otherwise each item comes back with its rating scaled, its
 * package filled in and its videos filtered.
 */
package com.qualcomm.adrenobrowser.service.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RSSHandlerTest {
    static final long FEED_DATE = 1356998400000L; // 2013-01-01T00:00:00+0000
    static final String ITEMS = "<item><label>Crab Quest</label><rating>4.5</rating>"
            + "<video>http://localhost:8642/v1.mp4</video>"
            + "<video still=\"http://localhost:8642/s2.png\">http://localhost:8642/v2.mp4</video></item>"
            + "<item><label>Moon Maze</label><package>com.example.moon</package><rating>3.33</rating></item>";

    /**
     * The date attribute, with its leading space, goes into the itemlist tag, so an empty string
     * leaves the feed undated.
     */
    static ArrayList<FeaturedGameFull> read(String dateAttribute, long lastUpdate) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String feed = "<itemlist" + dateAttribute + ">" + ITEMS + "</itemlist>";
        return new RSSHandler(app, lastUpdate, false).readFeed(
                new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void staleFeedsAreDroppedAndItemsFollowTheFeedRules() throws Exception {
        String dated = " date=\"2013-01-01T00:00:00+0000\"";
        // A feed dated exactly at the last update yields null, not an empty list.
        assertNull(read(dated, FEED_DATE));
        // An undated feed is read even against the largest possible last update.
        assertEquals(2, read("", Long.MAX_VALUE).size());

        ArrayList<FeaturedGameFull> games = read(dated, FEED_DATE - 1000);
        FeaturedGameFull crab = games.get(0);
        // Ratings of 4.5 and 3.33 come back as 90 and 66, which fits scaling by 20 and dropping
        // the fraction.
        assertEquals(90, crab.mRating);
        assertEquals(66, games.get(1).mRating);
        // Crab Quest has no package element, so its label is used as the package name.
        assertEquals("Crab Quest", crab.mPackageName);
        assertEquals("com.example.moon", games.get(1).mPackageName);
        // Only the video with a still attribute is kept; the bare v1 video is dropped.
        assertArrayEquals(new String[] {"http://localhost:8642/v2.mp4"}, crab.mVideoUrls);
        assertArrayEquals(new String[] {"http://localhost:8642/s2.png"}, crab.mVideoStillUrls);
    }
}
