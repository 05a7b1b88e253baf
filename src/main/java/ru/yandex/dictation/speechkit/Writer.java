/*
 * Writes dictated text at a fixed cursor position: each non-final partial result replaces the text
 * printed by the previous one, and a final call reprints the last kept result over that span;
 * nothing is written before startWriting.
 */
package ru.yandex.dictation.speechkit;

import ru.yandex.dictation.util.TextUtil;

public class Writer {

    private final WriterListener mListener;
    private boolean mAllowWriting = false;
    private String mFixedResult = "";
    private String mPrintedResult = "";
    private int mCursorPosition = 0;

    public Writer(WriterListener listener) {
        mListener = listener;
    }

    public void setCursorPosition(int position) {
        mCursorPosition = position;
    }

    public String getFixedResult() {
        return mFixedResult;
    }

    public void startWriting() {
        if (!mAllowWriting) {
            mAllowWriting = true;
        }
    }

    /**
     * Example: cursor 5, partials "hel" then "hello" give ranges 5..5 then 5..8; a final call
     * resends "hello" over 5..10.
     */
    public void onPartialResult(String result, boolean isLast) {
        if (mAllowWriting) {
            if (!isLast) {
                mFixedResult = result;
            }
            mListener.onUpdatePrintedResult(mFixedResult, mCursorPosition, mCursorPosition + mPrintedResult.length());

            if (!isLast)  {
                mPrintedResult = result;
            }
        }
    }

    public void stopWriting() {
        mAllowWriting = false;
    }

    /**
     * Done once the printed text matches the kept result, ignoring case.
     */
    public boolean isDone() {
        return TextUtil.equalsIgnoreCase(mFixedResult, mPrintedResult);
    }
}
