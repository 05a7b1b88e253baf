/*
 * Runs the editor screen for one note, linking a text editor view, a microphone bar and a speech
 * recognition manager, and stores the text through loaders. The note id lives in the fragment
 * arguments. NoteLoader fills the editor on open, and each save or delete result writes the stored
 * id and creation date back, or resets them, so later saves target the same row. Recognition
 * callbacks set the microphone bar state, keep the screen on, hide the action bar and run a
 * repeating auto-save on a main-thread handler while dictating. onPause stops the manager, cancels
 * every pending handler task and saves once more, deleting a stored note whose text was emptied.
 */
package ru.yandex.dictation.fragment.notes;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.yandex.metrica.Counter;

import java.util.HashMap;
import java.util.Map;

import ru.yandex.dictation.R;
import ru.yandex.dictation.content.dal.Notes;
import ru.yandex.dictation.content.loader.DeleteNotesLoader;
import ru.yandex.dictation.content.loader.NoteLoader;
import ru.yandex.dictation.content.loader.SaveNoteLoader;
import ru.yandex.dictation.content.preferences.Preferences;
import ru.yandex.dictation.fragment.AbstractFragment;
import ru.yandex.dictation.speechkit.CorrectionVinsModule;
import ru.yandex.dictation.speechkit.DictationCallbacks;
import ru.yandex.dictation.speechkit.DictationVinsModule;
import ru.yandex.dictation.speechkit.manager.SpeechKitCallbacks;
import ru.yandex.dictation.speechkit.manager.SpeechKitManager;
import ru.yandex.dictation.util.ShareUtil;
import ru.yandex.dictation.util.TextUtil;
import ru.yandex.dictation.view.NotificationBarController;
import ru.yandex.dictation.view.editnote.EditNoteTextView;
import ru.yandex.dictation.view.microphonebar.MicrophoneBarController;
import ru.yandex.dictation.view.microphonebar.MicrophoneBarListener;

/**
 * The fragment implements all of its listener interfaces itself, so the controllers, the editor
 * view and SpeechKitManager call back into this one instance. All three loaders report here too,
 * and onLoadFinished tells them apart by id.
 */
public class NoteEditorFragment extends AbstractFragment
        implements MicrophoneBarListener,
        NotificationBarController.NotificationBarListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        DictationCallbacks,
        EditNoteTextView.OnStateChangeListener,
        EditNoteTextView.OnUserActionListener,
        SpeechKitCallbacks {
    /**
     * Marks a note that has not been stored yet. On first creation, a fragment opened with this id
     * starts dictation by itself. While the arguments still hold it, saveNote builds no uri and
     * uses the current time as the creation date.
     */
    public static final long DEFAULT_NOTE_ID = -1;
    private static final String ARGUMENT_NOTE_ID = "note_id";
    /**
     * Written only from a loader result. For a new note the key is absent, so getLong returns 0;
     * saveNote then replaces that value with the current time.
     */
    private static final String ARGUMENT_NOTE_DATE_CREATED = "note_date_created";
    private static final String LOG_TAG = "NoteEditorFragment";
    /**
     * Время в течение которого следует дождаться инициализации SpeechKit, после запроса.
     */
    private static final long PREPARE_SK_TIMEOUT = 10 * 1000;
    /**
     * Period of the auto-save loop: 5000 ms between saveNote(false) calls while plain dictation
     * runs.
     */
    private static final long AUTO_SAVE_INTERVAL_MS = 5 * 1000;
    private EditNoteTextView mEditView;
    private MicrophoneBarController mMicrophoneBarController;
    private NotificationBarController mNotificationBarController;
    private SpeechKitManager mSpeechKitManager;
    /**
     * Set in onViewCreated and used up once in onVinsClientInitialized. Only the first readiness
     * after opening a new note starts recognition; later ones start the spotter instead.
     */
    private boolean mStartListenAutomatically = false;
    private boolean mIsAutoSaveEnabled = false;
    /**
     * Wall-clock start of the current recognition session; 0 means there is nothing to report.
     */
    private long mRecognitionStartTime = 0;
    private Handler mHandler;
    /**
     * Saves without allowing deletion, then reschedules itself only while the flag is still set.
     * turnOffAutoSave clears the flag and removes any pending post, so the loop ends even if a run
     * is already queued.
     */
    private final Runnable mAutoSaveNoteRunnable = new Runnable() {
        @Override
        public void run() {
            saveNote(false);
            if (mIsAutoSaveEnabled) {
                mHandler.postDelayed(mAutoSaveNoteRunnable, AUTO_SAVE_INTERVAL_MS);
            }
        }
    };
    /**
     * Fires when recognition was prepared but not started within PREPARE_SK_TIMEOUT. It stops
     * recognition and shows an error. The null check skips it when the view was never created.
     */
    private final Runnable mUnableToStartRecognitionRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMicrophoneBarController != null) {
                Log.e(LOG_TAG, "mUnableToStartRecognitionRunnable.run()");
                mSpeechKitManager.stopRecognition(true);
                mMicrophoneBarController.showErrorMessage(getText(R.string.error_sk_not_initialized));
            }
        }
    };

    /**
     * The id is stored in the arguments Bundle, which the fragment then rewrites as its own state.
     * Android keeps arguments across recreation, so the current id survives it.
     */
    public static NoteEditorFragment newInstance(final long noteId) {
        NoteEditorFragment f = new NoteEditorFragment();
        Bundle args = new Bundle();
        args.putLong(ARGUMENT_NOTE_ID, noteId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A single main-looper handler serves the auto-save, timeout and start runnables. onPause
        // clears all of them at once with removeCallbacksAndMessages(null).
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        return inflater.inflate(R.layout.fragment_note_editor, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMicrophoneBarController = (MicrophoneBarController) view.findViewById(R.id.microphone_bar);
        mMicrophoneBarController.setMicrophoneBarListener(this);
        mNotificationBarController = new NotificationBarController(findView(R.id.notification_bar), this);
        mNotificationBarController.onRestoreInstanceState(savedInstanceState);
        mEditView = (EditNoteTextView) findView(R.id.edit_view);
        mEditView.setUserActionListener(this);
        mEditView.setStateChangedListener(this);
        long noteId = getArguments().getLong(ARGUMENT_NOTE_ID);
        // Auto-start happens only for a brand new note on first creation. After recreation
        // savedInstanceState is non-null, so dictation does not restart by itself.
        mStartListenAutomatically = savedInstanceState == null && noteId == DEFAULT_NOTE_ID;

        // Created once per view, started in onResume and stopped in onPause.
        mSpeechKitManager = new SpeechKitManager(this);

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long noteId = getArguments().getLong(ARGUMENT_NOTE_ID);
        // Reads the id again from the arguments, which earlier loader results may have updated.
        // parseNoteFromCursor acts only on exactly one row, so any other result leaves the editor
        // and the arguments unchanged.
        getLoaderManager().initLoader(R.id.note_loader, NoteLoader.makeArguments(noteId), this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Stays null for any id not listed below.
        Loader<Cursor> loader = null;
        Context context = getActivity().getApplicationContext();
        switch (id) {
            case R.id.save_note_loader:
                loader = new SaveNoteLoader(context, args);
                break;
            case R.id.note_loader:
                loader = new NoteLoader(context, NoteLoader.getIdFromArguments(args));
                break;
            case R.id.notes_remove_loader:
                long[] ids = DeleteNotesLoader.getIdsFromArguments(args);
                loader = new DeleteNotesLoader(context, ids);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        final int loaderId = loader.getId();
        switch (loaderId) {
            case R.id.save_note_loader: {
                // Passing false refreshes only the stored id and creation date. The editor text is
                // left alone because it may have changed after the save started.
                parseNoteFromCursor(data, false);
                mEditView.getHistory().setChanged(false);
                break;
            }
            case R.id.notes_remove_loader: {
                // After a delete the arguments go back to DEFAULT_NOTE_ID, so a later non-empty
                // save creates a new note.
                resetArguments();
                break;
            }
            case R.id.note_loader: {
                parseNoteFromCursor(data, true);
                break;
            }
        }
        // Each loader is destroyed once it delivers. initLoader with an id that still exists
        // reuses that loader and ignores the new arguments, so without this step the next save or
        // delete would not use fresh data.
        getLoaderManager().destroyLoader(loaderId);
        // Refreshes the menu so the corrector item's enabled state follows the text.
        invalidateOptionsMenu();
    }

    private void parseNoteFromCursor(final Cursor data, final boolean isAfterOpening) {
        // Only a cursor with exactly one row is used; null, empty or multi-row results are
        // ignored.
        if (data != null && data.getCount() == 1 && data.moveToFirst()) {
            Bundle args = getArguments();
            args.putLong(ARGUMENT_NOTE_ID, Notes.getId(data));
            args.putLong(ARGUMENT_NOTE_DATE_CREATED, Notes.getDateCreated(data));
            String content = Notes.getContent(data);
            // Text goes into the editor only when the note is opened, with the cursor placed at
            // the end. For example, content of 12 characters puts the cursor at 12.
            if (content != null && isAfterOpening) {
                mEditView.setText(content);
                mEditView.setCursorPosition(content.length());
            }
        }
    }

    private void resetArguments() {
        Bundle args = getArguments();
        args.putLong(ARGUMENT_NOTE_ID, DEFAULT_NOTE_ID);
        args.remove(ARGUMENT_NOTE_DATE_CREATED);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sound effects preference is read on every resume, so a change takes effect when the
        // user comes back.
        mSpeechKitManager.start(getActivity().getBaseContext(), Preferences.getInstance().isSoundEffectsEnabled());
    }

    @Override
    public void onPause() {
        // Order matters here. Recognition stops first, then every pending handler task is removed,
        // so no auto-save, timeout or start runnable fires after pausing.
        mSpeechKitManager.stop();
        mHandler.removeCallbacksAndMessages(null);
        // The final save allows removal, so a stored note whose text was cleared is deleted rather
        // than saved empty.
        saveNote(true);
        super.onPause();
    }

    private void turnOnAutoSave() {
        mIsAutoSaveEnabled = true;
        // The first auto-save runs one interval after dictation starts, not at once.
        mHandler.postDelayed(mAutoSaveNoteRunnable, AUTO_SAVE_INTERVAL_MS);
    }

    private void turnOffAutoSave() {
        mIsAutoSaveEnabled = false;
        mHandler.removeCallbacks(mAutoSaveNoteRunnable);
    }


    /**
     * Has three outcomes. With allowRemove set, a stored note with empty text is deleted. Any
     * non-empty text is saved. Empty text in any other case does nothing, so an unsaved empty note
     * is never written.
     */
    private void saveNote(final boolean allowRemove) {
        Bundle args = getArguments();
        long id = args.getLong(ARGUMENT_NOTE_ID);
        String content = mEditView.getText().toString();
        LoaderManager loaderManager = getLoaderManager();

        boolean isContentEmpty = TextUtil.isNullOrEmpty(content);
        if (allowRemove && id != DEFAULT_NOTE_ID && isContentEmpty) {
            Bundle loaderArgs = DeleteNotesLoader.makeArguments(new Long[]{id});
            loaderManager.initLoader(R.id.notes_remove_loader, loaderArgs, this);
        } else if (!isContentEmpty) {
            long dateCreated = args.getLong(ARGUMENT_NOTE_DATE_CREATED);
            // The title is the first sentence of the text; when that comes out empty, the new-note
            // string is used instead.
            String title = TextUtil.getFirstSentence(content);
            if (TextUtil.isNullOrEmpty(title)) {
                title = getString(R.string.new_note);
            }
            Uri noteUri = null;
            // For an unsaved note no uri is built and the creation date is now. Otherwise the id
            // is appended to the content uri; for example, id 7 gives CONTENT_URI/7, and the
            // stored creation date is passed along.
            if (id == DEFAULT_NOTE_ID) {
                dateCreated = System.currentTimeMillis();
            } else {
                noteUri = ContentUris.withAppendedId(Notes.CONTENT_URI, id);
            }
            loaderManager.initLoader(R.id.save_note_loader,
                    SaveNoteLoader.makeArguments(noteUri, title, content, dateCreated), this);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the notification bar needs saving here, because the note id and date already live
        // in the arguments.
        mNotificationBarController.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.note_editor_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.corrector);
        // The corrector item is enabled only when the editor exists and holds text. mEditView is
        // null until onViewCreated runs.
        item.setEnabled((mEditView != null) && !TextUtil.isNullOrEmpty(mEditView.getText()));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.corrector:
                startCorrectionMode();
                result = true;
                break;
            case R.id.copy:
                mEditView.copyAll();
                showNotification(R.string.all_text_has_been_copied_to_clipboard);
                result = true;
                break;
            case R.id.share:
                share();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void startCorrectionMode() {
        // Reports the corrector event and then switches the editor into correction state.
        Counter.sharedInstance().reportEvent(getString(R.string.metrica_corrector_started));
        mEditView.setState(EditNoteTextView.STATE_CORRECTION);
        mEditView.requestLayout();
    }

    @Override
    public void onEditTextStateChanged(int newState) {
        // Stops recognition when the editor enters editing or idle while recording is active.
        if ((newState == EditNoteTextView.STATE_EDIT || newState == EditNoteTextView.STATE_IDLE)
                && mSpeechKitManager.isRecordingActivated()) {
            mSpeechKitManager.stopRecognition(false);
        }
    }

    // region MicrophoneBarListener
    @Override
    public void onMicrophoneClicked(final MicrophoneBarController view, @MicrophoneBarController.STATE int currentState) {
        // States 0 and 3 start dictation; states 1 and 2 stop it. onPrepareRecognition sets 1,
        // onStartRecognition sets 2, and stop sets 0 or 3, so a tap during prepare or recording
        // stops it and any other tap starts it.
        switch (currentState) {
            case 0:
            case 3:
                mSpeechKitManager.startRecognition(false);
                break;
            case 1:
            case 2:
                mSpeechKitManager.stopRecognition(true);
                break;
        }
    }

    @Override
    public void onPrepareRecognition(final boolean isInCorrectionMode) {
        if (mMicrophoneBarController != null) {
            hideActionBar();
            TextUtil.hideSoftwareKeyboard(mEditView);
            mEditView.finishActionMode();
            mEditView.setKeepScreenOn(true);
            mMicrophoneBarController.setState(1);
            Log.e(LOG_TAG, "onPrepareRecognition()");
            // Removes the timeout before posting it again, so repeated prepares leave only one
            // pending check.
            mHandler.removeCallbacks(mUnableToStartRecognitionRunnable);
            mHandler.postDelayed(mUnableToStartRecognitionRunnable, PREPARE_SK_TIMEOUT);
        }
    }

    @Override
    public void onStartRecognition(final boolean isInCorrectionMode) {
        Log.e(LOG_TAG, "onStartRecognition()");
        mHandler.removeCallbacks(mUnableToStartRecognitionRunnable);
        if (mMicrophoneBarController != null) {
            mMicrophoneBarController.setState(2);
            // Correction mode leaves the editor state and auto-save alone. Only plain dictation
            // switches to STATE_DICTATION and starts the save loop.
            if (!isInCorrectionMode) {
                mEditView.setState(EditNoteTextView.STATE_DICTATION);
                mEditView.requestLayout();
                turnOnAutoSave();
            }
            // Recorded in both modes, so correction sessions are timed too.
            mRecognitionStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onStopRecognition(final boolean shouldChangeState, final boolean wasRecordingActive) {
        Log.e(LOG_TAG, "onStopRecognition()");
        mHandler.removeCallbacks(mUnableToStartRecognitionRunnable);
        if (mMicrophoneBarController != null) {
            mEditView.setKeepScreenOn(false);
            // Uses 3 when recording had been active and 0 when not; either state lets the next tap
            // start recognition again.
            mMicrophoneBarController.setState(wasRecordingActive ? 3 : 0);
            if (shouldChangeState) {
                mEditView.setState(EditNoteTextView.STATE_IDLE);
            }
            mEditView.requestLayout();
            // Runs on every stop in either mode. When auto-save was never on, this only clears an
            // already false flag.
            turnOffAutoSave();
            showActionBar();
            // Together with onError, reports the session at most once, because the report resets
            // the start time to 0.
            reportDictationDuration();
        }
    }

    // endregion

    // region Notification helpers
    private void showNotification(final int messageId) {
        // Uses the empty string resource as the action text and passes its id as the action id.
        showNotification(messageId, R.string.empty);
    }

    private void showNotification(final int messageId, final int actionId) {
        mNotificationBarController.show(getText(messageId), getText(actionId), actionId);
    }

    // endregion

    // region NotificationBarController.NotificationBarListener
    @Override
    public void onShowBar() {}

    @Override
    public void onAction(final int action) {}

    @Override
    public void onHideBar() {
    }
    // endregion

    // region SpeechKitCallbacks

    @Override
    public void onSpeechKitInitialized() {
        // Skipped when the fragment is detached or has no view.
        if (mMicrophoneBarController != null && isAttached()) {
            Log.e(LOG_TAG, "onSpeechKitInitialized");
            mMicrophoneBarController.setState(0);
        }
    }

    @Override
    public void onVinsClientInitialized() {
        if (isAttached()) {
            Runnable runnable;
            int delay = 0;
            // A pending auto-start runs with no delay. Otherwise the spotter starts after the
            // platform's medium animation time. Both runnables recheck readiness when they run,
            // because the manager's state may change during the delay.
            if (mStartListenAutomatically) {
                runnable = new StartListenRunnable();
                mStartListenAutomatically = false;
            } else {
                runnable = new StartSpotterRunnable();
                delay = getResources().getInteger(android.R.integer.config_mediumAnimTime);
            }
            mHandler.postDelayed(runnable, delay);
        }
    }

    @Override
    public boolean canStartRecognition() {
        // Recognition may start only while the fragment is resumed.
        return isResumed();
    }

    @Override
    public DictationVinsModule onCreateDictationVinsModule(final boolean isCorrectionMode) {
        // Both modules receive this fragment and the editor view; correction mode picks
        // CorrectionVinsModule.
        return isCorrectionMode ? new CorrectionVinsModule(getActivity(), this, mEditView)
                : new DictationVinsModule(getActivity(), this, mEditView);
    }

    @Override
    public void onError(final ru.yandex.speechkit.Error error, final int errorMessageResId) {
        Log.e(LOG_TAG, "onError()");
        // Cancels the timeout first so it cannot show a second error after this one.
        mHandler.removeCallbacks(mUnableToStartRecognitionRunnable);
        if (isAttached()) {
            if (mMicrophoneBarController != null) {
                mMicrophoneBarController.setState(0);
                Log.e(LOG_TAG, "mMicrophoneBarController.showErrorMessage("
                        + getText(errorMessageResId) + ")");
                mMicrophoneBarController.showErrorMessage(getText(errorMessageResId));
            }
            if (mEditView != null) {
                mEditView.setKeepScreenOn(false);
                // Brings the editor back to idle, as a normal stop with a state change does.
                mEditView.setState(EditNoteTextView.STATE_IDLE);
                mEditView.requestLayout();
            }
            reportDictationDuration();
        }
    }

    private void reportDictationDuration() {
        // Sends nothing when no session was timed. Otherwise it reports the elapsed milliseconds
        // formatted by TextUtil, then zeroes the start time.
        if (mRecognitionStartTime != 0) {
            Map<String, Object> args = new HashMap<>();
            args.put(getString(R.string.metrica_duration),
                    TextUtil.formatTime(System.currentTimeMillis() - mRecognitionStartTime));
            Counter.sharedInstance().reportEvent(getString(R.string.metrica_dictation_duration), args);
            mRecognitionStartTime = 0;
        }
    }

    @Override
    public void onUpdatePower(final float power) {
        if (mMicrophoneBarController != null && isAttached()) {
            mMicrophoneBarController.setVolume(power);
        }
    }

    @Override
    public void onBeginCorrection(final int start, final int end) {
        // Starts recognition in correction mode; start and end are not used here.
        mSpeechKitManager.startRecognition(true);
    }

    @Override
    public void onEndCorrection() {
    }

    @Override
    public void onTextWasModifiedManually(final CharSequence task, final CharSequence correct) {
        Counter.sharedInstance().reportEvent(getString(R.string.metrica_note_was_changed_manually));
        // Refreshes the menu because a manual edit can empty the text or fill it again.
        invalidateOptionsMenu();
    }

    @Override
    public void onClipboardTextChanged(final String text) {

    }

    private class StartListenRunnable implements Runnable {
        @Override
        public void run() {
            // Starts recognition only if both SpeechKit and the client are still ready when the
            // delayed post runs.
            if (mSpeechKitManager.isSpeechKitInitialized() && mSpeechKitManager.isVinsClientReady()) {
                startListen();
            }
        }
    }

    private class StartSpotterRunnable implements Runnable {
        @Override
        public void run() {
            // Same readiness check as StartListenRunnable, but it starts the spotter instead of
            // recognition.
            if (mSpeechKitManager.isSpeechKitInitialized() && mSpeechKitManager.isVinsClientReady()) {
                mSpeechKitManager.startSpotter();
            }
        }
    }
    // endregion

    private void startListen() {
        mSpeechKitManager.startRecognition(false);
    }

    @Override
    public void stopListen() {
        mSpeechKitManager.stopRecognition(true);
    }

    @Override
    public void onShowMessage(final CharSequence message, final int level) {
        if (mMicrophoneBarController != null) {
            // Level 1 shows an error message; every other level shows a plain message.
            switch (level) {
                case 1:
                    mMicrophoneBarController.showErrorMessage(message);
                    break;
                default:
                    mMicrophoneBarController.showMessage(message);
                    break;
            }
        }
    }

    @Override
    public void onStartPlaying() {
        if (mMicrophoneBarController != null) {
            mMicrophoneBarController.onStartPlaying();
        }
    }

    @Override
    public void onStopPlaying() {
        if (mMicrophoneBarController != null) {
            mMicrophoneBarController.onStopPlaying();
        }
    }

    private void share() {
        if (mEditView != null) {
            // The menu share sends only the selected text with an empty app id. That id matches
            // none of the named ids, so the generic ShareUtil.share branch is taken.
            String text = mEditView.getSelectedText();
            share("", text);
        }
    }

    @Override
    public void share(final String appId, final String text) {
        Context context = getActivity();
        // Does nothing once the fragment is detached and getActivity returns null. Ids are matched
        // without regard to case, and unknown ids fall through to the generic share.
        if (context != null) {
            if ("app_sms".equalsIgnoreCase(appId)) {
                ShareUtil.shareSms(context, text);
            } else if ("app_ya_disk".equalsIgnoreCase(appId)) {
                ShareUtil.shareViaYandexDisk(context, text);
            } else if ("app_mail".equalsIgnoreCase(appId)) {
                ShareUtil.shareEmail(context, "", getString(R.string.yandex_dictation), text);
            } else if ("app_twitter".equalsIgnoreCase(appId)) {
                ShareUtil.shareViaTwitter(context, text);
            } else if ("app_google".equalsIgnoreCase(appId)) {
                ShareUtil.shareViaGooglePlus(context, text);
            } else if ("app_vkontakte".equalsIgnoreCase(appId)) {
                ShareUtil.shareViaVK(context, text);
            } else if ("app_odnoklassniki".equalsIgnoreCase(appId)) {
                ShareUtil.shareViaOdnoklassniki(context, text);
            } else {
                ShareUtil.share(context, text);
            }
        }
    }

    @Override
    public void onUndoDone() {
        // Undo and redo change the text, so the corrector item's state is recomputed.
        invalidateOptionsMenu();
    }

    @Override
    public void onRedoDone() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onBackPressed() {
        boolean isHandled = false;
        // Back is consumed only while recording is active, which stops it. Otherwise it returns
        // false so the back press is handled as usual.
        if (mSpeechKitManager.isRecordingActivated()) {
            stopListen();
            isHandled = true;
        }
        return isHandled;
    }
}
