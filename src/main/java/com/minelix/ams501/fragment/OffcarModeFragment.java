/*
 * Runs a background network-recovery pass and then opens MainActivity, showing status text and a
 * spinning image while it works. onViewCreated binds the views and calls startRecovery, which
 * either starts a RecoveryThread or, when recovery is disabled in settings, opens the main screen
 * after one second. The thread may turn the hotspot off and Wi-Fi on, scans for the SSID recorded
 * in appContext, and reconnects to it through a WifiConnectHelper. Status text and navigation are
 * posted through the shared handler. The running flag is shared between threads:
 * stopRecoveryThread clears it and joins the thread when the view is destroyed.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.MainActivity;
import com.minelix.ams501.MainApplication;
import com.minelix.ams501.R;
import com.minelix.ams501.util.NetworkTools;
import com.minelix.ams501.util.WifiConnectHelper;
import com.minelix.dms500.AppContext;

import com.minelix.ams501.util.AppLog;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.library.util.ValueRunnable;

import java.util.List;

public class OffcarModeFragment extends BaseSupportFragment {
    public boolean verbose = true;

    /**
     * Created when the fragment is constructed, so posted runnables run on that thread's looper;
     * the recovery thread relies on it for every status update and for navigation.
     */
    public Handler handler = new Handler();

    public WifiManager wifiManager;
    public boolean firstResume;
    public TextView statusText;
    public ImageView busyImage;

    /**
     * Written by the UI thread in startRecovery and stopRecoveryThread and polled by the recovery
     * thread after each wait, so clearing it makes run() return at its next check.
     */
    public boolean running = false;

    public Thread recoveryThread;

    @Override
    public String getFragmentName() {
        return "OffcarModeFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_offcar_mode;
    }

    @Override
    public void onViewCreated(View parent){
        super.onViewCreated(parent);
        setCurrentTab(R.drawable.bng_hotspot);
        // Taken from the application context rather than the activity, so the manager is not tied
        // to this activity instance.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        firstResume = true;
        bindViews(parent);
        // The views must be bound first, because startRecovery immediately starts the busy
        // animation and the thread's status updates write to statusText.
        startRecovery();
    }

    @Override
    public void onDestroyView() {
        // Blocks until the recovery thread has exited, so no queued work from this pass is started
        // after the view is gone.
        stopRecoveryThread();
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appContext state travels with the fragment's saved state, restored here and written back
        // in onSaveInstanceState.
        appContext.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        appContext.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume)
            firstResume = false;
    }

    public void bindViews(View parent){
        statusText = (TextView) parent.findViewById(R.id.text_status);
        busyImage = (ImageView) parent.findViewById(R.id.img_busy);
    }

    public void showLoadingAnimation() {
        Animation rotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);

        busyImage.setVisibility(View.VISIBLE);
        busyImage.startAnimation(rotateAnim);
    }

    public void hideBusyImage() {
        busyImage.clearAnimation();
        busyImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Safe to call from the recovery thread because the text is carried in a ValueRunnable and
     * only applied to statusText once the handler runs it.
     */
    public void showStatus(String text){
        handler.post(new ValueRunnable(text) {
            @Override
            public void run() {
                String message = (String) value;
                AppLog.debug("OffcarModeFragment", message);
                statusText.setText(message);
            }
        });
    }

    public class RecoveryThread extends Thread {
        /**
         * Time of the last scan request, in milliseconds; isActive waits 3000 ms after it before
         * checking scan results again, and 0 means checks may run at once.
         */
        public long lastConnectTime = 0;

        public boolean connectToNetwork(String ssid,String strPassword){
            // Looks up the security type for the SSID in the current scan results, loads SSID,
            // password and type into appContext's shared connect manager, and returns that
            // manager's connectToHotspot result; callers in this class pass a null password.
            String strType = NetworkTools.detectWifiType(ssid, wifiManager.getScanResults());
            appContext.mMyWifiConnectManager.setSsid(ssid);
            appContext.mMyWifiConnectManager.setPassword(strPassword);
            appContext.mMyWifiConnectManager.setSecurity(strType);
            return appContext.mMyWifiConnectManager.connectToHotspot();
        }

        /**
         * Swallows the interrupt raised by stopRecoveryThread, so the thread just carries on to
         * its next running check instead of ending in the catch block.
         */
        public void sleepQuietly(int delay) {
            try {
                sleep(delay);
            } catch (Exception e) {
            }
        }

        @Override
        public void run() {
            try{
                boolean panelReset = false;
                MainApplication app = ((MainApplication) getActivity().getApplication());
                if (!wifiManager.isWifiEnabled()) {
                    // If an access-point operation happened less than 5 seconds ago, the thread
                    // waits out the remainder with one dot per started second; for example, 2300
                    // ms left gives (2300 + 999) / 1000 = 3 dots.
                    if (appContext.mTimeOperateAp + 5000 > System.currentTimeMillis()) {
                        String text = appContext.getString(R.string.waiting_for_recovery_network);
                        for (int i = 0, c = (int) (((appContext.mTimeOperateAp + 5000) - System.currentTimeMillis() + 999) / 1000); i < c; i++) {
                            text += ".";
                        }
                        showStatus(text);

                        // Unlike sleepQuietly this sleep can throw InterruptedException; the catch
                        // block then skips navigation because running is already false.
                        sleep(Math.max(0, (appContext.mTimeOperateAp + 5000) - System.currentTimeMillis()));
                        if (!running) {
                            return;
                        }
                    }

                    if (app.isHotspotEnabled()) {
                        app.setHotspotEnabled(false, app.buildApConfiguration());
                        // On Android 7.1 or newer, a 3 second pause separates turning the hotspot
                        // off from turning Wi-Fi on.
                        if (AppContext.getSdkVersionNumber() >= AppContext.getAndroid7_1_SdkVersionNumber()) {
                            sleepQuietly(3000);
                        }
                    }

                    wifiManager.setWifiEnabled(true);
                    panelReset = true;
                }
                if (!running) {
                    return;
                }
                // Only after Wi-Fi was switched on here is there an extra 1.5 second wait before
                // scanning.
                if (panelReset) {
                    sleepQuietly(1500);
                    if (!running) {
                        return;
                    }
                }

                // Scan several times and remember whether the last hotspot was seen
                boolean needBlockGetWifiNameList = true;
                // Six scan rounds about one second apart; the loop does not stop early when the
                // SSID is found, and it is skipped entirely when Wi-Fi was off at first, which
                // leaves needBlockGetWifiNameList true and skips reconnection.
                int timeRemain = 6;
                if (appContext.mIsWifiEnabledAtFirst) {
                    do {
                        wifiManager.startScan();
                        showStatus(appContext.getString(R.string.recovering_network));
                        sleepQuietly(1000);

                        if (!running) {
                            return;
                        }

                        List<ScanResult> scanResults = wifiManager.getScanResults();
                        if (scanResults != null) {
                            for (ScanResult result : scanResults) {
                                if (StringUtils.isSameSsid(result.SSID, appContext.mWifiNameAtFirst)) {
                                    needBlockGetWifiNameList = false;
                                    break;
                                }
                            }
                        }
                    } while (--timeRemain > 0);
                }

                if (!running) {
                    return;
                }

                boolean findTargetWifiName = !needBlockGetWifiNameList;
                if (findTargetWifiName) {
                    lastConnectTime = 0;
                    // Already connected to the recorded SSID, so no new connect request is made
                    // and only the scan and monitoring below run.
                    if(wifiManager.getConnectionInfo()!=null && StringUtils.isSameSsid(appContext.mWifiNameAtFirst,wifiManager.getConnectionInfo().getSSID())){
                    }else if (connectToNetwork(appContext.mWifiNameAtFirst, null)) {
                        String text = appContext.getString(R.string.recovering_network)+".";
                        showStatus(text);
                        sleepQuietly(1500);
                        if (!running) {
                            return;
                        }
                    } else {
                        showStatus(appContext.getString(R.string.could_not_connect_to_the_last_hotspot));
                        sleepQuietly(1500);
                    }
                    wifiManager.startScan();
                    lastConnectTime = System.currentTimeMillis();

                    String text = appContext.getString(R.string.recovering_network)+"..";
                    showStatus(text);

                    WifiConnectHelper connectHelper = new WifiConnectHelper(getActivity(), handler);
                    // Ties the helper to this fragment's lifecycle so its retries follow the
                    // fragment's state.
                    connectHelper.bindLifecycle(getLifecycle(),paused);
                    connectHelper.setTargetWifiName(appContext.mWifiNameAtFirst);
                    connectHelper.setCallback(new WifiConnectHelper.WifiConnectCallback() {
                        @Override
                        public boolean canRetry() {
                            return !isViewDestroyed() && running;
                        }
                        
                        @Override
                        public void onStateReport(int totatlWorkTimer, String onlineSSID) {
                            String text = appContext.getString(R.string.recovering_network);
                            // Animates the status with 0 to 2 dots; for example, a timer of 7
                            // gives 7 % 3 = 1 dot.
                            for (int i = 0, c = totatlWorkTimer % 3; i < c; i++) {
                                text += ".";
                            }
                            showStatus(text);
                        }
                        
                        @Override
                        public void onNameMismatch() {
                            String text = appContext.getString(R.string.recovering_network)+"......";
                            showStatus(text);
                            AppLog.info("OffcarModeFragment", "wifi name unmatch="+wifiManager.getConnectionInfo().getSSID());
                            connectToNetwork(appContext.mWifiNameAtFirst, null);
                        }
                        
                        @Override
                        public void onFailed() {
                            showStatus(appContext.getString(R.string.fail_reconnect));
                            connectToNetwork(appContext.mWifiNameAtFirst, null);
                        }
                        
                        @Override
                        public void onTimeout() {
                            showStatus(appContext.getString(R.string.timeout_reconnect));
                            connectToNetwork(appContext.mWifiNameAtFirst, null);
                        }
                        
                        @Override
                        public void onConnected() {
                            AppLog.info("OffcarModeFragment", "wifi name match");
                            showStatus(appContext.getString(R.string.restore_network_success));
                        }
                        
                        @Override
                        public boolean isActive() {
                            long curTimer = System.currentTimeMillis();
                            if (curTimer > 3000 + lastConnectTime) {
                                List<ScanResult> scanResults = wifiManager.getScanResults();
                                if (scanResults != null && scanResults.size() > 0) {
                                    boolean recordListContains = false;
                                    for (ScanResult scanResult : scanResults) {
                                        if (("\"" + appContext.mWifiNameAtFirst + "\"").equals(scanResult.SSID) || appContext.mWifiNameAtFirst.equals(scanResult.SSID)) {
                                            recordListContains = true;
                                            break;
                                        }
                                    }
                                    if (!recordListContains) {
                                        AppLog.info("OffcarModeFragment", "target wifi not exist,SSID=" + appContext.mWifiNameAtFirst);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                goToMainActivity();
                                            }
                                        });
                                        return false;
                                    }
                                    wifiManager.startScan();
                                    lastConnectTime = System.currentTimeMillis();
                                }
                            }
                            return true;
                        }
                    });
                    connectHelper.start();
                }

                if (!running) {
                    return;
                }

                // Reached whether or not reconnection was attempted; the main screen is opened on
                // the handler's thread unless the thread was stopped.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        goToMainActivity();
                    }
                });
            }catch(Exception e){
                // Any failure in the recovery pass still sends the user on to the main screen,
                // provided recovery was not stopped deliberately.
                if(verbose)AppLog.error("MulticastSocket", "S: Error", e);
                if (running) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            goToMainActivity();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns early once the view is destroyed, because it touches busyImage and the activity;
     * otherwise it replaces the current activity with MainActivity.
     */
    public void goToMainActivity(){
        AppLog.info("OffcarModeFragment", "onProcessOk startActivity");
        if(isViewDestroyed())
            return;
        hideBusyImage();
        Intent intent = new Intent();
        intent.setClass(getActivity(), MainActivity.class);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    public final void startRecovery() {
        if(settings.isRecoverNetworkEnabled()){
            // Any earlier recovery thread is stopped and joined first, so at most one thread runs
            // and running is set true only for the new one.
            stopRecoveryThread();
            running = true;

            showLoadingAnimation();
            recoveryThread = new RecoveryThread();
            recoveryThread.start();
        }else{
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isViewDestroyed())
                        return;
                    goToMainActivity();
                }
            },1000);
        }
    }

    /**
     * running is cleared before the interrupt so that the woken thread sees it at its next check;
     * join then blocks the caller until run() returns.
     */
    public void stopRecoveryThread() {
        if (recoveryThread != null) {
            running = false;
            recoveryThread.interrupt();
            try {
                recoveryThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recoveryThread = null;
        }
    }
}
