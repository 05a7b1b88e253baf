/*
 * Shows the user's notes in a sectioned list fed by a cursor loader, with swipe-to-dismiss, an
 * undo bar, and two ways to open the note editor: a floating microphone button and the phrase
 * spotter. onActivityCreated starts the list loader, and onLoadFinished hands each new cursor to
 * both the content observer and the adapter, then switches between the list and the empty view. A
 * swipe marks rows as pending in the adapter and shows the undo bar. When the bar hides with
 * tokens, a second, one-shot loader deletes those notes. mIsNoteEditorRequested carries state from
 * the editor-opening paths to onPause, so the spotter keeps running while the editor is opened.
 */
package ru.yandex.dictation.fragment.notes;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.yandex.metrica.Counter;

import java.util.HashMap;
import java.util.Map;

import ru.yandex.dictation.R;
import ru.yandex.dictation.activity.NoteEditorActivity;
import ru.yandex.dictation.adapter.SectionNoteListAdapter;
import ru.yandex.dictation.content.ContentChangedObserver;
import ru.yandex.dictation.content.loader.DeleteNotesLoader;
import ru.yandex.dictation.content.loader.NoteListLoader;
import ru.yandex.dictation.fragment.AbstractControllerFragment;
import ru.yandex.dictation.fragment.navigation.NavigationController;
import ru.yandex.dictation.speechkit.manager.PhraseSpotterCallbacks;
import ru.yandex.dictation.speechkit.manager.PhraseSpotterManager;
import ru.yandex.dictation.view.FloatingActionButton;
import ru.yandex.dictation.view.PinnedSectionListView;
import ru.yandex.dictation.view.TouchEventHandler;
import ru.yandex.dictation.view.ripple.RippleDrawableListViewTouchListener;
import ru.yandex.dictation.view.swipedismiss.SwipeDismissListViewTouchListener;
import ru.yandex.dictation.view.swipedismiss.UndoBarController;

public class NoteListFragment extends AbstractControllerFragment<NavigationController> implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        SwipeDismissListViewTouchListener.DismissCallbacks, View.OnClickListener,
        UndoBarController.UndoBarListener, PhraseSpotterCallbacks {

    /* box fields */
    private PinnedSectionListView mPinnedListView;
    private View mEmptyView;

    /* data fields */
    private SectionNoteListAdapter mAdapter;

    /* control fields */
    private UndoBarController mUndoBarController;
    private FloatingActionButton mFloatingMicrophoneView;
    /**
     * Set to true just before the editor is opened, by an item click or by recognition. onPause
     * reads it and resets it, so only a pause caused by opening the editor leaves the phrase
     * spotter running.
     */
    private boolean mIsNoteEditorRequested = false;

    /* asynchronous fields */
    private ContentChangedObserver mContentChangedObserver;

    /* other tools */
    private PhraseSpotterManager mPhraseSpotterManager;

    public static NoteListFragment newInstance() {
        return new NoteListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created here, before the loader is started in onActivityCreated, so onLoadFinished and
        // onLoaderReset always find it non-null.
        mContentChangedObserver = new ContentChangedObserver();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_note_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPinnedListView = (PinnedSectionListView) findView(R.id.pinned_list);
        mEmptyView = findView(R.id.empty_content);
        // The empty view stays up until a load delivers at least one row.
        showEmptyView(true);

        // A view holds only one touch listener, so the handler merges the swipe-dismiss and ripple
        // listeners into the single listener set on the list.
        TouchEventHandler handler = new TouchEventHandler();
        SwipeDismissListViewTouchListener listener = new SwipeDismissListViewTouchListener(mPinnedListView, this);
        handler.addOnTouchListener(listener);
        RippleDrawableListViewTouchListener rippleListener = new RippleDrawableListViewTouchListener(mPinnedListView, true);
        handler.addOnTouchListener(rippleListener);

        mPinnedListView.setOnTouchListener(handler.makeTouchListener());
        mPinnedListView.setOnScrollListener(listener.makeScrollListener());

        // Setup adapter
        mAdapter =  new SectionNoteListAdapter(getActivity(), null);
        mPinnedListView.setAdapter(mAdapter);
        mAdapter.onRestoreInstanceState(savedInstanceState);

        mPinnedListView.setOnItemClickListener(this);

        mFloatingMicrophoneView = (FloatingActionButton) findView(R.id.floating_microphone);
        mFloatingMicrophoneView.setOnClickListener(this);
        mFloatingMicrophoneView.setLockMode(FloatingActionButton.LOCK_MODE_NONE);

        // Initialize Undo bar
        mUndoBarController = new UndoBarController(findView(R.id.notification_bar), this);
        mUndoBarController.setPluralRes(R.plurals.removed_notes);
        // Restores the undo bar from the bundle that onSaveInstanceState writes.
        mUndoBarController.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        mIsNoteEditorRequested = true;
        // The flag is raised before the editor starts, so the onPause that follows does not stop
        // the spotter.
        NoteEditorActivity.openNoteEditor(getActivity(), id);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        mAdapter.onSaveInstanceState(outState);
        mUndoBarController.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mPhraseSpotterManager = PhraseSpotterManager.getInstance();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reconnects to an existing loader with this id after recreation instead of
        // querying again.
        getLoaderManager().initLoader(R.id.note_list_loader, null, this);
    }

    /**
     * Two ids are handled. The delete loader reads its note ids from the args built in
     * onHideUndoBar, and any other id throws.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        AsyncTaskLoader<Cursor> loader;
        switch (id) {
            case R.id.note_list_loader:
                loader = new NoteListLoader(getActivity());
                break;
            case R.id.notes_remove_loader:
                long[] ids = DeleteNotesLoader.getIdsFromArguments(args);
                loader = new DeleteNotesLoader(getActivity(), ids);
                break;
            default:
                throw new IllegalArgumentException("Loader with id=" + id + " is not defined.");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        switch (loader.getId()) {
            case R.id.note_list_loader:
                // The observer and the adapter get the same cursor, so the observer can later tell
                // whether to scroll to the top.
                mContentChangedObserver.swapCursor(data);
                mAdapter.swapCursor(data);
                mAdapter.notifyDataSetChanged();

                // A null cursor is reported as a count of 0.
                int count = data != null ? data.getCount() : 0;
                Map<String, Object> metricaParameters = new HashMap<String, Object>();
                metricaParameters.put(getString(R.string.metrica_count), count);
                Counter.sharedInstance().reportEvent(getString(R.string.metrica_notes_count), metricaParameters);

                // The empty view is shown when the cursor is null or has no rows. For example, 0
                // rows hides the list and shows the empty view, while 3 rows does the reverse.
                showEmptyView(!(data != null && data.getCount() >= 1));

                if (mContentChangedObserver.shouldScrollToTop()) {
                    mPinnedListView.smoothScrollToPosition(0);
                }

                break;
            default:
                // Any other loader, here the delete loader, is destroyed once it delivers.
                // Otherwise a later initLoader with the same id would reuse it and ignore the new
                // ids in its args.
                getLoaderManager().destroyLoader(loader.getId());
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        switch (loader.getId()) {
            case R.id.note_list_loader:
                // The cursor the adapter still holds is unregistered from the observer before the
                // adapter drops it.
                mContentChangedObserver.unregister(mAdapter.getCursor());
                mAdapter.swapCursor(null);
                showEmptyView(true);
                break;
            default:
                getLoaderManager().destroyLoader(loader.getId());
                break;
        }
    }

    private void showEmptyView(final boolean isEmptyViewVisible) {
        mPinnedListView.setVisibility(isEmptyViewVisible ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(isEmptyViewVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        // The callbacks are registered before start, so spotter events reach this fragment as soon
        // as it runs.
        mPhraseSpotterManager.setPhraseSpotterCallbacks(this);
        mPhraseSpotterManager.start();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Callbacks are always cleared on pause, but the spotter is stopped only if the pause was
        // not caused by opening the editor. The flag is then reset so the next pause stops it.
        mPhraseSpotterManager.setPhraseSpotterCallbacks(null);
        if (!mIsNoteEditorRequested) {
            mPhraseSpotterManager.stop();
        }
        mIsNoteEditorRequested = false;
        super.onPause();
    }

    @Override
    public void onPhraseSpotterStarted() {
    }

    @Override
    public void onPhraseSpotterStopped() {
    }

    /**
     * Also reached from the floating microphone button through onClick, so both paths raise the
     * flag before opening the editor.
     */
    @Override
    public void shouldStartRecognition() {
        mIsNoteEditorRequested = true;
        NoteEditorActivity.openNoteEditor(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.note_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // While the navigation drawer is open, both the search item and the microphone button are
        // hidden.
        boolean isDrawerOpen = controller.isNavigationDrawerOpened();
        MenuItem searchItem = menu.findItem(R.id.search);
        searchItem.setVisible(!isDrawerOpen);

        // The menu can be prepared before onViewCreated has found the button, hence the null
        // check.
        if (mFloatingMicrophoneView != null) {
            if (isDrawerOpen) {
                mFloatingMicrophoneView.hide();
            } else {
                mFloatingMicrophoneView.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled ;
        switch (item.getItemId()) {
            case R.id.search:
                controller.openSearch();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.floating_microphone:
                shouldStartRecognition();
                break;
        }
    }

    @Override
    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
        // Positions are turned into stable note ids, because the ids become the pending set in the
        // adapter and the undo bar's tokens. The actual delete waits for onHideUndoBar.
        Long[] ids = new Long[reverseSortedPositions.length];
        int i = 0;
        for (int pos : reverseSortedPositions) {
            ids[i++] = mAdapter.getItemId(pos);
        }
        mAdapter.putPendingDismiss(ids);
        mAdapter.notifyDataSetChanged();
        mUndoBarController.show(ids);
    }

    @Override
    public boolean canDismiss(int position) {
        // A row can be swiped only if its view type is not pinned and its position is below the
        // adapter's count.
        return !mAdapter.isItemViewTypePinned(mAdapter.getItemViewType(position))
                && position < mAdapter.getCount();
    }

    @Override
    public void onShowUndoBar() {

    }

    @Override
    public void onHideUndoBar(Long[] tokens) {
        // A null or empty token array starts no delete.
        if (tokens != null && tokens.length > 0) {
            Bundle args = DeleteNotesLoader.makeArguments(tokens);
            // This creates a fresh delete loader each time, because onLoadFinished destroys the
            // previous one after it delivers.
            getLoaderManager().initLoader(R.id.notes_remove_loader, args, this);
        }
    }

    @Override
    public void onUndo(Long[] tokens) {
        // Undo calls commitDismiss on the adapter and redraws the list.
        mAdapter.commitDismiss();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        // Cancels the undo bar before the fragment leaves its activity.
        mUndoBarController.cancel();
        super.onDetach();
    }
}
