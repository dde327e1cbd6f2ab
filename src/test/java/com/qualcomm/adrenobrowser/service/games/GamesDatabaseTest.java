/*
 * Exercises GamesDatabase in three areas: the installed-games group with its launch counts and its
 * removed or uninstalled states; the upgrade from each older schema, built here by hand; and the
 * merge of a new featured list with stored entries and their screenshot and video rows. Helpers
 * turn stored rows into short strings, so a whole list compares in one assertion.
 */
package com.qualcomm.adrenobrowser.service.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualcomm.adrenobrowser.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamesDatabaseTest {

    /**
     * Derives the package from the lowercased label and the class from the package plus .Main,
     * matching the packages the tests install; for example, Gamma becomes com.example.gamma with
     * class com.example.gamma.Main.
     */
    private static InstalledGame game(String label, int launches) {
        String pkg = "com.example." + label.toLowerCase();
        return new InstalledGame(label, null, pkg, pkg + ".Main", null, launches, -1);
    }

    /**
     * Reads the group back in stored order as name:launches strings, such as Gamma:2, passing the
     * PackageManager that the lookup requires.
     */
    private static List<String> group(GamesDatabase db, PackageManager pm) {
        List<String> out = new ArrayList<String>();
        for (InstalledGame g : db.getGroup(pm)) out.add(g.mName + ":" + g.mLaunchCount);
        return out;
    }

    @Test
    public void groupKeepsOrderLaunchesAndIncludedStates() {
        Device device = new Device();
        for (String g : new String[] {"Alpha", "Beta", "Gamma"}) {
            device.installGame("com.example." + g.toLowerCase(), g);
        }
        PackageManager pm = device.app.getPackageManager();
        GamesDatabase db = new GamesDatabase(device.app);

        // Gamma is listed before Alpha, so the read-back proves that updateGroup keeps the given
        // order rather than sorting by name.
        InstalledGame gamma = game("Gamma", 2), alpha = game("Alpha", 0);
        db.updateGroup(new ArrayList<InstalledGame>(Arrays.asList(gamma, alpha)));
        assertEquals(Arrays.asList("Gamma:2", "Alpha:0"), group(db, pm));
        // Changing the field alone stores nothing; updateLaunchCount writes it, and the next read
        // shows 4.
        alpha.mLaunchCount = 4;
        db.updateLaunchCount(alpha);
        assertEquals(Arrays.asList("Gamma:2", "Alpha:4"), group(db, pm));

        // Removed by the user (0): uninstalling and reinstalling leave it out, and it is known.
        db.updateGroup(new ArrayList<InstalledGame>(Arrays.asList(alpha)));
        assertEquals(Arrays.asList("Alpha:4"), group(db, pm));
        // Each call reports false for a game the user took out: it is not treated as uninstalled,
        // not re-added, and not added again as unknown.
        assertFalse(db.removeUninstalledPackage("com.example.gamma"));
        assertFalse(db.reAddGameIfUninstalled("com.example.gamma"));
        assertFalse(db.addGameIfUnknown(game("Gamma", 0)));

        // Uninstalled (-1) and back.
        assertTrue(db.removeUninstalledPackage("com.example.alpha"));
        // An uninstalled game is hidden from the group, so the read-back stays empty until the
        // package returns.
        assertEquals(Arrays.asList(), group(db, pm));
        // Reinstalling restores Alpha with the launch count of 4 it had before the uninstall.
        assertTrue(db.reAddGameIfUninstalled("com.example.alpha"));
        assertEquals(Arrays.asList("Alpha:4"), group(db, pm));

        // A new game goes after the group; a known one keeps its stored launches.
        assertTrue(db.addGameIfUnknown(game("Beta", 5)));
        // Beta is read back with 0 launches, not the 5 its object carried, and after the existing
        // Alpha.
        assertEquals(Arrays.asList("Alpha:4", "Beta:0"), group(db, pm));
        InstalledGame again = game("Gamma", 9);
        db.updateGroup(new ArrayList<InstalledGame>(Arrays.asList(again, alpha)));
        // updateGroup copies the stored count of 2 into the passed object, overwriting the 9 it
        // was built with.
        assertEquals(2, again.mLaunchCount);
        assertEquals(Arrays.asList("Gamma:2", "Alpha:4"), group(db, pm));
    }

    /** Builds the database as version v left it: one group entry, one featured game with media. */
    private static void oldDatabase(Application app, int v) {
        // Writes straight to the file that GamesDatabase opens, so the GamesDatabase constructed
        // afterwards meets this schema and version.
        SQLiteDatabase db = app.openOrCreateDatabase("ad_br_groups.db", 0, null);
        // Columns are added by version: flags from 9, promoimage from 10 and updated from 11, so
        // versions 7 and 8 lack all three.
        db.execSQL("CREATE TABLE featured (package_name TEXT PRIMARY KEY, description TEXT, "
                + "publisher TEXT, label TEXT, price TEXT, rating INTEGER, image_url TEXT, "
                + "market_url TEXT, date INTEGER, priority INTEGER" + (v >= 9 ? ", flags INTEGER" : "")
                + (v >= 10 ? ", promoimage TEXT" : "") + (v >= 11 ? ", updated INTEGER" : "") + ")");
        db.execSQL("INSERT INTO featured (package_name, label, market_url, date, priority) "
                + "VALUES (?, ?, ?, 0, 1)", new Object[] {"com.example.orbit", "Orbit", "market://orbit"});
        // From version 12, media rows point at the featured entry by an integer id instead of by
        // its package name.
        String key = v >= 12 ? "package_id INTEGER" : "package_name TEXT";
        Object keyValue = v >= 12 ? (Object) 1L : "com.example.orbit";
        db.execSQL("CREATE TABLE screenshots (image_url TEXT, " + key + ")");
        db.execSQL("INSERT INTO screenshots VALUES (?, ?)", new Object[] {"shot.png", keyValue});
        // The videos table exists only from version 8, which is why no video is expected for
        // version 7.
        if (v >= 8) {
            db.execSQL("CREATE TABLE videos (video_url TEXT PRIMARY KEY, still_url TEXT, " + key + ")");
            db.execSQL("INSERT INTO videos VALUES (?, ?, ?)", new Object[] {"clip.mp4", "still.png", keyValue});
        }
        // Up to version 12, entries belong to a groups table through group_id; version 13 has
        // neither the column nor the table.
        db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY, package_name TEXT, class_name TEXT, "
                + "game_order INTEGER" + (v <= 12 ? ", group_id INTEGER" : "") + ")");
        if (v <= 12) {
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, name TEXT)");
            db.execSQL("INSERT INTO groups VALUES (1, 'My Games')");
        }
        db.execSQL("INSERT INTO entries (package_name, class_name, game_order" + (v <= 12 ? ", group_id" : "")
                + ") VALUES (?, ?, 0" + (v <= 12 ? ", 1" : "") + ")",
                new Object[] {"com.example.alpha", "com.example.alpha.Main"});
        // Recording v as the user version makes GamesDatabase see the file as version v when it
        // opens it.
        db.setVersion(v);
        db.close();
    }

    @Test
    public void upgradesFromEachNamedVersion() {
        Device device = new Device();
        device.installGame("com.example.alpha", "Alpha");
        PackageManager pm = device.app.getPackageManager();
        SharedPreferences prefs = device.app.getSharedPreferences("GameBrowserPrefs", 0);
        // Each pass deletes the file first, so it starts from only what oldDatabase wrote.
        for (int v = 7; v <= 13; v++) {
            device.app.deleteDatabase("ad_br_groups.db");
            oldDatabase(device.app, v);
            // Sets a last-download time that opening the database is expected to clear; the check
            // below holds for every version in the loop.
            prefs.edit().putLong(GamesService.KEY_LAST_FEATURED_DOWNLOAD, 5).commit();
            GamesDatabase db = new GamesDatabase(device.app);

            // The single entry survives with no launches, whatever table layout it came from.
            assertEquals("from " + v, Arrays.asList("Alpha:0"), group(db, pm));
            FeaturedGameFull orbit = db.getFeaturedGameDetails(db.getFeaturedGames(false).get(0));
            assertArrayEquals("from " + v, new String[] {"shot.png"}, orbit.mScreenshotUrls);
            // Version 7 had no videos table, so its featured game has no video; from version 8 on,
            // the clip survives.
            assertArrayEquals("from " + v, v >= 8 ? new String[] {"clip.mp4"} : new String[0], orbit.mVideoUrls);
            assertFalse(prefs.contains(GamesService.KEY_LAST_FEATURED_DOWNLOAD));
            // Storing an enhanced game and reading the flag back shows that the upgraded featured
            // table can hold the flags.
            db.updateFeaturedGames(new ArrayList<FeaturedGameFull>(
                    Arrays.asList(GamesServiceTest.featured("com.example.orbit", true, false))));
            assertTrue("from " + v, db.getFeaturedGames(false).get(0).mEnhanced);
            db.close();
        }
    }

    /**
     * Media are positional: the first is a screenshot, the second a video still and the third a
     * video. The package comes from the first word of the label, so Alpha, Alpha two and Alpha
     * three share com.example.alpha and count as one entry.
     */
    static FeaturedGameFull featuredGame(String label, long date, String... media) {
        String[] shots = media.length > 0 ? new String[] {media[0]} : new String[0];
        String[] stills = media.length > 1 ? new String[] {media[1]} : new String[0];
        String[] videos = media.length > 2 ? new String[] {media[2]} : new String[0];
        String pkg = "com.example." + label.split(" ")[0].toLowerCase();
        return new FeaturedGameFull(label, "About " + label, "Pub", "Free", 80, "", "", null, shots, stills,
                videos, pkg, 1, false, false, null, "market://details?id=" + pkg, date, false);
    }

    /**
     * Finds the game by label in the stored list and loads its full details, or returns null when
     * no label matches.
     */
    static FeaturedGameFull stored(GamesDatabase db, String label) {
        for (FeaturedGame g : db.getFeaturedGames(false)) {
            if (g.mName.equals(label)) return db.getFeaturedGameDetails(g);
        }
        return null;
    }

    static int rows(GamesDatabase db, String table) {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void updateKeepsOlderEntriesRewritesNewerAndRemovesMissingWithTheirMedia() {
        GamesDatabase db = new GamesDatabase(RuntimeEnvironment.getApplication());
        db.updateFeaturedGames(new ArrayList<>(Arrays.asList(featuredGame("Alpha", 200, "a1", "as", "av"),
                featuredGame("Beta", 200, "b1", "bs", "bv"))));

        // Alpha two is dated 100, older than the stored 200, so Alpha stays as first stored, with
        // its description and media. Beta is absent from this list, so it goes with its media.
        // That leaves Alpha's one screenshot and one video, and Gamma brings none.
        db.updateFeaturedGames(new ArrayList<>(Arrays.asList(featuredGame("Alpha two", 100, "a2"), featuredGame("Gamma", 100))));
        FeaturedGameFull alpha = stored(db, "Alpha");
        assertEquals("About Alpha", alpha.mDescription);
        assertArrayEquals(new String[] {"a1"}, alpha.mScreenshotUrls);
        assertArrayEquals(new String[] {"av"}, alpha.mVideoUrls);
        assertArrayEquals(new String[] {"as"}, alpha.mVideoStillUrls);
        assertEquals(2, db.getFeaturedGames(false).size());
        assertEquals(1, rows(db, "screenshots"));
        assertEquals(1, rows(db, "videos"));

        // Alpha three has the same date of 200 as the stored entry, which is not older, so it
        // replaces Alpha with its single screenshot and no video, emptying the videos table.
        db.updateFeaturedGames(new ArrayList<>(Arrays.asList(featuredGame("Alpha three", 200, "a3"), featuredGame("Gamma", 100))));
        alpha = stored(db, "Alpha three");
        assertArrayEquals(new String[] {"a3"}, alpha.mScreenshotUrls);
        assertEquals(0, alpha.mVideoUrls.length);
        assertEquals(0, rows(db, "videos"));
        db.close();
    }
}
