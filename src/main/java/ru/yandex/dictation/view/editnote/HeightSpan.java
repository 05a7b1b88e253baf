package ru.yandex.dictation.view.editnote;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Makes the lines it covers at least the given height, so that a cursor of that height fits.
 */
public class HeightSpan implements LineHeightSpan {
    private final int mHeight;

    public HeightSpan(int height) {
        mHeight = height;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        int lineHeight = fm.descent - fm.ascent;
        if (lineHeight < mHeight) {
            fm.descent += mHeight - lineHeight;
            fm.bottom = Math.max(fm.bottom, fm.descent);
        }
    }
}
