package ru.yandex.dictation.view.editnote;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import ru.yandex.dictation.R;
import ru.yandex.dictation.util.TextUtil;

/**
 * Animated span that marks where recognition results are awaited. It re-posts itself every DELAY
 * ms until hide() removes its callback.
 */
public class WaitingCursorSpan extends ImageSpan {

    private static final String LOG_TAG = "WaitingCursorSpan";

    /**
     * Drawable levels run from 0 to 10000. With STEP 500 the level cycles through 20 frames of 50
     * ms each, so one full turn takes one second.
     */
    private static final int MAX_LEVEL = 10000;
    private static final int STEP = 500;
    private static final int DELAY = 50;

    private final Runnable mUpdateCallback = new Runnable() {
        @Override
        public void run() {
            // Removes every WaitingCursorSpan before re-attaching this one, so the text never
            // holds more than one.
            TextUtil.removeSpan(mSpannable, WaitingCursorSpan.class);
            mLevel += STEP;
            mLevel %= MAX_LEVEL;
            mDrawable.setLevel(mLevel);
            mSpannable.setSpan(WaitingCursorSpan.this,
                    mPosition,
                    mPosition + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Re-posts itself, so the loop only stops when hide() calls removeCallbacks().
            mView.postDelayed(this, DELAY);
            mView.postInvalidate();
        }
    };
    private View mView;
    private int mPosition;
    private Spannable mSpannable;
    private int mLevel;
    private Drawable mDrawable;

    /**
     * Показать ждущи курсор
     * @param view не пустая ссылка на вью, куда показать
     * @param position не отрицательная позиция, куда показать.<br>
     *         Ожидается, что он не входит в полезный текст, но лежит до символа
     *         с указанной позицией. 0 - показать в начале, размер текста -
     *         показать в конце
     */
    public static void showAt(final EditText view, final int position) {
        Log.d(LOG_TAG, "showAt()");
        final Drawable drawable = view
                .getResources().getDrawable(R.drawable.rotating_cursor);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        CharSequence cs = view.getText();
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // position must lie between 0 and the text length, or subSequence() throws.
        ssb.append(cs.subSequence(0, position));
        // Inserts two placeholder characters. The span covers only the first one, from position to
        // position + 1, and the text after it shifts by two.
        ssb.append(" ").append(
                " ");
        ssb.append(cs.subSequence(position, cs.length()));
        view.setText(ssb);
        final WaitingCursorSpan span = new WaitingCursorSpan(view, drawable,
                view.getText(), position);
        span.startAnimation();
    }

    /**
     * Прячет курсор
     *
     * @param spannable строка с курсором, где нет удаления
     */
    public static void hide(final Spannable spannable) {
        Log.d(LOG_TAG, "hide()");
        // Callbacks are stopped before the spans are removed. Otherwise a pending run() would
        // attach the span again.
        final Object[] spans = spannable.getSpans(0, spannable.length(),
                WaitingCursorSpan.class);
        for (final Object span : spans) {
            if (span instanceof WaitingCursorSpan) {
                ((WaitingCursorSpan) span).removeCallbacks();
            }
        }
        TextUtil.removeSpan(spannable, WaitingCursorSpan.class);
    }

    private WaitingCursorSpan(final View view, final Drawable drawable,
                              final Spannable spannable, final int position) {
        super((Drawable) drawable, ImageSpan.ALIGN_BASELINE);
        mView = view;
        mPosition = position;
        mSpannable = spannable;
        mLevel = 0;
        mDrawable = drawable;
        mDrawable.setLevel(mLevel);
    }

    /**
     * Attaches the span at once, so that a hide() right after showAt() finds it and stops the loop.
     */
    public void startAnimation() {
        mUpdateCallback.run();
    }

    private void removeCallbacks() {
        mView.removeCallbacks(mUpdateCallback);
    }
}
