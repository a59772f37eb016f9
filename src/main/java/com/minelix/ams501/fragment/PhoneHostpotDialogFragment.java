/*
 * Shows a prompt asking the user to turn on the phone hotspot, with one button that opens the
 * system hotspot settings and one that cancels. Once the view is set up, a runnable on the
 * main-thread handler reposts itself every 1000 ms. While the fragment is not paused, it asks the
 * application whether the hotspot is on. When it is, the listener's onHotspotOpened runs, a toast
 * is shown and the dialog dismisses itself. The cancel button and onDestroyView both remove that
 * runnable from the handler, so it stops reposting once the dialog goes away.
 */
package com.minelix.ams501.fragment;

import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.minelix.ams501.MainApplication;
import com.minelix.ams501.R;
import com.minelix.ams501.util.RenewPolicy;
import com.minelix.dms500.AppContext;

import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;

public class PhoneHostpotDialogFragment extends BaseDialogFragment {
    /**
     * Set to true by setupViews and cleared again by the next onResume.
     */
    public boolean viewShown;
    public String title;
    public String content;

    /**
     * Needs no dialog instance because it reads the application through AppContext. It returns
     * false when the hotspot is off or no AP configuration is available. Otherwise both the SSID
     * and the pre-shared key must equal the expected values.
     */
    public static boolean isHotspotMatching(String expectedSsid, String expectedPassword) {
        MainApplication mainApplication = (MainApplication) AppContext.getInstance().getContext();
        if (!mainApplication.isHotspotEnabled()) {
            return false;
        }
        WifiConfiguration apConfiguration = mainApplication.getApConfiguration();
        return apConfiguration != null
                && StringUtils.isEqual(expectedSsid, apConfiguration.SSID)
                && StringUtils.isEqual(expectedPassword, apConfiguration.preSharedKey);
    }

    /**
     * The text is stored even before the view exists, and setupViews calls this again with the
     * stored value, so content set before showing still appears. An empty value sets the view to
     * GONE so it takes no space.
     */
    public void setContent(String content) {
        this.content = content;
        TextView contentView = this.contentView;
        if (contentView != null) {
            if (!StringUtils.isEmpty(content)) {
                this.contentView.setVisibility(View.VISIBLE);
                this.contentView.setText(content);
            } else {
                contentView.setVisibility(View.GONE);
            }
        }
    }

    public void setListener(HotspotListener hotspotListener) {
        this.listener = hotspotListener;
    }

    /**
     * Follows the same pattern as setContent. However, setupViews always overwrites the title with
     * the open_phone_hotspot string, so a title set before the view is created does not survive.
     */
    public void setTitle(String title) {
        this.title = title;
        TextView titleView = this.titleView;
        if (titleView != null) {
            if (!StringUtils.isEmpty(title)) {
                this.titleView.setVisibility(View.VISIBLE);
                this.titleView.setText(this.title);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getLogTag() {
        return "PhoneHostpotDialogFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_phone_hotspot;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        this.setupViews(view);
    }

    @Override
    public boolean isCancelOnTouchOutside() {
        return false;
    }

    @Override
    public boolean isDimBehind() {
        return true;
    }

    /**
     * Removing the poller here keeps it from reposting itself and calling getActivity() after the
     * view is gone.
     */
    @Override
    public void onDestroyView() {
        this.handler.removeCallbacks(this.hotspotPoller);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.viewShown) {
            this.viewShown = false;
        }
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    /**
     * Called from initViews, so it runs each time the view is created, and each call starts its
     * own polling chain. The first hotspot check comes one second after setup, not immediately.
     */
    public void setupViews(View view) {
        this.viewShown = true;
        this.titleView = (TextView) view.findViewById(R.id.txt_title);
        this.contentView = (TextView) view.findViewById(R.id.txt_content);
        View openHotspotSettingsButton = view.findViewById(R.id.btn_open_hotspot_settings);
        openHotspotSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppContext.openHotspotSettingsActivity(PhoneHostpotDialogFragment.this.getContext());
            }
        });
        View cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stopping the poller before notifying means this polling chain cannot call
                // onHotspotOpened after onCancel.
                PhoneHostpotDialogFragment.this.handler.removeCallbacks(PhoneHostpotDialogFragment.this.hotspotPoller);
                if (PhoneHostpotDialogFragment.this.listener != null) {
                    PhoneHostpotDialogFragment.this.listener.onCancel();
                }

                PhoneHostpotDialogFragment.this.dismissAllowingStateLoss();
            }
        });
        this.setTitle(this.appContext.getString(R.string.open_phone_hotspot));
        this.setContent(this.content);
        this.handler.postDelayed(this.hotspotPoller, 1000L);
        // setCancelable(false) is deferred to a later main-loop turn instead of being applied
        // during view setup. Together with isCancelOnTouchOutside returning false, neither the
        // back key nor an outside touch dismisses the dialog.
        this.handler.post(new Runnable() {
            public void run() {
                PhoneHostpotDialogFragment.this.setCancelable(false);
            }
        });
    }

    /**
     * Bound to the main looper, so the poller and the deferred setCancelable run on the UI thread
     * alongside the click handlers.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public TextView titleView;
    public TextView contentView;
    public HotspotListener listener;
    // Checks once a second until the phone hotspot is on, then closes the dialog.
    public Runnable hotspotPoller = new Runnable() {
        public void run() {
            // While the paused flag is set, the hotspot is not checked, but the loop keeps ticking
            // at the same 1000 ms interval. Checking therefore picks up again by itself once the
            // flag clears.
            if (PhoneHostpotDialogFragment.this.stateProvider.shouldShowFailedDialog()) {
                MainApplication mainApplication = (MainApplication) PhoneHostpotDialogFragment.this.getActivity().getApplication();
                if (mainApplication.isHotspotEnabled()) {
                    if (PhoneHostpotDialogFragment.this.listener != null) {
                        PhoneHostpotDialogFragment.this.listener.onHotspotOpened();
                    }

                    PhoneHostpotDialogFragment.this.showShortToast(PhoneHostpotDialogFragment.this.appContext.getString(R.string.hotspot_has_opened));
                    AppLog.log("PhoneHostpotDialogFragment", "热点已打开");
                    // Returning without reposting is the only way the polling loop ends, apart
                    // from the cancel button and view destruction.
                    PhoneHostpotDialogFragment.this.dismissAllowingStateLoss();
                    return;
                }

                PhoneHostpotDialogFragment.this.handler.postDelayed(PhoneHostpotDialogFragment.this.hotspotPoller, 1000L);
            } else {
                PhoneHostpotDialogFragment.this.handler.postDelayed(PhoneHostpotDialogFragment.this.hotspotPoller, 1000L);
            }

        }
    };
    /**
     * Both answers come from the base class's paused and viewDestroyed flags;
     * shouldShowFailedDialog gates the hotspot check in the poller.
     */
    public RenewPolicy stateProvider = new RenewPolicy() {
        public boolean shouldShowFailedDialog() {
            return !PhoneHostpotDialogFragment.this.paused;
        }

        public boolean shouldRetry() {
            return PhoneHostpotDialogFragment.this.paused && !PhoneHostpotDialogFragment.this.viewDestroyed;
        }
    };

    /**
     * The poller calls onHotspotOpened before the success toast and dismissal, and the cancel
     * button calls onCancel before dismissal. Both call sites check for a null listener, so none
     * needs to be set.
     */
    public interface HotspotListener {
        void onHotspotOpened();

        void onCancel();
    }
}
