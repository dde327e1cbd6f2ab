package com.qualcomm.adrenobrowser.ui.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ListView;

import com.qualcomm.adrenobrowser.Device;
import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.LocalServer;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.SnapdragonEulaActivity;
import com.qualcomm.adrenobrowser.service.games.FeaturedGame;
import com.qualcomm.adrenobrowser.service.image.ImageViewerActivity;
import com.qualcomm.adrenobrowser.service.image.VideoViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FeaturedCardTest {
    static final String FEED = "<itemlist date=\"2013-01-01T00:00:00+0000\">"
            + item("Comet Cup", "Orbit", "Free", "4", "-1", "0", "0", "market://details?id=cup", "com.example.cup",
                    "<promoimage>http://localhost:8642/img/promo.png</promoimage>")
            + item("Alpha Miner", "Zed Works", "$2.99", "3.0", "2", "1", "0", "market://details?id=alpha", "com.example.alpha",
                    "<image>http://localhost:8642/img/alpha.png</image>")
            + item("beta Blaster", "acme", "$0.99", "4.5", "1", "0", "1", "http://localhost:8642/beta.html", "com.example.beta",
                    "<description>Crabs at sea.</description><screenshot>http://localhost:8642/img/shot.png</screenshot>"
                    + "<video still=\"http://localhost:8642/img/still.png\">http://localhost:8642/beta.mp4</video>")
            + item("Gamma Garden", "Moss", "Free", "4.0", "3", "0", "0", "", "com.example.gamma", "")
            + item("Delta Drive", "Blue", "$1.49", "5.0", "0", "1", "1", "market://details?id=delta", "com.example.delta", "")
            + "</itemlist>";

    static String item(String label, String publisher, String price, String rating, String order,
            String enhanced, String exclusive, String link, String pkg, String more) {
        return "<item><label>" + label + "</label><publisher>" + publisher + "</publisher><price>" + price
                + "</price><rating>" + rating + "</rating><listorder>" + order + "</listorder><enhanced>"
                + enhanced + "</enhanced><exclusive>" + exclusive + "</exclusive><link>" + link
                + "</link><package>" + pkg + "</package><date>2013-01-01T00:00:00+0000</date>" + more + "</item>";
    }

    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static void serve(LocalServer server) throws IOException {
        server.put("/featured.xml", FEED);
        server.bodies.put("/img/promo.png", png(30, 10));
        server.bodies.put("/img/alpha.png", png(12, 12));
        server.bodies.put("/img/shot.png", png(40, 20));
        server.bodies.put("/img/still.png", png(16, 9));
    }

    /** Starts the app as on a fresh install, accepts the EULA and opens Featured. */
    static GameBrowserActivity openFeatured(Device device) {
        GameBrowserActivity main = Robolectric.buildActivity(GameBrowserActivity.class).setup().get();
        device.settle();
        ShadowActivity.IntentForResult eulaRequest = shadowOf(main).getNextStartedActivityForResult();
        SnapdragonEulaActivity eula = Robolectric.buildActivity(SnapdragonEulaActivity.class,
                eulaRequest.intent).setup().get();
        eula.findViewById(R.id.EulaAccept).performClick();
        shadowOf(main).receiveResult(eulaRequest.intent, Activity.RESULT_OK, null);
        device.passTime(5000);
        main.findViewById(R.id.nav_icon_featured).performClick();
        device.passTime(1000);
        return main;
    }

    static List<String> titles(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FeaturedGame) list.getAdapter().getItem(i)).mName);
        }
        return names;
    }

    @Test
    public void tappedGameFlipsToItsDetails() throws IOException {
        Device device = new Device();
        device.installGame("com.example.delta", "Delta Drive");
        try (LocalServer server = new LocalServer()) {
            serve(server);
            GameBrowserActivity main = openFeatured(device);
            ListView list = main.findViewById(R.id.featured_card_list);

            tap(list, 1, device);
            assertTrue(main.findViewById(R.id.game_details).isShown());
            assertEquals("beta Blaster", text(main, R.id.game_details_header_title));
            assertEquals("acme", text(main, R.id.game_details_header_publisher));
            assertEquals(4.5f, ((RatingBar) main.findViewById(R.id.game_details_header_rating)).getRating(), 0.01f);
            assertEquals("More info", text(main, R.id.game_details_button_getit));
            assertEquals("Crabs at sea.", text(main, R.id.game_details_description));
            Gallery gallery = main.findViewById(R.id.game_details_screenshots);
            assertEquals(2, gallery.getCount());
            View shot = gallery.getSelectedView();
            assertEquals(40, ((BitmapDrawable) ((ImageView) shot).getDrawable()).getBitmap().getWidth());
            gallery.performItemClick(shot, 1, gallery.getItemIdAtPosition(1));
            Intent viewer = shadowOf(main).getNextStartedActivity();
            assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
            assertEquals("http://localhost:8642/img/shot.png", viewer.getDataString());
            gallery.setSelection(0);
            device.settle();
            View still = gallery.getSelectedView();
            assertEquals(16, ((BitmapDrawable) ((ImageView) still.findViewById(R.id.video_item_image)).getDrawable()).getBitmap().getWidth());
            gallery.performItemClick(still, 0, gallery.getItemIdAtPosition(0));
            Intent video = shadowOf(main).getNextStartedActivity();
            assertEquals(VideoViewerActivity.class.getName(), video.getComponent().getClassName());
            assertEquals("http://localhost:8642/beta.mp4", video.getDataString());
            main.findViewById(R.id.game_details_button_getit).performClick();
            assertEquals("http://localhost:8642/beta.html", shadowOf(main).getNextStartedActivity().getDataString());

            main.findViewById(R.id.game_details_button_done).performClick();
            device.settle();
            assertNull(main.findViewById(R.id.game_details));
            assertTrue(list.isShown());

            tap(list, 2, device);
            assertEquals("Get game", text(main, R.id.game_details_button_getit));
            main.onBackPressed();
            device.settle();
            assertTrue(list.isShown());

            tap(list, 3, device);
            assertEquals("Coming soon", text(main, R.id.game_details_button_getit));
            assertFalse(main.findViewById(R.id.game_details_button_getit).isEnabled());
            main.onBackPressed();
            device.settle();

            tap(list, 4, device);
            assertEquals("Launch", text(main, R.id.game_details_button_getit));
            main.findViewById(R.id.game_details_button_getit).performClick();
            assertEquals("com.example.delta", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        }
    }

    static void tap(ListView list, int position, Device device) {
        list.setSelection(position);
        device.settle();
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        device.settle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listComesFromTheFeedPromoFirstSortedByTheMenuWithIcons() throws IOException {
        Device device = new Device();
        device.installGame("com.example.delta", "Delta Drive");
        try (LocalServer server = new LocalServer()) {
            serve(server);
            GameBrowserActivity main = openFeatured(device);
            ListView list = main.findViewById(R.id.featured_card_list);

            assertEquals(Arrays.asList("Comet Cup", "beta Blaster", "Alpha Miner", "Gamma Garden", "Delta Drive"),
                    titles(list));
            ImageView promo = list.getChildAt(0).findViewById(R.id.promo_item_image);
            assertEquals(30, ((BitmapDrawable) promo.getDrawable()).getBitmap().getWidth());
            ImageView alphaIcon = list.getChildAt(2).findViewById(R.id.featured_item_icon);
            assertEquals(12, ((BitmapDrawable) alphaIcon.getDrawable()).getBitmap().getWidth());

            int[] items = {R.id.featured_menu_items_title, R.id.featured_menu_items_publisher,
                    R.id.featured_menu_items_price, R.id.featured_menu_items_rating,
                    R.id.featured_menu_items_exclusive, R.id.featured_menu_items_enhanced,
                    R.id.featured_menu_items_default};
            String[][] orders = {
                    {"Alpha Miner", "beta Blaster", "Delta Drive", "Gamma Garden"},
                    {"beta Blaster", "Delta Drive", "Gamma Garden", "Alpha Miner"},
                    {"beta Blaster", "Delta Drive", "Alpha Miner", "Gamma Garden"},
                    {"Delta Drive", "beta Blaster", "Gamma Garden", "Alpha Miner"},
                    {"Delta Drive", "beta Blaster", "Alpha Miner", "Gamma Garden"},
                    {"Delta Drive", "Alpha Miner", "beta Blaster", "Gamma Garden"},
                    {"beta Blaster", "Alpha Miner", "Gamma Garden", "Delta Drive"}};
            for (int i = 0; i < items.length; i++) {
                main.findViewById(R.id.featured_card_config).performClick();
                main.findViewById(items[i]).performClick();
                device.settle();
                List<String> expected = new ArrayList<>(Arrays.asList(orders[i]));
                expected.add(0, "Comet Cup");
                assertEquals(expected, titles(list));
            }
        }
    }
}
