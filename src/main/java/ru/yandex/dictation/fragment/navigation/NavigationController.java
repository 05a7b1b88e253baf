/*
 * Adds the screens the navigation menu opens to the drawer operations.
 */
package ru.yandex.dictation.fragment.navigation;

public interface NavigationController extends DrawerController {

    void openSearch();

    void openCommandExamples();

    void openFeedback();

    void openSettings();

}
