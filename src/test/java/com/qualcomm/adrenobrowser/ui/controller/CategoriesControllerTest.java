/*
 * Checks that CategoriesController picks the category each target code names and that the choice
 * survives saved instance state into a new activity. Codes outside 0 to 2, and a bundle with no
 * category, fall back to Featured. A category counts as shown when only its nav icon is checked
 * and a view of its card is visible.
 */
package com.qualcomm.adrenobrowser.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.qualcomm.adrenobrowser.Device;
import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CategoriesControllerTest {

    @Test
    public void targetCodesAndSavedStatePickTheirCategory() {
        // The device is set up before any activity is built.
        new Device();
        GameBrowserActivity app = started(null);
        CategoriesController categories = app.getCategoriesController();
        // code, its nav icon, a view of its card
        int[][] codes = {{0, R.id.nav_icon_games, R.id.pyramid_card},
                {1, R.id.nav_icon_news, R.id.news_banner_info},
                {2, R.id.nav_icon_featured, R.id.featured_card}};
        for (int[] code : codes) {
            categories.setTarget(code[0]);
            assertShows(app, code[1], code[2]);
            Bundle saved = new Bundle();
            categories.onSaveInstanceState(saved);
            assertShows(started(saved), code[1], code[2]);
        }
        // 3 is past the last code, and Featured is picked.
        categories.setTarget(3);
        assertShows(app, R.id.nav_icon_featured, R.id.featured_card);
        // Without a saved category, Featured is restored.
        assertShows(started(new Bundle()), R.id.nav_icon_featured, R.id.featured_card);
    }

    private static GameBrowserActivity started(Bundle saved) {
        ActivityController<GameBrowserActivity> controller =
                Robolectric.buildActivity(GameBrowserActivity.class);
        // setup(saved) hands the bundle to the new activity as the state it is created and
        // restored from.
        GameBrowserActivity app = (saved == null ? controller.setup() : controller.setup(saved)).get();
        app.closeSplashScreen();
        return app;
    }

    private static void assertShows(GameBrowserActivity app, int icon, int card) {
        for (int other : new int[] {R.id.nav_icon_games, R.id.nav_icon_featured, R.id.nav_icon_news}) {
            // Exactly the given icon is checked and the other two are not.
            assertEquals(other == icon, ((CompoundButton) app.findViewById(other)).isChecked());
        }
        assertTrue(app.findViewById(card).isShown());
    }
}
