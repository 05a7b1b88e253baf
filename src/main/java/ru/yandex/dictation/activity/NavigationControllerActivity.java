/*
 * Main screen: shows the note list in the content container and a navigation menu in a side
 * drawer. It implements NavigationController: the open methods delegate to DetailsActivity, and
 * the drawer methods act on the DrawerLayout. An ActionBarDrawerToggle owns the home button and is
 * kept in step through onPostCreate and configuration changes. While preferences still mark a
 * first start, it also opens the start screen. Back closes an open drawer before finishing.
 */
package ru.yandex.dictation.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import ru.yandex.dictation.R;
import ru.yandex.dictation.content.preferences.Preferences;
import ru.yandex.dictation.fragment.navigation.NavigationController;
import ru.yandex.dictation.fragment.navigation.NavigationMenuFragment;
import ru.yandex.dictation.fragment.notes.NoteListFragment;

public class NavigationControllerActivity extends AbstractActivity implements NavigationController, DrawerLayout.DrawerListener {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * A plain intent is enough, because onCreate always shows the note list without reading any
     * extras.
     */
    public static void showNoteList(Activity activity) {
        activity.startActivity(new Intent(activity, NavigationControllerActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_controller);

        mDrawerLayout = findView(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Opening or closing the drawer rebuilds the options menu through this activity's
        // callbacks, which hand the drawer's events on to the toggle.
        mDrawerLayout.setDrawerListener(this);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.note_list_drawer_open, R.string.note_list_drawer_close);
        ActionBar ab = getSupportActionBar();
        // Must follow setContentView, which installs the toolbar as the support action bar; the
        // home button then acts as the drawer indicator.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        Preferences preferences = Preferences.getInstance();
        // The flag is cleared before the start screen opens, so the start screen is opened only on
        // the launch where the flag is still set.
        if(preferences.isFirstStart()) {
            preferences.setFirstStart(false);
            overridePendingTransition(0, 0);
            openStartScreen();
        }

        // Both fragments are placed in one transaction, and only on a fresh start; after a
        // restore, the fragment manager brings them back itself.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content, NoteListFragment.newInstance())
                    .replace(R.id.side_menu, NavigationMenuFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the framework has restored state lets the toggle's indicator match whether
        // the drawer came back open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes a home button press to open or close the drawer; any other item goes
        // to the base class.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDrawerClosed(View v) {
        mDrawerToggle.onDrawerClosed(v);
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerOpened(View v) {
        mDrawerToggle.onDrawerOpened(v);
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerSlide(View view, float v) {
        mDrawerToggle.onDrawerSlide(view, v);
    }

    @Override
    public void onDrawerStateChanged(int i) {
        mDrawerToggle.onDrawerStateChanged(i);
    }

    @Override
    public void onBackPressedAction() {
        // Reached only after the current fragment has declined the back press. An open drawer is
        // closed first; only with the drawer closed does the activity finish.
        if (isNavigationDrawerOpened()) {
            closeNavigationDrawer();
        } else {
            finish();
        }
    }

    @Override
    public void openCommandExamples() {
        DetailsActivity.openCommandExamples(this);
    }

    @Override
    public void openSettings() {
        DetailsActivity.openSettings(this);
    }

    @Override
    public void openFeedback() {
        DetailsActivity.openFeedbackFragment(this);
    }

    @Override
    public void openSearch() {
        DetailsActivity.openSearch(this);
    }

    private void openStartScreen() {
        DetailsActivity.openStartScreen(this);
    }

    @Override
    public void openNavigationDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void closeNavigationDrawer() {
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public boolean isNavigationDrawerOpened() {
        return mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    @Override
    public void lockNavigationDrawer() {
        // Passes true to requestDisallowInterceptTouchEvent on the drawer layout;
        // unlockNavigationDrawer passes false to undo it.
        mDrawerLayout.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void unlockNavigationDrawer() {
        mDrawerLayout.requestDisallowInterceptTouchEvent(false);
    }

}
