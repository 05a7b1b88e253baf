/*
 * Wraps a scrollable main edit text, a correction panel and a floating hint label in one
 * RelativeLayout, and drives them through four states: dictation, edit, correction and idle. Each
 * state change runs onBeforeStateChanged first, which tears down the correction panel when leaving
 * correction and attaches the text watcher only when entering edit; the soft keyboard is then
 * shown or hidden. In edit state, text changes are debounced into History items and reported to
 * the user-action listener. Entering correction picks a range of words around the cursor and,
 * after a delay, scrolls to it, highlights it and places the correction panel above or below it.
 * Hints highlight ranges with background spans and sit either centred on the display or above a
 * selection, kept within the screen width. The constructors cast the context to Activity, so the
 * view must be created with an Activity context.
 */
package ru.yandex.dictation.view.editnote;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.IntDef;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.dictation.R;
import ru.yandex.dictation.util.ResourceUtil;
import ru.yandex.dictation.util.TextUtil;
import ru.yandex.dictation.view.editnote.history.History;
import ru.yandex.dictation.view.editnote.history.HistoryCallbacks;
import ru.yandex.dictation.view.editnote.history.HistoryItem;
import ru.yandex.dictation.view.editnote.history.impl.TextChangedHistoryItem;

/**
 * Registers itself as the main edit text's touch listener, gesture listener, text watcher and
 * edit-text listener, so most callbacks below run on this instance; the text watcher and edit-text
 * listener are attached only while the state is STATE_EDIT.
 */
public class EditNoteTextView
        extends RelativeLayout
        implements TextWatcher,
                   View.OnTouchListener,
                   YandexEditText.YandexEditTextListener,
                   HistoryCallbacks,
                   GestureDetector.OnGestureListener,
                   DictationView {
    private static final String LOG_TAG = "EditNoteTextView";

    /**
     * Number of word-scan passes getCorrectionTextPositions makes in each direction from the
     * cursor; a pass that starts inside the cursor's own word uses up one of them.
     */
    private static final int CORRECTION_WORDS_COUNT = 3;
    /**
     * Fallback for the correctionViewHeight attribute, used as raw pixels because
     * getDimensionPixelSize returns its default value unconverted.
     */
    private static final int CORRECTION_VIEW_DEFAULT_HEIGHT = 110;
    private static final int DEFAULT_PRIMARY_COLOR = Color.parseColor("#dd000000");
    private static final int DEFAULT_SECONDARY_COLOR = Color.parseColor("#e5e5e5");
    private static final int DEFAULT_PARTIAL_TEXT_COLOR = Color.parseColor("#7f7f7f");
    private static final int DEFAULT_HINT_COLOR = 0;
    private static final int DEFAULT_HINT_BOTTOM_MARGIN = 40;
    /**
     * Scale applied to the measured hint text bounds in setupHintWidthAndHeight before padding is
     * added.
     */
    private static final double HINT_SIZE_RATIO = 1.5;
    private static final char CHAR_LINE_END = '\n';
    private static final char CHAR_SPACE = ' ';
    /**
     * Characters that end a word for the correction range scan, filled once in the static block at
     * the end of the class.
     */
    private static final List<Character> UNTRACKED_SYMBOLS = new ArrayList<Character>();

    /**
     * Range-count threshold in showHint: exactly one range gets a selection-anchored hint, more
     * than one gets the centred hint.
     */
    private static final int HINT_MIN_POS_LENGTH = 1;

    /**
     * Character codes compared directly against text characters; WEB_DOT and WEB_SPACE are added
     * to UNTRACKED_SYMBOLS, and WEB_SPACE is also skipped at the start of hint highlights.
     */
    private static final int WEB_DOT = 32;
    private static final int WEB_LINE_END = 46;
    private static final int WEB_SPACE = 160;

    /**
     * Wait between entering correction state and acting on the range; the state may change again
     * during it.
     */
    private static final long SCROLL_DELAY = 800;

    /**
     * Debounce for manual edits: each text change restarts this timer, so one burst of typing
     * becomes a single history item.
     */
    private static final long MANUAL_EDIT_HISTORY_DELAY = 800;

    private static final long SCROLL_TO_TEXT_DELAY = 100;

    /**
     * Notified only when the state changes through setState(state, true), that is from taps, long
     * presses, keyboard hiding or an empty correction range; the public setState does not notify.
     */
    public interface OnStateChangeListener {
        void onEditTextStateChanged(@STATE int state);
    }

    /**
     * Callbacks raised by this view: a manual edit when a history item is made, correction begin
     * after the correction delay, correction end when leaving correction, and clipboard text on
     * copy or cut.
     */
    public interface OnUserActionListener {
        void onTextWasModifiedManually(CharSequence previousText, CharSequence afterText);
        void onBeginCorrection(int from, int to);
        void onEndCorrection();
        void onClipboardTextChanged(String text);
    }

    /**
     * Values for mState; setState shows what each one switches on.
     */
    public static final int STATE_DICTATION = 0;
    public static final int STATE_EDIT = 1;
    public static final int STATE_CORRECTION = 2;
    public static final int STATE_IDLE = 3;

    @IntDef({STATE_DICTATION, STATE_EDIT, STATE_CORRECTION, STATE_IDLE})
    public @interface STATE {}

    /**
     * Starts as STATE_IDLE, so setState(STATE_IDLE) on a fresh view does nothing, and no text
     * watcher is attached until the first move to STATE_EDIT.
     */
    private
    @STATE
    int mState = STATE_IDLE;

    private int mPrimaryTextColor;
    private int mSecondaryTextColor;
    private int mPartialResultTextColor;
    private int mSelectionColor;

    private ScrollViewWrapper mScrollView;

    private View mCorrectionView;
    private EditText mCorrectionTextView;
    private int mCorrectionViewHeight = CORRECTION_VIEW_DEFAULT_HEIGHT;

    private YandexEditText mMainEditText;

    private TextView mHintTextView;
    private int mHintWidth;
    private int mHintHeight;
    private int mHintBottomMargin;

    private OnStateChangeListener mStateListener;

    /**
     * Last result of getLinesVisible, refreshed on each global layout once the edit text has a
     * layout, and fed back into TextUtil.getLinesVisible on the next call.
     */
    private int[] mLastChangedStrPos = new int[]{0};
    /**
     * Last non-empty correction range as {start, end}, returned by getCorrectionPos; it stays {0,
     * 0} until a correction with a range happens.
     */
    private int[] mLastCorrectorPositions = new int[]{0, 0};

    private OnUserActionListener mUserListener;

    /**
     * Set by copy, cut or paste so the next text change is recorded in history with no delay;
     * cleared in afterTextChanged, so it lasts until the next text change finishes.
     */
    private boolean mHandleTextChangesImmediately = false;

    /**
     * Snapshot of the text and cursor taken at the first change of a burst; mIsPreviousTextTaken
     * stops later changes in the burst from overwriting it until the history task resets all
     * three.
     */
    private boolean mIsPreviousTextTaken = false;
    private CharSequence mPreviousText = "";

    private int mPreviousCursorPosition = 0;

    /**
     * Scratch rectangles: mTextViewRect carries the hint's left edge from setupHintLeftX to
     * setupHintPosition, and mHintRect holds the hint text bounds measured in showHint.
     */
    final Rect mTextViewRect = new Rect();
    final Rect mHintRect = new Rect();

    private GestureDetector mDetector;
    private History mHistory;
    /**
     * Pending debounced history task; onTextChanged cancels it before posting a new one.
     */
    private Runnable mMakeManualEditHistoryItemRunnable;

    private Display mDisplay;

    public EditNoteTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editNoteStyle);
    }

    public EditNoteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttrs(attrs, defStyle);
        inflate();
        mHistory = new History();
        mDetector = new GestureDetector(getContext(), this);
        // Cached for the screen size and metrics used by hint and scroll positioning; the cast
        // fails unless the context is an Activity.
        mDisplay = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
    }

    public void setStateChangedListener(OnStateChangeListener listener) {
        mStateListener = listener;
    }

    /**
     * This listener will notify to external side about actions which are
     * occurred in edit note area.
     *
     * @param listener the listener to set
     */
    public void setUserActionListener(OnUserActionListener listener) {
        mUserListener = listener;
    }

    /**
     * Inflates the layout into this view and wires up the main edit text; the correction panel and
     * the hint both start GONE.
     */
    private void inflate() {
        inflate(getContext(), R.layout.layout_edit_note, this);
        mScrollView = ((ScrollViewWrapper) findViewById(R.id.scroll_container));
        mMainEditText = (YandexEditText) findViewById(R.id.yandex_edit_text);
        mMainEditText.setMovementMethod(new ScrollingMovementMethod());
        mMainEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mMainEditText.setTextIsSelectable(true);
        mMainEditText.setOnTouchListener(this);
        mMainEditText.clearFocus();
        // Refreshes mLastChangedStrPos after each layout pass; getLayout is null before the first
        // layout, hence the check.
        mMainEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Layout layout = mMainEditText.getLayout();
                if (layout != null) {
                    mLastChangedStrPos = getLinesVisible();
                }
            }
        });

        mCorrectionView = findViewById(R.id.correction_view);
        mCorrectionView.setVisibility(View.GONE);
        mCorrectionTextView = (EditText) findViewById(R.id.correction_text);

        mHintTextView = (TextView) findViewById(R.id.hint_text_view);
        mHintTextView.setVisibility(View.GONE);
    }

    /**
     * A missing selection color falls back to 0, which is fully transparent.
     */
    private void readAttrs(AttributeSet attrs, int defStyle) {
        TypedArray a =
                getContext().obtainStyledAttributes(attrs, R.styleable.EditNoteStyle, defStyle, 0);
        if (a != null) {
            try {
                mCorrectionViewHeight = a.getDimensionPixelSize(R.styleable.EditNoteStyle_correctionViewHeight, CORRECTION_VIEW_DEFAULT_HEIGHT);
                mPrimaryTextColor = a.getColor(R.styleable.EditNoteStyle_primaryTextColor, DEFAULT_PRIMARY_COLOR);
                mSecondaryTextColor = a.getColor(R.styleable.EditNoteStyle_secondaryTextColor, DEFAULT_SECONDARY_COLOR);
                mPartialResultTextColor = a.getColor(R.styleable.EditNoteStyle_partialResultTextColor, DEFAULT_PARTIAL_TEXT_COLOR);
                mSelectionColor = a.getColor(R.styleable.EditNoteStyle_selectionColor, DEFAULT_HINT_COLOR);
                mHintBottomMargin = a.getDimensionPixelSize(R.styleable.EditNoteStyle_hintBottomMargin, DEFAULT_HINT_BOTTOM_MARGIN);
            } finally {
                a.recycle();
            }
        }
    }

    public void finishActionMode() {
        // start and finish action mode to stop any selection highlighting
        mMainEditText.startActionMode(new AutoFinishActionModeCallback());
    }

    @Override
    public int[] getLinesVisible() {
        return TextUtil.getLinesVisible(mMainEditText, mLastChangedStrPos);
    }

    @Override
    public void setText(CharSequence cs) {
        Log.d(LOG_TAG, "setText(" + cs + ")");
        mMainEditText.setText(cs);
    }

    @Override
    public CharSequence getText() {
        return mMainEditText.getText();
    }

    /**
     * Both ends are clamped to 0..length, so (-5, 99) on a 10-char text gives all 10 chars; the
     * clamped from must not be greater than the clamped to, because substring rejects a reversed
     * range.
     */
    public String getText(int from, int to) {
        String text = getText().toString();
        int length = text.length();
        return text.substring(getSafePosition(from, length), getSafePosition(to, length));
    }

    @Override
    public boolean hasText() {
        return !TextUtil.isNullOrEmpty(getText());
    }

    /**
     * Clamps like setSelection, so 50 on a 10-char text puts the cursor at 10.
     */
    @Override
    public void setCursorPosition(int cursorPosition) {
        int textLength = getText().length();
        int safePosition = getSafePosition(cursorPosition, textLength);

        Log.d(LOG_TAG, "setCursorPosition(): " + safePosition);

        mMainEditText.setSelection(safePosition);
    }

    /**
     * Clamps a text offset into 0..length: -3 becomes 0, and 15 with a length of 10 becomes 10.
     */
    private static int getSafePosition(int position, int length) {
        if (position < 0) {
            position = 0;
        } else if (position > length) {
            position = length;
        }
        return position;
    }

    /**
     * Takes the smaller selection end, so a reversed selection still yields its left edge; the max
     * with 0 turns the -1 reported when there is no selection into 0.
     */
    @Override
    public int getCursorPosition() {
        int selStart = mMainEditText.getSelectionStart();
        int selEnd = mMainEditText.getSelectionEnd();
        return Math.max(0, Math.min(selStart, selEnd));
    }

    @Override
    public void setCursorVisible(boolean visible) {
        Log.d(LOG_TAG, "setCursorVisible(" + visible + ")");

        mMainEditText.setCursorVisible(visible);
    }

    @Override
    public void setWaitingCursorVisible(boolean visible, int position) {
        if (visible) {
            WaitingCursorSpan.showAt(mMainEditText, position);
        } else {
            WaitingCursorSpan.hide(mMainEditText.getText());
        }
    }

    @Override
    public int getPartialResultTextColor() {
        return mPartialResultTextColor;
    }

    @Override
    public void scrollToText(int position) {
        scrollToText(position, position);
    }

    /**
     * Copies the whole text to the clipboard through copy(int[]) and returns it.
     */
    public String copyAll() {
        int[] pos = new int[]{0, getText().length()};
        return copy(pos);
    }

    /**
     * Only the first range of pos is copied; null or empty input returns an empty string and
     * leaves the clipboard alone.
     */
    public String copy(int[][] pos) {
        String text = "";
        if (pos != null) {
            if (pos.length > 0) {
                int[] positions = pos[0];
                text = copy(positions);
            }
        }
        return text;
    }

    /**
     * Copies nothing unless pos has exactly two entries; the range is clamped by getText(int,
     * int), and an empty result is returned without touching the clipboard.
     */
    public String copy(int[] pos) {
        String text = "";
        if (pos != null && pos.length == 2) {
            text = getText(pos[0], pos[1]);
            if (!TextUtil.isNullOrEmpty(text)) {
                TextUtil.putTextToClipboard(getContext(), text);
            }
        }
        return text;
    }

    public String getSelectedText() {
        return String.valueOf(TextUtil.getSelectionText(mMainEditText));
    }

    @Override
    public void setSelection(int start, int end) {
        Log.d(LOG_TAG, "setSelection(" + start + ", " + end + ")");

        int length = getText().length();
        int selStart = getSafePosition(start, length);
        int selEnd = getSafePosition(end, length);

        mMainEditText.setSelection(selStart, selEnd);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
    }

    /**
     * Scrolls only when needed. If the first selected line's top is above the visible area, that
     * top is scrolled to the top; otherwise, if the last selected line's bottom is below it, the
     * view scrolls up by just enough plus the edit text's vertical padding. A selection already in
     * view causes no scroll.
     */
    public void scrollToText(int startSelection, int endSelection) {
        int firstSelectionPosition = getFirstSelectedLinePosition(startSelection);
        int endSelectionPosition = getEndSelectedLinePosition(endSelection);
        // How far the edit text's top has moved above the top of the content area, in pixels.
        int scrolledContent = getScrollOffset();
        if (firstSelectionPosition < scrolledContent) {
            mScrollView.scrollTo(0, firstSelectionPosition);
        } else if (endSelectionPosition > getEditTextSize() + scrolledContent) {
            int bottomOffset = mMainEditText.getPaddingBottom();
            mScrollView.scrollTo(0, endSelectionPosition - getEditTextSize() + mMainEditText.getPaddingTop()
                    + bottomOffset);
        }
    }

    /**
     * When the middle of the selection lies above the middle of the visible area, the panel goes
     * below the last selected line; otherwise it goes above the first one, offset by the panel
     * height. With a visible height of 1000, no scroll and a selection from 100 to 200, 500 > 150,
     * so the result is 200 plus the top padding.
     */
    public int getSelectionPositionY(int startSelection, int endSelection) {
        int firstSelectionPosition = getFirstSelectedLinePosition(startSelection);
        int endSelectionPosition = getEndSelectedLinePosition(endSelection);
        int selectionHeight = endSelectionPosition - firstSelectionPosition;
        int editTextSize = getEditTextSize();
        int scrolledContent = getScrollOffset();
        int positionY;
        if (editTextSize / 2 + scrolledContent > selectionHeight / 2 + firstSelectionPosition) {
            positionY = endSelectionPosition + mMainEditText.getPaddingTop();
        } else {
            positionY = firstSelectionPosition - mCorrectionViewHeight + mMainEditText.getPaddingTop();
        }
        return positionY;
    }

    /**
     * Visible height used for scrolling: the display height minus the top of the window's content
     * view.
     */
    private int getEditTextSize() {
        Point size = new Point();
        mDisplay.getSize(size);
        return size.y - getActionBarHeight();
    }

    /**
     * Positive once the edit text has scrolled up past the content top: with the content top at 80
     * and the edit text at screen y -320, the offset is 400.
     */
    public int getScrollOffset() {
        int statusBarHeight = getActionBarHeight();
        int[] editTextLocation = new int[]{0, 0};
        mMainEditText.getLocationOnScreen(editTextLocation);
        return statusBarHeight - editTextLocation[1];
    }

    /**
     * Both line helpers need the edit text to have a layout; they return the top of the line
     * holding the start offset and the bottom of the line holding the end offset, in edit-text
     * coordinates.
     */
    private int getFirstSelectedLinePosition(int starSelection) {
        Layout layout = mMainEditText.getLayout();
        return layout.getLineTop(layout.getLineForOffset(starSelection));
    }

    private int getEndSelectedLinePosition(int endSelection) {
        Layout layout = mMainEditText.getLayout();
        return layout.getLineBottom(layout.getLineForOffset(endSelection));
    }

    /**
     * Returns the top of the window's android.R.id.content view, used as the screen y where
     * content begins.
     */
    private int getActionBarHeight() {
        return ((Activity) getContext()).getWindow().findViewById(android.R.id.content).getTop();
    }

    /**
     * Picks a layout by the number of ranges. None moves the cursor and centres the hint; several
     * highlight every range and centre the hint; one non-empty range is highlighted with the hint
     * above it. One empty range only moves the cursor, and only when its start is above 0; the
     * hint's visibility is left as it was.
     */
    @Override
    public void showHint(String hint, int[][] pos, int cursorPos, int colorAttr) {
        Log.d(LOG_TAG, "showHint(" + hint + ")");

        mHintTextView.setText(hint);
        // mHintRect must be filled before any branch runs, because setupHintWidthAndHeight sizes
        // the label from it.
        mHintTextView.getPaint().getTextBounds(mHintTextView.getText().toString(), 0, hint.length(), mHintRect);
        if (pos == null || pos.length == 0) {
            setCursorPosition(cursorPos);
            setupDefaultHintPosition();
        } else if (pos.length > HINT_MIN_POS_LENGTH) {
            for (int[] p : pos) {
                setupColorSelectionForHint(p[0], p[1], colorAttr);
                setupDefaultHintPosition();
            }
        } else if (pos.length == HINT_MIN_POS_LENGTH) {
            int startSelection = pos[0][0];
            int endSelection = pos[0][1];
            if (startSelection != endSelection) {
                setupColorSelectionForHint(startSelection, endSelection, colorAttr);
                setupHintPosition(startSelection, endSelection);
            } else if (startSelection > 0) {
                setCursorPosition(cursorPos);
            }
        }
        invalidate();
    }

    /**
     * Highlights one hint range with the color resolved from colorAttr, skipping one leading space
     * or WEB_SPACE character; a range that becomes empty after the skip gets no span.
     */
    private void setupColorSelectionForHint(int start, int end, int colorAttr) {
        CharSequence text = getText();
        // skip leading space else highlight will have space which looks uncomfortable
        if (start < text.length() && (text.charAt(start) == CHAR_SPACE || text.charAt(start) == WEB_SPACE)) {
            start++;
        }
        if (start != end) {
            TextUtil.setBackgroundSpan(mMainEditText.getText(),
                                       ResourceUtil.getColorFromAttributes(getContext(), colorAttr, DEFAULT_HINT_COLOR),
                                       start,
                                       end);
        }
    }

    /**
     * setupHintLeftX must run before the params are built because it sets mTextViewRect.left; the
     * top is the top of the line holding endSelection, minus mHintBottomMargin.
     */
    private void setupHintPosition(int startSelection, int endSelection) {
        setupHintWidthAndHeight();
        setupHintLeftX(startSelection, endSelection);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mHintWidth, mHintHeight);
        lp.leftMargin = mTextViewRect.left;
        lp.topMargin = getFirstSelectedLinePosition(endSelection) - mHintBottomMargin;
        if (lp.topMargin <= 0) {
            // put hint below text
            lp.topMargin = mHintHeight;
        }
        mHintTextView.setLayoutParams(lp);
        mHintTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Label size is the measured text scaled by HINT_SIZE_RATIO, plus padding: text 100 px wide
     * with 10 px padding on each side gives 20 + 150 = 170 px.
     */
    private void setupHintWidthAndHeight() {
        mHintWidth = (int) (mHintTextView.getPaddingLeft() + mHintTextView.getPaddingRight() + mHintRect.width()
                * HINT_SIZE_RATIO);
        mHintHeight = (int) (mHintRect.height() * HINT_SIZE_RATIO + mHintTextView.getPaddingTop()
                + mHintTextView.getPaddingBottom());
    }

    /**
     * Centres the hint on the character in the middle of the selection while keeping it on screen;
     * mTextViewRect is first filled with that line's bounds, then its left is set. With a 1080 px
     * screen and a 200 px hint, a middle at 50 gives 0, a middle at 1000 gives 880 because only 80
     * px remain on the right, and a middle at 500 gives the line's left plus 400.
     */
    private void setupHintLeftX(int startSelection, int endSelection) {
        int middle = startSelection + (endSelection - startSelection) / 2;
        Layout mainTextLayout = mMainEditText.getLayout();
        double middleXCoordinatesOfSelectedText = mainTextLayout.getPrimaryHorizontal(middle);
        int currentLineMiddleOffset = mainTextLayout.getLineForOffset(middle);
        mainTextLayout.getLineBounds(currentLineMiddleOffset, mTextViewRect);
        int[] textViewLocation = new int[]{0, 0};
        mMainEditText.getLocationOnScreen(textViewLocation);
        double middleOfSelection =
                textViewLocation[0] + middleXCoordinatesOfSelectedText + mMainEditText.getCompoundPaddingLeft();
        DisplayMetrics displayMetrics = getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        if (middleOfSelection < mHintWidth / 2) {
            mTextViewRect.left = 0;
        } else if (width - middleOfSelection < mHintWidth / 2) {
            mTextViewRect.left = width - mHintWidth;
        } else {
            mTextViewRect.left += middleOfSelection;
            mTextViewRect.left -= mHintWidth / 2;
        }
    }

    /**
     * Centres the hint on the display: a 170 px hint on a 1080 px wide screen gets a left margin
     * of 455.
     */
    private void setupDefaultHintPosition() {
        setupHintWidthAndHeight();
        DisplayMetrics displayMetrics = getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mHintWidth, mHintHeight);
        lp.leftMargin = (width - mHintWidth) / 2;
        lp.topMargin = (height - mHintHeight) / 2;
        mHintTextView.setLayoutParams(lp);
        mHintTextView.setVisibility(View.VISIBLE);
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mDisplay.getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Makes the hint INVISIBLE rather than GONE and removes background spans from the main text
     * through TextUtil, which takes the hint highlights away with them.
     */
    @Override
    public void hideHint() {
        Log.d(LOG_TAG, "hideHint()");

        mHintTextView.setVisibility(View.INVISIBLE);
        TextUtil.removeBackgroundSpan(mMainEditText.getText());
        invalidate();
    }

    /**
     * This public form does not notify mStateListener.
     */
    public void setState(@STATE int state) {
        setState(state, false);
    }

    /**
     * Does nothing when the state is unchanged, so entering STATE_EDIT adds the listeners only
     * once. onBeforeStateChanged runs while mState still holds the old value, and mStateListener
     * must be set whenever notify is true.
     */
    private void setState(@STATE int state, boolean notify) {
        if (state != mState) {
            onBeforeStateChanged(mState, state);
            mState = state;
            if (notify) {
                mStateListener.onEditTextStateChanged(state);
            }
            // Only STATE_EDIT shows the soft keyboard; STATE_CORRECTION also starts the correction
            // flow.
            switch (mState) {
                case STATE_DICTATION:
                    TextUtil.hideSoftwareKeyboard(mMainEditText);
                    break;
                case STATE_EDIT:
                    TextUtil.showSoftwareKeyboard(mMainEditText);
                    break;
                case STATE_CORRECTION:
                    TextUtil.hideSoftwareKeyboard(mMainEditText);
                    showCorrectionWindow();
                    break;
                case STATE_IDLE:
                    TextUtil.hideSoftwareKeyboard(mMainEditText);
                    break;
            }
        }
    }

    /**
     * Operations which will done before edit note state changes.
     *
     * @param curState Old state which will change to the new one.
     * @param newState New state which has been selected.
     */
    private void onBeforeStateChanged(@STATE int curState, @STATE int newState) {
        // Leaving correction hides the panel, restores the text colors and fires onEndCorrection
        // before the new state takes effect.
        switch (curState) {
            case STATE_EDIT:
                break;
            case STATE_DICTATION:
                break;
            case STATE_IDLE:
                break;
            case STATE_CORRECTION:
                hideCorrectionView();
                break;
        }
        // Text watching is on only in STATE_EDIT, so text set while dictating, correcting or idle
        // produces no history items.
        switch (newState) {
            case STATE_EDIT:
                updateTextListeners(true);
                break;
            case STATE_DICTATION:
            case STATE_CORRECTION:
            case STATE_IDLE:
                updateTextListeners(false);
                break;
        }
    }

    /**
     * Removing takes this view off as a text watcher and clears the edit text's listener slot by
     * passing null.
     */
    private void updateTextListeners(boolean shouldSetListeners) {
        if (shouldSetListeners) {
            mMainEditText.addTextChangedListener(this);
            mMainEditText.setYandexEditTextListener(this);
        } else {
            mMainEditText.removeTextChangedListener(this);
            mMainEditText.setYandexEditTextListener(null);
        }
    }

    /**
     * Returns current edit state, {@link ru.yandex.dictation.view.editnote.EditNoteTextView.STATE}.
     *
     * @return current state edit <code>int</code>.
     */
    @STATE
    public int getState() {
        return mState;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.yandex_edit_text:
                mDetector.onTouchEvent(event);
                break;
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return false;
    }

    /**
     * A long press and a single tap both go through switchStateOnTap; the other gesture callbacks
     * do nothing and return false.
     */
    @Override
    public void onLongPress(MotionEvent motionEvent) {
        switchStateOnTap();
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        switchStateOnTap();
        return false;
    }

    /**
     * Only dictation and idle move to STATE_EDIT, with notification; taps in edit or correction
     * change nothing.
     */
    private void switchStateOnTap() {
        switch (mState) {
            case STATE_DICTATION:
            case STATE_IDLE:
                setState(STATE_EDIT, true);
                break;
        }
    }

    /**
     * Hiding the keyboard ends in STATE_IDLE with notification; if the state is already idle,
     * setState does nothing.
     */
    @Override
    public void onKeyboardHide() {
        setState(STATE_IDLE, true);
    }

    /**
     * A non-empty range is stored for getCorrectionPos and acted on after SCROLL_DELAY (800 ms), if
     * the state is still STATE_CORRECTION then.
     * mUserListener must be set by then. An empty range switches straight to STATE_IDLE with
     * notification, which runs the STATE_CORRECTION cleanup in onBeforeStateChanged, including
     * onEndCorrection.
     */
    private void showCorrectionWindow() {
        // The range is taken from the cursor at the moment correction starts; the delayed task
        // uses these final copies even if the cursor moves in the meantime.
        final int[] pos = getCorrectionTextPositions();
        final int start = pos[0];
        final int end = pos[1];
        if (start != end) {
            mLastCorrectorPositions = pos;
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The state may have left correction within the delay.
                    if (mState == STATE_CORRECTION) {
                        scrollToText(start, end);
                        highlightSelectedText(start, end);
                        showCorrectionView(start, end);
                        mUserListener.onBeginCorrection(start, end);
                    }
                }
            }, SCROLL_DELAY);
        } else {
            setState(STATE_IDLE, true);
        }
    }

    @Override
    public int[] getCorrectionPos() {
        return mLastCorrectorPositions;
    }

    /**
     * Places the panel at getSelectionPositionY and shows it while disabling the main text and the
     * scroll view, then focuses the correction field and clears it with a visible cursor.
     */
    public void showCorrectionView(int startSelection, int endSelection) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCorrectionView.getLayoutParams();
        lp.topMargin = getSelectionPositionY(startSelection, endSelection);
        mCorrectionView.setLayoutParams(lp);
        enableCorrectionView(false);
        mCorrectionTextView.requestFocus();
        setCorrectionText("", true);
    }

    /**
     * With cursorVisible true, the waiting cursor span is removed and textStr replaces the field's
     * text. With false, the field's text is not replaced, and only textStr's length places the
     * waiting cursor. The selection moves to 0 in both cases.
     */
    @Override
    public void setCorrectionText(CharSequence textStr, boolean cursorVisible) {
        Log.d(LOG_TAG, "setCorrectionText(" + textStr + ", " + cursorVisible + ")");

        if (cursorVisible) {
            WaitingCursorSpan.hide(mCorrectionTextView.getText());
            mCorrectionTextView.setText(textStr);
        } else {
            WaitingCursorSpan.showAt(mCorrectionTextView, textStr.length());
        }
        mCorrectionTextView.setSelection(0);
        mCorrectionTextView.setCursorVisible(cursorVisible);
    }

    /**
     * Reverses showCorrectionView and highlightSelectedText; mUserListener must be set, since it
     * is called without a null check.
     */
    public void hideCorrectionView() {
        WaitingCursorSpan.hide(mCorrectionTextView.getText());
        restoreHighlightedText();
        enableCorrectionView(true);
        mUserListener.onEndCorrection();
    }

    /**
     * The flag is inverted for the panel: true hides it and enables the main text and scroll view,
     * false shows it and disables them.
     */
    private void enableCorrectionView(boolean enable) {
        mCorrectionView.setVisibility(enable ? View.GONE : View.VISIBLE);
        mMainEditText.setEnabled(enable);
        mScrollView.setEnabled(enable);
    }

    /**
     * Dims the whole text to the secondary color, then gives start..end the primary color and the
     * selection background through spans; restoreHighlightedText undoes both.
     */
    private void highlightSelectedText(int start, int end) {
        mMainEditText.setTextColor(mSecondaryTextColor);
        Spannable spannable = mMainEditText.getText();
        TextUtil.setForegroundSpan(spannable, mPrimaryTextColor, start, end);
        TextUtil.setBackgroundSpan(spannable, mSelectionColor, start, end);
    }

    private void restoreHighlightedText() {
        Spannable spannable = mMainEditText.getText();
        TextUtil.removeForegroundSpan(spannable);
        TextUtil.removeBackgroundSpan(spannable);
        mMainEditText.setTextColor(mPrimaryTextColor);
    }

    /**
     * Grows a range outward from the cursor word by word, treating only UNTRACKED_SYMBOLS as
     * separators and stopping early at a period or a TextUtil.ENDS_OF_SENTENCE char. Example: for
     * "aa bb cc dd ee ff gg" with the cursor at 9, start scans down to 1 and end up to 18; the
     * trim below gives 3 and 17, which is "bb cc dd ee ff". Empty text returns {pos, pos}, which
     * showCorrectionWindow treats as having no range.
     */
    private int[] getCorrectionTextPositions() {
        int pos = getCursorPosition();
        String text = getText().toString();
        if (!TextUtil.isNullOrEmpty(text)) {
            int startSelection = pos;
            int endSelection = pos + 1;
            int length = text.length();
            // At the end of the text, start steps back onto the last char and end stays at the
            // length.
            if (startSelection == length) {
                --startSelection;
                endSelection = pos;
            }
            {
                boolean isExitStartLoop = false;
                for (int i = 0; i < CORRECTION_WORDS_COUNT; i++) {
                    // Walks left over one word; a sentence end is stepped past by one more char
                    // and stops the whole scan, which leaves start just before it.
                    while (startSelection >= 0 && !UNTRACKED_SYMBOLS.contains(text.charAt(startSelection))) {
                        if (TextUtil.ENDS_OF_SENTENCE.contains(text.charAt(startSelection))
                                || text.charAt(startSelection) == '.') {
                            isExitStartLoop = true;
                        }
                        --startSelection;
                        if (isExitStartLoop) {
                            break;
                        }
                    }
                    if (isExitStartLoop) {
                        break;
                    }
                    // Steps over the separator that ended this word, so the next pass starts in
                    // the previous word.
                    --startSelection;
                }
            }
            {
                boolean isExitEndLoop = false;
                for (int j = 0; j < CORRECTION_WORDS_COUNT; j++) {
                    // Mirror of the left walk: a sentence end moves end one char past it and then
                    // stops the scan.
                    while (endSelection < length && !UNTRACKED_SYMBOLS.contains(text.charAt(endSelection))) {
                        if (TextUtil.ENDS_OF_SENTENCE.contains(text.charAt(endSelection))
                                || text.charAt(endSelection) == '.') {
                            isExitEndLoop = true;
                        }
                        ++endSelection;
                        if (isExitEndLoop) {
                            break;
                        }
                    }
                    if (isExitEndLoop) {
                        break;
                    }
                    ++endSelection;
                }
            }

            // The scans overshoot: start ends two chars before the first kept char, and end ends
            // one past the separator after the last word, so +2 and -1 trim them. Clamping covers
            // scans that ran off either end of the text.
            startSelection += 2;
            endSelection -= 1;
            startSelection = getSafePosition(startSelection, length);
            endSelection = getSafePosition(endSelection, length);
            // Drops a sentence-end char that the trim left at the start of the range.
            if (startSelection < length && TextUtil.ENDS_OF_SENTENCE.contains(text.charAt(startSelection))) {
                ++startSelection;
            }
            return new int[]{startSelection, endSelection};
        }
        return new int[]{pos, pos};
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Records the pre-edit text and cursor only for the first change after a reset, so a burst
        // keeps its starting point.
        if (!mIsPreviousTextTaken) {
            mPreviousText = getText().toString();

            Log.d(LOG_TAG, "beforeTextChanged(): " + mPreviousText);

            mPreviousCursorPosition = getCursorPosition();
            mIsPreviousTextTaken = true;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d(LOG_TAG, "onTextChanged(" + s + ")");

        // Cancelling the pending task means only the last change of a burst is recorded, paired
        // with the snapshot from the burst's first change; the delay is 0 right after copy, cut or
        // paste.
        removeCallbacks(mMakeManualEditHistoryItemRunnable);

        long delay = (mHandleTextChangesImmediately) ? 0L : MANUAL_EDIT_HISTORY_DELAY;

        mMakeManualEditHistoryItemRunnable = new MakeManualEditHistoryItemRunnable(
                this,
                mPreviousText,
                mPreviousCursorPosition,
                s.toString(),
                getCursorPosition());

        postDelayed(mMakeManualEditHistoryItemRunnable, delay);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Clears the immediate flag once the change it was raised for has been handled.
        mHandleTextChangesImmediately = false;
    }

    /**
     * Called by the history task at the end of every run, which readies the snapshot for the next
     * burst.
     */
    private void resetPreviousTypedText() {
        Log.d(LOG_TAG, "resetPreviousTypedText()");

        mIsPreviousTextTaken = false;
        mPreviousText = "";
        mPreviousCursorPosition = 0;
    }

    private void notifyTextWasModifiedManually(CharSequence previousText, CharSequence newText) {
        if (mUserListener != null) {
            mUserListener.onTextWasModifiedManually(previousText, newText);
        }
    }

    @Override
    public History getHistory() {
        return mHistory;
    }

    /**
     * Copy and cut both send the range's text to onClipboardTextChanged and make the next text
     * change go to history at once; start and end must be valid for substring, and mUserListener
     * must be set.
     */
    @Override
    public void onBeforeUserCopy(int start, int end) {
        mHandleTextChangesImmediately = true;
        notifyClipboardTextChanged(start, end);
    }

    @Override
    public void onBeforeUserCut(int start, int end) {
        mHandleTextChangesImmediately = true;
        notifyClipboardTextChanged(start, end);
    }

    private void notifyClipboardTextChanged(int start, int end) {
        final String copiedText = getText().toString().substring(start, end);

        mUserListener.onClipboardTextChanged(copiedText);
    }

    /**
     * Paste only sets the immediate flag; the clipboard listener is not told.
     */
    @Override
    public void onBeforeUserPaste(int start, int end) {
        mHandleTextChangesImmediately = true;
    }

    /**
     * Debounced task posted by onTextChanged, carrying the snapshot and the new text; it is
     * static, so it reaches the view only through its explicit field.
     */
    private static class MakeManualEditHistoryItemRunnable implements Runnable {

        private final EditNoteTextView mEditNoteTextView;
        private final CharSequence mPreviousText;
        private final int mPreviousCursorPosition;
        private final CharSequence mNewText;
        private final int mNewCursorPosition;

        public MakeManualEditHistoryItemRunnable(
                EditNoteTextView editNoteTextView,
                CharSequence previousText,
                int previousCursorPosition,
                CharSequence newText,
                int newCursorPosition) {
            mEditNoteTextView = editNoteTextView;
            mPreviousText = previousText;
            mPreviousCursorPosition = previousCursorPosition;
            mNewText = newText;
            mNewCursorPosition = newCursorPosition;
        }

        @Override
        public void run() {
            // A change that only alters letter case, as judged by TextUtil.equalsIgnoreCase, adds
            // no history item and sends no notification, but the snapshot is reset either way.
            if (!TextUtil.equalsIgnoreCase(mPreviousText, mNewText)) {
                Log.d(LOG_TAG, "TextChangedHistoryItem.newInstance()");

                final HistoryItem item = TextChangedHistoryItem.newInstance(
                        mPreviousText,
                        mPreviousCursorPosition,
                        mNewText,
                        mNewCursorPosition);

                mEditNoteTextView.getHistory().add(item);

                mEditNoteTextView.notifyTextWasModifiedManually(mPreviousText, mNewText);
            }

            mEditNoteTextView.resetPreviousTypedText();
        }
    }

    static {
        // Separators for the correction scan: the line end, the space and the WEB_DOT and
        // WEB_SPACE codes.
        UNTRACKED_SYMBOLS.add(CHAR_LINE_END);
        UNTRACKED_SYMBOLS.add(CHAR_SPACE);
        UNTRACKED_SYMBOLS.add((char) WEB_DOT);
        UNTRACKED_SYMBOLS.add((char) WEB_SPACE);
    }

}
