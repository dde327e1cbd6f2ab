/*
 * Checks a fresh install's first launch. The main activity asks for the EULA through
 * startActivityForResult. The test builds that EULA activity from the requested intent, taps
 * Accept and passes RESULT_OK back itself, because Robolectric only records the request.
 * Afterwards the stored allowed flag is true, the games tab is checked and, with the group empty,
 * the My Games card shows its editor.
 */
package com.qualcomm.adrenobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void freshInstallShowsEulaThenMyGamesAfterAccept() {
        Device device = new Device();
        ActivityController<GameBrowserActivity> main =
                Robolectric.buildActivity(GameBrowserActivity.class).setup();
        // Runs the main looper and the services' replies first, so the startup work has posted its
        // EULA request before it is read.
        device.settle();
        ShadowActivity.IntentForResult eulaRequest =
                shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(SnapdragonEulaActivity.class.getName(),
                eulaRequest.intent.getComponent().getClassName());

        SnapdragonEulaActivity eula = Robolectric.buildActivity(SnapdragonEulaActivity.class,
                eulaRequest.intent).setup().get();
        eula.findViewById(R.id.EulaAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
        // The result is delivered by hand; nothing in Robolectric carries it from the EULA
        // activity to the main one.
        shadowOf(main.get()).receiveResult(eulaRequest.intent, Activity.RESULT_OK, null);
        // Moves the looper clock on five seconds and settles, so timers the accepted result starts
        // have fired before the screen is checked.
        device.passTime(5000);

        assertTrue(main.get().getSharedPreferences(GameBrowserActivity.PREFS_NAME, 0)
                .getBoolean(GameBrowserActivity.KEY_ALLOWED_TO_RUN, false));
        assertTrue(((RadioButton) main.get().findViewById(R.id.nav_icon_games)).isChecked());
        ViewAnimator cards = main.get().findViewById(R.id.animator_card);
        // A fresh install's group is empty, so My Games opens its editor.
        assertTrue(cards.getCurrentView().findViewById(R.id.group_edit_split).isShown());
    }
}
