package ru.yandex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;

import ru.yandex.dictation.activity.DetailsActivity;
import ru.yandex.dictation.activity.NavigationControllerActivity;
import ru.yandex.dictation.fragment.examples.CommandExamplesFragment;
import ru.yandex.dictation.fragment.feedback.FeedbackFragment;
import ru.yandex.dictation.fragment.notes.NoteListFragment;
import ru.yandex.dictation.fragment.settings.SettingsFragment;
import ru.yandex.dictation.fragment.start.StartFragment;

public class MainScreenTest extends AppTest {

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
        Class<?>[] screens = {CommandExamplesFragment.class, FeedbackFragment.class, SettingsFragment.class};
        for (int i = 0; i < screens.length; i++) {
            int position = menu.getHeaderViewsCount() + i;
            menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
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
        View firstApp = apps.getChildAt(0).findViewById(R.id.yandex_app);
        firstApp.performClick();

        Intent store = nextStarted();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getString(R.string.yandex_browser_package),
                store.getDataString());
    }

    @Test
    public void backClosesTheDrawerBeforeLeaving() {
        NavigationControllerActivity main = start(NavigationControllerActivity.class);
        main.openNavigationDrawer();
        drawFor(main, 1000);
        main.onBackPressed();
        drawFor(main, 1000);
        assertFalse(main.isNavigationDrawerOpened());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
