package com.melrerex.svs;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melrerex.svs.views.MenuView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The start (launcher to Home with its menu) and the side menu's navigation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        Start.host(RuntimeEnvironment.getApplication(), "00:11:22:33:44:66", "SUB TWO");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.idle(500);
    }

    private Fragment shown() {
        return Start.shown(activity);
    }

    private void choose(int id) throws Exception {
        Start.choose(activity, id);
    }

    @Test
    public void startsToHomeWithTheMenu() {
        assertTrue(shown() instanceof VolumeFragment);
        MenuManager menu = MenuManager.getInstance();
        assertEquals(13, menu.getCount());
        assertEquals("HOME / VOLUME", menu.getTitle(0));
        assertEquals("TUTORIAL", menu.getTitle(11));
    }

    @Test
    public void menuRowsOpenTheirScreensAndBackClosesTheMenu() throws Exception {
        choose(3);
        assertTrue(shown() instanceof PhaseFragment);
        assertEquals(3, MenuManager.getInstance().getSelectedId());
        choose(10);
        assertTrue(shown() instanceof ContactFragment);
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.view_footer_context).getVisibility());
        choose(0);
        assertTrue(shown() instanceof VolumeFragment);

        MenuView menuView = activity.findViewById(R.id.menu_view);
        menuView.setMenuVisible(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Start.idle(1000);
        assertFalse(menuView.isShown());
    }
}
