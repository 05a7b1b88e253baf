/*
 * Operations a host offers for opening, closing, locking and querying the navigation drawer.
 */
package ru.yandex.dictation.fragment.navigation;

public interface DrawerController {

    void openNavigationDrawer();

    void closeNavigationDrawer();

    void lockNavigationDrawer();

    void unlockNavigationDrawer();

    boolean isNavigationDrawerOpened();

}
