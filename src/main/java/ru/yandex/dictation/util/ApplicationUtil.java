package ru.yandex.dictation.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;

import ru.yandex.dictation.R;
import ru.yandex.dictation.content.preferences.Preferences;

public class ApplicationUtil {

    private static final String LOG_TAG = ApplicationUtil.class.getSimpleName();
    public static final int YEAR_OF_FIRST_PUBLICATION = 2014;

    /**
     * Always requests portrait for the activity, whatever device class the resources report.
     */
    public static void lockOrientation(Activity activity) {
        isPhone(activity);
        isSmallTablet(activity);
        isBigTablet(activity);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static boolean isPhone(Context context) {
        return context.getResources().getBoolean(R.bool.is_phone);
    }

    /**
     * Only the two tablet flags are checked; the phone flag plays no part here.
     */
    public static boolean isAnyTablet(Context context) {
        return isSmallTablet(context) || isBigTablet(context);
    }

    public static boolean isSmallTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_small_tablet);
    }

    public static boolean isBigTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_big_tablet);
    }

    /**
     * Fills app_version_format with the fixed version text and the fixed timestamp's date, in the
     * default locale's long date style.
     */
    public static String getVersion(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(1416582717814L);
        return context.getString(R.string.app_version_format, "1.00",
                DateFormat.getDateInstance(DateFormat.LONG).format(cal.getTimeInMillis()));
    }

    public static String getBuildNumber(Context context) {
        return context.getString(R.string.app_build_format, 45);
    }

    public static String getCopyright(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(1416582717814L);
        int buildYear = cal.get(Calendar.YEAR);
        // A later build year gives a range: for a year of 2016 this yields "2014-2016". Otherwise
        // only the year is passed, as an Integer.
        Object yearsStr = buildYear > YEAR_OF_FIRST_PUBLICATION ?
                YEAR_OF_FIRST_PUBLICATION + "-" + buildYear : buildYear;
        return context.getString(R.string.copyright_format, yearsStr);
    }

    public static void openGooglePlay(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in need not be an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached only when no app handles the market URI; the web page is tried as the
            // fallback.
            openWebBrowser(context, "http://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openWebBrowser(Context context, String link) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(link));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(browserIntent);
        } catch (android.content.ActivityNotFoundException e) {
            // The failure is only logged, so the caller gets no sign that nothing opened.
            Log.e(LOG_TAG, "Can't open web link in browser. No app found to handle intent.");
        }
    }

    private ApplicationUtil() {
    }

    /**
     * Simple class to set application theme via {@link android.app.Activity#setTheme(int)}.
     */
    public static class ActivityThemeWrapper {

        /**
         * Maps the shared preferences to a theme resource id. It is called once in the constructor
         * and again on every isThemeChanged call.
         */
        public interface ThemeWrapper {
            int getThemeResId(Preferences prefs);
        }

        private final Activity mActivity;
        private final ThemeWrapper mThemeWrapper;
        private final Preferences mPrefs;
        /**
         * Set once in the constructor; applyTheme never refreshes it.
         */
        private int mThemeResId;

        public ActivityThemeWrapper(Activity activity, ThemeWrapper themeWrapper) {
            mActivity = activity;
            mPrefs = Preferences.getInstance();
            mThemeWrapper = themeWrapper;
            mThemeResId = mThemeWrapper.getThemeResId(mPrefs);
        }

        public void applyTheme() {
            mActivity.setTheme(mThemeResId);
        }

        /**
         * Once the preference-derived id differs, this stays true for this instance, because the
         * stored id is never updated.
         */
        public boolean isThemeChanged() {
            return mThemeResId != mThemeWrapper.getThemeResId(mPrefs);
        }
    }
}
