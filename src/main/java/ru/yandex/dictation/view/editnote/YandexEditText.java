/*
 * An EditText that reports selection changes, hiding of the software keyboard on Back, and cut,
 * paste and copy menu actions to one optional listener. Context-menu and Back notifications are
 * sent before the platform handles the event, so the listener sees the text as it was. Selection
 * notifications are sent after super has run. With no listener set, the view behaves like a plain
 * EditText.
 */
package ru.yandex.dictation.view.editnote;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import ru.yandex.dictation.util.TextUtil;

/**
 * Edit text с callback, по смыслу Model-View-Controller,<br>
 * она является View, а взаимодействие с ней делает view-controller.
 */
public class YandexEditText extends EditText {
    private static final String LOG_TAG = "YandexEditText";
    /**
     * The only listener. Setting a new one replaces the old one, and null turns every notification
     * off.
     */
    private YandexEditTextListener mYandexEditTextListener = null;

    public YandexEditText(Context context) {
        this(context, null);
    }

    public YandexEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YandexEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Задает слушателя.<br>
     * YandexEditText хранит только одного слушателя.
     * @param yandexEditTextListener слушатель
     */
    public void setYandexEditTextListener(
            final YandexEditTextListener yandexEditTextListener) {
        mYandexEditTextListener = yandexEditTextListener;
    }

    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        Log.d(LOG_TAG, "onSelectionChanged(" + selStart + ", " + selEnd + ")");
        // The listener gets the values exactly as the platform passed them, with no ordering or
        // clamping.
        notifySelectionChange(selStart, selEnd);
    }

    private void notifySelectionChange(final int selStart, final int selEnd) {
        if (mYandexEditTextListener != null) {
            mYandexEditTextListener.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, @NonNull final KeyEvent event) {
        // Only the release of Back counts, so one press notifies once instead of on both down and
        // up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
            // Because && short-circuits, the keyboard is hidden here only when a listener is set.
            // The listener is told only if hideSoftwareKeyboard reports true.
            if (mYandexEditTextListener != null &&
                    TextUtil.hideSoftwareKeyboard(this)) {
                mYandexEditTextListener.onKeyboardHide();
            }
        }
        // The event still goes to super and its result is returned, so hiding the keyboard does
        // not consume Back.
        return super.onKeyPreIme(keyCode, event);
    }

    public interface YandexEditTextListener {
        void onSelectionChanged(int selStart, int selEnd);

        /**
         * software keyboard has been hidden
         */
        void onKeyboardHide();

        void onBeforeUserCut(final int selStart, final int selEnd);

        void onBeforeUserPaste(final int selStart, final int selEnd);

        void onBeforeUserCopy(final int selStart, final int selEnd);
    }

    @Override
    public boolean onTextContextMenuItem(final int id) {
        // When unfocused, the range defaults to the whole text. For a 12-character text the
        // listener gets 0 and 12.
        int selMin = 0, selMax = getText().length();
        if (isFocused()) { // we care about this only if it is focused
            final int selStart = getSelectionStart();
            final int selEnd = getSelectionEnd();
            // Orders a reversed selection and clamps -1 to 0. Start 7 and end 3 give 3 and 7;
            // start -1 and end -1 give 0 and 0.
            selMin = Math.max(0, Math.min(selStart, selEnd));
            selMax = Math.max(0, Math.max(selStart, selEnd));
        }
        switch (id) {
            case android.R.id.cut:
                onBeforeTextCut(selMin, selMax);
                break;
            case android.R.id.paste:
                onBeforeTextPaste(selMin, selMax);
                break;
            case android.R.id.copy:
                onBeforeTextCopy(selMin, selMax);
            default:
                break;
        }
        // The listener ran before super performs the action, so on cut or paste it still sees the
        // text about to be replaced.
        return super.onTextContextMenuItem(id);
    }

    private void onBeforeTextCut(final int selStart, final int selEnd) {
        if (mYandexEditTextListener != null) {
            mYandexEditTextListener.onBeforeUserCut(selStart, selEnd);
        }
    }

    private void onBeforeTextPaste(final int selStart, final int selEnd) {
        if (mYandexEditTextListener != null) {
            mYandexEditTextListener.onBeforeUserPaste(selStart, selEnd);
        }
    }

    private void onBeforeTextCopy(int selStart, int selEnd) {
        if (mYandexEditTextListener != null) {
            mYandexEditTextListener.onBeforeUserCopy(selStart, selEnd);
        }
    }
}
