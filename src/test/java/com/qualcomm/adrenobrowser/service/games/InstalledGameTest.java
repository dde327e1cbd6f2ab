/*
 * Sorts small lists of InstalledGame with its two comparators and checks the order by name,
 * package and class, so a tie broken by the wrong field shows in the result.
 */
package com.qualcomm.adrenobrowser.service.games;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstalledGameTest {

    private static InstalledGame game(String name, String pkg, String cls, int launches) {
        return new InstalledGame(name, null, pkg, cls, null, launches, -1);
    }

    /**
     * Sorts a copy and renders each game as name/package/class, so ties resolved by package or
     * class are visible.
     */
    private static List<String> sorted(java.util.Comparator<InstalledGame> cmp, InstalledGame... games) {
        List<InstalledGame> list = new ArrayList<InstalledGame>(Arrays.asList(games));
        Collections.sort(list, cmp);
        List<String> out = new ArrayList<String>();
        for (InstalledGame g : list) out.add(g.mName + "/" + g.mPackageName + "/" + g.mClassName);
        return out;
    }

    @Test
    public void titleIgnoresCaseThenPackageThenClass() {
        // The three spellings of alpha tie on title, so package p.b comes before p.c, and within
        // p.b, class A comes before B.
        assertEquals(Arrays.asList("alpha/p.b/A", "Alpha/p.b/B", "ALPHA/p.c/A", "Beta/p.a/A"),
                sorted(InstalledGame.compareTitle, game("Beta", "p.a", "A", 0),
                        game("ALPHA", "p.c", "A", 0), game("Alpha", "p.b", "B", 0),
                        game("alpha", "p.b", "A", 0)));
        assertEquals(0, InstalledGame.compareTitle.compare(game("Same", "p", "C", 1), game("same", "p", "C", 9)));
    }

    @Test
    public void launchesPutMostLaunchedFirstThenTitle() {
        // Zeta has 7 launches and leads; Beta and gamma tie at 2 and fall back to the title,
        // ignoring case; Alpha, with 0, is last.
        assertEquals(Arrays.asList("Zeta/p/Z", "Beta/p/B", "gamma/p/G", "Alpha/p/A"),
                sorted(InstalledGame.compareLaunches, game("Alpha", "p", "A", 0),
                        game("gamma", "p", "G", 2), game("Zeta", "p", "Z", 7), game("Beta", "p", "B", 2)));
    }
}
