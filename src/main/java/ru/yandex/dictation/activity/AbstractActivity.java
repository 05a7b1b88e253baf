/*
 * Base for the app's screens. It picks and applies a theme before the framework's onCreate and
 * wraps the context for the font library. After each setContentView, it tints the pre-Lollipop
 * overscroll drawables and installs the layout's toolbar as the action bar. On resume it reports
 * to the metrics counter and recreates the activity when the theme wrapper reports a change. A
 * back press goes first to the fragment in the content container; subclasses override
 * onBackPressedAction to set the fallback, and the ThemeWrapper from onCreateThemeWrapper chooses
 * the theme resource.
 */
package ru.yandex.dictation.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.yandex.metrica.Counter;

import ru.yandex.dictation.R;
import ru.yandex.dictation.content.preferences.Preferences;
import ru.yandex.dictation.fragment.AbstractFragment;
import ru.yandex.dictation.fragment.settings.OnThemeChangeListener;
import ru.yandex.dictation.util.ApplicationUtil;
import ru.yandex.dictation.util.ResourceUtil;
import ru.yandex.dictation.util.ViewUtil;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class AbstractActivity extends ActionBarActivity implements OnThemeChangeListener {

    private static final String LOG_TAG = "AbstractActivity";

    // theme
    private ApplicationUtil.ActivityThemeWrapper mActivityThemeWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that views inflated during creation use
        // it. Subclasses can supply a different ThemeWrapper by overriding onCreateThemeWrapper.
        mActivityThemeWrapper = new ApplicationUtil.ActivityThemeWrapper(this, onCreateThemeWrapper());
        mActivityThemeWrapper.applyTheme();

        ApplicationUtil.lockOrientation(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three overloads run the same two steps after inflation, because the toolbar can only
        // be looked up once the layout is in place.
        brandGlowColor();
        setSupportActionBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        brandGlowColor();
        setSupportActionBar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        brandGlowColor();
        setSupportActionBar();
    }

    //just for pre lollipop
    private void brandGlowColor() {
        // Reads the scroll fading-edge colour from the current theme, with 0 passed as the default
        // argument, and uses it to tint both framework overscroll drawables.
        int glowColor = ResourceUtil.getColorFromAttributes(this, R.attr.Color_Scroll_Fading_Edge, 0);
        brandGlowDrawableColor("overscroll_glow", glowColor);
        brandGlowDrawableColor("overscroll_edge", glowColor);
    }

    private void brandGlowDrawableColor(String drawableName, int color) {
        // Only older platforms are touched; on Lollipop and later this method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Looks up the framework's own drawable by name in the android package. getIdentifier
            // returns 0 when no such resource exists; getDrawable then throws NotFoundException,
            // which is logged instead of crashing the activity.
            int drawableResId = getResources().getIdentifier(drawableName, "drawable", "android");
            try {
                Drawable drawable = getResources().getDrawable(drawableResId);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } catch (Resources.NotFoundException e) {
                Log.e(LOG_TAG, "Failed to find drawable for resource " + drawableName);
            }
        }
    }

    private void setSupportActionBar() {
        // A layout without a toolbar view keeps the default action bar. When a toolbar is present,
        // its elevation is zeroed on Lollipop and later before it becomes the support action bar.
        Toolbar toolbar = findView(R.id.toolbar);
        if (toolbar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setElevation(0);
            }
            setSupportActionBar(toolbar);
        }
    }

    public <V extends View> V findView(int id) {
        return ViewUtil.findView(this, id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Counter.sharedInstance().onResumeActivity(this);
        // Checked on every resume, so a theme change reported by the wrapper leads to
        // onThemeChanged, which by default recreates this activity.
        if (mActivityThemeWrapper.isThemeChanged()) {
            onThemeChanged();
        }
    }

    @Override
    protected void onPause() {
        Counter.sharedInstance().onPauseActivity(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first say. Only when the content container is empty, holds
        // something that is not an AbstractFragment, or its onBackPressed returns false does the
        // activity fall back to onBackPressedAction.
        Fragment fragment = getCurrentFragment(Fragment.class);
        // Let fragment control back button
        if (fragment == null || !(fragment instanceof AbstractFragment) || !((AbstractFragment)fragment).onBackPressed()) {
            onBackPressedAction();
        }
    }

    private <F extends Fragment> F getCurrentFragment(Class<F> fragmentClass) {
        F grumpyFragment = null;
        try {
            // A fragment that is not an instance of the requested class raises ClassCastException,
            // which is logged and turned into a null result. An empty container also yields null,
            // because casting null succeeds.
            grumpyFragment = fragmentClass.cast(getSupportFragmentManager().findFragmentById(R.id.content));
        } catch (ClassCastException e) {
            Log.w(LOG_TAG, e.getMessage());
        }
        return grumpyFragment;
    }

    /**
     * The default fallback is the framework's back behaviour; subclasses override it to finish or
     * to close a drawer instead.
     */
    public void onBackPressedAction() {
        super.onBackPressed();
    }

    @Override
    public void onThemeChanged() {
        // recreate rebuilds the activity, so onCreate runs again and applies the newly chosen
        // theme.
        recreate();
    }

    protected ApplicationUtil.ActivityThemeWrapper.ThemeWrapper onCreateThemeWrapper() {
        return new MainThemeWrapperImpl();
    }

    protected static final class MainThemeWrapperImpl implements ApplicationUtil.ActivityThemeWrapper.ThemeWrapper {
        @Override
        public int getThemeResId(Preferences preferences) {
            // Any theme value other than THEME_DARK maps to the light style.
            return preferences.getTheme() == Preferences.THEME_DARK ? R.style.Theme_Yandex_Dark : R.style.Theme_Yandex_Light;
        }
    }
}
