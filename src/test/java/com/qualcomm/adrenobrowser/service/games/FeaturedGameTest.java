package com.qualcomm.adrenobrowser.service.games;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeaturedGameTest {
    static FeaturedGame game(String name, String publisher, int rating, int priority, boolean enhanced,
            boolean exclusive, boolean installed) {
        return new FeaturedGame(name, publisher, "Free", rating, "", "", null, name, priority, enhanced,
                exclusive, null, 0, installed);
    }

    static String order(Comparator<FeaturedGame> cmp, FeaturedGame... games) {
        List<FeaturedGame> list = Arrays.asList(games);
        list.sort(cmp);
        StringBuilder s = new StringBuilder();
        for (FeaturedGame g : list) s.append(g.mName).append(' ');
        return s.toString().trim();
    }

    @Test
    public void comparatorsOrderAsTheirSortItemsPromise() {
        FeaturedGame plain = game("plain", "zeta", 40, 5, false, false, false);
        FeaturedGame promo = game("promo", "Alpha", 60, -1, false, false, false);
        FeaturedGame installed = game("Installed", "beta", 100, 1, true, false, true);
        FeaturedGame both = game("both", "Delta", 80, 2, true, true, false);
        FeaturedGame exclusive = game("Exclusive", "gamma", 20, 3, false, true, false);

        // uninstalled first, whatever the priority
        assertEquals("promo both Exclusive plain Installed",
                order(FeaturedGame.PRIORITY, plain, installed, exclusive, both, promo));
        // case is ignored
        assertEquals("both Exclusive Installed plain promo",
                order(FeaturedGame.compareTitle, plain, promo, installed, both, exclusive));
        assertEquals("promo Installed both Exclusive plain",
                order(FeaturedGame.comparePublisher, plain, exclusive, both, installed, promo));
        assertEquals("Installed both promo plain Exclusive",
                order(FeaturedGame.RATING, exclusive, plain, promo, both, installed));
        // equal flags keep their order
        assertEquals("both Exclusive Installed plain promo",
                order(FeaturedGame.EXCLUSIVE, installed, plain, promo, exclusive, both));
        assertEquals("both Installed Exclusive promo plain",
                order(FeaturedGame.ENHANCED, promo, plain, exclusive, installed, both));
    }
}
