/*
 * Reads two feeds from a local server through one handler into a shared list and checks which
 * items are kept and what each one holds. The first item of each feed is skipped, and the item
 * titled Short is dropped. The image URL comes from an img tag in the description, whether escaped
 * or in CDATA; otherwise the default image is used.
 */
package com.qualcomm.adrenobrowser.service.news;

import static org.junit.Assert.assertEquals;

import com.qualcomm.adrenobrowser.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RSSHandlerTest {
    private static final String DEFAULT_IMAGE = "http://localhost:8642/default_news.png";

    private static String item(String title, String description) {
        // Link and guid are built from the title's length and the title itself, so each kept entry
        // can be checked against its own title.
        return "<item><title>" + title + "</title><link>http://localhost/" + title.length()
                + "</link><guid>g" + title + "</guid><pubDate>Sat, 12 Aug 1995 13:30:00 GMT</pubDate>"
                + "<description>" + description + "</description></item>";
    }

    @Test
    public void keepsLongTitlesAfterEachFeedsFirstItemAndTakesTheImageFromTheDescription()
            throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Six items: the first one and Short are not kept, so four remain.
            server.put("/rss1.xml", "<rss><channel><title>Feed</title>"
                    + item("First item of the feed", "&lt;img src=\"http://localhost:8642/0.png\"&gt;")
                    + item("Short", "")
                    + item("Escaped image", "&lt;p&gt;&lt;img alt=\"\" src=\"http://localhost:8642/a.png\"/&gt;&lt;/p&gt;")
                    + item("CDATA image", "<![CDATA[<img src=\"http://localhost:8642/b.gif\">]]>")
                    + item("Image without extension", "&lt;img src=\"http://localhost:8642/img?id=3\"&gt;")
                    + item("Text only", "No picture")
                    + "</channel></rss>");
            // An unparsable pubDate leaves the entry's time at 0.
            server.put("/rss2.xml", "<rss><channel>" + item("First of feed two", "")
                    + item("Undated item", "").replace("Sat, 12 Aug 1995 13:30:00 GMT", "soon")
                    + "</channel></rss>");
            // Used as the image whenever the description gives no suitable img src.
            RSSHandler handler = new RSSHandler(DEFAULT_IMAGE);
            List<RSSEntry> entries = new ArrayList<>();

            // readFeed returns how many entries it added, and its second argument becomes each
            // entry's feed index.
            assertEquals(4, handler.readFeed("http://localhost:8642/rss1.xml", 0, entries));
            assertEquals(1, handler.readFeed("http://localhost:8642/rss2.xml", 1, entries));

            // An src with no file extension is not taken, so that item gets the default image, as
            // does the text-only one.
            String[][] expected = {
                {"Escaped image", "http://localhost:8642/a.png"},
                {"CDATA image", "http://localhost:8642/b.gif"},
                {"Image without extension", DEFAULT_IMAGE},
                {"Text only", DEFAULT_IMAGE},
                {"Undated item", DEFAULT_IMAGE}};
            assertEquals(expected.length, entries.size());
            for (int i = 0; i < expected.length; i++) {
                RSSEntry e = entries.get(i);
                assertEquals(expected[i][0], e.m_sTitle);
                assertEquals(expected[i][1], e.m_sImageUrl);
                assertEquals("http://localhost/" + e.m_sTitle.length(), e.m_sLink);
                assertEquals("g" + e.m_sTitle, e.m_sGuid);
                // The first four entries came from feed 0 and the last from feed 1.
                assertEquals(i < 4 ? 0 : 1, e.m_iFeedIndex);
                // 808234200000 is the pubDate in epoch milliseconds; the undated item keeps 0.
                assertEquals(i < 4 ? 808234200000L : 0L, e.m_lTime);
            }
        }
    }
}
