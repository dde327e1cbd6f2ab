/*
 * Exercises the main screen after the EULA, with a Device standing in for the services and
 * installed packages. Each test gets a fresh Device in setUp, starts the activity through start(),
 * then clicks nav icons and info buttons, presses keys and waits with settle or settleUntil until
 * the view it expects is shown. Every helper reads the shared main controller, so start() or a
 * buildActivity call must come first. Help overlays are separate activities that Robolectric only
 * records: tapAway builds each one by hand, pauses the main screen under it and resumes it
 * afterwards. Tracker events are read back from the log under the tracker's tag.
 */
package com.qualcomm.adrenobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.qualcomm.adrenobrowser.analytics.GameBrowserTracker;
import com.qualcomm.adrenobrowser.service.games.GamesService;
import com.qualcomm.adrenobrowser.service.games.InstalledGame;
import com.qualcomm.adrenobrowser.ui.card.CardSliderTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Device device;
    private ActivityController<GameBrowserActivity> main;

    @Before
    public void setUp() {
        // A new Device per test creates and binds its own set of services and registers the
        // package receiver for this test's application.
        device = new Device();
    }

    @Test
    public void rejectingTheEulaClosesTheAppAndTheNextLaunchAsksAgain() {
        // The EULA request is read straight after setup with no settle, so this test also covers a
        // request made during setup itself.
        main = Robolectric.buildActivity(GameBrowserActivity.class).setup();
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        SnapdragonEulaActivity eula = Robolectric.buildActivity(SnapdragonEulaActivity.class,
                request.intent).setup().get();
        eula.findViewById(R.id.EulaReject).performClick();
        // Reject's result code is passed back by hand; on it the main activity finishes and leaves
        // the allowed flag unset.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(eula).getResultCode(), null);

        assertTrue(main.get().isFinishing());
        assertFalse(main.get().getSharedPreferences(GameBrowserActivity.PREFS_NAME, 0)
                .getBoolean(GameBrowserActivity.KEY_ALLOWED_TO_RUN, false));
        // Because the flag stayed false, a second launch asks for the EULA again.
        GameBrowserActivity again = Robolectric.buildActivity(GameBrowserActivity.class).setup().get();
        assertEquals(SnapdragonEulaActivity.class.getName(), shadowOf(again)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void startupSoundPlaysOnceAndNotAgainOnALaterResume() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on, so the size shows how
        // many players startup made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start(R.id.group_edit_split);
        assertEquals(1, players.size());
        // Device gives the startup sound a 300 ms length, and start() settles long enough for it
        // to play to the end.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState());

        main.pause().resume();
        // Only the first player's state is checked after the pause and resume; a replay would
        // restart it.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState());
    }

    @Test
    public void navBarMenuAndBackWork() {
        GameBrowserActivity app = start(R.id.group_edit_split);
        // An empty group opens its editor, the back of the My Games card: Back flips to the front.
        pressKey(KeyEvent.KEYCODE_BACK);
        assertTrue(shown(R.id.pyramid_card));

        // A nav icon click switches the card and checks that icon's radio button.
        app.findViewById(R.id.nav_icon_featured).performClick();
        assertTrue(shown(R.id.featured_card));
        assertTrue(((CompoundButton) app.findViewById(R.id.nav_icon_featured)).isChecked());
        // The config button toggles the card's menu: the first click shows it and the second hides
        // it.
        app.findViewById(R.id.featured_card_config).performClick();
        assertTrue(shown(R.id.featured_menu_items));
        app.findViewById(R.id.featured_card_config).performClick();
        assertFalse(shown(R.id.featured_menu_items));

        // Every press of the Menu key toggles the current card's menu; Back closes an open one.
        pressKey(KeyEvent.KEYCODE_MENU);
        assertTrue(shown(R.id.featured_menu_items));
        pressKey(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.featured_menu_items));
        // Each row pairs a nav icon with the menu that its card's Menu key toggles. Games comes
        // last, so the Menu and Back presses after the loop act on My Games.
        int[][] cards = {{R.id.nav_icon_news, R.id.news_menu_items},
                {R.id.nav_icon_games, R.id.mygames_menu_items}};
        for (int[] card : cards) {
            app.findViewById(card[0]).performClick();
            pressKey(KeyEvent.KEYCODE_MENU);
            assertTrue(shown(card[1]));
            pressKey(KeyEvent.KEYCODE_MENU);
            assertFalse(shown(card[1]));
        }
        pressKey(KeyEvent.KEYCODE_MENU);
        assertTrue(shown(R.id.mygames_menu_items));
        pressKey(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.mygames_menu_items));
        assertFalse(app.isFinishing());
        // With no menu open and the front card showing, Back finishes the activity; the Back
        // before it only closed the menu.
        pressKey(KeyEvent.KEYCODE_BACK);
        assertTrue(app.isFinishing());
    }

    @Test
    public void eachCardsInfoButtonOpensItsHelpAndATapClosesIt() {
        GameBrowserActivity app = start(R.id.group_edit_split);
        // The group editor's info comes first, because an empty group opens on the editor; Back
        // then flips to the pyramid card for its own info.
        assertHelp(R.id.group_edit_info, R.layout.help_games2, R.id.group_edit_split);
        pressKey(KeyEvent.KEYCODE_BACK);
        assertHelp(R.id.pyramid_card_info, R.layout.help_games1, R.id.pyramid_card);
        app.findViewById(R.id.nav_icon_featured).performClick();
        assertHelp(R.id.featured_card_info, R.layout.help_snapdragon, R.id.featured_card);
        app.findViewById(R.id.nav_icon_news).performClick();
        // No card view is passed for news, so the news info button itself has to be shown again
        // after the overlay closes.
        assertHelp(R.id.news_banner_info, R.layout.help_news, R.id.news_banner_info);
    }

    @Test
    public void featuredHelpOnFirstFocusIsTappedAwayAndTheMainScreenStays() {
        GameBrowserActivity app = start(R.id.group_edit_split);
        app.findViewById(R.id.nav_icon_featured).performClick();
        // Featured's help starts without any button being pressed the first time the card gets
        // focus, so settling is enough to find it recorded.
        device.settle();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(R.layout.help_snapdragon, help.getIntExtra(HelpOverlayActivity.KEY_OVERLAY_LAYOUT, 0));
        tapAway(help);
        assertFalse(app.isFinishing());
        assertTrue(shown(R.id.featured_card));
    }

    @Test
    public void switchingCategoryDisablesTheNavIconsUntilTheCardFadeEnds() {
        GameBrowserActivity app = start(R.id.group_edit_split);
        // Ends any fade still left from startup so that the disabled icons seen next come from the
        // news switch alone.
        endCardFade();
        int[] icons = {R.id.nav_icon_games, R.id.nav_icon_featured, R.id.nav_icon_news};
        app.findViewById(R.id.nav_icon_news).performClick();
        for (int icon : icons) {
            assertFalse(app.findViewById(icon).isEnabled());
        }
        endCardFade();
        for (int icon : icons) {
            assertTrue(app.findViewById(icon).isEnabled());
        }
    }

    @Test
    public void eventsReachTheTrackerWithCategoryActionLabelAndValue() {
        // Grouping before start makes My Games open on its grid instead of the editor, so start
        // waits for pyramid_grid.
        group("com.example.orbit");
        GameBrowserActivity app = start(R.id.pyramid_grid);
        // Only log lines written after this mark are compared, so events from startup do not
        // affect the list.
        int mark = trackerLog().size();
        ListView games = app.findViewById(R.id.pyramid_grid);
        // Clicking position 0 launches the grouped game, whose package identifies the started
        // activity.
        games.performItemClick(null, 0, games.getItemIdAtPosition(0));
        assertEquals("com.example.orbit",
                shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        app.findViewById(R.id.nav_icon_featured).performClick();
        GameBrowserTracker tracker = app.m_GBTracker;
        // The tracker methods are called directly rather than through the UI, to check how each
        // one formats its category, action, label and value.
        tracker.TrackMyGamesFocus();
        tracker.TrackNewsFocus();
        tracker.TrackMyGamesEdit();
        tracker.TrackNewsRead();
        tracker.TrackFeaturedClick("Tide");
        tracker.TrackFeaturedGetIt("Star");
        tracker.TrackFeaturedLaunch("Burrow");
        tracker.TrackFeaturedViewImage("Orbit", 2);
        tracker.TrackFeaturedViewVideo("Orbit", 1);
        // Waits for the services' worker threads so the queued events are in the log before it is
        // read.
        device.settle();

        // Each line reads category|action|label|value. The launch label is the one group()
        // installed, "orbit". Each focus logs a page view followed by an Application event, and
        // the featured click comes before the direct calls.
        assertEquals(List.of("trackEvent MyGames|Launched|orbit|0",
                "trackPageView /featured", "trackEvent Application|Featured||0",
                "trackPageView /mygames", "trackEvent Application|MyGames||0",
                "trackPageView /news", "trackEvent Application|News||0",
                "trackEvent MyGames|Edit||0", "trackEvent News|Read||0",
                "trackEvent Featured|Click|Tide|0", "trackEvent Featured|GetIt|Star|0",
                "trackEvent Featured|Launch|Burrow|0", "trackEvent Featured|ViewImage|Orbit|2",
                "trackEvent Featured|ViewVideo|Orbit|1"),
                trackerLog().subList(mark, trackerLog().size()));
    }

    @Test
    public void backgroundViewDrivesTheRendererAndTouchesReachTheCards() {
        GameBrowserActivity app = start(R.id.group_edit_split);
        pressKey(KeyEvent.KEYCODE_BACK);
        BackgroundView background = (BackgroundView) app.findViewById(R.id.background_view);
        // The renderer callbacks are driven by hand with a null GL and a 320 by 470 surface, since
        // nothing in the test draws frames.
        background.onSurfaceCreated(null, null);
        background.onSurfaceChanged(null, 320, 470);
        background.onDrawFrame(null);

        // The tap goes through the activity's dispatchTouchEvent at the config button's centre, so
        // it checks that touches pass the background view and reach the card.
        tap(app.findViewById(R.id.pyramid_card_config));
        assertTrue(shown(R.id.mygames_menu_items));
    }

    @Test
    public void recreatingKeepsTheCategoryAndTheOpenEditor() {
        group("com.example.chess");
        start(R.id.pyramid_grid);
        main.get().findViewById(R.id.nav_icon_news).performClick();
        main.recreate();
        // Recreating shows the splash again first, so the test waits for it to go before checking
        // that news is still the category.
        device.settleUntil(() -> !shown(R.id.main_splash));
        assertTrue(shown(R.id.news_banner_info));
        assertTrue(((CompoundButton) main.get().findViewById(R.id.nav_icon_news)).isChecked());

        main.get().findViewById(R.id.nav_icon_games).performClick();
        device.settleUntil(() -> shown(R.id.pyramid_grid));
        // The editor is opened before the second recreate, which must reopen it instead of falling
        // back to the grid.
        main.get().findViewById(R.id.mygames_menu_items_edit).performClick();
        device.settleUntil(() -> shown(R.id.group_edit_split));
        main.recreate();
        device.settleUntil(() -> shown(R.id.group_edit_split));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the app on a fresh install, accepts the EULA and waits until the view is shown. */
    private GameBrowserActivity start(int shownId) {
        // startAccepted taps Accept if the EULA is asked for. Clearing the started activities
        // drops the EULA and any startup help, so later reads see only what the test causes.
        main = device.startAccepted();
        device.settleUntil(() -> shown(shownId));
        shadowOf(main.get()).clearNextStartedActivities();
        return main.get();
    }

    /** Puts installed games in the My Games group, as the group editor's Done does. */
    private void group(String... packages) {
        ArrayList<InstalledGame> games = new ArrayList<>();
        for (String p : packages) {
            // The label is the package's last segment: "com.example.orbit" gives "orbit", the
            // label the tracker log shows.
            device.installGame(p, p.substring(p.lastIndexOf('.') + 1));
            // The activity name package + ".Main" is the launcher activity installGame registers.
            games.add(new InstalledGame(p, null, p, p + ".Main", null, 0, -1));
        }
        // The group is set on the service directly; settling lets its worker and the screen's
        // reload finish.
        device.service(GamesService.class).updateGroup(games, null);
        device.settle();
    }

    private void assertHelp(int button, int layout, int below) {
        // Settle and clear first, so the intent read after the click is the one the button
        // started.
        device.settle();
        shadowOf(main.get()).clearNextStartedActivities();
        main.get().findViewById(button).performClick();
        Intent help = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(layout, help.getIntExtra(HelpOverlayActivity.KEY_OVERLAY_LAYOUT, 0));
        tapAway(help);
        assertTrue(shown(below));
    }

    /** Shows the help overlay over the paused main screen, taps it and returns to the main screen. */
    private void tapAway(Intent help) {
        assertEquals(HelpOverlayActivity.class.getName(), help.getComponent().getClassName());
        // The main screen is paused under the overlay and resumed only after the overlay is
        // destroyed, so just one of the two is resumed at a time.
        main.pause();
        ActivityController<HelpOverlayActivity> overlay =
                Robolectric.buildActivity(HelpOverlayActivity.class, help).setup();
        // A DOWN then UP anywhere on the overlay, here at (5, 5), is the tap that finishes it.
        overlay.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        overlay.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(overlay.get().isFinishing());
        overlay.pause().stop().destroy();
        main.resume();
        device.settle();
    }

    private void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Centre in window coordinates: a 40 by 20 view at (100, 200) is tapped at (120, 210).
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        main.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        main.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        device.settle();
    }

    /** Runs the main screen's card fade to its end, as the device's frames would. */
    private void endCardFade() {
        CardSliderTest.endFade((ViewAnimator) main.get().findViewById(R.id.animator_card));
    }

    private static List<String> trackerLog() {
        List<String> messages = new ArrayList<>();
        // Robolectric's ShadowLog keeps what the app logged, and the tracker writes one message
        // per call under this tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private boolean shown(int id) {
        View v = main.get().findViewById(id);
        // A view missing from the current layout counts as not shown; isShown also needs every
        // ancestor to be visible.
        return v != null && v.isShown();
    }

    private void pressKey(int code) {
        View window = main.get().getWindow().getDecorView();
        // Sending the keys to the decor view takes the path of a hardware key, so both the
        // activity's and its views' key handling run.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        device.settle();
    }
}
