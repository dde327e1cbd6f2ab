/*
 * Builds the main layout inside a plain activity, wires two MenuViewImpl instances into a MenuBar
 * with one nav icon each, and checks how icon taps, program-driven switches, the
 * transition-complete call and lowerAllMenus change the current menu, the icons' checked and
 * enabled state, and what the listener receives.
 */
package com.qualcomm.adrenobrowser.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.ViewAnimator;

import com.qualcomm.adrenobrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuBarTest {

    @Test
    public void iconsSwitchTheCurrentMenu() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setContentView(R.layout.main);
        ((ViewAnimator) a.findViewById(R.id.splash_animator)).setDisplayedChild(1);
        MenuBar bar = new MenuBar(a.findViewById(R.id.root_layout_navbar));
        MenuViewImpl games = new MenuViewImpl(a, R.id.mygames_menu_tab, R.layout.mygames_menu, R.id.mygames_menu_items);
        MenuViewImpl news = new MenuViewImpl(a, R.id.news_menu_tab, R.layout.news_menu, R.id.news_menu_items);
        // The first configuration added becomes the current one, as the first assertion checks.
        bar.addMenuConfiguration(games, new MenuBarIconModel(R.id.nav_icon_games));
        bar.addMenuConfiguration(news, new MenuBarIconModel(R.id.nav_icon_news));
        List<Integer> changes = new ArrayList<>();
        // The listener records the icon id of each switch the user makes.
        bar.setMenuBarListener(changes::add);
        assertTrue(checked(a, R.id.nav_icon_games) && games.menuShowing && !news.menuShowing);

        a.findViewById(R.id.nav_icon_games).performClick();
        // Tapping the icon of the menu that is already current reports nothing.
        assertEquals(List.of(), changes);
        assertTrue(a.findViewById(R.id.nav_icon_news).isEnabled());

        a.findViewById(R.id.nav_icon_news).performClick();
        assertEquals(List.of(R.id.nav_icon_news), changes);
        assertTrue(news.menuShowing && !games.menuShowing);
        // While the switch is in progress the icon left behind stays disabled, until
        // categoryTransitionComplete enables it again.
        assertFalse(a.findViewById(R.id.nav_icon_games).isEnabled());
        bar.categoryTransitionComplete();
        assertTrue(a.findViewById(R.id.nav_icon_games).isEnabled());

        // Only the current menu opens; lowering reports whether one was up.
        games.toggleMenu();
        assertFalse(bar.lowerAllMenus());
        a.findViewById(R.id.news_menu_tab).performClick();
        assertTrue(a.findViewById(R.id.news_menu_items).isShown());
        assertTrue(bar.lowerAllMenus());
        assertFalse(a.findViewById(R.id.news_menu_items).isShown());
        assertFalse(bar.lowerAllMenus());

        // A switch by the program checks its icon without telling the listener.
        bar.setCurrentMenuView(new MenuBarIconModel(R.id.nav_icon_games));
        assertTrue(checked(a, R.id.nav_icon_games) && !checked(a, R.id.nav_icon_news));
        assertTrue(games.menuShowing && !news.menuShowing);
        assertEquals(1, changes.size());
    }

    private static boolean checked(Activity a, int icon) {
        return ((CompoundButton) a.findViewById(icon)).isChecked();
    }
}
