/*
 * Shows a list of command examples grouped into categories, read from a raw resource by a loader.
 * The view step builds the list with a fixed, non-selectable footer. It also wraps the adapter in
 * a fade-in decorator whose animations are switched off. The loader starts only once the activity
 * exists, and each result it delivers replaces the adapter contents. The action bar gets the
 * screen title and an up arrow every time the view is built.
 */
package ru.yandex.dictation.fragment.examples;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.ViewAnimator;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import java.util.List;

import ru.yandex.dictation.R;
import ru.yandex.dictation.adapter.CommandExamplesAdapter;
import ru.yandex.dictation.content.entity.Category;
import ru.yandex.dictation.content.loader.HelpCategoriesLoader;
import ru.yandex.dictation.fragment.AbstractFragment;

public class CommandExamplesFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<List<Category>> {

    public static CommandExamplesFragment newInstance() {
        return new CommandExamplesFragment();
    }

    private CommandExamplesAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen adds no menu items of its own.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.command_examples);
        ab.setDisplayHomeAsUpEnabled(true);

        return inflater.inflate(R.layout.fragment_command_examples, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ListView list = (ListView) findView(R.id.list);


        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View footerView = inflater.inflate(R.layout.layout_command_examples_footer, list, false);
        // The footer is added before setAdapter, which older ListView versions require, and
        // passing false keeps it from being selectable.
        list.addFooterView(footerView, null, false);

        mAdapter = new CommandExamplesAdapter(getActivity());
        final AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(mAdapter);
        alphaInAnimationAdapter.setAbsListView(list);
        final ViewAnimator viewAnimator = alphaInAnimationAdapter.getViewAnimator();
        if (viewAnimator != null) {
            // Animations are switched off, so rows appear at once even though the list still goes
            // through the fade-in wrapper.
            viewAnimator.disableAnimations();
        }
        list.setAdapter(alphaInAnimationAdapter);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses a loader already registered under this id, so a recreated view gets
        // the last result instead of reading the resource again.
        getLoaderManager().initLoader(R.id.command_examples_loader, null, this);
    }

    @Override
    public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
        // Only one loader id is ever started here, so id and args are not checked.
        return new HelpCategoriesLoader(getActivity(), R.raw.command_examples);
    }

    @Override
    public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
        // Clearing first makes each delivered result replace the list instead of adding to it.
        mAdapter.clear();
        mAdapter.addAll(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<Category>> loader) {
        mAdapter.clear();
    }


}
