package ru.yandex.dictation.view.editnote;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * An action mode that ends as soon as it is asked for: starting it finishes the selection mode
 * that is showing.
 */
public class AutoFinishActionModeCallback implements ActionMode.Callback {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
