/*
 * A progress dialog that appears only after a 300 ms delay. show(message, modal) stores its
 * arguments, applies them at once if onCreate has already run (otherwise onCreate applies them),
 * and posts the real Dialog.show() on a Handler. hide() drops any pending show. A non-empty
 * message displays the text container; otherwise only the stand-alone spinner container shows.
 * Modal requests dim the screen and block outside-tap cancel, while non-modal ones do neither.
 */
package com.peldaria.qummute.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldaria.qummute.R;

public class SystemActivityDialog extends Dialog
{

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the dialog, so the
     * delayed show runs on that thread.
     */
    private final Handler mHandler = new Handler();
    private final int mDelayInMilliseconds;
    private String mMessage;
    private boolean mModal;
    private boolean mCreated;
    private Runnable mRunnable;
    private LinearLayout mContainer;
    private LinearLayout mStandAloneContainer;
    private TextView mTextView;

    public SystemActivityDialog(Activity activity)
    {
        super(activity);

        // If hide() is called within this delay after show, the dialog never appears at all.
        mDelayInMilliseconds = 300;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.system_activity_dialog);
        setCancelable(false);

        mContainer = (LinearLayout)findViewById(R.id.ll_system_activity_container);
        mStandAloneContainer = (LinearLayout)findViewById(R.id.ll_system_activity_stand_alone_container);
        mTextView = (TextView)findViewById(R.id.tv_system_activity_message);

        // onCreate runs on the first real show, after show() has stored mMessage and mModal, so
        // the stored values are applied here.
        updateView();

        // Before this flag is set the views are still null, which is why show() skips updateView
        // until then.
        mCreated = true;
    }

    @Override
    public void hide()
    {
        // Removes a pending delayed show, so a hide that arrives before the delay elapses stops
        // the dialog from appearing later.
        mHandler.removeCallbacksAndMessages(null);
        mRunnable = null;

        super.hide();
    }

    @Override
    public void onBackPressed()
    {
        // Outside-tap cancel makes the dialog cancelable, so back is ignored here.
    }

    public boolean visible()
    {
        return isShowing();
    }

    public void show(String message, boolean modal)
    {
        mMessage = message;
        mModal = modal;

        if (mCreated)
        {
            updateView();
        }

        // A pending show is replaced, which restarts the timer. For example, show at 0 ms and
        // again at 200 ms gives one display at 500 ms, with the second call's message.
        mHandler.removeCallbacksAndMessages(null);
        mRunnable = new Runnable() {
            @Override
            public void run() {
                SystemActivityDialog.this.show();
            }
        };
        mHandler.postDelayed(mRunnable, mDelayInMilliseconds);
    }

    /**
     * A null message selects the stand-alone spinner layout in updateView.
     */
    public void showSpinner(boolean modal) { show(null, modal); }

    public void showActivating(boolean modal) { show(getContext().getString(R.string.activating), modal); }

    public void showAdding(boolean modal) { show(getContext().getString(R.string.adding), modal); }

    public void showChecking(boolean modal) { show(getContext().getString(R.string.checking), modal); }

    public void showConnecting(boolean modal) { show(getContext().getString(R.string.connecting), modal); }

    public void showDeleting(boolean modal) { show(getContext().getString(R.string.deleting), modal); }

    public void showEntering(boolean modal) { show(getContext().getString(R.string.entering), modal); }

    public void showJoining(boolean modal) { show(getContext().getString(R.string.joining), modal); }

    public void showLoading(boolean modal) { show(getContext().getString(R.string.loading), modal); }

    public void showPosting(boolean modal) { show(getContext().getString(R.string.posting), modal); }

    public void showPurchasing(boolean modal) { show(getContext().getString(R.string.purchasing), modal); }

    public void showRecording(boolean modal) { show(getContext().getString(R.string.recording), modal); }

    public void showRedeeming(boolean modal) { show(getContext().getString(R.string.redeeming), modal); }

    public void showRefreshing(boolean modal) { show(getContext().getString(R.string.refreshing), modal); }

    public void showRemoving(boolean modal) { show(getContext().getString(R.string.removing), modal); }

    public void showSaving(boolean modal) { show(getContext().getString(R.string.saving), modal); }

    public void showSearching(boolean modal) { show(getContext().getString(R.string.searching), modal); }

    public void showSending(boolean modal) { show(getContext().getString(R.string.sending), modal); }

    public void showSigningIn(boolean modal) { show(getContext().getString(R.string.sign_in), modal); }

    public void showSubmitting(boolean modal) { show(getContext().getString(R.string.submitting), modal); }

    public void showUpdating(boolean modal) { show(getContext().getString(R.string.updating), modal); }

    private void updateView()
    {
        // Null and empty messages both fall to the spinner-only branch. INVISIBLE rather than GONE
        // keeps both containers in the layout.
        if ((mMessage != null) && (!mMessage.isEmpty()))
        {
            mTextView.setText(mMessage);
            mContainer.setVisibility(View.VISIBLE);
            mStandAloneContainer.setVisibility(View.INVISIBLE);
        }
        else
        {
            mContainer.setVisibility(View.INVISIBLE);
            mStandAloneContainer.setVisibility(View.VISIBLE);
        }

        if (mModal)
        {
            // getWindow can return null, so the dim amount is skipped then while the outside-tap
            // setting is still applied.
            if (getWindow() != null)
            {
                getWindow().setDimAmount(0.4f);
            }
            setCanceledOnTouchOutside(false);
        }
        else
        {
            if (getWindow() != null)
            {
                getWindow().setDimAmount(0.0f);
            }
            setCanceledOnTouchOutside(true);
        }

        // The stored values are consumed here, so a later apply without a new show() falls back to
        // no message and non-modal.
        mMessage = null;
        mModal = false;
    }
}
