package ru.yandex.dictation.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.yandex.dictation.util.ResourceUtil;
import ru.yandex.dictation.util.ViewUtil;

/**
 * Base of the app's fragments: view lookup, the host's action bar and a say in back presses.
 */
public abstract class AbstractFragment extends Fragment {

    public <V extends View> V findView(int id) {
        return ViewUtil.findView(getView(), id);
    }

    /** Null when the host is not an AppCompatActivity or has no action bar. */
    public ActionBar getSupportActionBar() {
        Activity activity = getActivity();
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    public void invalidateOptionsMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    public boolean isAttached() {
        return getActivity() != null && isAdded();
    }

    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    /**
     * Gives the view of that id a ripple background and the click listener.
     */
    public void setRippleDrawableAndClickListener(int id, View.OnClickListener listener) {
        View view = findView(id);
        ResourceUtil.setRippleDrawable(view);
        view.setOnClickListener(listener);
    }

    /**
     * Called by the host activity on back; returns true when the fragment handled it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
