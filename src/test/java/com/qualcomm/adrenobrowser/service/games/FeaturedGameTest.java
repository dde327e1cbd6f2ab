/*
 * Checks the FeaturedGame comparators by building games through a helper and comparing pairs in
 * which one differing field decides the order. Each assertion needs only the sign of the result,
 * or zero for a tie, so the exact values a comparator returns can change without breaking the
 * test.
 */
package com.qualcomm.adrenobrowser.service.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeaturedGameTest {
    /**
     * Puts the name in the first, second and eighth constructor slots. The second slot is the
     * publisher, as the null in the no-publisher case shows, so title and publisher comparisons
     * here compare the same text.
     */
    static FeaturedGame game(String name, int rating, int priority, boolean enhanced, boolean exclusive,
            boolean installed) {
        return new FeaturedGame(name, name, "Free", rating, "", "", null, name, priority, enhanced, exclusive,
                null, 0, installed);
    }

    @Test
    public void comparatorsOrderAsTheirSortItemsPromise() {
        // alpha and ALPHA differ only in case. Beta and gamma share rating, priority and flags, so
        // only their names differ, which lets them test ties.
        FeaturedGame installedPromo = game("alpha", 100, -1, true, false, true);
        FeaturedGame plain = game("ALPHA", 40, 5, false, false, false);
        FeaturedGame exclusive = game("Beta", 20, 3, false, true, false);
        FeaturedGame other = game("gamma", 20, 3, false, true, false);

        // uninstalled games first whatever their priority, then the lower priority
        assertTrue(FeaturedGame.PRIORITY.compare(installedPromo, plain) > 0);
        assertTrue(FeaturedGame.PRIORITY.compare(exclusive, plain) < 0);
        assertEquals(0, FeaturedGame.PRIORITY.compare(exclusive, other));
        // case is ignored
        assertEquals(0, FeaturedGame.compareTitle.compare(installedPromo, plain));
        assertEquals(0, FeaturedGame.comparePublisher.compare(installedPromo, plain));
        assertTrue(FeaturedGame.comparePublisher.compare(plain, exclusive) < 0);
        // a feed entry may lack its publisher: it sorts first
        FeaturedGame noPublisher = new FeaturedGame("delta", null, "Free", 0, "", "", null, "delta", 0, false,
                false, null, 0, false);
        assertTrue(FeaturedGame.comparePublisher.compare(noPublisher, plain) < 0);
        // the higher rating first
        assertTrue(FeaturedGame.RATING.compare(installedPromo, plain) < 0);
        // exclusive before enhanced, or the other way round; equal flags tie
        assertTrue(FeaturedGame.EXCLUSIVE.compare(exclusive, installedPromo) < 0);
        assertTrue(FeaturedGame.ENHANCED.compare(exclusive, installedPromo) > 0);
        // alpha is enhanced and ALPHA has neither flag, so EXCLUSIVE also ranks an enhanced game
        // ahead of one with no flag.
        assertTrue(FeaturedGame.EXCLUSIVE.compare(installedPromo, plain) < 0);
        assertEquals(0, FeaturedGame.EXCLUSIVE.compare(exclusive, other));
        assertEquals(0, FeaturedGame.ENHANCED.compare(exclusive, other));
    }
}
