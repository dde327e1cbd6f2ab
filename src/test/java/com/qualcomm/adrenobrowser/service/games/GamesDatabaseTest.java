package com.qualcomm.adrenobrowser.service.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GamesDatabaseTest {
    static FeaturedGameFull game(String label, long date, String... media) {
        String[] shots = media.length > 0 ? new String[] {media[0]} : new String[0];
        String[] stills = media.length > 1 ? new String[] {media[1]} : new String[0];
        String[] videos = media.length > 2 ? new String[] {media[2]} : new String[0];
        String pkg = "com.example." + label.split(" ")[0].toLowerCase();
        return new FeaturedGameFull(label, "About " + label, "Pub", "Free", 80, "", "", null, shots, stills,
                videos, pkg, 1, false, false, null, "market://details?id=" + pkg, date, false);
    }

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
        db.updateFeaturedGames(new ArrayList<>(Arrays.asList(game("Alpha", 200, "a1", "as", "av"),
                game("Beta", 200, "b1", "bs", "bv"))));

        db.updateFeaturedGames(new ArrayList<>(Arrays.asList(game("Alpha two", 100, "a2"), game("Gamma", 100))));
        FeaturedGameFull alpha = stored(db, "Alpha");
        assertEquals("About Alpha", alpha.mDescription);
        assertArrayEquals(new String[] {"a1"}, alpha.mScreenshotUrls);
        assertArrayEquals(new String[] {"av"}, alpha.mVideoUrls);
        assertArrayEquals(new String[] {"as"}, alpha.mVideoStillUrls);
        assertEquals(2, db.getFeaturedGames(false).size());
        assertEquals(1, rows(db, "screenshots"));
        assertEquals(1, rows(db, "videos"));

        db.updateFeaturedGames(new ArrayList<>(Arrays.asList(game("Alpha three", 200, "a3"), game("Gamma", 100))));
        alpha = stored(db, "Alpha three");
        assertArrayEquals(new String[] {"a3"}, alpha.mScreenshotUrls);
        assertEquals(0, alpha.mVideoUrls.length);
        assertEquals(0, rows(db, "videos"));
        db.close();
    }
}
