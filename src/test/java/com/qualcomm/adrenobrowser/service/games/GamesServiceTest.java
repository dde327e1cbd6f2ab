/*
 * Tests GamesService through a Device. Helpers store the featured list directly in the service's
 * database, write and read the group through the service's own request methods, and wait on the
 * asynchronous answers; other tests reuse these helpers. The test installs and removes a featured
 * game's package and watches the My Games list and the stored group follow.
 */
package com.qualcomm.adrenobrowser.service.games;

import static com.qualcomm.adrenobrowser.ui.games.MyGamesTest.titles;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.qualcomm.adrenobrowser.Device;
import com.qualcomm.adrenobrowser.LocalServer;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.SuccessAndFailureHandler;
import com.qualcomm.adrenobrowser.ui.games.MyGamesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class GamesServiceTest {

    /** A featured list entry as the parsed feed gives it. */
    public static FeaturedGameFull featured(String pkg, boolean enhanced, boolean exclusive) {
        // Empty media arrays and the package reused as the label keep the entry minimal, while the
        // flags stay under the caller's control.
        String[] none = new String[0];
        return new FeaturedGameFull(pkg, "", "", "", 0, "", "", null, none, none, none, pkg, 1,
                enhanced, exclusive, null, "market://details?id=" + pkg, 0, false);
    }

    /** Stores the featured list as GamesService does after reading a feed. */
    public static void storeFeatured(Device device, FeaturedGameFull... games) {
        // Writes through the running service's database helper, skipping the feed download and its
        // parsing.
        device.service(GamesService.class).dbHelper.updateFeaturedGames(
                new ArrayList<FeaturedGameFull>(Arrays.asList(games)));
    }

    /** Sends a request to the service and settles until its handler has the answer. */
    @SuppressWarnings("unchecked")
    static <T> T answer(Device device, Consumer<SuccessAndFailureHandler<T>> request) {
        // One-element arrays give the anonymous handler somewhere to write, since captured locals
        // must be effectively final.
        final Object[] answer = new Object[1];
        final boolean[] done = new boolean[1];
        request.accept(new SuccessAndFailureHandler<T>() {
            @Override
            public void success(T result) {
                answer[0] = result;
                done[0] = true;
            }

            @Override
            public void failure(Exception e) {
                // Turns a failure into an assertion error rather than a stored answer.
                throw new AssertionError(e);
            }
        });
        // Runs queued work until success has been called; the cast below is unchecked because the
        // answer is held as an Object.
        device.settleUntil(() -> done[0]);
        return (T) answer[0];
    }

    /** Stores a group through the service, as the editor's Done does: {label, launches}... */
    public static void storeGroup(Device device, Object... labelsAndLaunches) {
        ArrayList<InstalledGame> group = new ArrayList<InstalledGame>();
        // Arguments come in pairs of a label and an Integer launch count; the package and class
        // follow the same com.example naming as the installed games.
        for (int i = 0; i < labelsAndLaunches.length; i += 2) {
            String pkg = "com.example." + ((String) labelsAndLaunches[i]).toLowerCase();
            group.add(new InstalledGame((String) labelsAndLaunches[i], null, pkg, pkg + ".Main",
                    null, (Integer) labelsAndLaunches[i + 1], -1));
        }
        // Waiting for the answer ensures the group is stored before this method returns.
        GamesServiceTest.<ArrayList<InstalledGame>>answer(device,
                h -> device.service(GamesService.class).updateGroup(group, h));
    }

    /** The group as the service looks it up: "label:launches" in the stored sort. */
    public static List<String> storedGroup(Device device) {
        List<String> out = new ArrayList<String>();
        // Asks the service rather than the database, so the result reflects the service's lookup
        // in stored order.
        ArrayList<InstalledGame> group = GamesServiceTest.<ArrayList<InstalledGame>>answer(device,
                h -> device.service(GamesService.class).lookupGroup(h, 0));
        for (InstalledGame g : group) out.add(g.mName + ":" + g.mLaunchCount);
        return out;
    }

    /** Waits for queued writes: the stored group must become the expected one. */
    public static void assertStored(Device device, String... expected) {
        // Writes may still be queued after a package change, so the group is polled, settling
        // between reads, for up to ten seconds; the final assertion reports the last group seen.
        long deadline = System.currentTimeMillis() + 10000;
        List<String> stored;
        while (!(stored = storedGroup(device)).equals(Arrays.asList(expected))
                && System.currentTimeMillis() < deadline) {
            device.settle();
        }
        assertEquals(Arrays.asList(expected), stored);
    }

    @Test
    public void packageChangesReachTheGroupAndTheList() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Device device = new Device();
            // Orbit is featured but not yet installed; once its package is added, it appears after
            // the stored group.
            storeFeatured(device, featured("com.example.orbit", false, false));
            device.installGame("com.example.alpha", "Alpha");
            device.installGame("com.example.beta", "Beta");
            storeGroup(device, "Alpha", 0, "Beta", 0);
            ListView list = MyGamesTest.start(device).get().findViewById(R.id.pyramid_grid);

            device.addPackage("com.example.orbit", "Orbit");
            // Waits on the list size because the package change reaches the list asynchronously.
            device.settleUntil(() -> titles(list).size() == 3);
            assertEquals(Arrays.asList("Alpha", "Beta", "Orbit"), titles(list));
            device.removePackage("com.example.orbit");
            device.settleUntil(() -> titles(list).size() == 2);
            assertEquals(Arrays.asList("Alpha", "Beta"), titles(list));
            device.addPackage("com.example.orbit", "Orbit");
            device.settleUntil(() -> titles(list).size() == 3);

            // The user takes Orbit out of the group: uninstalling and reinstalling leave it out.
            storeGroup(device, "Alpha", 0, "Beta", 0);
            device.removePackage("com.example.orbit");
            device.settle();
            device.addPackage("com.example.orbit", "Orbit");
            device.settle();
            // Settling once may not flush the writes, so the stored group is polled, and it must
            // still lack Orbit.
            assertStored(device, "Alpha:0", "Beta:0");
        }
    }
}
