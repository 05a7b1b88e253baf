/*
 * Lets several touch listeners share one view, which accepts only a single OnTouchListener.
 * Listeners are registered in order without duplicates, and the listener from makeTouchListener
 * forwards each event to all of them.
 */
package ru.yandex.dictation.view;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TouchEventHandler {
    private final List<View.OnTouchListener> mListeners = new ArrayList<View.OnTouchListener>();

    public void addOnTouchListener(final View.OnTouchListener onTouchListener) {
        // A listener already in the list, by equals, is not added twice.
        if (!mListeners.contains(onTouchListener)) {
            mListeners.add(onTouchListener);
        }
    }

    public View.OnTouchListener makeTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean res = false;
                for (View.OnTouchListener listener : mListeners) {
                    // The non-short-circuit |= calls every listener even after one has consumed
                    // the event; the result is true if any of them returned true.
                    res |= listener.onTouch(v, event);
                }
                return res;
            }
        };
    }
}
