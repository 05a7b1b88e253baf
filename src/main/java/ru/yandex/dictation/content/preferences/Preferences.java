/*
 * Keeps the app's user settings (sound effects, theme and automatic theme switching, the
 * first-start flag, stored feedback questions and whether feedback was sent) in one private
 * SharedPreferences file. One shared instance is built by instantiate and handed out by
 * getInstance, so instantiate must run first, and calling it again replaces the instance. Each
 * getter reads its own key with a fixed default when nothing is stored. Each setter goes through a
 * private helper that writes one key with apply.
 */
package ru.yandex.dictation.content.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.IntDef;

public class Preferences {

    private final static String PREFS_NAME = "Yandex.Dictation.Preferences";

    private static final String PREF_SOUND_EFFECTS = "sound_effects";
    private static final String PREF_THEME = "theme";
    private static final String PREF_SWITCH_THEME_AUTOMATICALLY = "switch_theme_automatically";
    private static final String PREF_IS_FIRST_START = "is_first_start";
    private static final String PREF_FEEDBACK_QUESTIONS = "feedback_questions";
    private static final String PREF_FEEDBACK_IS_SENT = "is_feedback_sent";

    public final static int THEME_DARK = 0;
    public final static int THEME_LIGHT = 1;

    private final SharedPreferences mSharedPrefs;

    /**
     * Null until instantiate runs; getInstance throws IllegalStateException while it is null.
     */
    private static Preferences sInstance = null;

    public static void instantiate(Context context) {
        sInstance = new Preferences(context);
    }

    public static Preferences getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Preferences are not instantiated yet. " +
                    "Did you call instantiate() before getInstance()?");
        }
        return sInstance;
    }

    private Preferences(Context context) {
        // MODE_PRIVATE limits the file to this app; every accessor below reads or writes this one
        // file.
        mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setSoundEffectsEnabled(boolean enabled) {
        setBoolean(PREF_SOUND_EFFECTS, enabled);
    }

    public boolean isSoundEffectsEnabled() {
        return mSharedPrefs.getBoolean(PREF_SOUND_EFFECTS, true);
    }

    public void setTheme(@THEME int theme) {
        setInteger(PREF_THEME, theme);
    }

    public int getTheme() {
        // When no theme has been stored yet, THEME_LIGHT is returned; the stored int is returned
        // as is, without a check against the THEME constants.
        return mSharedPrefs.getInt(PREF_THEME, THEME_LIGHT);
    }

    public void setSwitchThemeAutomaticallyEnabled(boolean enabled) {
        setBoolean(PREF_SWITCH_THEME_AUTOMATICALLY, enabled);
    }

    public boolean isSwitchThemeAutomaticallyEnabled() {
        return mSharedPrefs.getBoolean(PREF_SWITCH_THEME_AUTOMATICALLY, true);
    }

    private void setBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after a setter already sees the new value.
        mSharedPrefs.edit().putBoolean(key, value).apply();
    }

    private void setInteger(String key, int value) {
        mSharedPrefs.edit().putInt(key, value).apply();
    }

    private void setString (String key, String value) {
        mSharedPrefs.edit().putString(key, value).apply();
    }
    
    public boolean isFirstStart() {
        return mSharedPrefs.getBoolean(PREF_IS_FIRST_START, true);
    }
    
    public void setFirstStart(Boolean isFirst) {
        setBoolean(PREF_IS_FIRST_START, isFirst);
    }

    public void setFeedbackQuestions(String response) {
        setString(PREF_FEEDBACK_QUESTIONS, response);
    }

    public String getFeedbackQuestions() {
        return mSharedPrefs.getString(PREF_FEEDBACK_QUESTIONS, "");
    }

    public void setFeedbackSent(boolean flag) {
        setBoolean(PREF_FEEDBACK_IS_SENT, flag);
    }

    public boolean isFeedbackSent() {
        return mSharedPrefs.getBoolean(PREF_FEEDBACK_IS_SENT, false);
    }

    @IntDef({THEME_DARK, THEME_LIGHT})
    public @interface THEME {}
}
