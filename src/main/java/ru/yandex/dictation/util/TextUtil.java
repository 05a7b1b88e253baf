/*
 * Static helpers for text views: applying and clearing colour and height spans on a Spannable,
 * reading the selection and the visible line starts of a TextView, showing and hiding the soft
 * keyboard, moving plain text to and from the clipboard, and small string routines. The three span
 * setters build a span object and pass it to setSpan, which checks and clamps the range before
 * attaching it. The keyboard and clipboard helpers look up their system service from the given
 * Context on every call. The only shared state is the constant tables filled once when the class
 * loads.
 */
package ru.yandex.dictation.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.yandex.dictation.view.editnote.HeightSpan;

public class TextUtil {
    public static final String ELLIPSIS = "\u2026"; // '…'
    public static final String NEW_LINE = "\n";
    public static final String SPACE = " ";
    public static final String DOT = ".";
    public static final String EMPTY = "";
    public static final char CHAR_NEW_LINE = NEW_LINE.charAt(0);
    public static final char CHAR_SPACE = SPACE.charAt(0);

    /**
     * Starts empty and is filled by the static block below, so it holds its three entries only
     * after class initialisation has finished.
     */
    public static final List<Character> ENDS_OF_SENTENCE = new ArrayList<Character>();

    /**
     * Letter substitutions used by prepareForSearching; no value is also a key, so the HashMap's
     * iteration order cannot change the result.
     */
    private static final Map<String,String> REPLACE_MAP = new HashMap<String,String>();

    static {
        // Runs after the field initialisers declared above it, which is why both collections
        // already exist here.
        REPLACE_MAP.put("ё", "е");
        REPLACE_MAP.put("й", "и");
        REPLACE_MAP.put("ъ", "ь");

        ENDS_OF_SENTENCE.add('.');
        ENDS_OF_SENTENCE.add('!');
        ENDS_OF_SENTENCE.add('?');
    }

    public static final String MIMETYPE_MMS_SMS = "vnd.android-dir/mms-sms";
    public static final String MIMETYPE_TEXT_PLAIN = "text/plain";

    private TextUtil() {
        // forbidden
    }

    public static void setForegroundSpan(Spannable style, int color, int startPosition, int endPosition) {
        setSpan(style, new ForegroundColorSpan(color), startPosition, endPosition);
    }

    public static void setBackgroundSpan(Spannable style, int color, int startPosition, int endPosition) {
        setSpan(style, new BackgroundColorSpan(color), startPosition, endPosition);
    }

    public static void setHeightSpan(Spannable style, int cursorHeight, int startPosition, int endPosition) {
        setSpan(style, new HeightSpan(cursorHeight), startPosition, endPosition);
    }

    /**
     * Does nothing for a null or blank text; otherwise attaches the span with its end clamped to
     * the text length.
     */
    public static void setSpan(Spannable style, Object span, int startPosition, int endPosition) {
        if (style != null) {
            int length = style.length();
            // Whitespace-only text counts as empty here, and a start at or past the end of the
            // text is rejected; for length 5, start 2 and end 10 the span covers 2..5.
            if (!isNullOrEmpty(style) && (startPosition <= endPosition) && length > startPosition) {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed exactly at either edge outside the
                // span.
                style.setSpan(span, startPosition, length > endPosition ? endPosition :length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public static void removeForegroundSpan(Spannable spannable) {
        removeSpan(spannable, ForegroundColorSpan.class);
    }

    public static void removeBackgroundSpan(Spannable spannable) {
        removeSpan(spannable, BackgroundColorSpan.class);
    }

    /**
     * Queries the whole text, so every span of the given type is removed, including instances of
     * its subclasses.
     */
    public static void removeSpan(Spannable spannable, Class<?> spanType) {
        if (spannable != null) {
            Object[] spans = spannable.getSpans(0, spannable.length(), spanType);
            for (Object span : spans) {
                spannable.removeSpan(span);
            }
        }
    }

    /**
     * Returns "" for a null view and the whole text when nothing is selected.
     */
    public static CharSequence getSelectionText(TextView editText) {
        String selectionText = EMPTY;

        if (editText != null) {
            selectionText = editText.getText().toString();

            if (editText.hasSelection()) {
                // the selection anchor may lie after its end when selecting backwards
                int selectionStart = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
                int selectionEnd = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
                selectionText = selectionText.substring(selectionStart, selectionEnd);
            }
        }

        return selectionText;
    }

    /**
     * Returns the character offset at which each line inside the current scroll window begins.
     */
    public static int[] getLinesVisible(TextView textView, int[] mLastChangedStrPos) {
        int height = textView.getHeight();
        int scrollY = textView.getScrollY();
        Layout layout = textView.getLayout();
        // The layout is null until the view has been laid out, so the caller's previous array is
        // handed back unchanged.
        if (layout == null) {
            return mLastChangedStrPos;
        }
        int firstVisibleLine = layout.getLineForVertical(scrollY);
        int lastVisibleLine = layout.getLineForVertical(scrollY + height);
        int[] arrItems = new int[lastVisibleLine + 1 - firstVisibleLine];
        int j = firstVisibleLine;
        for (int i = 0; i < arrItems.length; i++) {
            arrItems[i] = layout.getLineStart(j++);
        }
        return arrItems;
    }

    public static void showSoftwareKeyboard(View keyboardView) {
        if (keyboardView != null) {
            InputMethodManager inputMethodManager = getInputMethodManager(keyboardView.getContext());
            if (inputMethodManager != null) {
                // SHOW_IMPLICIT asks for the keyboard as a non-explicit request rather than a
                // forced one.
                inputMethodManager.showSoftInput(keyboardView, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static boolean hideSoftwareKeyboard(View keyboardView) {
        boolean success = false;
        if (keyboardView != null) {
            InputMethodManager inputMethodManager = getInputMethodManager(keyboardView.getContext());
            if (inputMethodManager != null) {
                // Returns false when the view or the service is missing; otherwise it returns
                // whatever hideSoftInputFromWindow reports.
                success = inputMethodManager.hideSoftInputFromWindow(keyboardView.getApplicationWindowToken(), 0);
            }
        }

        return success;
    }

    private static InputMethodManager getInputMethodManager(final Context c) {
        return (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void putTextToClipboard(final Context c, String text) {
        ClipboardManager clipboard = getClipboardManager(c);
        // The clip gets a null label, so only the text is stored.
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
    }

    public static String getTextFromClipboard(final Context c) {
        ClipboardManager clipboard = getClipboardManager(c);
        String clipboardText = "";
        // Reads only when the primary clip declares text/plain; in every other case the method
        // returns "".
        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(MIMETYPE_TEXT_PLAIN)) {
            // Only the first item of a multi-item clip is read.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            clipboardText = String.valueOf(item.getText());
        }

        return clipboardText;
    }

    private static ClipboardManager getClipboardManager(final Context c) {
        return (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static boolean isNullOrEmpty(final CharSequence s) {
        // Trimming makes whitespace-only input count as empty: "  \n" gives true.
        return s == null || String.valueOf(s).trim().length() == 0;
    }

    public static String toLowerCase(final String s) {
        // Lowercases with the device's default locale.
        return s == null ? null : s.toLowerCase(Locale.getDefault());
    }

    public static boolean equalsIgnoreCase(CharSequence cs1, CharSequence cs2) {
        // Converts both sides to strings and delegates, so two nulls are equal and null against
        // non-null is not.
        return equalsIgnoreCase(cs1 == null ? null : cs1.toString(), cs2 == null ? null : cs2.toString());
    }

    public static boolean equalsIgnoreCase(final String s1, final String s2) {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    public static String emptyIfNull(final String s) {
        return s == null ? EMPTY : s;
    }

    /**
     * Returns the first non-blank sentence, the note's title. Text is split before each , . ? ! or
     * line break (the first alternative matches only a backslash followed by s's, never plain
     * whitespace), and the leading delimiter is stripped. For "  , hello world. Bye" the result is
     * "hello world".
     */
    public static String getFirstSentence(String text) {
        String firstWord = EMPTY;
        for (String subtext : emptyIfNull(text).split("\\\\s+|(?=[,.?!\\r\\n])")) {
            String word = subtext.replaceFirst("[,.?!\\r\\n]", EMPTY).trim();
            if (!isNullOrEmpty(word)) {
                // The first non-blank piece wins; if text is null or every piece is blank, EMPTY
                // is returned.
                firstWord = word;
                break;
            }
        }
        return firstWord;
    }

    public static String prepareForSearching(String text) {
        String preparedForSearching = text;
        // Null or blank input is returned as it is. Only the lowercase letters are in the map, so
        // uppercase forms are left unchanged.
        if (!isNullOrEmpty(preparedForSearching)) {
            for (Map.Entry<String,String> entry : REPLACE_MAP.entrySet()) {
                preparedForSearching = preparedForSearching.replace(entry.getKey(), entry.getValue());
            }
        }
        return preparedForSearching;
    }

    public static String formatTime(long millis) {
        // Minutes are not split into hours: 125000 ms gives "2 min, 5 sec" (125 s minus 120 s),
        // and 3700000 ms gives "61 min, 40 sec".
        return String.format("%d min, %d sec",
            TimeUnit.MILLISECONDS.toMinutes(millis),
            TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }
}
