/*
 * Provides a note search screen. A text field placed in the action bar as a custom view filters a
 * note adapter as the user types, and a click on a result opens it in the note editor. Each query
 * is written back into the fragment's arguments, so a recreated fragment puts it back into the
 * field in onViewCreated. The clear menu item is shown only while the field holds text, and every
 * text change invalidates the menu to update it.
 */
package ru.yandex.dictation.fragment.notes;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import ru.yandex.dictation.R;
import ru.yandex.dictation.activity.NoteEditorActivity;
import ru.yandex.dictation.adapter.FilterableNoteListAdapter;
import ru.yandex.dictation.fragment.AbstractFragment;
import ru.yandex.dictation.util.TextUtil;
import ru.yandex.dictation.util.ViewUtil;
import ru.yandex.dictation.view.QueryTextListener;
import ru.yandex.dictation.view.ripple.RippleDrawableListViewTouchListener;

public class SearchFragment extends AbstractFragment implements AdapterView.OnItemClickListener, QueryTextListener.OnQueryTextListener {

    /**
     * The key under which the current query is kept in the fragment's arguments.
     */
    private static final String ARGUMENT_QUERY = "query";

    /* box fields */
    private ListView mListView;

    /* data fields */
    private FilterableNoteListAdapter mAdapter;

    /* control fields */
    private View mActionBarOverlay;
    private EditText mSearchView;

    /* other tools */
    private QueryTextListener mQueryTextListener;
    
    public static SearchFragment newInstance() {
    	// A null query leaves the search field empty when the view is created.
    	return newInstance(null);
    }

    public static SearchFragment newInstance(String query) {
        SearchFragment fragment = new SearchFragment();

        // Supply the search query as an argument.
        Bundle args = new Bundle();
        args.putString(ARGUMENT_QUERY, query);
        fragment.setArguments(args);
        
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the title with the search layout. The layout is inflated without a parent
        // because setCustomView attaches it to the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        mActionBarOverlay = inflater.inflate(R.layout.layout_search_view, null);

        actionBar.setCustomView(mActionBarOverlay);

        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) findView(R.id.list);
        mListView.setOnTouchListener(new RippleDrawableListViewTouchListener(mListView));
        mAdapter = new FilterableNoteListAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);

        // Setup search view
        mQueryTextListener = new QueryTextListener(this);
        // The field lives in the action-bar overlay, not in this fragment's view, so it is looked
        // up in mActionBarOverlay.
        mSearchView = (EditText) ViewUtil.findView(mActionBarOverlay, R.id.search_view);
        mSearchView.setHint(R.string.search_in_notes);
        mSearchView.addTextChangedListener(mQueryTextListener);
        mSearchView.setOnEditorActionListener(mQueryTextListener);
        // The saved query is restored after the listeners are attached, so setting the text goes
        // through mQueryTextListener. An empty or null query leaves the field as it is.
        String query = getArguments().getString(ARGUMENT_QUERY);
        if (!TextUtil.isNullOrEmpty(query)) {
            mSearchView.setText(query);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        NoteEditorActivity.openNoteEditor(getActivity(), id);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        setQuery(newText);
        // Update menu items
        getActivity().supportInvalidateOptionsMenu();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        TextUtil.hideSoftwareKeyboard(mSearchView);
        return true;
    }

    private void setQuery(String query) {
        // Storing the query in the arguments keeps the latest one for when the fragment is
        // recreated.
        getArguments().putString(ARGUMENT_QUERY, query);
        mAdapter.getFilter().filter(query);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem clearItem = menu.findItem(R.id.clear);
        // Show a button only on non-empty query
        clearItem.setVisible(mSearchView != null && !TextUtil.isNullOrEmpty(mSearchView.getText().toString()));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
            case R.id.clear:
                // Emptying the field goes through the text listener. The keyboard is then shown
                // again so a new query can be typed, and the menu is refreshed to hide the clear
                // item.
                mSearchView.setText("");
                TextUtil.showSoftwareKeyboard(mSearchView);
                getActivity().supportInvalidateOptionsMenu();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
