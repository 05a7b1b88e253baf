/*
 * Base for fragments that talk to their host activity through an interface C: onAttach stores the
 * attaching activity in controller, which stays null before onAttach has run.
 */
package ru.yandex.dictation.fragment;

import android.app.Activity;
import android.util.Log;

public abstract class AbstractControllerFragment<C> extends AbstractFragment {
    private static final String LOG_TAG = "AbstractControllerFragment";
    protected C controller;

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            controller = (C) activity;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, activity.toString() + " activity should implement controller interface.");
        }
    }
}
