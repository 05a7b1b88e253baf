/*
 * Checks the main navigation screen under Robolectric: which fragment fills the content container,
 * the one-time start screen, the side drawer's menu and app tiles, and the back key. Started
 * activities are read back with nextStarted(). follow() turns such an intent into a
 * DetailsActivity whose content fragment can then be inspected. Tests that don't care about the
 * first-start screen call nextStarted() once just to consume that intent.
 */
package ru.yandex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import ru.yandex.dictation.activity.DetailsActivity;
import ru.yandex.dictation.activity.NavigationControllerActivity;
import ru.yandex.dictation.fragment.examples.CommandExamplesFragment;
import ru.yandex.dictation.fragment.feedback.FeedbackFragment;
import ru.yandex.dictation.fragment.notes.NoteListFragment;
import ru.yandex.dictation.fragment.settings.SettingsFragment;
import ru.yandex.dictation.fragment.start.StartFragment;

public class MainScreenTest extends AppTest {

    /**
     * Both activity types here place their screen's fragment in R.id.content, so the fragment
     * found there tells which screen is showing.
     */
    private static Fragment content(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void firstStartOpensTheStartScreenOnce() throws Exception {
        NavigationControllerActivity main = start(NavigationControllerActivity.class);
        assertTrue(content(main) instanceof NoteListFragment);
        DetailsActivity startScreen = follow(nextStarted());
        assertTrue(content(startScreen) instanceof StartFragment);
        startScreen.findViewById(R.id.start).performClick();
        assertTrue(startScreen.isFinishing());

        // A second start of the main activity must start nothing, so the start screen appears only
        // on the first run.
        start(NavigationControllerActivity.class);
        assertNull(nextStarted());
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        NavigationControllerActivity main = start(NavigationControllerActivity.class);
        nextStarted();
        main.openNavigationDrawer();
        drawFor(main, 1000);
        assertTrue(main.isNavigationDrawerOpened());

        ListView menu = main.findView(R.id.menu_list);
        // The order must match the drawer list's items after its header views. Position is header
        // count + i, so with one header the first screen is at position 1.
        Class<?>[] screens = {CommandExamplesFragment.class, FeedbackFragment.class, SettingsFragment.class};
        for (int i = 0; i < screens.length; i++) {
            int position = menu.getHeaderViewsCount() + i;
            menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
            // Each click must close the drawer and start a DetailsActivity hosting the fragment
            // expected at that index.
            drawFor(main, 1000);
            assertFalse(main.isNavigationDrawerOpened());
            DetailsActivity details = follow(nextStarted());
            assertEquals(screens[i], content(details).getClass());
        }
    }

    @Test
    public void anAppInTheDrawerOpensItsStorePage() {
        NavigationControllerActivity main = start(NavigationControllerActivity.class);
        nextStarted();
        ViewGroup apps = main.findView(R.id.yandex_apps_container);
        // Only the first tile is exercised, and its expected store link is built from the
        // yandex_browser_package string.
        View firstApp = apps.getChildAt(0).findViewById(R.id.yandex_app);
        firstApp.performClick();

        Intent store = nextStarted();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getString(R.string.yandex_browser_package),
                store.getDataString());

        // pressing a tile holds the drawer still; a cancelled press lets it go
        DrawerLayout drawer = main.findView(R.id.drawer_layout);
        long now = SystemClock.uptimeMillis();
        // Both events go straight to the first tile at (1,1). ACTION_DOWN must set the drawer's
        // disallow flag and ACTION_CANCEL must clear it again.
        apps.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(interceptDisallowed(drawer));
        apps.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertFalse(interceptDisallowed(drawer));
    }

    /** Whether the drawer's children asked it not to take their touches (ViewGroup's flag). */
    private static boolean interceptDisallowed(DrawerLayout drawer) {
        // The flags field is private to ViewGroup, so it is read by reflection and one bit of it
        // is tested with the mask.
        int groupFlags = ReflectionHelpers.getField(drawer, "mGroupFlags");
        return (groupFlags & 0x80000) != 0;
    }

    @Test
    public void backClosesTheDrawerBeforeLeaving() {
        NavigationControllerActivity main = start(NavigationControllerActivity.class);
        main.openNavigationDrawer();
        drawFor(main, 1000);
        // The first back press only closes the open drawer and must not finish the activity; the
        // second, with the drawer closed, finishes it.
        main.onBackPressed();
        drawFor(main, 1000);
        assertFalse(main.isNavigationDrawerOpened());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
