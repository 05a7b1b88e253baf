/*
 * Holds three resource ids for one app tile in the navigation drawer: an icon drawable, a title
 * string, and a string with the package name used when the tile is clicked.
 */
package ru.yandex.dictation.fragment.navigation;

public class YandexAppItem {

    private int mIconResId;
    private int mTitleResId;
    private int mPackageNameResId;

    public YandexAppItem(int iconResId, int titleResId, int packageNameResId) {
        mIconResId = iconResId;
        mTitleResId = titleResId;
        mPackageNameResId = packageNameResId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getPackageNameResId() {
        return mPackageNameResId;
    }

}
