/*
 * Tests the EULA activity. Its page toggles with a privacy page, as on the about screen, and
 * Accept and Reject finish it with RESULT_OK and RESULT_CANCELED. A rejected result passed back
 * finishes the main activity without storing the allowed flag. The hardware check runs in
 * onSurfaceCreated and is fed a proxy GL10 whose glGetString returns test vendor and renderer
 * strings. A failing pair shows an alert whose positive button finishes the activity.
 */
package com.qualcomm.adrenobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class SnapdragonEulaActivityTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own Device from this
     * initialiser.
     */
    private final Device device = new Device();

    private static SnapdragonEulaActivity eula() {
        return Robolectric.buildActivity(SnapdragonEulaActivity.class).setup().get();
    }

    /** The device's GPU as the GL context reports it. */
    private static GL10 gpu(String vendor, String renderer) {
        // Every GL10 call returns null except glGetString, which maps its name argument to the
        // given vendor or renderer string and returns null for any other name.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> !method.getName().equals("glGetString") ? null
                        : (Integer) args[0] == GL10.GL_VENDOR ? vendor
                        : (Integer) args[0] == GL10.GL_RENDERER ? renderer : null);
    }

    @Test
    public void eulaSwitchesToPrivacyAndBackAndAcceptOrRejectAnswersTheApp() {
        ActivityController<GameBrowserActivity> main =
                Robolectric.buildActivity(GameBrowserActivity.class).setup();
        // Looked up before the reject so it can still be watched after the main activity starts
        // finishing.
        ViewAnimator myGames = main.get().findViewById(R.id.pyramid_animator);
        device.settle();
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        SnapdragonEulaActivity eula =
                Robolectric.buildActivity(SnapdragonEulaActivity.class, request.intent).setup().get();
        ShadowWebView web = shadowOf(eula.webView);
        Button privacy = eula.findViewById(R.id.eula_privacy);
        assertEquals("http://localhost:8642/eula.html", web.getLastLoadedUrl());
        assertEquals("License Agreement", eula.getTitle().toString());

        privacy.performClick();
        assertEquals("http://localhost:8642/privacy.html", web.getLastLoadedUrl());
        assertEquals("License Agreement", privacy.getText().toString());
        assertEquals("Privacy Policy", eula.getTitle().toString());
        privacy.performClick();
        assertEquals("http://localhost:8642/eula.html", web.getLastLoadedUrl());
        assertEquals("Privacy Policy", privacy.getText().toString());
        assertEquals("License Agreement", eula.getTitle().toString());

        eula.findViewById(R.id.EulaReject).performClick();
        assertTrue(eula.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eula).getResultCode());
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.get().isFinishing());
        // My Games loads behind the EULA (at least 2 s, real time): let it end within this test.
        device.settleUntil(() -> myGames.getDisplayedChild() == 1);
        assertFalse(main.get().getSharedPreferences(GameBrowserActivity.PREFS_NAME, 0)
                .getBoolean(GameBrowserActivity.KEY_ALLOWED_TO_RUN, false));

        // Built without the main activity's intent: Accept still finishes with RESULT_OK.
        SnapdragonEulaActivity second = eula();
        second.findViewById(R.id.EulaAccept).performClick();
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
    }

    @Test
    public void hardwareCheckPassesOnlyQualcommWithAdreno205OrNewer() {
        // The passing rows vary the vendor's letter case and the renderer's "(TM)" form. A pass
        // shows no dialog, so the shown count stays as it was, and the renderer string names the
        // row in a failed assertion.
        String[][] passing = {{"Qualcomm", "Adreno 205"}, {"QUALCOMM", "Adreno (TM) 320"},
                {"qualcomm", "Adreno (TM) 220"}};
        for (String[] gpu : passing) {
            int shown = ShadowDialog.getShownDialogs().size();
            eula().onSurfaceCreated(gpu(gpu[0], gpu[1]), null);
            assertEquals(gpu[1], shown, ShadowDialog.getShownDialogs().size());
        }

        // The failing rows cover older and missing model numbers, another renderer, null strings
        // and other vendors. A row whose vendor is the one in the passing list expects the
        // not-enough message; a row with any other vendor, or null, expects the missing-chip
        // message.
        String[][] failing = {{"Qualcomm", "Adreno 200"}, {"Qualcomm", "Adreno (TM) 130"},
                {"Qualcomm", "Adreno"}, {"Qualcomm", "PowerVR SGX 540"}, {"Qualcomm", null},
                {"ARM", "Adreno 205"}, {null, "Adreno 205"}};
        for (String[] gpu : failing) {
            SnapdragonEulaActivity eula = eula();
            eula.onSurfaceCreated(gpu(gpu[0], gpu[1]), null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(gpu[1], dialog.isShowing());
            assertEquals(eula.getString("Qualcomm".equals(gpu[0]) ? R.string.not_enough_adreno
                    : R.string.no_snapdragon_msg), shadowOf(dialog).getMessage().toString());
            assertFalse(eula.isFinishing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling runs what the button click posted to the main looper before the finishing
            // state is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(eula.isFinishing());
        }
    }
}
