/*
 * Helpers that look up a view by id with a generic return type, and that detach a view from its
 * parent. Lookup failures log a warning and yield null.
 */
package ru.yandex.dictation.util;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtil {
    private static final String LOG_TAG = "ViewUtil";

    private ViewUtil() {
        // forbidden
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V findView(final View root, final int id) {
        V view = null;
        try {
            // A null root gives null instead of throwing.
            view = (V) (root == null ? null : root.findViewById(id));
        } catch (ClassCastException e) {
            Log.w(LOG_TAG, e.getMessage());
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V findView(final Activity activity, final int id) {
        V view = null;
        try {
            // Unlike the View overload, this one does not guard against a null activity.
            view = (V) activity.findViewById(id);
        } catch (ClassCastException e) {
            Log.w(LOG_TAG, e.getMessage());
        }
        return view;
    }

    public static void removeViewFromParent(final View view) {
        if (view != null) {
            // The parent is cast to ViewGroup, then removal is skipped when the view has no
            // parent.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
    }
}
