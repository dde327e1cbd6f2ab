package com.qualcomm.adrenobrowser.service.games;

import static org.junit.Assert.assertEquals;

import com.qualcomm.adrenobrowser.Device;
import com.qualcomm.adrenobrowser.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The service reads System.currentTimeMillis(), which follows the device's clock (that passTime moves,
 * from the epoch on: hence the feeds' dates) only in classes Robolectric instruments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.qualcomm.adrenobrowser.service.games")
public class FeaturedListTest {
    static final long TWELVE_HOURS = 12 * 60 * 60 * 1000L;
    static final String LATER = "2030-01-01T00:00:00+0000";

    static String feed(String date, String... labels) {
        StringBuilder s = new StringBuilder("<itemlist date=\"" + date + "\">");
        for (String label : labels) {
            s.append("<item><label>").append(label).append("</label><link></link><listorder>1</listorder></item>");
        }
        return s.append("</itemlist>").toString();
    }

    /** Asks the games service for the featured list as the featured card does, and waits for it. */
    static List<String> featured(Device device) {
        List<String> names = new ArrayList<>();
        ArrayList<FeaturedGame> games = GamesServiceTest.answer(device,
                handler -> device.service(GamesService.class).getFeaturedGames(false, handler));
        for (FeaturedGame g : games) names.add(g.mName);
        return names;
    }

    @Test
    public void listComesFromANewerFeedElseTheDatabaseElseTheBundledList() throws IOException {
        Device device = new Device();
        try (LocalServer server = new LocalServer()) {
            // no feed, nothing stored: the bundled list
            assertEquals(Arrays.asList("Starfall Rally", "Orbit Gardener", "Tidepool Tactics", "Crystal Burrow"),
                    featured(device));

            server.put("/featured.xml", feed("1970-01-01T06:00:00+0000", "Comet Cup", "Moon Maze"));
            device.passTime(TWELVE_HOURS);
            assertEquals(Arrays.asList("Comet Cup", "Moon Maze"), featured(device));
            List<String> stored = new ArrayList<>();
            for (FeaturedGame g : new GamesDatabase(device.app).getFeaturedGames(false)) stored.add(g.mName);
            assertEquals(Arrays.asList("Comet Cup", "Moon Maze"), stored);

            // a feed dated before the last stored one leaves the stored list
            server.put("/featured.xml", feed("1970-01-01T10:00:00+0000", "Old Game"));
            device.passTime(TWELVE_HOURS);
            assertEquals(Arrays.asList("Comet Cup", "Moon Maze"), featured(device));
        }
    }

    @Test
    public void listIsFetchedAgainAfterALocaleChangeAndOtherwiseNotWithinTwelveHours() throws IOException {
        Device device = new Device();
        try (LocalServer server = new LocalServer()) {
            // each step serves a new feed: the list shows it only if the feed was fetched again
            server.put("/featured.xml", feed(LATER, "One"));
            assertEquals(Arrays.asList("One"), featured(device));
            server.put("/featured.xml", feed(LATER, "Two"));
            device.passTime(TWELVE_HOURS - 60000);
            assertEquals(Arrays.asList("One"), featured(device));

            changeConfiguration(device, "fr-rFR");
            assertEquals(Arrays.asList("Two"), featured(device));
            server.put("/featured.xml", feed(LATER, "Three"));
            changeConfiguration(device, "+land");
            assertEquals(Arrays.asList("Two"), featured(device));
            changeConfiguration(device, "en-rUS");
            assertEquals(Arrays.asList("Three"), featured(device));

            server.put("/featured.xml", feed(LATER, "Four"));
            device.passTime(TWELVE_HOURS);
            assertEquals(Arrays.asList("Four"), featured(device));
        }
    }

    /** The device tells running services of a new configuration. */
    static void changeConfiguration(Device device, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        device.service(GamesService.class).onConfigurationChanged(device.app.getResources().getConfiguration());
    }
}
