/*
 * Dialog with an optional title, content, OK and Cancel buttons, and an optional countdown that
 * dismisses it when the time runs out. Setters store values in fields and apply them to views only
 * when these exist. bindViews reapplies all stored values, so setters may be called before the
 * dialog is shown. One Handler drives two messages: 1 fires once at the timeout and dismisses,
 * while 2 fires on each whole-second boundary to lower timeoutMillis and redraw the countdown.
 * Either button, the timeout and destruction all remove both messages, so no later dismiss or
 * listener call happens.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.minelix.ams501.R;

public class InfoDialogFragment extends BaseDialogFragment
{
    public String title, content;

    public TextView titleView, contentView;
    public View okButton, cancelButton;
    public TextView timeoutView;

    public boolean viewCreated;

    /**
     * Milliseconds left on the countdown; lowered by each tick message.
     */
    public int timeoutMillis;

    public ButtonListener buttonListener;

    public boolean showOk = false, showCancel = false, showTimeout = false;

    public DismissListener timeoutListener;

    /**
     * Created at construction, so it is tied to the constructing thread's looper and its messages
     * run there; once the view is gone, messages are ignored.
     */
    public Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isViewDestroyed())
            {
                return;
            }

            switch (msg.what)
            {
                case 1:
                {
                    // Dismisses, tells the timeout listener, then drops the pending tick so the
                    // countdown stops.
                    dismissAllowingStateLoss();

                    if (null != timeoutListener) {
                        timeoutListener.onDismiss();
                    }
                    stopTimers();
                    break;
                }
                case 2:
                {
                    // The time just waited is taken off before rescheduling (the leftover part of
                    // a second, or one full second), so the next delay is computed from the new
                    // remainder.
                    timeoutMillis -= (0 == timeoutMillis % 1000) ? 1000 : timeoutMillis % 1000;
                    scheduleTick();
                    refreshTimeoutText();
                    break;
                }

            }
        };
    };

    @Override
    public boolean isCancelOnTouchOutside() {
        return false;
    }

    public interface DismissListener
    {
        public void onDismiss();
    }

    public interface ButtonListener
    {
        public void onOk();
        public void onCancel();
    }

    public void setContent(String content)
    {
        this.content = content;
        updateContentText(content);
    }

    public void setShowCancel(boolean showCancel)
    {
        this.showCancel = showCancel;
        if (null != cancelButton)
        {
            cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        }
    }

    public void setShowOk(boolean showOk)
    {
        this.showOk = showOk;
        if (null != okButton)
        {
            okButton.setVisibility(showOk ? View.VISIBLE : View.GONE);
        }
    }

    public void setButtonListener(ButtonListener buttonListener)
    {
        this.buttonListener = buttonListener;
    }

    public void setTimeoutListener(DismissListener timeoutListener)
    {
        this.timeoutListener = timeoutListener;
    }

    /**
     * Removes any earlier deadline first, so a second call restarts the timeout instead of
     * dismissing twice; the deadline message is sent even when no countdown text is shown.
     */
    public void setTimeout(int timeoutMillis)
    {
        this.timeoutMillis = timeoutMillis;
        timerHandler.removeMessages(1);
        timerHandler.sendEmptyMessageDelayed(1, timeoutMillis);

        scheduleTick();
        refreshTimeoutText();
    }

    public void setShowTimeout(boolean showTimeout)
    {
        this.showTimeout = showTimeout;
        if (null != timeoutView)
        {
            timeoutView.setVisibility(showTimeout ? View.VISIBLE : View.GONE);
        }

        // Turning the countdown on restarts ticking from the current remainder; scheduleTick
        // removes any pending tick first, so repeated calls never stack ticks.
        scheduleTick();
        refreshTimeoutText();
    }

    public void setTitle(String title)
    {
        this.title = title;

        if (null != titleView)
        {
            if (null != title)
            {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
            else
            {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getLogTag() {
        return "InfoDialogFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_info;
    }

    @Override
    public void initViews(View v) {
        super.initViews(v);

        viewCreated = true;

        bindViews(v);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Drops pending messages so the handler does not act on this destroyed fragment.
        stopTimers();
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams wlp = dialogWindow.getAttributes();

        if (viewCreated)
        {
            viewCreated = false;
        }
    }

    public final void updateContentText(String text)
    {
        if (null != contentView)
        {
            if (null != text)
            {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(text);
            }
            else
            {
                contentView.setVisibility(View.GONE);
            }
        }
    }

    public void bindViews(View v) {
        titleView = (TextView)v.findViewById(R.id.txt_title);
        contentView = (TextView)v.findViewById(R.id.txt_content);
        timeoutView = (TextView)v.findViewById(R.id.txt_timeout);

        okButton = v.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismissal; stopTimers then cancels the deadline so
                // timeoutListener is not also called.
                if (null != buttonListener)
                {
                    buttonListener.onOk();
                }
                dismissAllowingStateLoss();

                stopTimers();
            }
        });

        cancelButton = v.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != buttonListener)
                {
                    buttonListener.onCancel();
                }

                dismissAllowingStateLoss();

                stopTimers();
            }
        });

        // Applies values that setters stored before the views existed.
        setTitle(title);
        setContent(content);
        setShowOk(showOk);
        setShowCancel(showCancel);
        setShowTimeout(showTimeout);
    }

    public void stopTimers()
    {
        timerHandler.removeMessages(1);
        timerHandler.removeMessages(2);
    }

    /**
     * Delays the next tick to the next whole-second boundary: 2500 ms left gives a 500 ms delay,
     * after which the remainder is 2000 and the delays become 1000. At zero or less nothing is
     * scheduled, and message 1 handles the dismissal.
     */
    public void scheduleTick()
    {
        if (!showTimeout)
        {
            return;
        }

        timerHandler.removeMessages(2);
        int delay = timeoutMillis % 1000;
        if (0 == delay)
        {
            delay = 1000;
        }
        if (timeoutMillis > 0)
        {
            timerHandler.sendEmptyMessageDelayed(2, delay);
        }
    }

    public void refreshTimeoutText()
    {
        if (!showTimeout)
        {
            return;
        }

        if (null != timeoutView)
        {
            // Rounds to the nearest second: 2500 shows 3, 2000 shows 2, 1499 shows 1, 400 shows 0.
            timeoutView.setText("" + ((timeoutMillis + 500)/1000));
        }
    }
}
