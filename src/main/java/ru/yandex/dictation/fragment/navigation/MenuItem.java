/*
 * Holds one navigation menu row: an id that NavigationMenuFragment switches on when the row is
 * clicked, a title string resource id, and a bottom-divider flag that defaults to false.
 */
package ru.yandex.dictation.fragment.navigation;

public class MenuItem {

    private int mId;
    private int mTitleResId;
    private boolean mHasBottomDivider;

    public MenuItem(int id, int titleResId) {
        this(id, titleResId, false);
    }

    public MenuItem(int id, int titleResId, boolean hasBottomDivider) {
        mHasBottomDivider = false;
        mId = id;
        mTitleResId = titleResId;
        mHasBottomDivider = hasBottomDivider;
    }

    public int getId() {
        return mId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public boolean hasBottomDivider() {
        return mHasBottomDivider;
    }

}
