/*
 * Robolectric tests walk the main activity through the My Games screen and its group editor. start
 * builds the EULA activity from the request the main activity records, accepts it, hands the
 * result back, finishes the lifecycle, and waits until either the editor appears or the pyramid
 * animator shows child 1. The other helpers read titles from whichever row layout a list uses,
 * open the config menu, drag rows with touch events, and drain started intents to see which help
 * overlays were launched. Each case seeds installed games and a stored group of title and
 * launch-count entries, then checks both the lists on screen and what was stored.
 */
package com.qualcomm.adrenobrowser.ui.games;

import static com.qualcomm.adrenobrowser.service.games.GamesServiceTest.assertStored;
import static com.qualcomm.adrenobrowser.service.games.GamesServiceTest.featured;
import static com.qualcomm.adrenobrowser.service.games.GamesServiceTest.storeFeatured;
import static com.qualcomm.adrenobrowser.service.games.GamesServiceTest.storeGroup;
import static com.qualcomm.adrenobrowser.service.games.GamesServiceTest.storedGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.qualcomm.adrenobrowser.AboutActivity;
import com.qualcomm.adrenobrowser.Device;
import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.HelpOverlayActivity;
import com.qualcomm.adrenobrowser.LocalServer;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.SnapdragonEulaActivity;
import com.qualcomm.adrenobrowser.ui.games.GroupEditCardSplit.Sort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registering DeviceViewAnimator in the class-level config applies it to every test here,
 * including the helpers that wait on the pyramid animator's displayed child.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyGamesTest.DeviceViewAnimator.class)
public class MyGamesTest {

    /** The device's own ViewAnimator: Robolectric's stand-in switches children without animating. */
    @Implements(ViewAnimator.class)
    public static class DeviceViewAnimator extends ShadowViewGroup {}

    /** A fresh install: the EULA is accepted, then My Games loads its group. */
    public static ActivityController<GameBrowserActivity> start(Device device) {
        // Only create runs at first, because the activity asks for the EULA from onCreate, and
        // that request has to be answered before start and resume.
        ActivityController<GameBrowserActivity> main =
                Robolectric.buildActivity(GameBrowserActivity.class).create();
        // The EULA is started for a result, so the recorded request gives both the intent to build
        // the EULA activity from and the request to answer with receiveResult.
        ShadowActivity.IntentForResult eulaRequest =
                shadowOf(main.get()).getNextStartedActivityForResult();
        SnapdragonEulaActivity eula = Robolectric.buildActivity(SnapdragonEulaActivity.class,
                eulaRequest.intent).setup().get();
        eula.findViewById(R.id.EulaAccept).performClick();
        // Accepting sets a result code on the EULA activity, and receiveResult delivers that code
        // to the main activity the way onActivityResult would.
        shadowOf(main.get()).receiveResult(eulaRequest.intent, shadowOf(eula).getResultCode(), null);
        // visible attaches and lays out the window, so lists get child rows that titles and row
        // can read.
        main.start().postCreate(null).resume().visible();
        // Loading ends in one of two ways: an empty group opens the editor by itself, and any
        // other group flips the pyramid animator to child 1. Waiting on either one lets both
        // first-run cases and seeded cases use start.
        device.settleUntil(() -> editor(main.get()) != null || ((ViewAnimator) main.get()
                .findViewById(R.id.pyramid_animator)).getDisplayedChild() == 1);
        return main;
    }

    /** The game rows the list shows, top to bottom, by title. */
    public static List<String> titles(ListView list) {
        // Only attached children are read, so rows that have not been laid out are not counted,
        // and a child with neither title id is skipped.
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = title(list.getChildAt(i));
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    static TextView title(View row) {
        // The My Games row id is tried first and the editor row id second, so one helper serves
        // the grid and both editor lists, returning null when neither is found.
        TextView t = row.findViewById(R.id.mygames_item_title);
        return t != null ? t : row.findViewById(R.id.group_edit_item_title);
    }

    /**
     * Returns the first attached row whose title text equals the given title, and fails the test
     * with an AssertionError naming the title instead of returning null.
     */
    static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = title(list.getChildAt(i));
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError(title + " not shown");
    }

    /**
     * Returns null once the editor split has left the view hierarchy, and tests use that as the
     * sign that Done or Cancel has finished.
     */
    static View editor(Activity a) {
        return a.findViewById(R.id.group_edit_split);
    }

    static void menu(Activity a, int item) {
        // The config button has to open the menu before any of its item views is clicked.
        a.findViewById(R.id.pyramid_card_config).performClick();
        a.findViewById(item).performClick();
    }

    /** Alpha and Beta in the group, Zeta installed beside them, and the editor opened. */
    static Activity editAlphaAndBeta(Device device) {
        // Zeta is installed but left out of the stored group, so it is the game the editor must
        // list outside the group, while Alpha starts with 0 launches and Beta with 3.
        for (String g : new String[] {"Alpha", "Beta", "Zeta"}) {
            device.installGame("com.example." + g.toLowerCase(), g);
        }
        storeGroup(device, "Alpha", 0, "Beta", 3);
        Activity main = start(device).get();
        edit(device, main, "Zeta");
        return main;
    }

    /** Opens the editor from the menu and waits for its list of other games. */
    static void edit(Device device, Activity a, String otherGame) {
        menu(a, R.id.mygames_menu_items_edit);
        // The editor fills its lists after it opens, so the wait lasts until the named game shows
        // in the list outside the group.
        device.settleUntil(() -> titles(a.findViewById(R.id.group_edit_list_out)).contains(otherGame));
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static List<Integer> helpShown(Activity a) {
        List<Integer> out = new ArrayList<Integer>();
        // Each call drains every started intent that the shadow has queued, so calling it and
        // ignoring the result empties the queue before a later getNextStartedActivity check. It
        // records the layout extra only for HelpOverlayActivity intents, with 0 when the extra is
        // missing.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(HelpOverlayActivity.class.getName())) {
                out.add(i.getIntExtra(HelpOverlayActivity.KEY_OVERLAY_LAYOUT, 0));
            }
        }
        return out;
    }

    /** A finger drags the row sideways by dx and lifts. */
    static void drag(Activity a, View row, float dx) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The touch starts 10 px inside the row's left edge at its vertical middle, in window
        // coordinates because the events go through the activity. For a 400 px row dragged by 0.7
        // of its width, x moves by 70 and then by 280 and lifts there, with events 10 ms apart.
        float x = at[0] + 10, y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 4, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    static Sort savedSort(Activity a) {
        // Reads the sort from the same preferences file the activity writes, which shows what was
        // actually persisted and not what a spinner displays.
        return GroupEditCardSplit.getSort(a.getSharedPreferences(GameBrowserActivity.PREFS_NAME, 0));
    }

    @Test
    public void firstStartEditorHelpThenMyGamesHelpOnce() {
        // Two games are installed but no group is stored, so the first start has to open the
        // editor.
        Device device = new Device();
        device.installGame("com.example.zeta", "Zeta");
        device.installGame("com.example.alpha", "Alpha");
        ActivityController<GameBrowserActivity> controller = start(device);
        Activity main = controller.get();
        ListView out = main.findViewById(R.id.group_edit_list_out);
        ListView in = main.findViewById(R.id.group_edit_list_in);

        // The group is empty, so the editor opens by itself, with its help.
        assertTrue(editor(main).isShown());
        // Cancel is hidden because there is no earlier group to go back to.
        assertEquals(View.GONE, main.findViewById(R.id.group_edit_header_button_cancel).getVisibility());
        assertEquals(Arrays.asList(R.layout.help_games2), helpShown(main));
        // Done with nothing in the group shows the empty-group error dialog instead of closing the
        // editor.
        tap(main, R.id.group_edit_header_button_done);
        assertEquals(main.getString(R.string.error_group_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The editor fills its list of other games after opening, so the test waits for both rows
        // before tapping.
        device.settleUntil(() -> titles(out).size() == 2);
        row(out, "Alpha").findViewById(R.id.group_edit_item_button).performClick();
        // Passing 1000 ms lets the row's move animation finish before the lists are read.
        device.passTime(1000);
        assertEquals(Arrays.asList("Zeta"), titles(out));
        assertEquals(Arrays.asList("Alpha"), titles(in));

        tap(main, R.id.group_edit_header_button_done);
        // Done closes the editor, shows Alpha in the grid and stores it with 0 launches, and only
        // then is the My Games help started, after the editor help seen earlier.
        device.settleUntil(() -> editor(main) == null);
        assertEquals(Arrays.asList("Alpha"), titles(main.findViewById(R.id.pyramid_grid)));
        assertStored(device, "Alpha:0");
        assertEquals(Arrays.asList(R.layout.help_games1), helpShown(main));
        // After pausing and resuming no help is started again, so each help appears only once.
        controller.pause().resume();
        device.settle();
        assertEquals(Arrays.asList(), helpShown(main));
    }

    @Test
    public void listShowsInstalledGroupGamesByTitleWithWatermarksAndTapLaunches() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Device device = new Device();
            // Watermarks follow the two flags, as the marks array lines up with the sorted titles:
            // orbit (true, true) shows exclusive, star (true, false) shows enhanced, and tide
            // (false, false) shows featured.
            storeFeatured(device, featured("com.example.tide", false, false),
                    featured("com.example.orbit", true, true), featured("com.example.star", true, false),
                    featured("com.example.gone", false, false));
            device.addPackage("com.example.tide", "Tidepool");
            device.addPackage("com.example.orbit", "Orbit");
            device.addPackage("com.example.gone", "Gone");
            device.addPackage("com.example.star", "Starfall");
            // Waits until all four featured packages are in the stored group, so deleting Gone
            // afterwards leaves a stored game that is no longer installed.
            device.settleUntil(() -> storedGroup(device).size() == 4);
            shadowOf(device.app.getPackageManager()).deletePackage("com.example.gone");
            Activity main = start(device).get();

            ListView list = main.findViewById(R.id.pyramid_grid);
            // Gone is left out and the rest are in title order, not in the order they were stored
            // or added.
            assertEquals(Arrays.asList("Orbit", "Starfall", "Tidepool"), titles(list));
            int[] marks = {R.drawable.mygames_watermark_exclusive, R.drawable.mygames_watermark_enhanced,
                    R.drawable.mygames_watermark_featured};
            for (int i = 0; i < 3; i++) {
                ImageView mark = list.getChildAt(i).findViewById(R.id.mygames_item_watermark);
                assertEquals(marks[i], shadowOf(mark.getDrawable()).getCreatedFromResId());
            }

            // Clears any earlier intents so the next started activity is the game launch.
            helpShown(main);
            // Position 1 is Starfall, so its package is launched and its stored count goes from 0
            // to 1.
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            assertEquals("com.example.star",
                    shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
            assertStored(device, "Orbit:0", "Starfall:1", "Tidepool:0");
        }
    }

    @Test
    public void menuSortsAreRememberedAndAboutOpensAbout() {
        Device device = new Device();
        for (String g : new String[] {"Alpha", "Beta", "Gamma"}) {
            device.installGame("com.example." + g.toLowerCase(), g);
        }
        // Stored out of order, with Gamma at 2, Alpha at 0 and Beta at 1 launches, so title order
        // and launch order differ.
        storeGroup(device, "Gamma", 2, "Alpha", 0, "Beta", 1);
        ActivityController<GameBrowserActivity> controller = start(device);
        Activity main = controller.get();
        ListView list = main.findViewById(R.id.pyramid_grid);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(list));

        // Sorting by launches puts the most launched game first, saves the sort, and also rewrites
        // the stored group in that order.
        menu(main, R.id.mygames_menu_items_sort_launches);
        device.settle();
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), titles(list));
        assertEquals(Sort.LAUNCHES, savedSort(main));
        assertEquals(Arrays.asList("Gamma:2", "Beta:1", "Alpha:0"), storedGroup(device));

        // A launch re-sorts the list at once, and as the user sees on coming back.
        list.performItemClick(row(list, "Beta"), 1, list.getItemIdAtPosition(1));
        device.settle();
        // Beta now has 2 launches, the same as Gamma, and is listed ahead of it.
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), titles(list));
        controller.pause().resume();
        device.settle();
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), titles(list));

        menu(main, R.id.mygames_menu_items_sort_title);
        device.settle();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(list));
        assertEquals(Sort.ALPHA, savedSort(main));

        // Clears the queued launch intent so the next started activity checked is About.
        helpShown(main);
        menu(main, R.id.mygames_menu_items_about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editorDragAndSpinnerThenCancelPutsGroupBack() {
        Device device = new Device();
        Activity main = editAlphaAndBeta(device);
        // Cancel is shown here because a stored group exists to go back to.
        assertEquals(View.VISIBLE, main.findViewById(R.id.group_edit_header_button_cancel).getVisibility());
        ListView out = main.findViewById(R.id.group_edit_list_out);
        ListView in = main.findViewById(R.id.group_edit_list_in);
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(in));

        View zeta = row(out, "Zeta");
        // A rightward drag of 0.7 of the row width moves Zeta into the group, and the leftward
        // drag below takes Beta out.
        drag(main, zeta, zeta.getWidth() * 0.7f);
        device.passTime(1000);
        assertEquals(Arrays.asList(), titles(out));
        assertEquals(Arrays.asList("Alpha", "Beta", "Zeta"), titles(in));
        View beta = row(in, "Beta");
        drag(main, beta, -beta.getWidth() * 0.7f);
        device.passTime(1000);
        assertEquals(Arrays.asList("Beta"), titles(out));
        assertEquals(Arrays.asList("Alpha", "Zeta"), titles(in));

        ((Spinner) main.findViewById(R.id.group_edit_sort_spinner)).setSelection(1);
        // Spinner position 1 is the launches sort, as the Done case below shows by saving
        // Sort.LAUNCHES.
        device.settle();
        row(out, "Beta").findViewById(R.id.group_edit_item_button).performClick();
        device.passTime(1000);
        // Under the launches sort Beta with 3 launches comes before Alpha and Zeta, which have
        // none.
        assertEquals(Arrays.asList("Beta", "Alpha", "Zeta"), titles(in));

        tap(main, R.id.group_edit_header_button_cancel);
        // Cancel throws away the drags, the button tap and the sort, so the grid and the stored
        // group are as they were before editing.
        device.settle();
        assertNull(editor(main));
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(main.findViewById(R.id.pyramid_grid)));
        assertEquals(Arrays.asList("Alpha:0", "Beta:3"), storedGroup(device));
    }

    @Test
    public void cancelBeforeTheEditorHasItsGamesPutsGroupBack() {
        Device device = new Device();
        device.installGame("com.example.alpha", "Alpha");
        storeGroup(device, "Alpha", 0);
        Activity main = start(device).get();
        // Cancel is tapped right after the menu, before any settle, so the editor has not loaded
        // its lists yet.
        menu(main, R.id.mygames_menu_items_edit);
        tap(main, R.id.group_edit_header_button_cancel);
        device.settle();
        assertNull(editor(main));
        assertEquals(Arrays.asList("Alpha"), titles(main.findViewById(R.id.pyramid_grid)));
    }

    @Test
    public void editorSortIsSavedByDoneOnly() {
        Device device = new Device();
        Activity main = editAlphaAndBeta(device);
        Spinner spinner = main.findViewById(R.id.group_edit_sort_spinner);
        spinner.setSelection(1);
        device.settle();
        // Changing the spinner and then cancelling leaves the saved sort at ALPHA.
        tap(main, R.id.group_edit_header_button_cancel);
        device.settle();
        assertEquals(Sort.ALPHA, savedSort(main));

        edit(device, main, "Zeta");
        // Reopening resets the spinner to the saved title sort, position 0, and not to the
        // cancelled choice.
        assertEquals(0, spinner.getSelectedItemPosition());
        spinner.setSelection(1);
        device.settle();
        tap(main, R.id.group_edit_header_button_done);
        device.settleUntil(() -> editor(main) == null);
        assertEquals(Sort.LAUNCHES, savedSort(main));
        // Done saves LAUNCHES, and the grid puts Beta with 3 launches ahead of Alpha with 0.
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(main.findViewById(R.id.pyramid_grid)));

        edit(device, main, "Zeta");
        // The next time the editor opens, its spinner starts on the saved launches sort.
        assertEquals(1, spinner.getSelectedItemPosition());
    }
}
