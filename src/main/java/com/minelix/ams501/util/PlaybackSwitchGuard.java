/*
 * Gates a playback-switch action behind three device states read from AppContext: a phone call in
 * progress, line-in playback, and a current URL type of 9. runGuardedWithDelay chains the checks
 * in that order, each passing the next one on as its action, so the action runs only after every
 * active state has been confirmed in its dialog. A state that is not active lets its action run at
 * once on the calling thread. An active one shows a dialog through fragmentManager, and cancelling
 * any dialog drops the action.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.minelix.ams501.R;
import com.minelix.ams501.fragment.BluetoothDialogFragment;
import com.minelix.ams501.fragment.DevicePhoneCallDialogFragment;
import com.minelix.ams501.fragment.LineinDialogFragment;
import com.minelix.dms500.AppContext;

import com.minelix.library.util.ValueRunnable;

import java.util.HashMap;

// need to call setFragmentManager
public class PlaybackSwitchGuard {
    public Handler handler;
    public Context context;
    public FragmentManager fragmentManager;
    /**
     * Only affects checkBluetooth; false skips that dialog even when the current URL type is 9.
     */
    public boolean enabled = true;
    public
    AppContext appContext;
    public PlaybackSwitchGuard(Context ctx) {
        this.handler = new Handler(Looper.getMainLooper());
        this.context = ctx;
        this.appContext = AppContext.getInstance();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void checkLineIn(final Runnable runnable) {
        if (!appContext.mLineinPlay) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            LineinDialogFragment dialog = new LineinDialogFragment();
            dialog.setButtonListener(new LineinDialogFragment.DeviceModeDialogBase(runnable) {
                @Override
                public void onCancel() {

                }

                @Override
                public void sendDeviceMode() {
                    super.sendDeviceMode();
                    // run the action once line-in playback has ended
                    QueuedTask task = new QueuedTask() {
                        @Override
                        public void execute(HashMap<String, Object> params) {
                            Runnable runnable = (Runnable) params.get("runnable");
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    };
                    // On confirmation the action is not run directly. The btnPositive field is
                    // cast to Runnable and queued, under the params key "runnable", as a
                    // QueuedTask on mPendingAfterLineinManager.
                    task.params.put("runnable", (Runnable)btnPositive);
                    appContext.mPendingAfterLineinManager.enqueue(task);
                }
            });
            dialog.setContent(context.getString(com.minelix.ams501.R.string.switch_while_in_lineinplay));
            dialog.showDialog(fragmentManager);
        }
    }

    public void checkBluetooth(final Runnable runnable) {
        if (appContext.mCurrentUrlType != 9 || !enabled) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            BluetoothDialogFragment dialog = new BluetoothDialogFragment();
            dialog.setButtonListener(new BluetoothDialogFragment.InfoActionAdapter(runnable) {
                @Override
                public void onCancel() {

                }

                @Override
                public void onInfoAction() {
                    super.onInfoAction();
                    // Posting to the main handler runs the action after the dialog callback
                    // returns, reading it back from the ValueRunnable's value.
                    handler.post(new ValueRunnable(payload) {
                        @Override
                        public void run() {
                            Runnable runnable = (Runnable) value;
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    });
                }
            });
            dialog.setContent(context.getString(com.minelix.ams501.R.string.switch_while_in_bluetooth));
            dialog.showDialog(fragmentManager);
        }
    }

    public final void checkPhoneCall(final Runnable runnable, final int delayMillis) {
        if (!appContext.mDevicePhoneCall) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            DevicePhoneCallDialogFragment dialog = new DevicePhoneCallDialogFragment();
            dialog.setButtonListener(new DevicePhoneCallDialogFragment.PhoneCallCallback(runnable, Integer.valueOf(delayMillis)) {
                @Override
                public void onCancel() {

                }

                @Override
                public void onStateReset() {
                    super.onStateReset();
                    // primary holds the action and secondary the delayMillis given to
                    // checkPhoneCall, so the action runs that many milliseconds after the state
                    // reset.
                    handler.postDelayed(new ValueRunnable(primary) {
                        @Override
                        public void run() {
                            Runnable runnable = (Runnable) value;
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    }, (Integer) secondary);
                }
            });
            dialog.setContent(context.getString(com.minelix.ams501.R.string.switch_while_in_phonecall));
            dialog.showDialog(fragmentManager);
        }
    }

    public void runGuarded(final Runnable runnable) {
        // The 1 ms delay applies only when the phone-call dialog was shown; otherwise nothing is
        // delayed.
        runGuardedWithDelay(runnable, 1);
    }

    public void runGuardedWithDelay(final Runnable runnable, int delay) {
        // Each ValueRunnable wraps the original action so the next check receives it: phone call
        // first, then line-in, then Bluetooth, which finally runs it.
        checkPhoneCall(new ValueRunnable(runnable) {
            @Override
            public void run() {
                final Runnable runnable = (Runnable) value;
                checkLineIn(new ValueRunnable(runnable) {
                    @Override
                    public void run() {
                        Runnable runnable = (Runnable) value;
                        checkBluetooth(runnable);
                    }
                });
            }
        }, delay);
    }
}
