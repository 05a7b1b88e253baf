/*
 * Controls a bar that shows a message and an optional action button, and can hide itself after a
 * delay. show fills the views, restarts the hide timer on the main-thread Handler and reports to
 * the listener. hide and a tap on the action both cancel the timer and hide the bar; the tap also
 * reports the action id. The message, action text and id are kept in fields so they can be saved
 * into a Bundle and shown again after restore.
 */
package ru.yandex.dictation.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import ru.yandex.dictation.R;
import ru.yandex.dictation.util.ResourceUtil;
import ru.yandex.dictation.util.TextUtil;

public class NotificationBarController implements View.OnClickListener {

    /**
     * With this duration show posts no hide timer, so the bar stays until hide is called.
     */
    public static final long DURATION_INFINITE = -1;

    protected final Handler mHandler = new Handler();
    private final String MESSAGE_TEXT = "message_text";
    private final String ACTION_TEXT = "action_text";
    private final String ACTION_ID = "action_id";
    protected final View mBarView;
    protected final TextView mMessageView;
    protected final TextView mActionView;
    private int mActionId;
    protected CharSequence mMessageText;
    protected CharSequence mActionText;
    private NotificationBarListener mNotificationBarListener;
    /**
     * 0, the default, and any negative value other than DURATION_INFINITE make show use the
     * notification_bar_hide_delay resource instead.
     */
    protected long mDuration = 0;

    public NotificationBarController(View notificationBarView) {
        this(notificationBarView, null);
    }

    public NotificationBarController(View notificationBarView, NotificationBarListener listener) {
        mBarView = notificationBarView;
        mMessageView = (TextView) mBarView.findViewById(R.id.notification_bar_message);
        mActionView = (TextView) mBarView.findViewById(R.id.notification_bar_button);
        ResourceUtil.setRippleDrawable(mActionView);
        mActionView.setOnClickListener(this);
        mNotificationBarListener = listener;
        // The listener is assigned first, so it already receives onHideBar during construction.
        hide();
    }

    @Override
    public void onClick(View v) {
        hide();
        if (mNotificationBarListener != null) {
            mNotificationBarListener.onAction(mActionId);
        }
    }

    public void show(CharSequence messageText, CharSequence actionText, int actionId) {
        mActionId = actionId;
        mMessageText = messageText;
        mActionText = actionText;
        mMessageView.setText(messageText);
        mActionView.setText(actionText);
        // A blank action text hides the button entirely.
        mActionView.setVisibility(TextUtil.isNullOrEmpty(actionText) ? View.GONE : View.VISIBLE);
        // Removes a pending hide from an earlier show so it cannot close this message early.
        cancel();
        if (mDuration != DURATION_INFINITE) {
            mHandler.postDelayed(mHideRunnable, mDuration > 0 ?
                    mDuration : mBarView.getResources().getInteger(R.integer.notification_bar_hide_delay));
        }
        mBarView.setVisibility(View.VISIBLE);
        if (mNotificationBarListener != null) {
            mNotificationBarListener.onShowBar();
        }
    }

    public void hide() {
        cancel();
        mBarView.setVisibility(View.GONE);
        if (mNotificationBarListener != null) {
            mNotificationBarListener.onHideBar();
        }
    }

    public void cancel() {
        mHandler.removeCallbacks(mHideRunnable);
    }

    private final Runnable mHideRunnable = new Runnable() {

        @Override
        public void run() {
            hide();
        }

    };

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Only a bar on screen keeps its message, so a hidden bar stays hidden when restored.
        outState.putCharSequence(MESSAGE_TEXT, mBarView.getVisibility() == View.VISIBLE ? mMessageText : null);
        outState.putCharSequence(ACTION_TEXT, mActionText);
        outState.putInt(ACTION_ID, mActionId);
    }

    /**
     * Re-shows the bar when it was visible when saved.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A null message means the bar was hidden when saved, so nothing is restored.
        if (savedInstanceState != null && savedInstanceState.getCharSequence(MESSAGE_TEXT) != null) {
            mMessageText = savedInstanceState.getCharSequence(MESSAGE_TEXT);
            mActionText = savedInstanceState.getCharSequence(ACTION_TEXT);
            mActionId = savedInstanceState.getInt(ACTION_ID);
            onInstanceStateRestored();
        }
    }

    /**
     * Overridable hook; by default it shows the bar again, which also restarts the hide timer.
     */
    protected void onInstanceStateRestored() {
        show(mMessageText, mActionText, mActionId);
    }

    public interface NotificationBarListener {

        void onAction(int actionId);

        void onShowBar();

        void onHideBar();

    }

}
