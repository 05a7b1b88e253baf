/*
 * Callback contract with one no-argument notification that the theme changed.
 */
package ru.yandex.dictation.fragment.settings;

public interface OnThemeChangeListener {
    void onThemeChanged();
}
