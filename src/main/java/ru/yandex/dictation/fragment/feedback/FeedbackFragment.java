/*
 * Screen that shows the questionnaire, enables a send action only while every required question is
 * answered, and mails the answers as plain text. Questions report each edit through
 * onFeedbackChanged, which rebuilds the menu only when readiness flips. Saved answers are loaded
 * under one loader id after the views exist and written under another id on pause. Each finished
 * loader is destroyed so that the next initLoader runs afresh. A preference flag remembers that
 * feedback was sent, and on a later visit a notification bar offers to clear the old answers.
 */
package ru.yandex.dictation.fragment.feedback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.yandex.dictation.R;
import ru.yandex.dictation.content.loader.AbstractLoader;
import ru.yandex.dictation.content.loader.FeedbackQuestionLoader;
import ru.yandex.dictation.content.loader.FeedbackQuestionsSaveLoader;
import ru.yandex.dictation.content.preferences.Preferences;
import ru.yandex.dictation.fragment.AbstractFragment;
import ru.yandex.dictation.util.ShareUtil;
import ru.yandex.dictation.view.NotificationBarController;

public class FeedbackFragment extends AbstractFragment implements FeedbackChangeListener,
        LoaderManager.LoaderCallbacks<SparseArray<Bundle>>,
        NotificationBarController.NotificationBarListener {

    private Feedback mFeedback = new Feedback();

    /**
     * Readiness as of the last menu preparation; onFeedbackChanged compares against it to decide
     * whether the menu needs rebuilding.
     */
    private boolean mIsFeedbackReady = false;
    NotificationBarController mNotificationBarController;
    private Preferences mPrefs;
    private boolean isFeedbackSent;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        mPrefs = Preferences.getInstance();
        // Read once here; onViewCreated uses it to decide whether to offer clearing.
        isFeedbackSent = mPrefs.isFeedbackSent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.feedback);
        ab.setDisplayHomeAsUpEnabled(true);

        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNotificationBarController = new NotificationBarController(findView(R.id.notification_bar), this);
        mNotificationBarController.onRestoreInstanceState(savedInstanceState);

        // A recreated fragment takes the Feedback from the saved state instead of the fresh
        // questionnaire; its listener and views are then set up below exactly as for a new one.
        if (savedInstanceState != null) {
            //noinspection unchecked
            mFeedback = savedInstanceState.getParcelable(FEEDBACK);
        }

        // The listener is not part of the parcelled state, so it is attached again on every view
        // creation.
        mFeedback.setFeedbackListener(this);
        final ViewGroup root = (ViewGroup) findView(R.id.scroll_view_container);
        // Views are built here, before the load started in onActivityCreated can deliver answers
        // into them.
        root.addView(mFeedback.onCreateView(getActivity(), root));
        
        if (isFeedbackSent) {
            showPopup();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(R.id.feedback_question_loader, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feedback_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Caches readiness so later change callbacks can tell whether the enabled state of Send
        // has to change.
        mIsFeedbackReady = isFeedbackReady();
        final MenuItem sendItem = menu.findItem(R.id.send_feedback);
        sendItem.setEnabled(mIsFeedbackReady);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.send_feedback:
                sendFeedback();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private final String FEEDBACK = "feedback_list";

    private void sendFeedback() {
        // The flag is set before the share call, so the next visit offers to clear the answers.
        mPrefs.setFeedbackSent(true);
        final Context context = getActivity();
        ShareUtil.shareEmail(context,
                context.getString(R.string.feedback_address),
                getString(R.string.yandex_feedback),
                mFeedback.toString(context));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(FEEDBACK, mFeedback);
        mNotificationBarController.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Starts the save loader with the current Feedback; because onLoadFinished destroys each
        // loader, every pause creates a new one instead of reusing the last.
        getLoaderManager().initLoader(R.id.feedback_question_save_loader, null, this);
        super.onPause();
    }


    @Override
    public void onFeedbackChanged() {
        // Only a change in readiness triggers a rebuild; invalidateOptionsMenu leads to
        // onPrepareOptionsMenu, which stores the new value.
        if (mIsFeedbackReady != mFeedback.isReady()) {
            invalidateOptionsMenu();
        }
    }

    private boolean isFeedbackReady() {
        boolean result = false;
        if (mFeedback != null) {
            result = mFeedback.isReady();
        }

        return result;
    }

    @Override
    public Loader<SparseArray<Bundle>> onCreateLoader(int id, Bundle args) {
        final Context applicationContext = getActivity().getApplicationContext();
        final AbstractLoader<SparseArray<Bundle>> loader;

        switch (id) {
            case R.id.feedback_question_loader:
                loader = new FeedbackQuestionLoader(applicationContext, Feedback.VERSION);
                break;
            case R.id.feedback_question_save_loader:
                loader = new FeedbackQuestionsSaveLoader(applicationContext, mFeedback);
                break;
            default:
                // Any other id throws, since only these two loaders are ever started.
                throw new IllegalArgumentException("Loader with id=" + id + " is not defined.");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SparseArray<Bundle>> loader, SparseArray<Bundle> result) {
        switch (loader.getId()) {
            case R.id.feedback_question_loader:
                // Only the read loader's result is applied to the questions; the save loader's
                // result is ignored.
                mFeedback.updateQuestions(result);
            default:
                ;
        }

        // Destroying the loader lets the next initLoader with this id create and run a new one;
        // otherwise initLoader would hand back the finished loader again.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<SparseArray<Bundle>> loader) {
        
    }

    private void showPopup() {
        // The bar stays up for the configured delay; its action id feedback_clear is what onAction
        // later receives.
        mNotificationBarController.setDuration(getActivity().getResources().getInteger(R.integer.feedback_clear_delay));
        mNotificationBarController.show(getText(R.string.feedback_clear), getText(R.string.yes), R.string.feedback_clear);
    }
    
    @Override
    public void onShowBar() {
        
    }

    @Override
    public void onAction(int action) {
        switch (action) {
            case R.string.feedback_clear:
                // Clearing resets the sent flag, empties every question's widgets and overwrites
                // the stored answers.
                mPrefs.setFeedbackSent(false);
                mFeedback.clear();
                mPrefs.setFeedbackQuestions("");
                break;

            case R.string.feedback_undo:
                // Undo reruns the read loader so the stored answers are applied to the views
                // again.
                getLoaderManager().initLoader(R.id.feedback_question_loader, null, this);
                break;
        }
    }

    @Override
    public void onHideBar() {

    }

}
