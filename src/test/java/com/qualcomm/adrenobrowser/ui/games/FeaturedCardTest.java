/*
 * Tests the Featured list and game details against a feed and PNG images served by a local server,
 * after starting the app with one game installed and the EULA accepted. Small helpers build the
 * feed items and images, tap rows, and read titles, bitmap widths, texts and started intents. One
 * test checks the promo row, the icons and every sort in the menu. The other opens a game's
 * details, its screenshot and video viewers, and the action button for each kind of game.
 */
package com.qualcomm.adrenobrowser.ui.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qualcomm.adrenobrowser.Device;
import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.LocalServer;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.games.FeaturedGame;
import com.qualcomm.adrenobrowser.service.image.ImageViewerActivity;
import com.qualcomm.adrenobrowser.service.image.VideoViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FeaturedCardTest {
    static final String IMG = "http://localhost:8642/img/";
    /**
     * Five items. Comet Cup has a promo image and list order -1 and stays on top in every order;
     * Gamma Garden has an empty link; beta Blaster has a screenshot and a video.
     */
    static final String FEED = "<itemlist date=\"2013-01-01T00:00:00+0000\">"
            + item("Comet Cup|Orbit|Free|4|-1|0|0|market://details?id=cup|com.example.cup",
                    "<promoimage>" + IMG + "promo.png</promoimage>")
            + item("Alpha Miner|Zed Works|$2.99|3.0|2|1|0|market://details?id=alpha|com.example.alpha",
                    "<image>" + IMG + "alpha.png</image>")
            + item("beta Blaster|acme|$0.99|4.5|1|0|1|http://localhost:8642/beta.html|com.example.beta",
                    "<description>Crabs at sea.</description><screenshot>" + IMG + "shot.png</screenshot>"
                    + "<video still=\"" + IMG + "still.png\">http://localhost:8642/beta.mp4</video>")
            + item("Gamma Garden|Moss|Free|4.0|3|0|0||com.example.gamma", "")
            + item("Delta Drive|Blue|$1.49|5.0|0|1|1|market://details?id=delta|com.example.delta", "")
            + "</itemlist>";

    /** An item from label|publisher|price|rating|listorder|enhanced|exclusive|link|package. */
    static String item(String fields, String more) {
        // Tags in the same order as the fields.
        String[] tags = {"label", "publisher", "price", "rating", "listorder", "enhanced", "exclusive", "link", "package"};
        // A limit of -1 keeps trailing empty fields, so an empty last field still counts; fewer
        // than nine fields would throw in the loop below.
        String[] values = fields.split("\\|", -1);
        StringBuilder s = new StringBuilder("<item><date>2013-01-01T00:00:00+0000</date>");
        for (int i = 0; i < tags.length; i++) {
            s.append('<').append(tags[i]).append('>').append(values[i]).append("</").append(tags[i]).append('>');
        }
        return s.append(more).append("</item>").toString();
    }

    public static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image of the given size, encoded by ImageIO, so tests can tell images
        // apart by bitmap width.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Serves the feed and its images, starts the app as on a fresh install, accepts the EULA and opens Featured. */
    static GameBrowserActivity openFeatured(Device device, LocalServer server) throws IOException {
        // Delta Drive is installed, and in the details test it is the game whose button reads
        // Launch.
        device.installGame("com.example.delta", "Delta Drive");
        server.put("/featured.xml", FEED);
        server.bodies.put("/img/promo.png", png(30, 10));
        server.bodies.put("/img/alpha.png", png(12, 12));
        server.bodies.put("/img/shot.png", png(40, 20));
        server.bodies.put("/img/still.png", png(16, 9));
        GameBrowserActivity main = device.startAccepted().get();
        device.passTime(5000);
        main.findViewById(R.id.nav_icon_featured).performClick();
        ListView list = main.findViewById(R.id.featured_card_list);
        // The list gets its adapter only once the feed has loaded, so wait for it.
        device.settleUntil(() -> list.getAdapter() != null);
        return main;
    }

    static String titles(ListView list) {
        // Starts from position 0 with no separator, so the list must hold at least one item.
        String names = ((FeaturedGame) list.getItemAtPosition(0)).mName;
        for (int i = 1; i < list.getCount(); i++) names += ", " + ((FeaturedGame) list.getItemAtPosition(i)).mName;
        return names;
    }
    static int width(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
    }

    static void tap(ListView list, int position, Device device) {
        // setSelection brings the row into view, and child indexes count from the first visible
        // row rather than the start of the list.
        list.setSelection(position);
        device.settle();
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        device.settle();
    }

    static void assertStarted(Activity a, Class<?> activity, String data) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        assertEquals(data, started.getDataString());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listComesFromTheFeedPromoFirstSortedByTheMenuWithIcons() throws IOException {
        Device device = new Device();
        try (LocalServer server = new LocalServer()) {
            GameBrowserActivity main = openFeatured(device, server);
            ListView list = main.findViewById(R.id.featured_card_list);

            // Child 0 is the promo row, and its image is the 30-wide promo.png.
            assertEquals(30, width(list.getChildAt(0).findViewById(R.id.promo_item_image)));
            // In the initial order child 2 is Alpha Miner, after Comet Cup and beta Blaster.
            View alphaIcon = list.getChildAt(2).findViewById(R.id.featured_item_icon);
            // Icons load in the background, so wait for the 12-wide alpha.png.
            device.settleUntil(() -> width(alphaIcon) == 12);
            assertEquals(12, width(alphaIcon));

            int[] items = {0 /* as it comes */, R.id.featured_menu_items_title, R.id.featured_menu_items_publisher,
                    R.id.featured_menu_items_price, R.id.featured_menu_items_rating,
                    R.id.featured_menu_items_exclusive, R.id.featured_menu_items_enhanced,
                    R.id.featured_menu_items_default};
            // Title and publisher sorts ignore case: beta falls between Alpha and Delta, and acme
            // comes before Blue. Price puts Free last, after 0.99, 1.49 and 2.99, and rating runs
            // from 5.0 down to 3.0. Among exclusive games (Delta, beta), among enhanced ones
            // (Delta, Alpha) and among the rest, ties come out in listorder. Delta Drive, with
            // listorder 0 and the one installed game, comes last in the default order.
            String[] orders = {"beta Blaster, Alpha Miner, Gamma Garden, Delta Drive",
                    "Alpha Miner, beta Blaster, Delta Drive, Gamma Garden",
                    "beta Blaster, Delta Drive, Gamma Garden, Alpha Miner",
                    "beta Blaster, Delta Drive, Alpha Miner, Gamma Garden",
                    "Delta Drive, beta Blaster, Gamma Garden, Alpha Miner",
                    "Delta Drive, beta Blaster, Alpha Miner, Gamma Garden",
                    "Delta Drive, Alpha Miner, beta Blaster, Gamma Garden",
                    "beta Blaster, Alpha Miner, Gamma Garden, Delta Drive"};
            for (int i = 0; i < items.length; i++) {
                if (items[i] != 0) {
                    // Opens the sort menu and picks one entry; 0 skips this and checks the order
                    // the list first shows.
                    main.findViewById(R.id.featured_card_config).performClick();
                    main.findViewById(items[i]).performClick();
                    device.settle();
                }
                // The promo item is never sorted with the rest.
                assertEquals("Comet Cup, " + orders[i], titles(list));
            }
        }
    }

    @Test
    public void tappedGameFlipsToItsDetails() throws IOException {
        Device device = new Device();
        try (LocalServer server = new LocalServer()) {
            GameBrowserActivity main = openFeatured(device, server);
            ListView list = main.findViewById(R.id.featured_card_list);

            // Position 1 is beta Blaster.
            tap(list, 1, device);
            Gallery gallery = main.findViewById(R.id.game_details_screenshots);
            device.settleUntil(() -> gallery.getSelectedView() != null && gallery.getSelectedView().getTag() != null);
            assertTrue(main.findViewById(R.id.game_details).isShown());
            assertEquals("beta Blaster", text(main, R.id.game_details_header_title));
            assertEquals("acme", text(main, R.id.game_details_header_publisher));
            assertEquals(4.5f, ((RatingBar) main.findViewById(R.id.game_details_header_rating)).getRating(), 0.01f);
            // beta Blaster's link is a web page rather than a market link, and its button reads
            // More info.
            assertEquals("More info", text(main, R.id.game_details_button_getit));
            assertEquals("Crabs at sea.", text(main, R.id.game_details_description));
            // Two gallery entries: the video still at 0 and the screenshot at 1, which starts
            // selected.
            assertEquals(2, gallery.getCount());
            View shot = gallery.getSelectedView();
            assertEquals(40, width(shot));
            gallery.performItemClick(shot, 1, gallery.getItemIdAtPosition(1));
            assertStarted(main, ImageViewerActivity.class, IMG + "shot.png");
            gallery.setSelection(0);
            device.settle();
            View still = gallery.getSelectedView();
            assertEquals(16, width(still.findViewById(R.id.video_item_image)));
            gallery.performItemClick(still, 0, gallery.getItemIdAtPosition(0));
            assertStarted(main, VideoViewerActivity.class, "http://localhost:8642/beta.mp4");
            main.findViewById(R.id.game_details_button_getit).performClick();
            // The button opens this game's link from the feed.
            assertEquals("http://localhost:8642/beta.html", shadowOf(main).getNextStartedActivity().getDataString());
            main.findViewById(R.id.game_details_button_done).performClick();
            device.settle();
            // Done removes the details view from the hierarchy rather than hiding it.
            assertNull(main.findViewById(R.id.game_details));
            assertTrue(list.isShown());

            // Positions 2 to 4 are Alpha Miner with a market link, Gamma Garden with no link, and
            // Delta Drive, the installed game.
            String[] buttons = {"Get game", "Coming soon", "Launch"};
            for (int i = 0; i < buttons.length; i++) {
                tap(list, 2 + i, device);
                assertEquals(buttons[i], text(main, R.id.game_details_button_getit));
                View button = main.findViewById(R.id.game_details_button_getit);
                assertEquals(i != 1, button.isEnabled()); // nothing to start when coming soon
                if (button.isEnabled()) {
                    button.performClick();
                    Intent game = ((FeaturedGame) list.getAdapter().getItem(2 + i)).mGameIntent;
                    // filterEquals compares action, data, type, component and categories, not
                    // extras.
                    assertTrue(game.filterEquals(shadowOf(main).getNextStartedActivity()));
                }
                main.onBackPressed();
                device.settle();
                assertTrue(list.isShown());
            }
        }
    }
}
